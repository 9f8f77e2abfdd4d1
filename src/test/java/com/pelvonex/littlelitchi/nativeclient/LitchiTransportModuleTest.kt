package com.pelvonex.littlelitchi.nativeclient

import android.content.ClipboardManager
import android.content.Context
import android.util.Base64
import com.facebook.react.bridge.ReactApplicationContext
import java.nio.charset.CharacterCodingException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LitchiTransportModuleTest {
  private val host by lazy { JsHost() }
  private val module get() = host.module
  private val rejected = "reject:client_unavailable"

  private fun status(answer: Any?) = (answer as JSONObject).getInt("status")

  private fun credentials(name: String, password: String = "pw-one") = """{"username":"$name","password":"$password"}"""

  private fun signIn(): String {
    val name = "u" + host.uuid().take(12)
    host.begin()
    host.execute("csrf")
    host.execute("register", credentials(name))
    host.execute("login", credentials(name))
    return host.state().getString("owner")
  }

  private fun save(pointer: JSONObject) = host.call { module.savePointer(pointer.toString(), host.generation, it) }

  private fun stream(pointer: JSONObject, content: String) = host.start {
    module.stream(pointer.getString("request_id"), pointer.getString("session_id"), host.turnBody(pointer, content), host.generation, it)
  }

  @Test
  fun packageHandsTheHostOneNamedModule() {
    val modules = LitchiTransportPackage().createNativeModules(ReactApplicationContext(RuntimeEnvironment.getApplication()))
    assertEquals(listOf("NativeLitchiTransport"), modules.map { it.name })
  }

  @Test
  fun setThemeKeepsOnlyKnownThemes() {
    assertEquals("system", host.state().getString("theme"))
    module.setTheme("light")
    module.setTheme("blue")
    assertEquals("light", host.state().getString("theme"))
  }

  @Test
  fun getStateShowsGenerationOwnerAndPointer() {
    val owner = signIn()
    save(host.pointer())
    val state = host.state()
    assertEquals(1, state.getInt("generation"))
    assertEquals(owner, state.getString("owner"))
    assertEquals(owner, state.getJSONObject("pointer").getString("owner_id"))
  }

  @Test
  fun beginIdentityRejectsOlderGenerations() {
    host.begin()
    assertEquals(1.0, host.generation, 0.0)
    assertEquals(rejected, host.call { module.execute("csrf", "{}", 0.0, it) })
  }

  @Test
  fun executeSignsUpInAndOut() {
    val name = "u" + host.uuid().take(12)
    host.begin()
    assertEquals(200, status(host.execute("csrf")))
    assertEquals(201, status(host.execute("register", credentials(name))))
    assertEquals(rejected, host.execute("me", """{"extra":"x"}"""))
    assertEquals(200, status(host.execute("login", credentials(name))))
    val owner = host.state().getString("owner")
    val me = JSONObject((host.execute("me") as JSONObject).getString("body"))
    assertEquals(owner, me.getJSONObject("user").getString("user_id"))
    // A second module holds the same cookies, so it shows whether the server ended the session too.
    val other = JsHost()
    assertEquals(200, status(host.execute("logout")))
    assertTrue(host.state().isNull("owner"))
    assertEquals(401, status(other.execute("me")))
  }

  @Test
  fun changePasswordEndsTheSession() {
    signIn()
    assertEquals(400, status(host.execute("changePassword", """{"old_password":"wrong","new_password":"pw-two"}""")))
    assertEquals(200, status(host.execute("changePassword", """{"old_password":"pw-one","new_password":"pw-two"}""")))
    assertTrue(host.state().isNull("owner"))
  }

  @Test
  fun maintenanceIsAskedWithoutCookies() {
    signIn()
    host.server.maintenance = true
    assertEquals("""{"maintenance":true}""", (host.execute("maintenance") as JSONObject).getString("body"))
    val last = generateSequence { host.server.server.takeRequest(1, TimeUnit.MILLISECONDS) }.last()
    assertEquals("/api/v1/maintenance", last.path)
    assertNull(last.getHeader("Cookie"))
  }

  @Test
  fun savePointerRefusesASecondUntilCleared() {
    signIn()
    assertNull(save(host.pointer()))
    assertEquals(rejected, save(host.pointer()))
    assertNull(host.call { module.clearPointer(host.generation, it) })
    assertNull(save(host.pointer()))
  }

  @Test
  fun streamSendsLinesThenEndOnce() {
    signIn()
    val pointer = host.pointer()
    save(pointer)
    assertNull(host.await(stream(pointer, "hi there")))
    assertEquals(listOf("line", "line", "line", "line", "end"), host.events.map { it["kind"] })
    assertEquals("""{"type":"delta","text":"hi"}""", host.events.elementAt(1)["line"])
    assertEquals(rejected, host.await(stream(pointer, "hi there")))
    // The server has seen this request id, so a pending pointer for it again gets an HTTP error.
    host.events.clear()
    host.call { module.clearPointer(host.generation, it) }
    save(pointer)
    assertNull(host.await(stream(pointer, "hi there")))
    assertEquals(listOf("http" to """{"status":409,"code":"duplicate_request"}"""), host.events.map { it["kind"] to it["line"] })
  }

  private fun streaming(): Pair<JSONObject, CompletableFuture<Any?>> {
    signIn()
    val pointer = host.pointer()
    save(pointer)
    val result = stream(pointer, "one two three four five six seven eight")
    assertEquals("line", host.event()["kind"])
    return pointer to result
  }

  @Test
  fun cancelStreamStopsATurnWhileItStreams() {
    val (pointer, result) = streaming()
    module.cancelStream(pointer.getString("request_id"), host.generation)
    assertEquals(rejected, host.await(result))
    assertEquals("error", host.events.last()["kind"])
  }

  @Test
  fun invalidateCancelsWhatIsInFlight() {
    val (_, result) = streaming()
    module.invalidate()
    assertEquals(rejected, host.await(result))
  }

  @Test
  fun uuidIsFreshAndCanonical() {
    val id = host.uuid()
    assertEquals(id, RoutePolicy.uuid(id))
    assertNotEquals(id, host.uuid())
  }

  @Test
  fun copyPutsUpTo1MiBOnTheClipboard() {
    assertNull(host.call { module.copy("小荔枝", it) })
    val clipboard = host.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    assertEquals("小荔枝", clipboard.primaryClip!!.getItemAt(0).text)
    assertEquals("reject:copy_failed", host.call { module.copy("x".repeat(1024 * 1024 + 1), it) })
  }

  @Test
  fun aNewModuleRestoresCookiesAndPointerFromSealedStorage() {
    val owner = signIn()
    save(host.pointer())
    val again = JsHost()
    // The pointer stays hidden until me brings the owner back.
    assertTrue(again.state().isNull("pointer"))
    assertEquals(200, status(again.execute("me")))
    assertEquals(owner, again.state().getJSONObject("pointer").getString("owner_id"))
    val preferences = host.context.getSharedPreferences("litchi-session", Context.MODE_PRIVATE)
    assertFalse(String(Base64.decode(preferences.getString("record", ""), Base64.NO_WRAP)).contains("litchi_session"))
    preferences.edit().putString("record", "A".repeat(64)).commit()
    assertEquals(401, status(JsHost().execute("me")))
  }

  @Test
  fun routePolicyRefusesWhatIsOutsideTheList() {
    val id = "0f0e0d0c-0b0a-4908-8706-050403020100"
    val pointer = """{"owner_id":"$id","session_id":"$id","request_id":"$id","message_id":"$id","branch_id":"$id","phase":"pending"}"""
    assertEquals(id, RoutePolicy.pointer(pointer, id).getString("owner_id"))
    listOf(
      { RoutePolicy.route("deleteAccount", "{}") },
      { RoutePolicy.route("login", """{"username":"a"}""") },
      { RoutePolicy.route("login", """{"username":"a","password":""}""") },
      { RoutePolicy.uuid(id.replace("-", "")) },
      { RoutePolicy.pointer(pointer, id.replace('0', '1')) },
      { RoutePolicy.utf8("\uD800") },
    ).forEach { assertThrows(Exception::class.java) { it() } }
  }

  @Test
  fun cookieJarKeepsAndSendsOnlyTheSessionCookies() {
    val https = "https://chat.app.example/api".toHttpUrl()
    val cookies = listOf("csrftoken=a; Secure", "tracker=b; Secure", "litchi_session=c", "litchi_session=d; Secure; Domain=chat.app.example",
      "litchi_session=e; Secure; Max-Age=0").map { Cookie.parse(https, it)!! }
    val saved = mutableListOf<Cookie>()
    val jar = ScopedCookieJar({ cookies }, { saved += it })
    jar.saveFromResponse(https, cookies)
    jar.saveFromResponse("http://chat.app.example/api".toHttpUrl(), cookies)
    assertEquals(listOf("a", "e"), saved.map { it.value })
    assertEquals(listOf("a"), jar.loadForRequest(https).map { it.value })
    assertTrue(jar.loadForRequest("http://chat.app.example/api".toHttpUrl()).isEmpty())
  }

  @Test
  fun ndjsonIsBoundedStrictAndObjectsOnly() {
    fun lines(text: String) = mutableListOf<String>().also { out -> BoundedNdjson.consume(text.byteInputStream()) { out += it } }
    val full = "{\"a\":\"" + "x".repeat(1024 * 1024 - 8) + "\"}"
    assertEquals(listOf(full, "{\"b\":1}"), lines("$full\r\n\n{\"b\":1}"))
    val handed = mutableListOf<String>()
    assertThrows(IllegalArgumentException::class.java) { BoundedNdjson.consume("{\"c\":1}\nx$full\n".byteInputStream()) { handed += it } }
    assertEquals(listOf("{\"c\":1}"), handed)
    assertThrows(CharacterCodingException::class.java) {
      BoundedNdjson.consume(byteArrayOf(0x7b, 0xff.toByte(), 0x7d).inputStream()) {}
    }
    assertThrows(JSONException::class.java) { lines("[1]\n") }
  }

  @Test
  fun generationsMustBeWholeNumbers() {
    // NaN and 2.5 would truncate to the current generation, 0 and then 2.
    assertEquals(rejected, host.call { module.execute("csrf", "{}", Double.NaN, it) })
    host.begin()
    host.begin()
    assertEquals(rejected, host.call { module.execute("csrf", "{}", 2.5, it) })
    assertEquals(200, status(host.execute("csrf")))
  }
}
