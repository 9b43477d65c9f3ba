/*
 * Opens WebViewActivity with a backend page URL as the intent data and checks that exactly that
 * URL is loaded. Back on a normal page only finishes. Back on a page opened with from set to
 * "notification" also starts MainActivity.
 */
package com.priralor.cementask.shell

import android.content.Intent
import android.net.Uri
import com.priralor.cementask.ServiceTest
import com.priralor.cementask.ui.MainActivity
import com.priralor.cementask.ui.WebViewActivity
import kotlinx.android.synthetic.main.activity_web_view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class WebViewTest : ServiceTest() {
    /**
     * from is optional; null leaves the extra out of the intent entirely.
     */
    private fun open(page: String, from: String?): WebViewActivity {
        val intent = Intent(app, WebViewActivity::class.java).setData(Uri.parse(server.baseUrl() + page))
        if (from != null) intent.putExtra("from", from)
        return Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
    }

    @Test
    fun loadsTheIntentsUrlAndLeavingAPushedPageOpensMain() {
        val agreement = open("/agreement.html", null)
        assertEquals(server.baseUrl() + "/agreement.html", shadowOf(agreement.webView).lastLoadedUrl)
        agreement.onBackPressed()
        assertTrue(agreement.isFinishing)
        // Nothing is started, so leaving an ordinary page just returns to whatever opened it.
        assertNull(shadowOf(agreement).nextStartedActivity)

        val pushed = open("/notice.html", "notification")
        assertEquals(server.baseUrl() + "/notice.html", shadowOf(pushed.webView).lastLoadedUrl)
        pushed.onBackPressed()
        assertEquals(MainActivity::class.java.name, shadowOf(pushed).nextStartedActivity.component!!.className)
        assertTrue(pushed.isFinishing)
    }
}
