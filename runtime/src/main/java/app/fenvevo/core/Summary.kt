/*
 * Counts failures by what failed and its cause, and logs each with its count so far.
 */
package app.fenvevo.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class Summary(private val log: (String) -> Unit) {
    private val counts = ConcurrentHashMap<String, AtomicInteger>()

    fun add(what: String, cause: String) {
        val count = counts.computeIfAbsent("$what: $cause") { AtomicInteger() }.incrementAndGet()
        log("fenvevo: $what: $cause ($count so far)")
    }
}
