/*
 * Counts failures by what failed and its cause, and logs each with its count so far.
 */
package app.fenvevo.core

import java.util.concurrent.ConcurrentHashMap

class Summary(private val log: (String) -> Unit) {
    private val counts = ConcurrentHashMap<String, Int>()

    fun add(what: String, cause: String) {
        log("fenvevo: $what: $cause (${counts.merge("$what: $cause", 1, Int::plus)} so far)")
    }
}
