/*
 * Handles start and stop messages for vehicle-status reporting and sends provider snapshots every
 * 30 seconds while a subscription is active. handle consumes those two message ids and returns
 * false for any other; the owner calls tick from its loop and uses pollTimeout so the loop wakes
 * in time for the next update.
 */
package com.evvelin.xcertplay.transport

import com.evvelin.xcertplay.iap2.body.Iap2BodyReader
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.iap2.wire.Iap2ProtocolException
import java.io.IOException

/** Tracks an IAP2 vehicle-status subscription and sends periodic updates. */
internal class Iap2VehicleStatusReporter(
    private val provider: VehicleStatusProvider?,
    val advertised: Set<Int>,
    private val now: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    private var active = false
    private var requested = emptySet<Int>()
    private var nextSend = 0L

    @Throws(IOException::class)
    fun handle(frame: Iap2Frame, send: (Iap2Frame) -> Unit): Boolean {
        when (frame.messageId) {
            Iap2VehicleStatus.START -> {
                // A malformed start request ends any current subscription instead of propagating
                // the error, and the frame still counts as handled.
                requested = try {
                    val params = Iap2BodyReader.of(frame).list()
                    // Request parameters for these ids must carry no payload.
                    require(
                        params.none {
                            it.id in setOf(3, 4, 5, 6, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20) &&
                                it.payload.isNotEmpty()
                        },
                    )
                    // Parameters carrying a payload are left out of the requested set.
                    params.filter { it.payload.isEmpty() }.map { it.id }.toSet()
                } catch (_: IllegalArgumentException) {
                    stop()
                    return true
                } catch (_: Iap2ProtocolException) {
                    stop()
                    return true
                }
                // Without a provider or any advertised id the start is accepted but nothing is
                // sent; a repeated start reports true to the provider again.
                active = provider != null && advertised.isNotEmpty()
                if (active) provider?.onSubscriptionChanged(true)
                // Zero makes the tick below send at once.
                nextSend = 0
                tick(send)
                return true
            }
            Iap2VehicleStatus.STOP -> {
                stop()
                return true
            }
        }
        return false
    }

    @Throws(IOException::class)
    fun tick(send: (Iap2Frame) -> Unit) {
        if (active && now() >= nextSend) {
            // The deadline moves before the snapshot is taken, so a null snapshot or empty update
            // still waits the full interval.
            nextSend = now() + 30_000L
            provider?.snapshot()?.let { snapshot ->
                Iap2VehicleStatus.update(snapshot, advertised, requested)?.let(send)
            }
        }
    }

    /** Caps the socket wait at the update interval while reporting is active. */
    fun pollTimeout(timeoutMillis: Long): Long =
        if (active) minOf(timeoutMillis, 30_000L) else timeoutMillis

    fun stop() {
        // The provider hears false only after it was told true.
        if (active) provider?.onSubscriptionChanged(false)
        active = false
        requested = emptySet()
        nextSend = 0
    }
}
