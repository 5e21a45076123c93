/*
 * Marker layers, read live from layers.properties: marker.ID=WORLD,X,Z,LABEL and vanished=NAMES.
 */
package app.fenvevo.protocol

import java.net.URL
import java.util.Properties

class MarkerSource(@Volatile var sources: List<URL>) {
    /**
     * Each call rereads every source, and one that cannot be opened or parsed counts as an empty
     * layer.
     */
    private fun read() = sources.map { source -> Properties().apply { runCatching { source.openStream().use(::load) } } }

    fun markers() = read().flatMap { layer -> layer.stringPropertyNames().filter { it.startsWith("marker.") }.map { it to layer.getProperty(it) } }

    /**
     * Names are trimmed, so vanished=Bob, Carol gives Bob and Carol.
     */
    fun vanished() = read().flatMap { it.getProperty("vanished", "").split(",") }.map(String::trim).toSet()
}
