/*
 * Builds sockets from the service's createProtectedBypassSocket. Each host and port variant may
 * first bind a local address, then connects with a 5000 ms timeout. The variants that connect go
 * through connectedSocket, which closes the socket if any step throws.
 */
package io.sellanor.sellanor

import java.net.InetAddress
import java.net.Socket

import javax.net.SocketFactory

/** Creates protected bypass sockets that connect with a 5 s timeout. */
class DirectGhostSocketFactory(private val service: SellanorVpnService) : SocketFactory() {
    /**
     * This form returns the socket unbound and unconnected, so connecting is left to the caller
     * and no close-on-failure wrapper applies.
     */
    override fun createSocket(): Socket = service.createProtectedBypassSocket()

    override fun createSocket(host: String, port: Int): Socket = connectedSocket { socket ->
        socket.connect(java.net.InetSocketAddress(host, port), 5000)
    }

    /**
     * Bind must come before connect, because a socket cannot be bound once it is connected.
     */
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket = connectedSocket { socket ->
        socket.bind(java.net.InetSocketAddress(localHost, localPort))
        socket.connect(java.net.InetSocketAddress(host, port), 5000)
    }

    override fun createSocket(host: InetAddress, port: Int): Socket = connectedSocket { socket ->
        socket.connect(java.net.InetSocketAddress(host, port), 5000)
    }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket = connectedSocket { socket ->
        socket.bind(java.net.InetSocketAddress(localAddress, localPort))
        socket.connect(java.net.InetSocketAddress(address, port), 5000)
    }

    // A socket whose bind or connect fails is closed before the failure reaches the caller.
    private inline fun connectedSocket(open: (Socket) -> Unit): Socket {
        val socket = service.createProtectedBypassSocket()
        try {
            open(socket)
        } catch (e: Throwable) {
            // Closing here keeps a socket that failed to connect from leaking its descriptor; the
            // same exception is then rethrown unchanged.
            socket.close()
            throw e
        }
        return socket
    }
}
