/*
 * Reads a server-sent-event byte stream one byte at a time and calls touch for each byte. It joins
 * the payloads of "data:" lines into one event, and a blank line ends that event. The event is
 * then parsed as an UploadRequest, checked against the allowed operations and passed to accept.
 * Lines with any other prefix are ignored.
 */
package app.fenvevo.runtime

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Dependency-free SSE event assembler.
 * Oversize lines are rejected without allocating their contents.
 */
fun readEvents(input: InputStream, touch: () -> Unit = {}, accept: (UploadRequest) -> Unit) {
    val source = if (input is BufferedInputStream) input else BufferedInputStream(input)
    val line = ByteArrayOutputStream()
    val data = ByteArrayOutputStream()
    while (true) {
        val value = source.read()
        if (value < 0) return
        touch()
        if (value == '\n'.code) {
            // A trailing carriage return is stripped, so CRLF and LF line endings give the same
            // text.
            val text = String(line.toByteArray(), Charsets.UTF_8).removeSuffix("\r")
            line.reset()
            if (text.isEmpty()) {
                if (data.size() > 0) {
                    val request = UploadRequest.parse(data.toByteArray())
                    // Only console and migration requests may arrive over the stream
                    require(request.operation == "console" || request.operation == "migration")
                    accept(request)
                    data.reset()
                }
            } else if (text.startsWith("data:")) {
                if (data.size() > 0) data.write('\n'.code)
                data.write(text.substring(5).removePrefix(" ").toByteArray(Charsets.UTF_8))
                if (data.size() > 4_096) throw IOException("SSE event exceeds 4 KiB")
            }
        } else {
            // The size is checked before each write, so a line can grow to at most 8192 bytes
            // before the next byte throws.
            if (line.size() >= 8_192) throw IOException("SSE line exceeds 8 KiB")
            line.write(value)
        }
    }
}

/**
 * Runs open on a daemon thread, again after a pause, until close.
 */
class ControlStream(private val open: () -> Unit, private val log: (String) -> Unit, private val stop: () -> Unit) {
    @Volatile private var closed = false
    private val thread = Thread({
        while (!closed) {
            try {
                open()
            } catch (exception: Exception) {
                if (!closed) log("fenvevo: control stream failed: $exception")
            }
            try {
                Thread.sleep(1_000)
            } catch (exception: InterruptedException) {
            }
        }
    }, "fenvevo-stream").apply { isDaemon = true }

    fun start() = thread.start()

    fun close() {
        closed = true
        stop()
        thread.interrupt()
    }
}
