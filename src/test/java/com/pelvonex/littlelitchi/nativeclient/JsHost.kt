/*
 * Plays the host app and the JavaScript side for the example and the tests: installs the device
 * stand-in, starts the chat server stand-in, creates the module through LitchiTransportPackage and
 * collects its onFrame events.
 */
package com.pelvonex.littlelitchi.nativeclient

import android.content.Context
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.pelvonex.littlelitchi.stubs.AndroidKeyStoreProvider
import com.pelvonex.littlelitchi.stubs.ChatServer
import java.security.Security
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class JsHost(val context: Context = RuntimeEnvironment.getApplication()) {
  val server = ChatServer.shared
  val events = LinkedBlockingQueue<Map<String, Any?>>()
  val module: LitchiTransportModule
  var generation = 0.0

  init {
    Security.addProvider(AndroidKeyStoreProvider())
    module = LitchiTransportPackage().createNativeModules(ReactApplicationContext(context)).single() as LitchiTransportModule
    module.setEventEmitterCallback { args -> events.add((args[1] as ReadableMap).toHashMap()) }
  }

  // Starts a call; the future gets the resolved value, or "reject:" and the code.
  fun start(method: (Promise) -> Unit): CompletableFuture<Any?> {
    val result = CompletableFuture<Any?>()
    method(object : Promise {
      override fun resolve(value: Any?) { result.complete(value) }
      override fun reject(code: String, message: String) { result.complete("reject:$code") }
    })
    return result
  }

  // copy settles on the UI queue, which runs on the main looper, so that is run while waiting.
  fun await(result: CompletableFuture<Any?>): Any? {
    while (!result.isDone) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    return result.get()
  }

  fun call(method: (Promise) -> Unit) = await(start(method))

  fun state() = JSONObject(call(module::getState) as String)

  // The HTTP status and body that execute resolves with, or the rejection.
  fun execute(operation: String, arguments: String = "{}"): Any? =
    call { module.execute(operation, arguments, generation, it) }.let { if (it is String && it.startsWith("{")) JSONObject(it) else it }

  fun begin() {
    generation = call(module::beginIdentity) as Double
  }

  fun event(): Map<String, Any?> = events.poll(10, TimeUnit.SECONDS)!!

  // A pending turn of the signed-in owner, as JavaScript saves it before streaming.
  fun pointer() = JSONObject().put("owner_id", state().getString("owner"))
    .put("session_id", uuid()).put("request_id", uuid()).put("message_id", uuid()).put("branch_id", uuid()).put("phase", "pending")

  fun turnBody(pointer: JSONObject, content: String) = JSONObject().put("content", content)
    .also { body -> listOf("request_id", "message_id", "branch_id").forEach { body.put(it, pointer.getString(it)) } }.toString()

  fun uuid() = call(module::uuid) as String
}
