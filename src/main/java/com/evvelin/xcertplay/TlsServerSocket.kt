package com.evvelin.xcertplay

import java.net.ServerSocket
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * A plain server socket whose accepted connections speak TLS (server side) over [factory]'s current
 * context. The handshake runs on the first read, so on the connection's own thread, not in accept().
 */
class TlsServerSocket(private val factory: () -> SSLSocketFactory) : ServerSocket() {
    override fun accept(): Socket {
        val plain = super.accept()
        val ssl = factory().createSocket(plain, plain.inetAddress.hostAddress, plain.port, true) as SSLSocket
        ssl.useClientMode = false
        return TlsSocket(ssl)
    }
}
