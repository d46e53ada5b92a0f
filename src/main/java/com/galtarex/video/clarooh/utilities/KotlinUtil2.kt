/*
 * Copies text to the system clipboard and builds random strings from uppercase letters, digits, or
 * both; copyText overwrites the file-level clipboard and clip on every call.
 */
@file:JvmName("KotlinUtil2Kt")

package com.galtarex.video.clarooh.utilities

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

internal var myClipboard: ClipboardManager? = null
internal lateinit var myClip: ClipData

class KotlinUtil2 {

    fun copyText(txtdata: String, context: Context) {
        // The nullable cast lets a missing service come back as null, and the safe call on
        // setPrimaryClip then does nothing.
        myClipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        myClip = ClipData.newPlainText("text", txtdata)

        myClipboard?.setPrimaryClip(myClip)
    }

    /**
     * Each of the length characters is drawn independently from a 36-symbol pool, so length 3 may
     * give "Q7A"; a length of zero or less gives an empty string.
     */
    fun getRandomStringNumber(length: Int): String {
        val charPool = ('A'..'Z') + ('0'..'9')
        return (1..length)
                .map { charPool.random() }
                .joinToString("")
    }

    fun getRandomString(length: Int): String {
        val charPool = 'A'..'Z'
        return (1..length)
                .map { charPool.random() }
                .joinToString("")
    }

    fun getRandomNumber(length: Int): String {
        val charPool = '0'..'9'
        return (1..length)
                .map { charPool.random() }
                .joinToString("")
    }


}
