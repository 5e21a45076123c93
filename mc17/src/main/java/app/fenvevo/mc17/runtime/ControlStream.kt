/*
 * Parses a server-sent event stream byte by byte and collects the data lines of each event. Each
 * complete event is parsed, checked to be a console or migration operation, and passed to accept.
 * It returns when the input ends and throws on an oversized line or event.
 */
package app.fenvevo.mc17.runtime

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

fun readEvents(input: InputStream, touch: () -> Unit = {}, accept: (UploadRequest) -> Unit) {
  val buffered = if (input is BufferedInputStream) input else BufferedInputStream(input)
  val line = ByteArrayOutputStream()
  val data = ByteArrayOutputStream()
  while (true) {
    val value = buffered.read()
    if (value < 0) return
    // touch runs for every byte read, including newlines.
    touch()
    if (value != '\n'.code) {
      if (line.size() >= 8 * 1024) throw IOException("SSE line exceeds 8 KiB")
      line.write(value)
      continue
    }
    // Dropping a trailing CR makes CRLF endings parse the same as LF.
    val text = line.toByteArray().also { line.reset() }.toString(Charsets.UTF_8).removeSuffix("\r")
    when {
      // A blank line ends the current event.
      text.isEmpty() -> if (data.size() > 0) {
        UploadRequest.parse(data.toByteArray()).also { request ->
          require(request.operation == "console" || request.operation == "migration")
          accept(request)
        }
        data.reset()
      }
      text.startsWith("data:") -> {
        // Data lines in one event are joined with newlines. Fields other than data are ignored.
        if (data.size() > 0) data.write('\n'.code)
        data.write(text.substring(5).removePrefix(" ").toByteArray(Charsets.UTF_8))
        // The size is checked after the write, so an event of exactly 4096 bytes is still allowed.
        if (data.size() > 4096) throw IOException("SSE event exceeds 4 KiB")
      }
    }
  }
}
