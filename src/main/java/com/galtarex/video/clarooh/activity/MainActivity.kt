/*
 * Sends each launch to the next screen and then closes itself. An "EXIT" extra set to true starts
 * CloseAtivity and finishes the task's activities that share this affinity. Otherwise, Shared
 * flags choose the screen: a new user goes to RegisterActivity, a non-waiting user to
 * WaitingActivity, and a waiting user to VideoActivity. DownloadActivity clears newUser and sets
 * waiting on completion, so later launches go straight to VideoActivity.
 */
package com.galtarex.video.clarooh.activity

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.galtarex.video.clarooh.R
import com.galtarex.video.clarooh.utilities.Shared

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (intent.getBooleanExtra("EXIT", false)) {
            val intent2 = Intent(this, CloseAtivity::class.java)
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent2)
            finishAffinity()

        } else {

            if (Shared.getNewUser(this)) {
                startActivity(Intent(this, RegisterActivity::class.java))
                finish()
            } else {

                if (!Shared.isWaiting(this)) {
                    startActivity(Intent(this, WaitingActivity::class.java))
                    finish()
                } else {
                    startActivity(Intent(this, VideoActivity::class.java))
                    finish()
                }
            }
        }

    }
}
