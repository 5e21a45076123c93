/*
 * One daemon worker for each operation, so one operation does not hold up another.
 */
package app.fenvevo.runtime

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class UploadWorkers {
    private val workers = ConcurrentHashMap<String, ExecutorService>()

    fun execute(request: UploadRequest, task: () -> Unit) {
        workers.computeIfAbsent(request.operation) { operation ->
            Executors.newSingleThreadExecutor { Thread(it, "fenvevo-$operation").apply { isDaemon = true } }
        }.execute(task)
    }

    fun close() = workers.values.forEach(ExecutorService::shutdownNow)
}
