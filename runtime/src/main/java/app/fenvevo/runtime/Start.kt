/*
 * The start, in the bootstrap's place: the stand-in server, the Engine, `reload` and `stop`.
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
        val server = MinecraftServer(port, log)
        val context = object : BootstrapContext {
            override fun log(message: String) = log(message)
            override fun dataDirectory() = dataDirectory
            override fun platform() = server.version
        }
        var runtime: FenvevoRuntime = Engine().apply { start(context, null) }
        log("fenvevo: loaded ${runtime.version()}")
        server.console(console) { line ->
            when (line.trim()) {
                "reload" -> {
                    // One class loader holds both runtimes here, so the old one stops first.
                    val handoff = runtime.prepareHandoff()
                    runtime.stop()
                    runtime = Engine().apply { start(context, handoff) }
                }
                "stop" -> {
                    runtime.stop()
                    server.close()
                }
                else -> log("Unknown console line: $line")
            }
        }
    }
}
