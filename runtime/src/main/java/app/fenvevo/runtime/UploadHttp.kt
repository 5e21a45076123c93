/*
 * The backend's client. config.properties holds backend, token and (while pending) migration.
 */
package app.fenvevo.runtime

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Properties

/**
 * Its settings, callback and open stream are shared by every Engine in the process, and each start
 * replaces them.
 */
object UploadHttp {
    private val client = HttpClient.newHttpClient()
    private val settings = Properties()
    private lateinit var file: File
    private lateinit var platform: String
    private var refused: () -> Unit = {}
    /**
     * Held so that stopStream can close the open stream body from another thread.
     */
    @Volatile private var current: InputStream? = null

    fun start(dataDirectory: File, platform: String, refused: () -> Unit) {
        file = File(dataDirectory, "config.properties")
        settings.clear()
        // config.properties must already exist, because a missing file makes start throw.
        file.inputStream().use(settings::load)
        this.platform = platform
        this.refused = refused
    }

    fun stream(dispatch: (UploadRequest) -> Unit) {
        // use closes the body whenever readEvents returns or throws.
        call("stream", null).also { current = it }.use { readEvents(it, accept = dispatch) }
    }

    fun stopStream() {
        current?.close()
    }

    fun upload(nonce: String, write: (OutputStream) -> Unit) {
        // The whole body is built in memory before sending, and the response is closed unread.
        call("upload/$nonce", ByteArrayOutputStream().also(write).toByteArray()).close()
    }

    fun needsMigration() = settings.containsKey("migration")

    fun hasToken() = settings.containsKey("token")

    fun setup(): String {
        val answer = Properties()
        call("setup", "platform=$platform\n".toByteArray()).use(answer::load)
        // The returned token is saved, so later calls carry it and hasToken becomes true.
        settings.setProperty("token", answer.getProperty("token"))
        save()
        return answer.getProperty("claim")
    }

    fun clearMigration() {
        settings.remove("migration")
        save()
    }

    fun close() = stopStream()

    private fun save() = file.outputStream().use { settings.store(it, null) }

    private fun call(path: String, body: ByteArray?): InputStream {
        val request = HttpRequest.newBuilder(URI.create("${settings.getProperty("backend")}/$path"))
        // Before setup there is no token, so calls go out without authorization.
        settings.getProperty("token")?.let { request.header("Authorization", "Bearer $it") }
        if (body != null) request.POST(HttpRequest.BodyPublishers.ofByteArray(body))
        val response = client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream())
        // A 401 calls refused before the IOException is thrown, so the caller still sees the
        // failure, for example stream answered HTTP 401.
        if (response.statusCode() == 401) refused()
        // Any 2xx hands the open body to the caller, which must close it.
        if (response.statusCode() / 100 == 2) return response.body()
        response.body().close()
        throw IOException("$path answered HTTP ${response.statusCode()}")
    }
}
