/*
 * Holds the one HTTP stack that every service's IMPL is built from: an OkHttp client with logging,
 * an offline check and a URL rewrite, a lenient Gson, a Retrofit whose Observables subscribe on
 * the io scheduler, and the Picasso singleton. Call init once, before touching any IMPL; the
 * lateinit fields stay empty until then.
 */
package com.priralor.cementask.api

import android.content.Context
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.NetworkUtils
import com.priralor.cementask.util.LogUtils
import com.franmontiel.persistentcookiejar.ClearableCookieJar
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jakewharton.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object AskApi {
    const val BASE_URL = "https://askservice.example/ask"
    const val TEST_BASE_URL = "http://10.171.1.81/ask"

    /**
     * Volatile so a switch made on one thread reaches the interceptor running on OkHttp's threads.
     */
    @Volatile
    var baseUrl = BASE_URL
    /**
     * Fixed at startup; later switches change only scheme, host and port, never this path.
     */
    private var apiUrl = baseUrl + "/api/"
    lateinit var retrofit: Retrofit
    lateinit var client: OkHttpClient
    lateinit var gson: Gson

    fun init(context: Context) {
        // The response cache holds up to 1024 * 1024 * 10 = 10,485,760 bytes in the app cache
        // directory.
        client = OkHttpClient.Builder()
                .cache(Cache(File(context.cacheDir, "okhttp"), 1024 * 1024 * 10))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                    override fun log(message: String) {
                        LogUtils.d("okhttp", message)
                    }
                }).setLevel(HttpLoggingInterceptor.Level.BODY))
                .addInterceptor(Interceptor { chain ->
                    if (!NetworkUtils.isConnected()) {
                        // Offline, it toasts on the UI thread and throws before anything is sent,
                        // so the call fails at once instead of timing out.
                        context.runOnUiThread { context.toast("无网络连接") }
                        throw RuntimeException("network unavailable")
                    }
                    // 每次请求重新设置BaseUrl
                    val url = HttpUrl.parse(baseUrl + "/api/")!!
                    val request = chain.request()
                    var newBuilder = request.url().newBuilder()
                    // setEncodedQueryParameter replaces any value of the same name, so each
                    // request carries exactly one copy of the device fields; for example
                    // ?act=feed&op=ads becomes ?act=feed&op=ads&platform=Android&system=… with the
                    // path kept.
                    newBuilder = newBuilder.scheme(url.scheme())
                            .host(url.host())
                            .port(url.port())
                            .setEncodedQueryParameter("platform", "Android")
                            .setEncodedQueryParameter("system", android.os.Build.VERSION.RELEASE)
                            .setEncodedQueryParameter("app_version", AppUtils.getAppVersionName())
                            .setEncodedQueryParameter("brand", android.os.Build.BRAND)
                            .setEncodedQueryParameter("model", android.os.Build.MODEL)
                    // Method and body are carried over, so form and multipart requests survive the
                    // rewrite.
                    val newRequest = request.newBuilder()
                            .method(request.method(), request.body())
                            .url(newBuilder.build())
                            .build()
                    chain.proceed(newRequest)
                })
                .cookieJar(PersistentCookieJar(SetCookieCache(),
                        SharedPrefsCookiePersistor(context)))
                .build()

        // Lenient parsing tolerates loosely formed JSON, and disabled HTML escaping keeps
        // characters like < and = literal in serialized output.
        gson = GsonBuilder().setLenient().disableHtmlEscaping().create()

        retrofit = Retrofit.Builder().baseUrl(apiUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory
                        .createWithScheduler(Schedulers.io()))
                .client(client)
                .build()
        // The downloader builds its own client from context, so image loads bypass these
        // interceptors and cookies; setSingletonInstance throws on a second call, another reason
        // init runs only once.
        Picasso.setSingletonInstance(Picasso.Builder(context)
                .downloader(OkHttp3Downloader(context))
                .loggingEnabled(false)
                .build())
    }

    fun clearCookie() {
        (client.cookieJar() as ClearableCookieJar).clear()
    }

    fun switchBaseUrl() {
        // Toggles between the two constants; any other value assigned directly goes back to
        // BASE_URL.
        baseUrl = if (baseUrl == BASE_URL) TEST_BASE_URL else BASE_URL
    }
}
