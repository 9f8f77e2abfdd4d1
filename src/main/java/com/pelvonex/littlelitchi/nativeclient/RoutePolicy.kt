/*
 * The allow-list of what JavaScript may ask for. Anything outside it throws
 * IllegalArgumentException, which the module turns into its client_unavailable rejection.
 */
package com.pelvonex.littlelitchi.nativeclient

import java.nio.CharBuffer
import org.json.JSONObject

object RoutePolicy {
  class Route(val method: String, val path: String, val body: String?)

  private val ids = listOf("request_id", "message_id", "branch_id")
  private val credentials = setOf("username", "password")
  private val canonicalUuid = Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")
  // Operation to method, path and the exact argument keys.
  private val routes = mapOf(
    "csrf" to Triple("GET", "/api/v1/auth/csrf", emptySet()),
    "register" to Triple("POST", "/api/v1/auth/register", credentials),
    "login" to Triple("POST", "/api/v1/auth/login", credentials),
    "me" to Triple("GET", "/api/v1/auth/me", emptySet()),
    "changePassword" to Triple("POST", "/api/v1/auth/password", setOf("old_password", "new_password")),
    "logout" to Triple("POST", "/api/v1/auth/logout", emptySet()),
    "maintenance" to Triple("GET", "/api/v1/maintenance", emptySet()),
  )

  fun route(operation: String, argumentsJson: String): Route {
    val (method, path, keys) = requireNotNull(routes[operation]) { "unknown operation" }
    val arguments = strings(argumentsJson, keys)
    return Route(method, path, if (method == "GET") null else arguments.toString())
  }

  fun turn(sessionId: String, bodyJson: String): Route {
    val body = strings(bodyJson, ids.toSet() + "content")
    ids.forEach { uuid(body.getString(it)) }
    return Route("POST", "/api/v1/sessions/${uuid(sessionId)}/turns", body.toString())
  }

  fun uuid(value: String): String {
    require(canonicalUuid.matches(value)) { "not a uuid" }
    return value.lowercase()
  }

  fun pointer(pointerJson: String, owner: String?): JSONObject {
    requireNotNull(owner)
    val json = strings(pointerJson, ids.toSet() + setOf("owner_id", "session_id", "phase"))
    require(json.getString("phase") == "pending")
    val pointer = JSONObject().put("phase", "pending")
    (ids + listOf("owner_id", "session_id")).forEach { pointer.put(it, uuid(json.getString(it))) }
    require(pointer.getString("owner_id") == owner) { "pointer of another owner" }
    return pointer
  }

  // The encoder reports an unpaired surrogate instead of replacing it.
  fun utf8(text: String): ByteArray {
    val buffer = Charsets.UTF_8.newEncoder().encode(CharBuffer.wrap(text))
    return ByteArray(buffer.remaining()).also { buffer.get(it) }
  }

  // A JSON object with exactly these keys, each a non-empty string.
  private fun strings(json: String, keys: Set<String>): JSONObject {
    val value = JSONObject(json)
    require(value.keys().asSequence().toSet() == keys) { "unexpected keys" }
    keys.forEach { require((value.get(it) as? String)?.isNotEmpty() == true) }
    return value
  }
}
