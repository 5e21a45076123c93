/*
 * Puts the "fenvevo" handler into game-port pipelines, on each channel's event loop.
 */
package app.fenvevo.inject

import io.netty.channel.Channel
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelPipeline
import java.util.concurrent.ConcurrentHashMap

/**
 * Every pipeline edit is queued on the channel's event loop, and the channel is recorded first, so
 * close also reaches channels whose edits have not run yet.
 */
class PipelineInjector(private val log: (String) -> Unit, private val factory: (Channel) -> ChannelHandler) {
    private val channels = ConcurrentHashMap.newKeySet<Channel>()

    fun inject(channel: Channel) = change(channel) { it.addFirst(NAME, factory(channel)) }

    fun adopt(inherited: Collection<*>?, name: String) = inherited?.forEach { element ->
        val channel = element as Channel
        // replace puts the new handler where name stood. A pipeline without name makes replace
        // throw, and change logs that.
        change(channel) { it.replace(name, NAME, factory(channel)) }
    }

    fun close() {
        channels.forEach { channel -> change(channel) { if (it.get(NAME) != null) it.remove(NAME) } }
        channels.clear()
    }

    private fun change(channel: Channel, edit: (ChannelPipeline) -> Unit) {
        channels.add(channel)
        channel.eventLoop().execute {
            try {
                edit(channel.pipeline())
            } catch (exception: Exception) {
                log("fenvevo: pipeline change failed: $exception")
            }
        }
    }

    private companion object {
        const val NAME = "fenvevo"
    }
}
