/*
 * Checks that readEvents parses stream events within its size limits and that Admission refuses
 * repeated nonces but forgets the oldest.
 */
package app.fenvevo.runtime

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.IOException

class RulesTest {
    /**
     * Formats each event as "operation nonce backend", so a missing backend leaves a trailing
     * space.
     */
    private fun events(text: String) = mutableListOf<String>().also { seen ->
        readEvents(text.byteInputStream()) { seen += "${it.operation} ${it.nonce} ${it.backend}" }
    }

    @Test
    fun readEventsJoinsDataLinesWithinItsLimits() {
        val text = "id: 1\r\ndata: operation=console\r\ndata:nonce=a\r\n\r\nevent: x\ndata:operation=migration\ndata:nonce=b\ndata:backend=u\n\n"
        assertEquals(listOf("console a ", "migration b u"), events(text))
        // A comment line of 8,192 characters is skipped without an event; at 8,193 characters the
        // next call throws.
        assertEquals(listOf<String>(), events(":" + "x".repeat(8_191) + "\n"))
        assertThrows<IOException> { events(":" + "x".repeat(8_192) + "\n") }
        val event = "data:operation=console\ndata:nonce=1\ndata:p="
        // Values of 17, 7 and 4,070 characters plus two newlines make 4,096 here; one more x
        // throws.
        assertEquals(listOf("console 1 "), events(event + "x".repeat(4_068) + "\n\n"))
        assertThrows<IOException> { events(event + "x".repeat(4_069) + "\n\n") }
        assertThrows<IllegalArgumentException> { events("data:operation=other\ndata:nonce=1\n\n") }
        assertThrows<IllegalArgumentException> { events("data:nonce=1\n\n") }
        assertThrows<IllegalArgumentException> { events("data:operation=console\n\n") }
    }

    @Test
    fun admissionTakesEachNonceOnceWithinItsBound() {
        val admission = Admission()
        val accept = { nonce: Int -> admission.accept(UploadRequest("console", "$nonce", "")) }
        // After 1,025 fresh nonces, 1,024 is refused as a repeat while 0, the oldest, is accepted
        // again.
        assertEquals(listOf(true, false, true), listOf((0..1_024).all(accept), accept(1_024), accept(0)))
    }
}
