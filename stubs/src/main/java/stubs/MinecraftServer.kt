/*
 * Stand-in for the Minecraft server: players, commands, and a game port that echoes.
 */
package stubs

import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelInitializer
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.nio.NioServerSocketChannel
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

data class Player(val name: String, val world: String, val x: Double, val z: Double)

class MinecraftServer(port: Int) {
    val version = "Minecraft stand-in server"
    val players = ConcurrentHashMap<String, Player>()
    val commands = ConcurrentHashMap<String, (List<String>) -> Unit>()
    val hooks = CopyOnWriteArrayList<(Channel) -> Unit>()
    private val group = NioEventLoopGroup()
    private val channel = ServerBootstrap().group(group).channel(NioServerSocketChannel::class.java)
        .childHandler(object : ChannelInitializer<Channel>() {
            override fun initChannel(channel: Channel) {
                channel.pipeline().addLast("game", object : ChannelInboundHandlerAdapter() {
                    override fun channelRead(context: ChannelHandlerContext, message: Any) {
                        // The game port echoes every inbound message back unchanged, where a real
                        // Minecraft server answers with its own protocol.
                        context.writeAndFlush(message)
                    }
                })
                hooks.forEach { it(channel) }
            }
        }).bind(port).sync().channel()

    init {
        instance = this
    }

    fun console(input: InputStream, other: (String) -> Unit) {
        val lines = input.bufferedReader().lineSequence().iterator()
        while (channel.isOpen && lines.hasNext()) {
            val line = lines.next()
            val words = line.split(" ")
            when {
                words[0] == "join" && words.size == 5 -> players[words[1]] = Player(words[1], words[2], words[3].toDouble(), words[4].toDouble())
                words[0] == "quit" && words.size == 2 -> players.remove(words[1])
                line.startsWith("/") -> commands[words[0].substring(1)]?.invoke(words.drop(1))
                else -> other(line)
            }
        }
    }

    fun close() {
        channel.close().sync()
        group.shutdownGracefully().sync()
    }

    companion object {
        lateinit var instance: MinecraftServer
    }
}
