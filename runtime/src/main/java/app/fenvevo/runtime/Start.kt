/*
 * The start, in the bootstrap's place: server, Engine, reload, stop.
 */
package app.fenvevo.runtime

import app.fenvevo.api.BootstrapContext
import app.fenvevo.api.FenvevoRuntime
import stubs.MinecraftServer
import java.io.File
import java.io.InputStream

object Start {
    @JvmStatic
    fun main(args: Array<String>) = run(File(args[0]), args[1].toInt(), System.`in`, ::println)

    fun run(dataDirectory: File, port: Int, console: InputStream, log: (String) -> Unit) {
        val server = MinecraftServer(port)
        val context = object : BootstrapContext {
            override fun log(message: String) = log(message)
            override fun dataDirectory() = dataDirectory
            override fun platform() = server.version
        }
        // The first runtime starts without a handoff.
        var runtime: FenvevoRuntime = Engine().apply { start(context, null) }
        // Only reload and stop are acted on here.
        server.console(console) { line ->
            when (line) {
                "reload" -> {
                    // One class loader holds both runtimes here, so the old one stops first.
                    val handoff = runtime.prepareHandoff()
                    // The old runtime is fully stopped before the new one starts with its handoff,
                    // which carries no channels.
                    runtime.stop()
                    runtime = Engine().apply { start(context, handoff) }
                }
                "stop" -> {
                    // The runtime stops before the server closes.
                    runtime.stop()
                    server.close()
                }
            }
        }
    }
}
