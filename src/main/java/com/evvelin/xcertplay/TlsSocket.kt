/*
 * Presents an SSLSocket through the plain Socket API so that a TLS failure during a read closes
 * the wrapped socket and is rethrown as a SocketException with NanoHttpd's shutdown message. Both
 * streams are built on first request and reused afterwards. Timeouts, address, port, state queries
 * and close all forward to the wrapped socket.
 */
package com.evvelin.xcertplay

import java.io.FilterInputStream
import java.io.BufferedOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import java.net.SocketException

import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket

/**
 * Wraps an [SSLSocket] so that TLS errors while reading close the socket and surface
 * as a SocketException carrying NanoHttpd's shutdown message.
 */
internal class TlsSocket(private val socket: SSLSocket) : Socket() {

  private val input by lazy {
    object : FilterInputStream(socket.inputStream) {
      override fun read(): Int = quiet { super.read() }

      override fun read(b: ByteArray, off: Int, len: Int): Int = quiet { super.read(b, off, len) }
    }
  }
  /**
   * Only SSLException is translated, and the socket is closed before the new exception is thrown;
   * any other exception from the read passes through unchanged.
   */
  private inline fun <T> quiet(read: () -> T): T =
    try {
      read()
    } catch (_: SSLException) {
      socket.close()
      throw SocketException("NanoHttpd Shutdown")
    }
  private val output by lazy {
    // Writes are buffered up to 64 KiB before reaching the TLS stream.
    object : BufferedOutputStream(socket.outputStream, 64 * 1024) {
      override fun flush() {
        // Once the socket is closed, flush and close do nothing, so any bytes still buffered are
        // dropped.
        if (!socket.isClosed) super.flush()
      }

      override fun close() {
        if (!socket.isClosed) super.close()
      }
    }
  }

  override fun getInputStream(): InputStream = input

  override fun getOutputStream(): OutputStream = output

  override fun getInetAddress(): InetAddress = socket.inetAddress

  override fun getPort(): Int = socket.port

  override fun setSoTimeout(timeout: Int) {
    socket.soTimeout = timeout
  }

  override fun getSoTimeout(): Int = socket.soTimeout

  override fun isConnected(): Boolean = socket.isConnected

  override fun isClosed(): Boolean = socket.isClosed

  override fun close() {
    socket.close()
  }
}
