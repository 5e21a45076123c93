/*
 * The /fenvevo command: setup runs on the chores and answers the claim URL or the failure.
 */
package app.fenvevo.runtime

import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

class AuthCommand(private val log: (String) -> Unit, private val chores: Executor) {
    fun needsSetup() = !UploadHttp.hasToken()

    fun onCommand(args: List<String>) {
        // Anything but exactly the single argument setup, including no arguments at all, gets the
        // usage line.
        if (args != listOf("setup")) return log("Usage: /fenvevo setup")
        try {
            // The backend call runs on chores, and if the executor refuses the task, the busy line
            // is logged instead.
            chores.execute {
                try {
                    // Both the claim URL and any failure are logged.
                    log("fenvevo: claim your map at ${UploadHttp.setup()}")
                } catch (exception: Exception) {
                    log("fenvevo: setup failed: $exception")
                }
            }
        } catch (exception: RejectedExecutionException) {
            log("fenvevo: busy, try /fenvevo setup again shortly")
        }
    }
}
