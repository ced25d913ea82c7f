package com.evvelin.xcertplay.orchestration

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.content.Context
import com.evvelin.xcertplay.transport.BlockingDuplexByteStream
import java.io.EOFException
import java.io.IOException
import java.util.Timer
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.schedule
import kotlin.concurrent.thread

/** The service record an iPhone offers for iAP2 over Bluetooth. */
private val IAP2_SERVICE_UUID: UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacaff")

/**
 * Opens iAP2 over RFCOMM to the first bonded device that accepts it, connected devices first and
 * then by address. timeoutMillis bounds all attempts together.
 */
fun connectBluetoothIap2(
    context: Context,
    timeoutMillis: Long,
    log: (String) -> Unit,
): Pair<BluetoothDevice, BlockingDuplexByteStream> {
    val manager = context.getSystemService(BluetoothManager::class.java)
    val adapter = manager?.adapter ?: throw IOException("Bluetooth is not available")
    val connected = manager.getConnectedDevices(BluetoothProfile.GATT).mapTo(HashSet()) { it.address }
    val devices = adapter.bondedDevices.orEmpty()
        .sortedWith(ThenByAddressComparator(ConnectedFirstComparator(connected)))
    // Discovery slows connections down.
    adapter.cancelDiscovery()
    val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
    val watchdog = Timer("bluetooth-iap2-connect", true)
    try {
        for (device in devices) {
            val remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
            if (remaining <= 0) {
                break
            }
            val socket = device.createRfcommSocketToServiceRecord(IAP2_SERVICE_UUID)
            // connect has no timeout of its own; closing the socket ends it.
            val abort = watchdog.schedule(remaining) { socket.close() }
            try {
                socket.connect()
                log("Bluetooth iAP2 connected over RFCOMM to ${device.address}")
                return device to RfcommByteStream(socket)
            } catch (exception: IOException) {
                log("Bluetooth iAP2 refused by ${device.address}: ${exception.message}")
                socket.close()
            } finally {
                abort.cancel()
            }
        }
    } finally {
        watchdog.cancel()
    }
    throw IOException("No bonded iPhone accepted iAP2 over RFCOMM")
}

/** A connected RFCOMM socket; a reader thread queues what arrives. */
private class RfcommByteStream(
    private val socket: BluetoothSocket,
) : BlockingDuplexByteStream {
    private val output = socket.outputStream
    private val chunks = LinkedBlockingQueue<ByteArray>()

    @Volatile
    private var failure: IOException? = null

    private val reader = thread(name = "bluetooth-iap2-reader", isDaemon = true) {
        val input = socket.inputStream
        val buffer = ByteArray(READ_BUFFER_SIZE)
        try {
            while (true) {
                val count = input.read(buffer)
                if (count < 0) {
                    throw EOFException("The phone closed the RFCOMM link")
                }
                chunks.offer(buffer.copyOf(count))
            }
        } catch (exception: IOException) {
            failure = exception
            chunks.offer(END)
        }
    }

    override fun read(timeoutMillis: Long): ByteArray? {
        val chunk = chunks.poll(timeoutMillis, TimeUnit.MILLISECONDS) ?: return null
        if (chunk === END) {
            // Left in place so every later read fails the same way.
            chunks.offer(END)
            throw failure ?: EOFException()
        }
        return chunk
    }

    @Synchronized
    override fun write(data: ByteArray, timeoutMillis: Int) {
        output.write(data)
        output.flush()
    }

    override fun close() {
        socket.close()
        // Wakes a reader blocked on a stream that closing the socket does not end.
        reader.interrupt()
    }

    private companion object {
        const val READ_BUFFER_SIZE = 4096
        val END = ByteArray(0)
    }
}
