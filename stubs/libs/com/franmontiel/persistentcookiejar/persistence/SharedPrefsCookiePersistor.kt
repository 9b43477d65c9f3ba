// Stand-in for PersistentCookieJar (com.franmontiel.persistentcookiejar), not served here: an OkHttp cookie jar kept in memory and in SharedPreferences, clearable.
package com.franmontiel.persistentcookiejar.persistence

import android.content.Context
import okhttp3.Cookie
import okhttp3.HttpUrl

/** Keys are "scheme://domain/path|name"; the part before '|' is the url the stored text is parsed against. */
class SharedPrefsCookiePersistor(context: Context) {
    private val prefs = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE)

    internal fun loadAll(): Map<String, Cookie> = prefs.all.mapNotNull { (key, value) ->
        HttpUrl.parse(key.substringBefore('|'))?.let { Cookie.parse(it, value as String) }?.let { key to it }
    }.toMap()

    internal fun save(key: String, cookie: Cookie) {
        if (cookie.persistent()) prefs.edit().putString(key, cookie.toString()).commit() else remove(key)
    }

    internal fun remove(key: String) {
        prefs.edit().remove(key).commit()
    }

    internal fun clear() {
        prefs.edit().clear().commit()
    }
}
