/*
 * Thin wrappers over android.util.Log; e takes an optional throwable for the stack trace.
 */
package com.priralor.cementask.util

import android.util.Log

object LogUtils {

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, msg, tr)
    }
}
