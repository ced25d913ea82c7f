/*
 * Polls car properties on a background daemon thread and adapts the cached results to the status
 * and speed interfaces. start connects the store and schedules a 200 ms tick. Each tick may
 * refresh status ids, may refresh speed and gear, and then wakes any thread waiting on
 * sampleReady. The await methods widen what the tick polls until their deadline, block until a
 * usable value appears or the time runs out, and then restore the polling state. close stops the
 * ticks, wakes waiters and closes the store.
 */
package com.evvelin.xcertplay.vehicle

import com.evvelin.xcertplay.transport.VehicleSpeedReading
import com.evvelin.xcertplay.transport.VehicleSpeedSource
import com.evvelin.xcertplay.transport.VehicleStatusProvider
import com.evvelin.xcertplay.transport.VehicleStatusSnapshot
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class CarPropertyVehicleProvider(
    private val store: CarPropertyDataStore,
    private val config: VehicleDataConfig,
    private val now: () -> Long,
) : VehicleStatusProvider, VehicleSpeedSource {

    val platform: VehiclePlatform get() = store.platform
    @Volatile var subscriptionActive = false
        private set
    @Volatile private var started = false
    @Volatile private var speedRequested = false
    @Volatile private var closed = false
    private val sampleReady = Object()
    /**
     * The thread is a daemon, so it does not keep the process alive.
     */
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it, "vehicle-read-only").apply { isDaemon = true } }
    // Deadline until which status properties are polled without an active subscription.
    @Volatile private var statusPreflightUntilNanos = 0L

    override fun onSubscriptionChanged(active: Boolean) {
        subscriptionActive = active
        // Ending the subscription also cancels any preflight window, so status polling stops at
        // the next tick.
        if (!active) statusPreflightUntilNanos = 0L
    }

    @Synchronized fun start(): Boolean {
        if (closed) return false
        if (started) return true
        if (!store.connect()) return false
        started = true
        // Allows status polling for 2 seconds after start, even without a subscription.
        statusPreflightUntilNanos = System.nanoTime() + 2_000_000_000L
        val statuses = buildList {
            // Only the outside temperature id is put in the polled status list, and only on the
            // standard platform with that feature on.
            if (config.platform == VehiclePlatform.STANDARD_ANDROID &&
                config.isEnabled(VehicleDataFeature.OUTSIDE_TEMPERATURE)
            ) add(VehicleTelemetrySnapshot.STANDARD_OUTSIDE_TEMPERATURE)
        }
        var tick = 0
        worker.scheduleWithFixedDelay({
            if (closed) return@scheduleWithFixedDelay
            // Status properties are polled at 1 Hz, only while subscribed or
            // within the preflight window.
            if (tick++ % 5 == 0 &&
                (subscriptionActive || System.nanoTime() < statusPreflightUntilNanos)) {
                store.refresh(statuses)
            }
            // Speed and gear are polled every tick while requested.
            if (speedRequested) store.refresh(listOf(VehicleTelemetrySnapshot.STANDARD_SPEED, VehicleTelemetrySnapshot.STANDARD_GEAR))
            // Waiters wake after every tick and check their condition again, whether or not
            // anything changed.
            synchronized(sampleReady) { sampleReady.notifyAll() }
        }, 0L, 200L, TimeUnit.MILLISECONDS)
        return true
    }
    override fun awaitSnapshot(timeoutMillis: Long): VehicleStatusSnapshot? {
        // Returns the current cached snapshot at once, without waiting, when polling isn't running
        // or no status feature is enabled.
        if (!started || closed || (!config.isEnabled(VehicleDataFeature.EV_STATUS) &&
                !config.isEnabled(VehicleDataFeature.OUTSIDE_TEMPERATURE))) return snapshot()
        val deadline = System.nanoTime() + timeoutMillis * 1_000_000L
        // Keep status polling active until the deadline while waiting.
        statusPreflightUntilNanos = deadline
        synchronized(sampleReady) {
            while (!closed && snapshot() == null) {
                val remaining = (deadline - System.nanoTime()) / 1_000_000L
                // Integer division rounds the last partial millisecond down to 0. Breaking here
                // avoids wait(0), which would block until notified.
                if (remaining <= 0) break
                sampleReady.wait(remaining)
            }
        }
        statusPreflightUntilNanos = 0L
        return snapshot()
    }
    override fun requestSpeed(enabled: Boolean) {
        // Turning speed on takes effect only while WHEEL_SPEED is enabled and the provider is not
        // closed.
        speedRequested = enabled && config.isEnabled(VehicleDataFeature.WHEEL_SPEED) && !closed
    }
    override fun latestSpeed(): VehicleSpeedReading? = if (closed || !config.isEnabled(VehicleDataFeature.WHEEL_SPEED)) null else store.snapshot().let { snap ->
        val speed = snap.speedMetersPerSecond(now()) ?: return null
        val gear = snap.gear(now()) ?: return null
        // Speed readings without a source timestamp are not reported.
        val capturedAt = snap.readings[VehicleTelemetrySnapshot.STANDARD_SPEED]?.sourceEventMillis ?: return null
        VehicleSpeedReading(capturedAt, speed, gear)
    }
    override fun awaitSpeed(timeoutMillis: Long): VehicleSpeedReading? {
        if (!started || closed || !config.isEnabled(VehicleDataFeature.WHEEL_SPEED)) return null
        // The earlier request is restored after the wait, so a temporary wait does not leave speed
        // polling on.
        val previous = speedRequested
        requestSpeed(true)
        val deadline = System.nanoTime() + timeoutMillis * 1_000_000L
        synchronized(sampleReady) {
            while (!closed && latestSpeed() == null) {
                val remaining = (deadline - System.nanoTime()) / 1_000_000L
                if (remaining <= 0) break
                sampleReady.wait(remaining)
            }
        }
        requestSpeed(previous)
        return latestSpeed()
    }
    fun telemetry(): VehicleTelemetrySnapshot = store.snapshot()
    override fun snapshot(): VehicleStatusSnapshot? {
        if (closed) return null
        val t = store.snapshot()
        val battery = t.batteryPercent(now()).takeIf { config.isEnabled(VehicleDataFeature.EV_STATUS) }
        val range = t.rangeKm(now()).takeIf { config.isEnabled(VehicleDataFeature.EV_STATUS) }
        val temp = t.outsideTemperatureCelsius(now()).takeIf { config.isEnabled(VehicleDataFeature.OUTSIDE_TEMPERATURE) }
        // Returns null when no enabled feature has a value, for example when EV_STATUS is off and
        // there is no temperature reading.
        return if (battery == null && range == null && temp == null) null else VehicleStatusSnapshot(battery, range, temp)
    }
    @Synchronized override fun close() {
        if (closed) return
        closed = true
        subscriptionActive = false
        statusPreflightUntilNanos = 0L
        // Waiters are woken after closed is set, so their loops exit instead of sleeping until
        // their deadline.
        synchronized(sampleReady) { sampleReady.notifyAll() }
        // shutdownNow interrupts a tick in progress before the store is closed.
        worker.shutdownNow()
        store.close()
    }
}
