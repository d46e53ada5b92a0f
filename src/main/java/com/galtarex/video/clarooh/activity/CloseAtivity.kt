/*
 * Shows its close layout, then at once finishes itself and every activity below it in the task
 * that shares its affinity.
 */
package com.galtarex.video.clarooh.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.galtarex.video.clarooh.R

class CloseAtivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_close_ativity)
        // Runs inside onCreate, so the activity closes before the user can interact with it.
        finishAffinity()
    }
}
