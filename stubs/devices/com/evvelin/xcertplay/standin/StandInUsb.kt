/*
 * STAND-IN for the USB cable between the head unit and the stand-in iPhone: the iPhone appears in
 * Robolectric's UsbManager with Apple's vendor id and an iAP2 interface (vendor class, subclass
 * 0xF0, two bulk endpoints), and these shadows of UsbDeviceConnection and UsbRequest carry the
 * bytes: bulk writes go to the phone, a queued read completes when the phone has bytes for the
 * head unit, and requestWait times out like the platform's.
 */
package com.evvelin.xcertplay.standin

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

object StandInUsb {
    @Volatile private var phone: StandInIphone? = null
    private val toHeadUnit = LinkedBlockingQueue<ByteArray>()
    private var queued: Pair<UsbRequest, ByteBuffer>? = null
    @Volatile private var cancelled: UsbRequest? = null

    /** Plugs [phone] in: it shows up in UsbManager with permission granted. */
    fun plugIn(context: Context, phone: StandInIphone): UsbDevice {
        this.phone = phone
        toHeadUnit.clear()
        val iface = UsbInterface(0, 0, "iAP Interface", 0xFF, 0xF0, 0).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 512, 0), UsbEndpoint(0x02, 2, 512, 0)))
        }
        val configuration = UsbConfiguration(1, "iAP2", 0, 250).apply { setInterfaces(arrayOf(iface)) }
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x05AC, 0x12A8, 0, 0, 0, "Apple Inc.", "iPhone", "1.0",
            arrayOf(configuration), "00008110", false, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String) = "00008110"
        })
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        return device
    }

    @Implements(UsbDeviceConnection::class)
    class ConnectionShadow {
        /** Claiming the interface is the link coming up: the phone starts identification. */
        @Implementation
        protected fun claimInterface(iface: UsbInterface, force: Boolean): Boolean {
            toHeadUnit.clear()
            phone?.connect(phoneSide(), overWireless = false)
            return true
        }

        @Implementation
        protected fun releaseInterface(iface: UsbInterface) = true

        @Implementation
        protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
            val target = phone ?: return -1
            target.onBytes(buffer.copyOf(length))
            return length
        }

        @Implementation
        protected fun requestWait(timeout: Long): UsbRequest {
            val (request, buffer) = synchronized(StandInUsb) { queued } ?: throw IllegalStateException("No queued request")
            if (cancelled === request) return request.also { cancelled = null }
            val bytes = toHeadUnit.poll(timeout, TimeUnit.MILLISECONDS) ?: throw TimeoutException()
            buffer.put(bytes, 0, minOf(bytes.size, buffer.remaining()))
            return request
        }

        @Implementation
        protected fun close() = Unit
    }

    @Implements(UsbRequest::class)
    class RequestShadow {
        @RealObject
        private lateinit var real: UsbRequest

        @Implementation
        protected fun initialize(connection: UsbDeviceConnection, endpoint: UsbEndpoint) = true

        @Implementation
        protected fun queue(buffer: ByteBuffer): Boolean {
            synchronized(StandInUsb) { queued = real to buffer }
            return true
        }

        @Implementation
        protected fun cancel(): Boolean {
            cancelled = real
            return true
        }

        @Implementation
        protected fun close() = Unit
    }

    /** The link as the phone sees it. */
    fun phoneSide(): (ByteArray) -> Unit = { toHeadUnit.put(it) }
}
