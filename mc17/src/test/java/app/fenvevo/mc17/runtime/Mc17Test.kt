/*
 * Runs the whole program through Start.run against a stub backend on a free port and types console
 * lines. It checks that the setup hint appears once and that a repeated nonce uploads only once.
 */
package app.fenvevo.mc17.runtime

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.Backend
import java.io.*
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class Mc17Test {
  @TempDir lateinit var dir: File

  @Test
  fun startSetupAndUploadOnce() {
    val lines = CopyOnWriteArrayList<String>()
    val backend = Backend(0, lines::add)
    File(dir, "config.properties").writeText("backend=http://localhost:${backend.port}\n")
    val console = PipedOutputStream()
    val input = PipedInputStream(console)
    val start = thread { Start.run(dir, ServerSocket(0).use { it.localPort }, input, lines::add) }
    // Waits up to about ten seconds for enough matching lines, but returns either way without
    // failing.
    fun await(text: String, times: Int = 1) = repeat(100) { if (lines.count { text in it } < times) Thread.sleep(100) }
    await("HTTP 401", 2)
    assertEquals(1, lines.count { it == "fenvevo: Run /fenvevo setup to finish setting up your map" })
    console.write("join Alice world 1 2\n/fenvevo setup\n".toByteArray())
    await("stream opened")
    // Nonce 1 is sent twice, and waiting for upload 2 means both copies were read before the
    // assertion.
    listOf("1", "1", "2").forEach { backend.send("operation=console nonce=$it") }
    await("upload 2:")
    assertEquals(listOf("upload 1:\noperation=console\nplayer.Alice=world,1.0,2.0\n"), lines.filter { it.startsWith("upload 1") })
    console.write("stop\n".toByteArray())
    start.join(10_000)
  }
}
