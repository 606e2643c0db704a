/*
 * Checks PanelFinder's probe and find when handed a real Network object; ShadowNetworkDns lets
 * Network.getAllByName resolve through the JVM under Robolectric.
 */
package ru.torrotec.smarthome

import android.content.Context
import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNetworkDns::class])
class NetworkTest {
    @Test
    fun probeAndFindGoThroughTheActiveNetwork() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Relies on Robolectric supplying an active network; a null one throws here.
        val net = cm.activeNetwork!!
        val server = PanelStub.start("127.0.0.10")
        try {
            assertTrue(PanelFinder.probe(net, "127.0.0.10", 1000))
            assertEquals("127.0.0.10", PanelFinder.find(net, "127.0.0.1", null))
        } finally {
            server.stop(0)
        }
    }
}
