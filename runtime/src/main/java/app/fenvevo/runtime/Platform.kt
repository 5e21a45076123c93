/*
 * The bridge to the server: live players, the /fenvevo command, the game-port hook.
 */
package app.fenvevo.runtime

import app.fenvevo.api.BootstrapContext
import app.fenvevo.inject.PipelineInjector
import io.netty.channel.Channel
import stubs.MinecraftServer
import java.util.concurrent.Executor

class Platform private constructor(private val server: MinecraftServer) {
    val players = server.players.values
    /**
     * The reference that was added is kept, so stopAccepting removes that same object from the
     * hooks.
     */
    private var hook: ((Channel) -> Unit)? = null

    fun install(command: AuthCommand) {
        server.commands["fenvevo"] = command::onCommand
    }

    fun attach(injector: PipelineInjector?) {
        // With a null injector no hook is added.
        if (injector != null) hook = injector::inject.also(server.hooks::add)
    }

    fun stopAccepting() {
        server.hooks.remove(hook)
    }

    fun close() {
        // close also unregisters /fenvevo, which stopAccepting alone leaves in place.
        stopAccepting()
        server.commands.remove("fenvevo")
    }

    companion object {
        /**
         * log and chores are not used here.
         */
        fun of(context: BootstrapContext, log: (String) -> Unit, chores: Executor) = Platform(MinecraftServer.instance)
    }
}
