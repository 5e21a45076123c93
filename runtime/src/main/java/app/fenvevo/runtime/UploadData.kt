/*
 * What the map may show, and the upload: operation, visible players and markers.
 */
package app.fenvevo.runtime

import app.fenvevo.protocol.MarkerSource
import stubs.Player
import java.io.OutputStream

class VanishedPlayers(private val players: Collection<Player>, private val vanished: () -> Set<String>) : Iterable<Player> {
    /**
     * The vanished set is fetched anew on each iteration, and names are matched exactly.
     */
    override fun iterator() = vanished().let { hidden -> players.filter { it.name !in hidden } }.iterator()
}

class UploadData(private val platform: Platform, private val markers: MarkerSource, private val visible: VanishedPlayers) {
    fun write(request: UploadRequest, out: OutputStream) {
        // The body is the operation line, then one line per visible player, then each marker as
        // stored. For example: operation=console, player.Alice=world,10.0,20.0,
        // marker.home=world,1,2,Home.
        val body = StringBuilder("operation=${request.operation}\n")
        visible.forEach { body.append("player.${it.name}=${it.world},${it.x},${it.z}\n") }
        markers.markers().forEach { (key, value) -> body.append("$key=$value\n") }
        out.write(body.toString().toByteArray())
    }
}
