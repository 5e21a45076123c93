/*
 * An upload request: a body of key=value lines; backend is "" when absent.
 */
package app.fenvevo.runtime

import java.util.Properties

class UploadRequest(val operation: String, val nonce: String, val backend: String) {
    companion object {
        /**
         * The body is read as Properties lines, so a body of operation=console and nonce=1 yields
         * those two values. Without either one, requireNotNull throws IllegalArgumentException.
         */
        fun parse(body: ByteArray): UploadRequest {
            val fields = Properties().apply { load(body.inputStream()) }
            return UploadRequest(
                requireNotNull(fields.getProperty("operation")) { "request without operation" },
                requireNotNull(fields.getProperty("nonce")) { "request without nonce" },
                fields.getProperty("backend", ""),
            )
        }
    }
}
