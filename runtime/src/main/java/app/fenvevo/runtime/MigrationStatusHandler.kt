/*
 * Answers `GET /fenvevo?operation=migration&nonce=N` on the game port; other bytes pass on.
 */
package app.fenvevo.runtime

import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import java.net.URLDecoder

class MigrationStatusHandler(channel: Channel, private val accept: (UploadRequest) -> Unit) : ChannelInboundHandlerAdapter() {
    private val received = Unpooled.buffer()

    override fun channelRead(context: ChannelHandlerContext, message: Any) {
        received.writeBytes(message as ByteBuf)
        message.release()
        // ISO-8859-1 maps each byte to one character, so the text lines up byte for byte with the
        // buffer.
        val text = received.toString(Charsets.ISO_8859_1)
        // While the bytes are still a prefix of PREFIX, such as GET /fe, it keeps waiting. Once
        // they differ, such as hello, the handler removes itself and forwards everything buffered.
        if (!text.startsWith(PREFIX) && !PREFIX.startsWith(text)) {
            context.pipeline().remove(this)
            context.fireChannelRead(received)
        } else if ('\n' in text) {
            // For GET /fenvevo?operation=migration&nonce=m HTTP/1.1 this keeps
            // operation=migration&nonce=m, which becomes two decoded key=value lines.
            val query = text.substring(PREFIX.length).substringBefore(' ').substringBefore('\r').substringBefore('\n')
            received.release()
            accept(UploadRequest.parse(query.split('&').joinToString("\n") { URLDecoder.decode(it, Charsets.UTF_8) }.toByteArray()))
            context.writeAndFlush(Unpooled.copiedBuffer("HTTP/1.1 204 No Content\r\n\r\n", Charsets.US_ASCII)).addListener(ChannelFutureListener.CLOSE)
        }
    }

    private companion object {
        const val PREFIX = "GET /fenvevo?"
    }
}
