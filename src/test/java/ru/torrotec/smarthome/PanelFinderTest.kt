/*
 * Runs PanelFinder against PanelStub servers on loopback addresses, covering each way find locates
 * the panel (saved address, name, own-subnet scan), a miss, and which answers probe accepts.
 */
package ru.torrotec.smarthome

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

// Each test serves on its own 127.0.0.x; stubs/hosts maps smarthome.local to 127.0.0.2.
class PanelFinderTest {
    /**
     * Holds every started stub so that stop can free port 80 on each address after the test.
     */
    private val servers = mutableListOf<HttpServer>()

    private fun serve(host: String, code: Int = 200, body: String? = null) {
        // A null body keeps the stub's default, whose "host" matches the served address.
        servers += if (body == null) PanelStub.start(host, code) else PanelStub.start(host, code, body)
    }

    @After
    fun stop() = servers.forEach { it.stop(0) }

    @Test
    fun findsBySavedAddress() {
        serve("127.0.0.3")
        assertEquals("127.0.0.3", PanelFinder.find(null, null, "127.0.0.3"))
    }

    @Test
    fun findsByName() {
        serve("127.0.0.2")
        assertEquals("127.0.0.2", PanelFinder.find(null, null, null))
    }

    @Test
    fun findsByScanningOwnSubnet() {
        serve("127.0.0.4")
        assertEquals("127.0.0.4", PanelFinder.find(null, "127.0.0.1", null))
    }

    @Test
    fun findsNothingWhenNoAnswerIsThePanel() {
        serve("127.0.0.5", body = """{"rooms":[],"fw":"1"}""")
        assertNull(PanelFinder.find(null, "127.0.0.1", "127.0.0.5"))
    }

    @Test
    fun probeAcceptsOnlyA200WithTheSignature() {
        serve("127.0.0.6")
        serve("127.0.0.7", body = """{"fw":"1","host":"127.0.0.7"}""")
        serve("127.0.0.8", code = 500)
        assertTrue(PanelFinder.probe(null, "127.0.0.6", 1000))
        assertFalse(PanelFinder.probe(null, "127.0.0.7", 1000))
        assertFalse(PanelFinder.probe(null, "127.0.0.8", 1000))
        assertFalse(PanelFinder.probe(null, "127.0.0.9", 1000))
    }
}
