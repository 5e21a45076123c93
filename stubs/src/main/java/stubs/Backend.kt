/*
 * Stand-in for the fenvevo backend: setup, the SSE stream (stdin lines), uploads.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class Backend(port: Int, private val log: (String) -> Unit) {
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val streams = CopyOnWriteArrayList<OutputStream>()
    private val server = HttpServer.create(InetSocketAddress(port), 0)
    val port get() = server.address.port

    init {
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/setup") { exchange ->
            val token = UUID.randomUUID().toString().also(tokens::add)
            log("setup for ${exchange.requestBody.readAllBytes().decodeToString().trim()}")
            reply(exchange, 200, "token=$token\nclaim=http://${exchange.requestHeaders.getFirst("Host")}/claim/${token.take(8)}\n")
        }
        server.createContext("/stream") { exchange ->
            if (authorized(exchange)) {
                exchange.responseHeaders.add("Content-Type", "text/event-stream")
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.flush()
                streams.add(exchange.responseBody)
                log("stream opened")
            }
        }
        server.createContext("/upload/") { exchange ->
            if (authorized(exchange)) {
                log("upload ${exchange.requestURI.path.substringAfter("/upload/")}:\n${exchange.requestBody.readAllBytes().decodeToString()}")
                reply(exchange, 204, "")
            }
        }
        server.start()
    }

    private fun authorized(exchange: HttpExchange): Boolean {
        if (exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ") in tokens) return true
        reply(exchange, 401, "")
        return false
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun send(line: String) {
        val event = line.split(" ").filter(String::isNotEmpty).joinToString("") { "data:$it\n" } + "\n"
        for (stream in streams) {
            try {
                stream.write(event.toByteArray()); stream.flush()
            } catch (exception: IOException) {
                streams.remove(stream)
            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = Backend(args.firstOrNull()?.toInt() ?: 8080, ::println)
            println("backend stand-in listening on port ${backend.port}")
            System.`in`.bufferedReader().forEachLine(backend::send)
        }
    }
}
