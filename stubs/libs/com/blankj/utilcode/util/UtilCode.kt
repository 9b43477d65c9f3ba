// Stand-in for blankj utilcode (com.blankj.utilcode.util), whose only served version lacks these members: the ones this app calls.
package com.blankj.utilcode.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.io.File

object Utils {
    internal lateinit var app: Application

    fun init(app: Application) {
        this.app = app
    }
}

object NetworkUtils {
    @Suppress("DEPRECATION")
    fun isConnected(): Boolean =
            (Utils.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
}

object AppUtils {
    fun getAppVersionName(): String? = Utils.app.packageManager.getPackageInfo(Utils.app.packageName, 0).versionName
}

object FileUtils {
    fun deleteFile(path: String?): Boolean = path != null && File(path).delete()

    /** Bytes of all files under dir, or -1 when dir is not a directory. */
    fun getDirLength(dir: File): Long = if (!dir.isDirectory) -1 else dir.walk().filter { it.isFile }.sumOf { it.length() }

    /** Deletes dir and everything in it. */
    fun deleteDir(dir: File): Boolean = dir.deleteRecursively()
}

object KeyboardUtils {
    fun hideSoftInput(activity: Activity) {
        val view = activity.currentFocus ?: View(activity)
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }
}

object ImageUtils {
    /** "jpg", "png", "gif", "webp" or "bmp" from the leading bytes; null for anything else. */
    fun getImageType(bytes: ByteArray): String? {
        fun at(offset: Int, signature: String) = bytes.size >= offset + signature.length &&
                signature.indices.all { bytes[offset + it] == signature[it].code.toByte() }
        return when {
            at(0, "\u00FF\u00D8\u00FF") -> "jpg"
            at(0, "\u0089PNG") -> "png"
            at(0, "GIF8") -> "gif"
            at(0, "RIFF") && at(8, "WEBP") -> "webp"
            at(0, "BM") -> "bmp"
            else -> null
        }
    }
}
