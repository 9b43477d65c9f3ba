// Stand-in for PersistentCookieJar (com.franmontiel.persistentcookiejar), not served here: an OkHttp cookie jar kept in memory and in SharedPreferences, clearable.
package com.franmontiel.persistentcookiejar.cache

import okhttp3.Cookie

class SetCookieCache {
    internal val cookies = LinkedHashMap<String, Cookie>()
}
