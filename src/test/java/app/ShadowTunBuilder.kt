package app

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * The tun device is the host's: this shadow of VpnService.Builder takes the addresses, routes and
 * DNS servers that the JVM's InetAddress cannot parse here, and establish() hands out a file as the
 * tun interface.
 */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor {
        established++
        val tun = File.createTempFile("tun", ".dev").apply { deleteOnExit() }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        @Volatile var established = 0
    }
}
