package com.priralor.cementask.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.support.v7.widget.AppCompatEditText
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ImageSpan
import android.util.AttributeSet

/**
 * An EditText that shows inserted pictures inline and reads its content back as HTML, with
 * `<img src="url">` for each picture.
 */
class RichEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    /** The content as HTML: escaped text with line breaks as <br>, pictures as <img>; "" when empty. */
    val richText: String
        get() {
            val t = text ?: return ""
            val sb = StringBuilder()
            var i = 0
            val spans = t.getSpans(0, t.length, UrlSpan::class.java).sortedBy { t.getSpanStart(it) }
            for (span in spans) {
                val start = t.getSpanStart(span)
                if (start < i) continue
                sb.append(escape(t.substring(i, start)))
                span.url?.let { sb.append("<img src=\"").append(TextUtils.htmlEncode(it)).append("\">") }
                i = t.getSpanEnd(span)
            }
            sb.append(escape(t.substring(i)))
            return sb.toString()
        }

    /** Inserts [bitmap] at the cursor, scaled down to the view's width, remembering [url]. */
    fun addImage(bitmap: Bitmap, url: String?) {
        val drawable = BitmapDrawable(resources, bitmap)
        var w = drawable.intrinsicWidth
        var h = drawable.intrinsicHeight
        val maxWidth = width - paddingLeft - paddingRight
        if (maxWidth in 1 until w) {
            h = h * maxWidth / w
            w = maxWidth
        }
        drawable.setBounds(0, 0, w, h)
        val placeholder = SpannableString("\uFFFC")
        placeholder.setSpan(UrlSpan(drawable, url), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val editable = editableText
        val start = selectionStart.coerceAtLeast(0)
        val end = selectionEnd.coerceAtLeast(0)
        editable.replace(minOf(start, end), maxOf(start, end), placeholder)
    }

    private class UrlSpan(drawable: Drawable, val url: String?) : ImageSpan(drawable)

    private fun escape(s: String) = TextUtils.htmlEncode(s).replace("\n", "<br>")
}
