/*
 * Shows the web page whose address is in the launching intent's data in a JavaScript-enabled
 * WebView, and copies each page title into the toolbar. Back and the toolbar's up arrow take one
 * path. They step back through the WebView's history first. Only when no history is left do they
 * close the screen, starting MainActivity first when the "from" extra is "notification".
 */
package com.priralor.cementask.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import com.priralor.cementask.R
import com.priralor.cementask.base.BaseActivity

import kotlinx.android.synthetic.main.activity_web_view.*

import org.jetbrains.anko.startActivity

/**
 * Shows the page in intent.data. Opened from a push click ("from" = "notification", a new task),
 * leaving it opens MainActivity.
 */
class WebViewActivity : BaseActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        webView.settings.javaScriptEnabled = true
        // Links open in this WebView, not in a browser.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // The title arrives after each page loads, so the toolbar follows navigation
                // inside the WebView too.
                toolbarTitle.text = title
            }
        }

        webView.loadUrl(intent.data.toString())
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
            return
        }
        if (intent.getStringExtra("from") == "notification") {
            startActivity<MainActivity>()
        }
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up acts exactly like Back, including the history walk; returning true reports that
        // navigation was handled.
        onBackPressed()
        return true
    }
}
