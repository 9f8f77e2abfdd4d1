/*
 * Stand-in for the chat server at https://chat.app.example, which can't be had here. It serves the
 * module's routes over HTTPS on this machine's port 443 (stubs/hosts points the name here), with a
 * certificate made at start that the JVM is told to trust. Users, sessions and seen request ids
 * are kept in memory, and every answer is computed from the requests.
 */
package com.pelvonex.littlelitchi.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

class ChatServer private constructor() : Dispatcher() {
  val server = MockWebServer()
  // What GET /api/v1/maintenance answers; the host side sets it.
  @Volatile var maintenance = false
  private val users = ConcurrentHashMap<String, User>()
  private val sessions = ConcurrentHashMap<String, User>()
  private val seen = ConcurrentHashMap.newKeySet<String>()

  private class User(val id: String, val name: String, @Volatile var password: String) {
    fun json(): JSONObject = JSONObject().put("user", JSONObject().put("user_id", id).put("username", name))
  }

  private fun start() {
    val certificate = HeldCertificate.Builder().addSubjectAlternativeName(HOST).build()
    val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry(HOST, certificate.certificate) }
    val file = File.createTempFile("chat-trust", ".p12").apply { deleteOnExit() }
    file.outputStream().use { trust.store(it, PASSWORD.toCharArray()) }
    System.setProperty("javax.net.ssl.trustStore", file.path)
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
    server.dispatcher = this
    server.start(InetAddress.getLoopbackAddress(), 443)
  }

  override fun dispatch(request: RecordedRequest): MockResponse {
    val cookies = request.getHeader("Cookie").orEmpty().split(";").map { it.trim().split("=", limit = 2) }
      .filter { it.size == 2 }.associate { it[0] to it[1] }
    val token = cookies["csrftoken"]
    if (request.method != "GET" && (token == null || request.getHeader("X-CSRFToken") != token || request.getHeader("Origin") != ORIGIN)) {
      return error(403, "csrf_failed")
    }
    val body = JSONObject(request.body.readUtf8().ifEmpty { "{}" })
    val session = cookies["litchi_session"]
    val user = session?.let { sessions[it] }
    val path = request.requestUrl!!.encodedPath
    return when ("${request.method} $path") {
      "GET /api/v1/auth/csrf" -> withToken(token, JSONObject())
      "POST /api/v1/auth/register" -> {
        val created = User(UUID.randomUUID().toString(), body.getString("username"), body.getString("password"))
        if (users.putIfAbsent(created.name, created) != null) error(409, "username_taken") else json(201, created.json())
      }
      "POST /api/v1/auth/login" -> {
        val found = users[body.optString("username")]?.takeIf { it.password == body.optString("password") }
          ?: return error(401, "invalid_credentials")
        val id = newToken()
        sessions[id] = found
        withToken(token, found.json()).addHeader("Set-Cookie", "litchi_session=$id; Path=/; Secure; HttpOnly")
      }
      "GET /api/v1/auth/me" -> if (user == null) error(401, "not_authenticated") else withToken(token, user.json())
      "POST /api/v1/auth/password" -> when {
        user == null -> error(401, "not_authenticated")
        user.password != body.optString("old_password") -> error(400, "invalid_credentials")
        else -> {
          user.password = body.getString("new_password")
          sessions.values.removeIf { it === user }
          ended()
        }
      }
      "POST /api/v1/auth/logout" -> {
        session?.let { sessions.remove(it) }
        ended()
      }
      "GET /api/v1/maintenance" -> json(200, JSONObject().put("maintenance", maintenance))
      else -> turn(request.method!!, path, body, user)
    }
  }

  // A start line with the ids, a delta line for each word of content, and an end line.
  private fun turn(method: String, path: String, body: JSONObject, user: User?): MockResponse {
    val sessionId = Regex("/api/v1/sessions/([^/]+)/turns").matchEntire(path)?.groupValues?.get(1)
    if (method != "POST" || sessionId == null) return error(404, "not_found")
    if (user == null) return error(401, "not_authenticated")
    if (!seen.add(body.getString("request_id"))) return error(409, "duplicate_request")
    val start = JSONObject().put("type", "start").put("session_id", sessionId)
    listOf("request_id", "message_id", "branch_id").forEach { start.put(it, body.getString(it)) }
    val deltas = body.getString("content").split(" ").filter { it.isNotEmpty() }.map { JSONObject().put("type", "delta").put("text", it) }
    val lines = listOf(start) + deltas + JSONObject().put("type", "end")
    // Sent slowly, so that a turn can be cancelled while it streams.
    return MockResponse().setHeader("Content-Type", "application/x-ndjson").setBody(lines.joinToString("") { "$it\n" })
      .throttleBody(32, 30, TimeUnit.MILLISECONDS)
  }

  private fun withToken(token: String?, body: JSONObject): MockResponse {
    val value = token ?: newToken()
    return json(200, body.put("csrf_token", value)).addHeader("Set-Cookie", "csrftoken=$value; Path=/; Secure")
  }

  private fun ended() = json(200, JSONObject()).addHeader("Set-Cookie", "litchi_session=; Max-Age=0; Path=/; Secure; HttpOnly")

  private fun error(code: Int, name: String) = json(code, JSONObject().put("error", JSONObject().put("code", name)))

  private fun json(code: Int, body: JSONObject) =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

  private fun newToken() = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")

  companion object {
    const val HOST = "chat.app.example"
    const val ORIGIN = "https://$HOST"
    private const val PASSWORD = "changeit"

    // One for the whole run, as it holds port 443.
    val shared: ChatServer by lazy { ChatServer().apply { start() } }
  }
}
