/*
 * Bridges the layers of the data directory and of other plug-ins' fenvevo/layers.properties.
 */
package app.fenvevo.runtime.layers

import app.fenvevo.protocol.MarkerSource
import java.io.File

object LayerBridge {
    fun install(loader: ClassLoader, version: String, dataDirectory: File, log: (String) -> Unit): MarkerSource {
        log("fenvevo: bridging marker layers for $version")
        // The data directory's layers.properties comes first, then every fenvevo/layers.properties
        // the loader finds. The first file need not exist yet, since unreadable sources read as
        // empty.
        return MarkerSource(listOf(File(dataDirectory, "layers.properties").toURI().toURL()) + loader.getResources("fenvevo/layers.properties").toList())
    }

    fun vanished(markers: MarkerSource) = markers::vanished

    fun uninstall(markers: MarkerSource?) {
        // Later reads then find no markers and no vanished names.
        markers?.sources = emptyList()
    }
}
