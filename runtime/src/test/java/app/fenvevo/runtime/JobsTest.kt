/*
 * Drives the program through Start.run on a thread, with a stub backend, piped console input and a
 * free game port. It checks setup, once-per-nonce uploads, live layers, migration status on the
 * game port, reload and stop. Lines from both the runtime and the backend land in lines, which the
 * checks poll.
 */
package app.fenvevo.runtime

import app.fenvevo.api.*
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.embedded.EmbeddedChannel
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.io.TempDir
import stubs.*
import java.io.*
import java.net.*
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class JobsTest {
    @TempDir lateinit var dir: File
    private val lines = CopyOnWriteArrayList<String>()
    private val backend = Backend(0, lines::add)
    /**
     * A free port is picked, then released for the server to bind.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val console = PipedOutputStream()
    private val input = PipedInputStream(console)
    /**
     * Created unstarted, so each test can write config.properties before the program reads it.
     */
    private val start = thread(false) { Start.run(dir, port, input, lines::add) }
    private val config get() = File(dir, "config.properties")
    private val setup = "/fenvevo setup"

    private fun start(vararg typed: String, settings: String = "") {
        config.writeText("backend=http://localhost:${backend.port}\n$settings")
        start.start()
        // After setup it waits for the stream, so later console lines reach a connected runtime.
        typed.forEach { console.write("$it\n".toByteArray()); if (it == setup) await("stream opened") }
    }

    private fun await(text: String, times: Int = 1) = await { lines.count { text in it } >= times }

    private fun await(check: () -> Boolean) {
        repeat(100) { if (check()) return; Thread.sleep(100) }
        throw AssertionError(lines)
    }

    private fun upload(nonce: String) = lines.filter { it.startsWith("upload $nonce:") }

    private fun exchange(text: String) = Socket("localhost", port).use {
        it.getOutputStream().write(text.toByteArray())
        // Half-closing marks the end of the request, and reading then runs until the other side
        // closes.
        it.shutdownOutput()
        it.getInputStream().readAllBytes().decodeToString()
    }

    @AfterEach
    fun stop() {
        if (start.isAlive) console.write("stop\n".toByteArray())
        start.join(10_000)
    }

    @Test
    fun startsVersionedAndHintsSetupOnceThenSetupConnects() {
        start("/fenvevo")
        await("fenvevo: bridging marker layers for fenvevo runtime (release 1.0.0)")
        // Three refused calls still give exactly one setup hint.
        await("HTTP 401", 3)
        assertEquals(1, lines.count { it == "fenvevo: Run /fenvevo setup to finish setting up your map" })
        await("Usage: /fenvevo setup")
        console.write("$setup\n".toByteArray())
        await("stream opened")
        await("fenvevo: claim your map at http://localhost:${backend.port}/claim/")
        assert("token=" in config.readText())
    }

    @Test
    fun consoleUploadOfLiveLayersOncePerNonceAndRefusals() {
        start("join Alice world 10 20", "join Bob world 1 1", setup)
        // The layers file is written after start and still shows up, since markers are read live.
        // Bob stays hidden.
        File(dir, "layers.properties").writeText("marker.home=world,1,2,Home\nvanished=Bob\n")
        // Nonce 1 repeats and is uploaded once. Nonce 3 carries a backend, fails the require and
        // is counted.
        listOf("1", "1", "2", "3 backend=http://elsewhere").forEach { backend.send("operation=console nonce=$it") }
        await("fenvevo: console upload failed: IllegalArgumentException (1 so far)")
        assertEquals(listOf("upload 1:\noperation=console\nplayer.Alice=world,10.0,20.0\nmarker.home=world,1,2,Home\n"), upload("1"))
        backend.send("operation=other nonce=4")
        await("stream opened", 2)
        // Neither the refused nonce 3 nor nonce 4 of the other operation left an upload.
        assertEquals(listOf<String>(), upload("3") + upload("4"))
    }

    @Test
    fun migrationStatusOnTheGamePort() {
        start(setup, settings = "migration=1")
        // Bytes that do not start the status request pass through unchanged.
        assertEquals("hello", exchange("hello"))
        val status = "GET /fenvevo?operation=migration&nonce=m&backend=http%3A%2F%2Fold HTTP/1.1\r\n\r\n"
        assertEquals("HTTP/1.1 204 No Content\r\n\r\n", exchange(status))
        // The percent-encoded backend arrives decoded, and the count includes this one request.
        await("upload m:\noperation=migration\nrequests=1\nbackend=http://old\n")
        await { "migration" !in config.readText() }
        // Once the migration is over, new connections get no handler, so the same request comes
        // back unchanged.
        await { exchange(status) == status }
    }

    @Test
    fun reloadKeepsUploadingOnce() {
        start(setup, "reload")
        await("stream opened", 2)
        backend.send("operation=console nonce=7")
        await("upload 7:")
        // The pause gives a duplicate upload time to appear.
        Thread.sleep(500)
        assertEquals(1, upload("7").size)
    }

    @Test
    fun handoffChannelsLoseOrSwapTheOldHandler() {
        // Created before any Engine starts, since Platform.of reads MinecraftServer.instance.
        val server = MinecraftServer(port)
        for (settings in listOf("", "migration=1")) {
            config.writeText("backend=http://localhost:${backend.port}\n$settings")
            val channel = EmbeddedChannel().apply { pipeline().addLast("old", ChannelInboundHandlerAdapter()) }
            val engine = Engine().apply { start(object : BootstrapContext {
                override fun log(message: String) = Unit
                override fun dataDirectory() = dir
                override fun platform() = ""
            }, object : Handoff {
                override fun channels() = listOf(channel)
                override fun handlerName() = "old"
            }) }
            // Runs the queued pipeline edits. Stop's later removal stays queued, so with migration
            // the new handler is still present when checked.
            channel.runPendingTasks()
            engine.stop()
            // Without migration the old handler is removed, and with it, old is replaced by a
            // MigrationStatusHandler.
            assertEquals(listOf(settings.isEmpty(), null), listOf(channel.pipeline().get("fenvevo") !is MigrationStatusHandler, channel.pipeline().get("old")))
        }
        server.close()
    }

    @Test
    fun stopEndsTheProgram() {
        start(setup, "stop")
        start.join(10_000)
        assert(!start.isAlive)
        // Once the program has stopped, the game port refuses connections.
        assert(runCatching { exchange("") }.isFailure)
    }
}
