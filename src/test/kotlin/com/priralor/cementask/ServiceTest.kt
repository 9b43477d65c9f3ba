package com.priralor.cementask

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import com.franmontiel.persistentcookiejar.ClearableCookieJar
import com.priralor.cementask.api.AnswerService
import com.priralor.cementask.api.ArticleService
import com.priralor.cementask.api.AskApi
import com.priralor.cementask.api.ExpertService
import com.priralor.cementask.api.FeedService
import com.priralor.cementask.api.FeedbackService
import com.priralor.cementask.api.LoginService
import com.priralor.cementask.api.MessageService
import com.priralor.cementask.api.QuestionService
import com.priralor.cementask.api.UserService
import com.priralor.cementask.askservice.AskService
import com.priralor.cementask.db.BannerAdDataSource
import com.priralor.cementask.db.DbHelper
import com.priralor.cementask.db.FeedDataSource
import com.priralor.cementask.db.SearchWordDataSource
import com.squareup.picasso.Picasso
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import retrofit2.Retrofit

/**
 * Base of the app's tests: each test gets a fresh stand-in ask service on 127.0.0.1 and the app
 * pointed at it. Statics that outlive one test's Application are reset here, on the test side.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ServiceTest {
    lateinit var server: AskService
    val app: App get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun startService() {
        // An uncaught exception ends the app on a device; here it fails the test.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e }
        server = AskService.start()
        AskApi.baseUrl = server.baseUrl()
        // The services' IMPL companions keep the Retrofit of the test that first touched them:
        // bind them all to the first client and keep the app on that client.
        if (firstClient == null) {
            firstClient = AskApi.client
            firstRetrofit = AskApi.retrofit
            listOf(LoginService.IMPL, UserService.IMPL, QuestionService.IMPL, AnswerService.IMPL,
                    ArticleService.IMPL, ExpertService.IMPL, FeedService.IMPL, MessageService.IMPL,
                    FeedbackService.IMPL)
        }
        AskApi.client = firstClient!!
        AskApi.retrofit = firstRetrofit!!
        (AskApi.client.cookieJar() as ClearableCookieJar).clear()
    }

    @After
    fun resetStatics() {
        server.stop()
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        for (c in listOf(DbHelper::class.java, FeedDataSource::class.java,
                BannerAdDataSource::class.java, SearchWordDataSource::class.java)) {
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /** Runs the main looper until [done] holds; requests answer on it from RxJava's io threads. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            Thread.sleep(10)
        }
    }

    /** Runs [calls] without a network, waits until [tag] has logged their failure, then reconnects. */
    fun offline(tag: String, calls: () -> Unit) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        ShadowLog.clear()
        calls()
        waitUntil { ShadowLog.getLogsForTag(tag).any { it.throwable?.message == "network unavailable" } }
        shadowOf(cm).setActiveNetworkInfo(network)
    }

    /** Signs in by phone code through the app's own service, as job 4 does, and stores the uid. */
    fun login(phone: String = "13800000000"): Int {
        LoginService.IMPL.sendCode(phone).blockingFirst()
        val uid = LoginService.IMPL.login(phone, server.lastCode(phone)).blockingFirst().data!!.uid
        app.saveUid(uid)
        return uid
    }

    /** Answers the system image picker that [activity] opened with a small PNG; returns its bytes. */
    fun pickImage(activity: Activity): ByteArray {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                    .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://pics/${System.nanoTime()}.png")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        return png
    }

    /** What a pull on [swipe] does. */
    fun pull(swipe: SwipeRefreshLayout) = (SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /** Reads a call of the service directly, with the app's session cookie. */
    fun call(query: String): String {
        val request = Request.Builder().url(server.baseUrl() + "/api/?" + query).build()
        return AskApi.client.newCall(request).execute().body()!!.string()
    }

    companion object {
        private var firstClient: OkHttpClient? = null
        private var firstRetrofit: Retrofit? = null
    }
}
