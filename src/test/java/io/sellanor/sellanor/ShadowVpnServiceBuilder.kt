package io.sellanor.sellanor

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Host part (Robolectric plays Android): VpnService.Builder as a device gives it. Addresses, routes,
 * DNS servers and app rules are taken as given (the JVM lacks InetAddress.parseNumericAddress), and
 * establish hands over a descriptor in place of the tun device.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation protected fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation protected fun addAllowedApplication(packageName: String): VpnService.Builder = builder

    @Implementation protected fun addDisallowedApplication(packageName: String): VpnService.Builder = builder

    @Implementation protected fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}
