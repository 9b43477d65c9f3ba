// Stand-in for PersistentCookieJar (com.franmontiel.persistentcookiejar), not served here: an OkHttp cookie jar kept in memory and in SharedPreferences, clearable.
package com.franmontiel.persistentcookiejar

import okhttp3.CookieJar

interface ClearableCookieJar : CookieJar {
    fun clear()
}
