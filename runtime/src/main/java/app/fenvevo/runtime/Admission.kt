/*
 * Admits each nonce once, remembering a bounded number of nonces.
 */
package app.fenvevo.runtime

class Admission {
    private val seen = LinkedHashSet<String>()

    @Synchronized
    fun accept(request: UploadRequest): Boolean {
        if (!seen.add(request.nonce)) return false
        if (seen.size > LIMIT) seen.remove(seen.first())
        return true
    }

    private companion object {
        const val LIMIT = 1024
    }
}
