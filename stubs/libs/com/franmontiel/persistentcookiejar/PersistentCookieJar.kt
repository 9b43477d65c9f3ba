// Stand-in for PersistentCookieJar (com.franmontiel.persistentcookiejar), not served here: an OkHttp cookie jar kept in memory and in SharedPreferences, clearable.
package com.franmontiel.persistentcookiejar

import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * A cookie replaces the one with the same scheme, domain, path and name. Persistent cookies (with an
 * expiry) are also written to SharedPreferences and loaded back by a jar built on the same context;
 * session cookies stay in memory. Expired cookies are dropped when a request loads them.
 */
class PersistentCookieJar(private val cache: SetCookieCache, private val persistor: SharedPrefsCookiePersistor) : ClearableCookieJar {
    init {
        cache.cookies.putAll(persistor.loadAll())
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cookies.forEach {
            cache.cookies[it.key()] = it
            persistor.save(it.key(), it)
        }
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        cache.cookies.filterValues { it.expiresAt() < now }.keys.forEach {
            cache.cookies.remove(it)
            persistor.remove(it)
        }
        return cache.cookies.values.filter { it.matches(url) }
    }

    @Synchronized
    override fun clear() {
        cache.cookies.clear()
        persistor.clear()
    }

    private fun Cookie.key() = "${if (secure()) "https" else "http"}://${domain()}${path()}|${name()}"
}
