/*
 * Extension shortcuts that let an Activity call ActivityCompat's permission check, rationale query
 * and request as its own methods, plus a View helper that shows a Snackbar built from string
 * resource ids.
 */
package com.galtarex.video.clarooh.utilities

import android.app.Activity
import android.view.View

import androidx.core.app.ActivityCompat

import com.google.android.material.snackbar.Snackbar

fun Activity.checkSelfPermissionCompat(permission: String): Int =
    ActivityCompat.checkSelfPermission(this, permission)

fun Activity.shouldShowRequestPermissionRationaleCompat(permission: String): Boolean =
    ActivityCompat.shouldShowRequestPermissionRationale(this, permission)

fun Activity.requestPermissionsCompat(permissionsArray: Array<String>, requestCode: Int) {
    ActivityCompat.requestPermissions(this, permissionsArray, requestCode)
}

fun View.showSnackbar(msgId: Int, length: Int, actionMessageId: Int, action: (View) -> Unit) {
    val snackbar = Snackbar.make(this, context.getString(msgId), length)
    // The action receives this view, not the snackbar's button.
    snackbar.setAction(context.getString(actionMessageId)) {
        action(this)
    }.show()
}
