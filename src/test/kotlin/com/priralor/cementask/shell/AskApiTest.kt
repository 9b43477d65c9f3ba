/*
 * Checks the shared HTTP layer in AskApi. After a login, a call is pointed at a throwaway local
 * HttpServer that records the query string and the Cookie header. This shows the platform fields
 * and the session cookie go to whatever baseUrl is set. The base URL is then put back, the network
 * is switched off, and a feed request must fail with a no-network toast.
 */
package com.priralor.cementask.shell

import android.net.ConnectivityManager
import android.os.Build
import com.priralor.cementask.ServiceTest
import com.priralor.cementask.api.AskApi
import com.priralor.cementask.api.FeedService
import com.priralor.cementask.api.MessageService
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AskApiTest : ServiceTest() {
    @Test
    fun callsCarryPlatformAndCookieToBaseUrlAndFailWithoutNetwork() {
        login()
        var query = ""
        var cookie: String? = null
        // Port 0 lets the system pick a free port, which is read back through fake.address for the
        // base URL.
        val fake = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        fake.createContext("/") { x ->
            query = x.requestURI.rawQuery
            cookie = x.requestHeaders.getFirst("Cookie")
            val body = """{"code":200,"msg":"ok","data":4}""".toByteArray()
            x.sendResponseHeaders(200, body.size.toLong())
            x.responseBody.use { it.write(body) }
        }
        fake.start()
        try {
            AskApi.baseUrl = "http://127.0.0.1:${fake.address.port}/ask"
            assertEquals(4, MessageService.IMPL.getUnread().blockingFirst().data)
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server bound.
            fake.stop(0)
        }
        // The query is split raw, without URL-decoding, so only plain values compare reliably
        // here.
        val params = query.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        assertEquals("message", params["act"])
        assertEquals("unread", params["op"])
        assertEquals("Android", params["platform"])
        assertEquals(Build.VERSION.RELEASE, params["system"])
        assertEquals("1.0", params["app_version"])
        assertTrue(params.containsKey("brand") && params.containsKey("model"))
        // The sid cookie was stored for the backend's URL at login, yet it reaches the fake host,
        // and the whole header must equal that one cookie.
        val sid = AskApi.client.cookieJar().loadForRequest(HttpUrl.get(server.baseUrl())).single { it.name() == "sid" }
        assertEquals("sid=" + sid.value(), cookie)

        AskApi.baseUrl = server.baseUrl()
        // A null active network makes the connectivity check report no connection.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertTrue(runCatching { FeedService.IMPL.getFeeds(0).blockingFirst() }.isFailure)
        waitUntil { ShadowToast.getTextOfLatestToast() == "无网络连接" }
    }
}
