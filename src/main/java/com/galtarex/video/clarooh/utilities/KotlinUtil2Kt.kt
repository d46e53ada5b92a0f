@file:JvmName("KotlinUtil2Kt")

package com.galtarex.video.clarooh.utilities

import android.content.ClipData
import android.content.ClipboardManager

internal var myClipboard: ClipboardManager? = null
/**
 * Reading this before copyText has run throws UninitializedPropertyAccessException.
 */
internal lateinit var myClip: ClipData
