// Stand-in for Android's per-network DNS under Robolectric: InetAddress.getAllByNameOnNet is
// Android-only, so Network.getAllByName resolves through the JVM's resolver instead.
package ru.torrotec.smarthome

import android.net.Network
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import java.net.InetAddress

@Implements(Network::class)
class ShadowNetworkDns : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
