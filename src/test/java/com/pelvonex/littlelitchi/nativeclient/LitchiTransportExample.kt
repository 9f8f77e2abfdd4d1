/*
 * The example: the app's calls, made as JavaScript makes them, against the chat server stand-in.
 * Each promise's result or rejection and each onFrame event is printed. Run it with
 * mvn -B test -Dtest=LitchiTransportExample
 */
package com.pelvonex.littlelitchi.nativeclient

import android.content.ClipboardManager
import android.content.Context
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LitchiTransportExample {
  @Test
  fun run() {
    val host = JsHost()
    val module = host.module
    fun show(name: String, result: Any?) = println("$name -> $result")
    module.setTheme("dark")
    show("getState", host.state())
    host.begin()
    show("beginIdentity", host.generation)
    val name = "litchi-" + host.uuid().take(8)
    show("execute csrf", host.execute("csrf"))
    show("execute register", host.execute("register", """{"username":"$name","password":"ripe-fruit"}"""))
    show("execute login", host.execute("login", """{"username":"$name","password":"ripe-fruit"}"""))
    show("execute me", host.execute("me"))
    val pointer = host.pointer()
    show("uuid", pointer.getString("request_id"))
    show("savePointer", host.call { module.savePointer(pointer.toString(), host.generation, it) })
    val streamed = host.call {
      module.stream(pointer.getString("request_id"), pointer.getString("session_id"), host.turnBody(pointer, "hello little litchi"), host.generation, it)
    }
    host.events.forEach { show("onFrame", it) }
    show("stream", streamed)
    show("clearPointer", host.call { module.clearPointer(host.generation, it) })
    show("copy", host.call { module.copy("小荔枝 says hello", it) })
    val clipboard = host.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    show("clipboard", clipboard.primaryClip!!.getItemAt(0).text)
    host.server.maintenance = true
    show("execute maintenance", host.execute("maintenance"))
    show("execute logout", host.execute("logout"))
    show("getState", host.state())
  }
}
