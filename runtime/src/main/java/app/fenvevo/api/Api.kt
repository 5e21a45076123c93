/*
 * The api between the bootstrap plug-in and a runtime that it loads.
 */
package app.fenvevo.api

import io.netty.channel.Channel
import java.io.File

interface FenvevoRuntime {
    fun version(): String
    fun start(context: BootstrapContext, inherited: Handoff?)
    fun prepareHandoff(): Handoff
    fun stop()
}

interface BootstrapContext {
    fun log(message: String)
    fun dataDirectory(): File
    fun platform(): String
}

interface Handoff {
    fun channels(): Collection<Channel>?
    fun handlerName(): String
}
