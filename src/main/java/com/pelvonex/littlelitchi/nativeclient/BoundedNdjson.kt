/*
 * Reads NDJSON to the end of the stream and hands on each complete line in order, holding no more
 * than one line of at most 1 MiB in memory. Lines are strict UTF-8 and must be JSON objects.
 */
package com.pelvonex.littlelitchi.nativeclient

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import org.json.JSONObject

object BoundedNdjson {
  private const val LIMIT = 1024 * 1024

  fun consume(input: InputStream, onLine: (String) -> Unit) {
    val source = input.buffered()
    val line = ByteArrayOutputStream()
    while (true) {
      val next = source.read()
      if (next >= 0 && next != '\n'.code) {
        // One byte past the limit may be held, so that a '\r' before '\n' is not counted.
        require(line.size() <= LIMIT) { "line too long" }
        line.write(next)
        continue
      }
      var bytes = line.toByteArray()
      line.reset()
      if (bytes.lastOrNull() == '\r'.code.toByte()) bytes = bytes.copyOf(bytes.size - 1)
      require(bytes.size <= LIMIT) { "line too long" }
      // newDecoder reports malformed input instead of replacing it.
      val text = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
      if (text.isNotBlank()) {
        JSONObject(text)
        onLine(text)
      }
      if (next < 0) return
    }
  }
}
