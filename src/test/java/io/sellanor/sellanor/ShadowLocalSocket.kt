package io.sellanor.sellanor

import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.File
import java.io.FileDescriptor
import java.io.OutputStream
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.nio.file.Files
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Host part (Robolectric plays Android): a filesystem LocalSocket over the JVM's Unix-domain
 * channel. The JVM can't attach descriptors to a write, so those set for sending are dropped.
 */
@Implements(LocalSocket::class)
class ShadowLocalSocket {
    private var channel: SocketChannel? = null

    // Robolectric's data folders exceed the 108-byte socket path limit, so the socket is reached
    // through a short link to its folder.
    @Implementation protected fun connect(endpoint: LocalSocketAddress) {
        val file = File(endpoint.name)
        val link = Files.createTempDirectory("ls").resolve("d")
        Files.createSymbolicLink(link, file.parentFile.toPath())
        channel = SocketChannel.open(StandardProtocolFamily.UNIX).apply { connect(UnixDomainSocketAddress.of(link.resolve(file.name))) }
    }

    @Implementation protected fun setFileDescriptorsForSend(fds: Array<FileDescriptor>?) {}

    @Implementation protected fun getOutputStream(): OutputStream = Channels.newOutputStream(channel!!)

    @Implementation protected fun close() { channel?.close() }
}
