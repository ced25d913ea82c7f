/*
 * Carries one byte stream over a bulk OUT/IN endpoint pair: write sends a whole buffer in one
 * blocking bulk transfer, and read queues one asynchronous request per call and returns the bytes
 * received, or null on timeout. Separate locks let one reader and one writer run at once, while
 * stateLock guards the closed flag, the first recorded failure and the in-flight read. close can
 * run from any thread and cancels that read so a blocked reader wakes.
 */
package com.evvelin.xcertplay.transport

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbRequest
import java.io.Closeable
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.concurrent.TimeoutException

/** One USBMUX stream over a pair of Android bulk endpoints. */
internal class Iap2UsbSession(
    private val connection: UsbDeviceConnection,
    private val outEndpoint: UsbEndpoint,
    private val inEndpoint: UsbEndpoint,
) : Closeable {
    private val stateLock = Any()
    private val readLock = Any()
    private val writeLock = Any()
    private var pendingRead: UsbRequest? = null
    private var closed = false
    /**
     * Kept by failSession and rethrown by checkOpenLocked, so once a session has failed, every
     * later call throws that same error.
     */
    private var failure: IphoneUsbException? = null

    fun write(data: ByteArray, timeoutMillis: Int) {
        synchronized(writeLock) {
            checkOpen()
            require(timeoutMillis > 0) { "timeoutMillis must be positive" }
            if (data.isEmpty()) return
            val transferred = connection.bulkTransfer(outEndpoint, data, data.size, timeoutMillis)
            // A negative return (error) and a short count such as 512 of 1024 bytes are both
            // rejected, since no partial write is resumed; unlike read errors this does not mark
            // the session failed.
            if (transferred != data.size) {
                throw IphoneUsbException.DeviceUnavailable(
                    "USBMUX write transferred $transferred of ${data.size} bytes",
                )
            }
        }
    }

    fun read(timeoutMillis: Long): ByteArray? = synchronized(readLock) {
        checkOpen()
        require(timeoutMillis > 0) { "timeoutMillis must be positive" }
        val request = UsbRequest()
        var requestInitialized = false
        var result: ByteArray? = null
        // Shadows the session field; holds the error until the finally block has cleared
        // pendingRead.
        var failure: Throwable? = null
        try {
            if (!request.initialize(connection, inEndpoint)) {
                throw IphoneUsbException.DeviceUnavailable("Android could not initialize USBMUX read request")
            }
            requestInitialized = true
            // Checking again under stateLock means a close that ran before this point throws here,
            // and one that runs after it finds the request to cancel.
            synchronized(stateLock) {
                checkOpenLocked()
                pendingRead = request
            }
            val buffer = ByteBuffer.allocateDirect(USBMUX_READ_CHUNK_BYTES)
            if (!request.queue(buffer)) {
                throw IphoneUsbException.DeviceUnavailable("Android could not queue USBMUX read request")
            }
            var timedOut = false
            val completed = try {
                connection.requestWait(timeoutMillis)
            } catch (error: TimeoutException) {
                // The cancelled request is reaped before returning so a later requestWait cannot
                // hand back this stale request instead of its own.
                drainCancelledRead(request)
                timedOut = true
                null
            }
            // A timed-out read yields null; any other missing completion fails the session.
            if (!timedOut) {
                if (completed == null) throw failSession("Android returned no USBMUX read request")
                if (completed !== request) throw failSession("Android completed an unexpected USB request")
                // After completion the buffer position equals the bytes received, for example 300
                // for a 300-byte packet in the 64 KiB chunk.
                val bytes = ByteArray(buffer.position())
                (buffer as Buffer).flip()
                buffer.get(bytes)
                result = bytes
            }
        } catch (error: IphoneUsbException) {
            failure = error
        } catch (error: RuntimeException) {
            failure = failSession("USBMUX read failed", error)
        } catch (throwable: Throwable) {
            failure = throwable
        } finally {
            synchronized(stateLock) {
                if (pendingRead === request) pendingRead = null
            }
        }
        if (failure == null) {
            request.cancel()
            request.close()
            return@synchronized result
        }
        // Cancel is skipped when initialize failed, as nothing was queued.
        if (requestInitialized) request.cancel()
        request.close()
        throw failure
    }

    override fun close() {
        val request = synchronized(stateLock) {
            // Repeated calls return here, so cancel and connection.close run once.
            if (closed) return
            closed = true
            pendingRead
        }
        request?.cancel()
        connection.close()
    }

    private fun checkOpen() {
        synchronized(stateLock) { checkOpenLocked() }
    }

    private fun checkOpenLocked() {
        failure?.let { throw it }
        if (closed) throw IphoneUsbException.DeviceUnavailable("USBMUX session is closed")
    }

    @Throws(IphoneUsbException.DeviceUnavailable::class)
    private fun drainCancelledRead(request: UsbRequest) {
        // Waits up to one second for the cancelled request to come back; any other outcome fails
        // the session.
        if (!request.cancel()) throw failSession("Android could not cancel timed out USBMUX read request")
        val completed = try {
            connection.requestWait(CANCEL_DRAIN_TIMEOUT_MILLIS)
        } catch (error: TimeoutException) {
            throw failSession("Timed out draining cancelled USBMUX read request")
        }
        if (completed !== request) throw failSession("Android did not drain the cancelled USBMUX read request")
    }

    private fun failSession(message: String, cause: Throwable? = null): IphoneUsbException.DeviceUnavailable {
        val error = IphoneUsbException.DeviceUnavailable(message, cause)
        synchronized(stateLock) {
            // Only the first failure is kept, so concurrent failures all surface the original
            // error.
            if (failure == null) failure = error
        }
        return error
    }

    private companion object {
        /** Size of the buffer queued for each bulk read. */
        const val USBMUX_READ_CHUNK_BYTES = 64 * 1024
        /** Bound on waiting for a cancelled read request to complete. */
        const val CANCEL_DRAIN_TIMEOUT_MILLIS = 1_000L
    }
}
