/*
 * A pending migration: notes game-port requests and ends once their status upload is accepted.
 */
package app.fenvevo.runtime

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class RuntimeMigration(dataDirectory: File, platform: Platform, private val done: () -> Unit) {
    /**
     * Counts every hinted request, whether it is a migration request or not.
     */
    private val requests = AtomicInteger()
    @Volatile private var backend = ""
    @Volatile private var closed = false
    private val over = AtomicBoolean()

    fun hint(request: UploadRequest) {
        requests.incrementAndGet()
        // The last non-empty backend wins.
        if (request.backend.isNotEmpty()) backend = request.backend
    }

    fun status(request: UploadRequest) {
        if (closed) return
        UploadHttp.upload(request.nonce) { it.write("operation=migration\nrequests=${requests.get()}\nbackend=$backend\n".toByteArray()) }
        // over is set only after an upload that did not throw, so a failed upload lets a later
        // status try again. done runs at most once.
        if (over.compareAndSet(false, true)) {
            UploadHttp.clearMigration()
            done()
        }
    }

    fun close() {
        closed = true
    }
}
