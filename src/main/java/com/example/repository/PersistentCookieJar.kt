package com.example.repository

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * An OkHttp cookie jar kept in SharedPreferences, so that the backend's session cookie survives a
 * restart of the app. Each cookie is stored with the URL that set it, to be parsed back later.
 */
class PersistentCookieJar(context: Context) : CookieJar {

    private val prefs = context.getSharedPreferences("cookie_jar", Context.MODE_PRIVATE)

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val editor = prefs.edit()
        for (cookie in cookies) {
            val key = "${cookie.name}@${cookie.domain}${cookie.path}"
            if (cookie.expiresAt <= System.currentTimeMillis()) {
                editor.remove(key)
            } else {
                editor.putString(key, "$url\n$cookie")
            }
        }
        editor.apply()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        val editor = prefs.edit()
        val matching = mutableListOf<Cookie>()
        for ((key, value) in prefs.all) {
            val (setBy, header) = (value as String).split("\n", limit = 2)
            val cookie = Cookie.parse(setBy.toHttpUrl(), header)
            if (cookie == null || cookie.expiresAt <= now) {
                editor.remove(key)
            } else if (cookie.matches(url)) {
                matching.add(cookie)
            }
        }
        editor.apply()
        return matching
    }

    @Synchronized
    fun clear() {
        prefs.edit().clear().apply()
    }
}
