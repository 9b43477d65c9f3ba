// Stand-in for Anko commons (org.jetbrains.anko), not served here: the members this app calls, on Android's own classes.
@file:Suppress("DEPRECATION")

package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.widget.Toast
import java.io.Serializable

inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, Any?>): Intent {
    val intent = Intent(this, T::class.java)
    // Unlike Anko, which also takes other CharSequence values, Bundle and primitive arrays and
    // throws its own AnkoException, this stub takes only the types below and throws
    // IllegalArgumentException.
    params.forEach { (key, value) ->
        when (value) {
            null -> intent.putExtra(key, null as String?)
            is Int -> intent.putExtra(key, value)
            is Long -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            is String -> intent.putExtra(key, value)
            is Parcelable -> intent.putExtra(key, value)
            is Array<*> -> @Suppress("UNCHECKED_CAST") intent.putExtra(key, value as Array<out Parcelable>)
            is Serializable -> intent.putExtra(key, value)
            else -> throw IllegalArgumentException("Extra $key has an unsupported type ${value.javaClass.name}")
        }
    }
    return intent
}

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
        startActivity(intentFor<T>(*params))

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
        startActivityForResult(intentFor<T>(*params), requestCode)

fun Intent.clearTop(): Intent = addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

class AlertBuilder(context: Context) {
    internal val builder = AlertDialog.Builder(context)

    fun positiveButton(buttonText: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonText: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun setCancelable(value: Boolean) {
        builder.setCancelable(value)
    }

    fun show(): AlertDialog = builder.show()
}

fun Context.alert(message: CharSequence, init: AlertBuilder.() -> Unit = {}): AlertBuilder =
        AlertBuilder(this).apply { builder.setMessage(message); init() }

fun Context.indeterminateProgressDialog(message: CharSequence): ProgressDialog =
        ProgressDialog(this).apply { isIndeterminate = true; setMessage(message); show() }

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/**
 * This stub always posts f to the main looper, even when called on the main thread, where Anko
 * runs f at once.
 */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    Handler(Looper.getMainLooper()).post { f() }
}

@Suppress("UNCHECKED_CAST")
inline fun <reified T : View> View.find(id: Int): T = findViewById<View>(id) as T
