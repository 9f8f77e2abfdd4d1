/*
 * Bridges JavaScript to authenticated HTTPS calls against one fixed origin, keeping cookies, the
 * CSRF token, the signed-in owner and one pending-turn pointer in memory under a single lock. At
 * construction it loads cookies and the pointer from SecureSessionStore, and persist writes them
 * back after every change. Each public entry takes a generation number that must equal the current
 * one. beginIdentity and clearLocked bump that number, so work started under an older session
 * fails. Requests run on a four-thread pool through runPromise and are registered in calls so that
 * a reset can cancel them. Streaming turns need a saved pointer in phase pending, which is flipped
 * to active before the request; NDJSON lines, HTTP errors and completion go out as emitOnFrame
 * events.
 */
package com.pelvonex.littlelitchi.nativeclient

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class LitchiTransportModule(private val context: ReactApplicationContext) : NativeLitchiTransportSpec(context) {
  /**
   * Every read or write of cookies, calls, csrf, owner, pointer and generation happens inside
   * synchronized(gate).
   */
  private val gate = Any()
  private val workers = Executors.newFixedThreadPool(4)
  private val secure = SecureSessionStore(context)
  private val preferences: SharedPreferences = context.getSharedPreferences("litchi-ui", Context.MODE_PRIVATE)
  private val cookies = mutableListOf<Cookie>()
  /**
   * In-flight calls keyed by a random UUID, or by streamId for streams, so clearLocked and
   * invalidate can cancel them.
   */
  private val calls = mutableMapOf<String, Call>()
  private val origin = "https://chat.app.example".toHttpUrl()
  // Bumped on every identity reset so that work started under an older session is rejected.
  private var generation = 0L
  /**
   * User id taken from the last successful login or me response; null means no user is signed in.
   */
  private var owner: String? = null
  private var csrf: String? = null
  /**
   * Persisted record of at most one streaming turn, because savePointer refuses to replace a
   * non-null pointer.
   */
  private var pointer: JSONObject? = null

  init {
    try {
      val record = secure.read()
      // A record without a cookie array is treated as having no cookies.
      val array = record.optJSONArray("cookies") ?: JSONArray()
      for (i in 0 until array.length()) Cookie.parse(origin, array.optString(i))?.also {
        // Only cookies accepted by ScopedCookieJar.allowed and not yet expired are restored. csrf
        // and owner are not persisted, so after a restart csrf, login or me must run before
        // owner-gated operations.
        if (ScopedCookieJar.allowed(it) && it.expiresAt > System.currentTimeMillis()) cookies.add(it)
      }
      pointer = record.optJSONObject("pointer")
    } catch (_: Exception) {
      cookies.clear()
      pointer = null
    }
  }

  /**
   * Accepts only finite, non-negative whole numbers. NaN fails because it never equals itself,
   * infinities fail the abs bound, and 2.5 fails the round-trip test; 3.0 becomes 3.
   */
  private fun integerGeneration(value: Double): Long {
    require(kotlin.math.abs(value) <= Double.MAX_VALUE && value >= 0 && value == value.toLong().toDouble())
    return value.toLong()
  }

  /**
   * Throws IllegalArgumentException, which runPromise turns into the generic rejection.
   */
  private fun check(gen: Long) = require(gen == generation) { "stale generation" }

  /**
   * The caller must hold gate. Callers that catch a failure here call clearLocked, so memory never
   * keeps state that storage lacks.
   */
  private fun persist() {
    val record = JSONObject()
    record.put("cookies", JSONArray(cookies.map { it.toString() }))
    record.put("pointer", pointer ?: JSONObject.NULL)
    secure.write(record)
  }

  /**
   * The caller must hold gate. The generation is raised first, so jar callbacks and emits blocked
   * on gate see the new value and refuse to continue.
   */
  private fun clearLocked() {
    generation++
    calls.values.forEach { it.cancel() }
    calls.clear()
    cookies.clear()
    csrf = null
    owner = null
    pointer = null
    secure.clear()
  }

  /**
   * The task's return value resolves the promise. Every exception, whether a stale generation, a
   * failed require or an I/O error, becomes the same client_unavailable rejection.
   */
  private fun runPromise(promise: Promise, task: () -> Any?) {
    workers.execute {
      try {
        promise.resolve(task())
      } catch (_: Exception) {
        promise.reject("client_unavailable", "客户端操作未完整确认，请核对结果")
      }
    }
  }

  private fun client(gen: Long, anonymous: Boolean = false): ClientBundle {
    // Cookies from responses land here and reach the shared list only through applyCookies, after
    // the generation is checked again.
    val incoming = mutableListOf<Cookie>()
    // Both jar callbacks check gen, so a call still running after a reset throws inside OkHttp.
    // The anonymous mode, used for maintenance, sends no cookies and keeps none.
    val jar = ScopedCookieJar({
      synchronized(gate) { check(gen); if (anonymous) emptyList() else cookies.toList() }
    }, { received ->
      synchronized(gate) { check(gen); if (!anonymous) incoming.addAll(received) }
    })
    // Redirects and retries are off, so each call reaches one URL exactly once. The long call
    // timeout covers streaming turns.
    val client = OkHttpClient.Builder().cookieJar(jar).followRedirects(false).followSslRedirects(false)
      .retryOnConnectionFailure(false).connectTimeout(15, TimeUnit.SECONDS).readTimeout(90, TimeUnit.SECONDS)
      .callTimeout(30, TimeUnit.MINUTES).build()
    return ClientBundle(client, incoming)
  }

  private fun request(route: RoutePolicy.Route, gen: Long, streaming: Boolean): Request {
    val builder = Request.Builder().url("$origin".trimEnd('/') + route.path)
      .header("Accept", if (streaming) "application/x-ndjson" else "application/json")
      .header("Origin", "$origin".trimEnd('/'))
      .header("Referer", "$origin".trimEnd('/') + "/chat")
      .header("Cache-Control", "no-store")
    // Non-GET routes need the token stored by an earlier csrf, login or me call; without it the
    // request fails before it is sent.
    if (route.method != "GET") {
      val token = synchronized(gate) { check(gen); csrf ?: error("csrf not initialized") }
      builder.header("X-CSRFToken", token).header("Content-Type", "application/json")
    }
    // GET sends no body; a route without a body sends an empty JSON-typed body.
    val body = if (route.method == "GET") null else (route.body ?: "").toRequestBody("application/json".toMediaType())
    return builder.method(route.method, body).build()
  }

  /**
   * Reads the whole body into memory and returns "" when there is no body. Decoding is strict
   * UTF-8, so malformed bytes throw instead of becoming replacement characters.
   */
  private fun bodyText(response: Response): String {
    val source = response.body?.byteStream() ?: return ""
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    source.use {
      while (true) {
        val read = it.read(buffer)
        if (read < 0) break
        // The size is checked before each write: exactly 4 MiB passes, one more byte fails.
        require(output.size() + read <= 4 * 1024 * 1024)
        output.write(buffer, 0, read)
      }
    }
    return Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
      .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(output.toByteArray())).toString()
  }

  // Local state is dropped first; the server logout then uses a snapshot of the old cookies and token.
  private fun logoutCall(gen: Long): String {
    val oldCookies: List<Cookie>
    val oldToken: String
    val logoutGeneration: Long
    // Snapshotting and clearing in one locked block keeps any other request from using the old
    // session in between.
    synchronized(gate) {
      check(gen)
      oldCookies = cookies.toList()
      oldToken = csrf.orEmpty()
      clearLocked()
      // The post-reset generation, under which the logout call is registered, so a later reset can
      // still cancel it.
      logoutGeneration = generation
    }
    // This jar never keeps response cookies. Like every ScopedCookieJar, it sends the snapshot only
    // to https on the origin host and port 443, and only cookies that match and are not expired.
    val client = OkHttpClient.Builder().cookieJar(ScopedCookieJar({ oldCookies }, {}))
      .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
      .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).callTimeout(45, TimeUnit.SECONDS).build()
    val request = Request.Builder().url("$origin".trimEnd('/') + "/api/v1/auth/logout")
      .header("Origin", "$origin".trimEnd('/'))
      .header("Referer", "$origin".trimEnd('/') + "/chat")
      .header("X-CSRFToken", oldToken).header("Cache-Control", "no-store").header("Accept", "application/json")
      .post("".toRequestBody("application/json".toMediaType())).build()
    val call = client.newCall(request)
    val id = UUID.randomUUID().toString()
    synchronized(gate) { check(logoutGeneration); calls[id] = call }
    try {
      // Any status, including non-2xx, resolves as a JSON string with status and body.
      call.execute().use { return JSONObject().put("status", it.code).put("body", bodyText(it)).toString() }
    } finally {
      synchronized(gate) { calls.remove(id) }
    }
  }

  override fun getState(promise: Promise) = runPromise(promise) {
    synchronized(gate) {
      // The pointer is shown only when its owner_id matches the signed-in owner; the theme
      // defaults to system.
      val exposedPointer = if (owner != null && pointer?.optString("owner_id") == owner) pointer else null
      JSONObject()
        .put("generation", generation)
        .put("owner", owner ?: JSONObject.NULL)
        .put("pointer", exposedPointer ?: JSONObject.NULL)
        .put("theme", preferences.getString("theme", "system"))
        .toString()
    }
  }

  override fun beginIdentity(promise: Promise) = runPromise(promise) {
    // Clears all session state and returns the new generation, which JavaScript must pass to later
    // calls.
    synchronized(gate) { clearLocked(); generation.toDouble() }
  }

  override fun execute(operation: String, argumentsJson: String, generation: Double, promise: Promise) = runPromise(promise) {
    val gen = integerGeneration(generation)
    // Routing runs before the logout branch, so invalid arguments reject even for logout.
    val route = RoutePolicy.route(operation, argumentsJson)
    if (operation == "logout") return@runPromise logoutCall(gen)
    synchronized(gate) {
      check(gen)
      // register requires no signed-in user. csrf, login, me and maintenance run either way, and
      // everything else requires an owner.
      if (operation == "register") require(owner == null)
      else if (operation !in setOf("csrf", "login", "me", "maintenance")) require(owner != null)
    }
    val id = UUID.randomUUID().toString()
    val (httpClient, incomingCookies) = client(gen, operation == "maintenance")
    val call = httpClient.newCall(request(route, gen, false))
    // The call is registered before it executes so a reset can cancel it; the check keeps a call
    // from being registered after a reset.
    synchronized(gate) { check(gen); calls[id] = call }
    try {
      call.execute().use { response ->
        val body = bodyText(response)
        // Cookies from this response are applied first, so the csrftoken and litchi_session checks
        // below see them.
        synchronized(gate) {
          check(gen)
          applyCookies(incomingCookies)
          if (response.isSuccessful && operation == "register") {
            require(response.code == 201 && response.header("Content-Type", "")!!.startsWith("application/json"))
          }
          if (response.isSuccessful && operation in setOf("csrf", "login", "me")) {
            require(response.header("Content-Type", "")!!.startsWith("application/json"))
            val json = JSONObject(body)
            val token = json.getString("csrf_token")
            require(token.length in 32..256)
            csrf = token
            require(cookies.any { it.name == "csrftoken" && it.expiresAt > System.currentTimeMillis() })
            if (operation != "csrf") {
              val ownerId = RoutePolicy.uuid(json.getJSONObject("user").getString("user_id"))
              require(cookies.any { it.name == "litchi_session" && it.expiresAt > System.currentTimeMillis() })
              // A login that returns a different user than the current owner wipes all state and
              // rejects.
              if (owner != null && owner != ownerId) {
                clearLocked()
                error("owner changed")
              }
              owner = ownerId
            }
          }
          // A successful password change ends the local session.
          if (operation == "changePassword" && response.isSuccessful) clearLocked()
        }
        JSONObject().put("status", response.code).put("body", body).toString()
      }
    } finally {
      synchronized(gate) { 
        calls.remove(id) 
        if (operation == "logout" && gen == this.generation) clearLocked()
      }
    }
  }

  override fun savePointer(pointerJson: String, generation: Double, promise: Promise) = runPromise(promise) {
    synchronized(gate) {
      val gen = integerGeneration(generation); check(gen)
      // RoutePolicy.pointer validates the JSON against the current owner. The pointer is persisted
      // before the promise resolves.
      val next = RoutePolicy.pointer(pointerJson, owner)
      require(pointer == null) { "unresolved request" }
      pointer = next
      try { persist() } catch (error: Exception) { clearLocked(); throw error }
    }
    null
  }

  override fun clearPointer(generation: Double, promise: Promise) = runPromise(promise) {
    synchronized(gate) {
      // Clearing needs a signed-in owner. A failed write wipes the whole session.
      val gen = integerGeneration(generation); check(gen); require(owner != null)
      pointer = null
      try { persist() } catch (error: Exception) { clearLocked(); throw error }
    }
    null
  }

  override fun stream(streamId: String, sessionId: String, bodyJson: String, generation: Double, promise: Promise) = runPromise(promise) {
    val gen = integerGeneration(generation)
    // Called only for validation; the parsed value is discarded.
    RoutePolicy.uuid(streamId)
    val route = RoutePolicy.turn(sessionId, bodyJson)
    val body = JSONObject(bodyJson)
    // The stored pointer must describe exactly this turn and may only be attempted once.
    synchronized(gate) {
      check(gen)
      require(owner != null && !calls.containsKey(streamId))
      val stored = pointer ?: error("missing pointer")
      // The pointer must match this owner, session and stream id, and its request, message and
      // branch ids must equal the body's.
      require(stored.getString("owner_id") == owner && stored.getString("session_id") == sessionId && stored.getString("request_id") == streamId)
      listOf("request_id", "message_id", "branch_id").forEach { require(stored.getString(it) == body.getString(it)) }
      require(stored.getString("phase") == "pending") { "already attempted" }
      // The active phase is persisted before the request, so a second stream call for the same
      // turn fails the pending check.
      stored.put("phase", "active")
      try { persist() } catch (error: Exception) { clearLocked(); throw error }
    }
    val bundle = client(gen)
    val call = bundle.client.newCall(request(route, gen, true))
    // Checked again because another stream with the same id could register between the two locked
    // blocks.
    synchronized(gate) { check(gen); require(!calls.containsKey(streamId)); calls[streamId] = call }
    try {
      call.execute().use { response ->
        synchronized(gate) { check(gen); applyCookies(bundle.incoming) }
        if (!response.isSuccessful) {
          val text = bodyText(response)
          // The error code comes from error.code in a JSON body and is kept only if it is at most
          // 100 characters; otherwise service_unavailable is sent.
          val code = try { JSONObject(text).getJSONObject("error").getString("code").takeIf { it.length <= 100 } } catch (_: Exception) { null }
          emit(gen, streamId, "http", JSONObject().put("status", response.code).put("code", code ?: "service_unavailable").toString())
          // An HTTP failure resolves with null after emitting the http event; it does not reject.
          return@runPromise null
        }
        require(response.header("Content-Type", "")!!.startsWith("application/x-ndjson"))
        BoundedNdjson.consume(response.body!!.byteStream()) { line -> emit(gen, streamId, "line", line) }
        emit(gen, streamId, "end")
      }
    } catch (error: Exception) {
      emit(gen, streamId, "error")
      throw error
    } finally {
      synchronized(gate) { calls.remove(streamId) }
    }
    null
  }

  /**
   * The caller holds gate. A cookie replaces any with the same name and path, so an expired
   * incoming cookie acts as a deletion.
   */
  private fun applyCookies(incoming: List<Cookie>) {
    if (incoming.isEmpty()) return
    incoming.forEach { next ->
      cookies.removeAll { it.name == next.name && it.path == next.path }
      if (next.expiresAt > System.currentTimeMillis()) cookies.add(next)
    }
    try { persist() } catch (error: Exception) { clearLocked(); throw error }
  }

  private fun emit(gen: Long, id: String, kind: String, line: String = "") {
    synchronized(gate) {
      // Events for a stale generation are dropped, so frames from old streams stop once a reset
      // has run.
      if (gen != generation) return
      val event = Arguments.createMap()
      event.putDouble("generation", gen.toDouble())
      event.putString("streamId", id)
      event.putString("kind", kind)
      event.putString("line", line)
      emitOnFrame(event)
    }
  }

  /**
   * Runs synchronously; a generation that does not match, or is not finite, is silently ignored.
   */
  override fun cancelStream(streamId: String, generation: Double) = synchronized(gate) {
    if (kotlin.math.abs(generation) <= Double.MAX_VALUE && generation == this.generation.toDouble()) calls[streamId]?.cancel()
    Unit
  }

  override fun uuid(promise: Promise) = promise.resolve(UUID.randomUUID().toString())

  override fun copy(text: String, promise: Promise) {
    context.runOnUiQueueThread {
      try {
        // The text is limited to 1 MiB of UTF-8 bytes, and the clipboard is written on the UI
        // queue thread.
        require(RoutePolicy.utf8(text).size <= 1024 * 1024)
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("小荔枝", text))
        promise.resolve(null)
      } catch (_: Exception) {
        promise.reject("copy_failed", "复制未完成，请重试")
      }
    }
  }

  override fun setTheme(theme: String) {
    // Values other than system, light and dark are silently ignored.
    if (theme in setOf("system", "light", "dark")) preferences.edit().putString("theme", theme).apply()
  }

  override fun invalidate() {
    // Cancels calls and stops the pool, but leaves the generation and the stored session
    // unchanged.
    synchronized(gate) { calls.values.forEach { it.cancel() }; calls.clear() }
    workers.shutdownNow()
    super.invalidate()
  }

  private data class ClientBundle(val client: OkHttpClient, val incoming: List<Cookie>)
}
