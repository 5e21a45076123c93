/*
 * Stand-in for the fenvevo backend: setup, the SSE stream (events typed on stdin), uploads.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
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
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = exchange.requestBody.readAllBytes().decodeToString()
            when {
                path == "/setup" -> {
                    val token = UUID.randomUUID().toString().also(tokens::add)
                    log("setup for $body")
                    reply(exchange, 200, "token=$token\nclaim=http://${exchange.requestHeaders.getFirst("Host")}/claim/${token.take(8)}\n")
                }
                exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ") !in tokens -> reply(exchange, 401, "")
                path == "/stream" -> {
                    exchange.sendResponseHeaders(200, 0)
                    streams.add(exchange.responseBody.apply { flush() })
                    log("stream opened")
                }
                else -> {
                    log("${path.substring(1).replace('/', ' ')}:\n$body")
                    reply(exchange, 204, "")
                }
            }
        }
        server.start()
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.length.toLong())
        exchange.responseBody.use { it.write(body.toByteArray()) }
    }

    fun send(line: String) {
        val event = line.split(" ").filter(String::isNotEmpty).joinToString("") { "data:$it\n" } + "\n"
        streams.removeIf { runCatching { it.write(event.toByteArray()); it.flush() }.isFailure }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) = Backend(args[0].toInt(), ::println).run { System.`in`.bufferedReader().forEachLine(::send) }
    }
}
