/*
 * Carries only the session's own cookies, and only to https://chat.app.example on port 443. load
 * gives the current cookies and save takes those a response sets, expired ones included.
 */
package com.pelvonex.littlelitchi.nativeclient

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class ScopedCookieJar(private val load: () -> List<Cookie>, private val save: (List<Cookie>) -> Unit) : CookieJar {
  override fun loadForRequest(url: HttpUrl): List<Cookie> = if (scoped(url)) {
    load().filter { allowed(it) && it.matches(url) && it.expiresAt > System.currentTimeMillis() }
  } else emptyList()

  override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
    if (scoped(url)) save(cookies.filter { allowed(it) })
  }

  private fun scoped(url: HttpUrl) = url.scheme == "https" && url.host == HOST && url.port == 443

  companion object {
    private const val HOST = "chat.app.example"

    // Only the session's two cookies, secure and host-only on the origin.
    fun allowed(cookie: Cookie) =
      cookie.name in setOf("csrftoken", "litchi_session") && cookie.secure && cookie.hostOnly && cookie.domain == HOST
  }
}
