/*
 * Adapts a vehicle profile engine to the data-source, status-provider and speed-source interfaces
 * by forwarding each lifecycle and read call straight to the engine. It also builds a multi-line
 * diagnostics report from the engine's profile, catalog, match state and per-signal raw and
 * converted values. The injected clock is used only to age raw samples in that report.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.transport.VehicleSpeedReading
import com.evvelin.xcertplay.transport.VehicleSpeedSource
import com.evvelin.xcertplay.transport.VehicleStatusProvider
import com.evvelin.xcertplay.transport.VehicleStatusSnapshot
import com.evvelin.xcertplay.vehicle.profile.VehicleProfileEngine
import com.evvelin.xcertplay.vehicle.source.VehicleDataSource

/**
 * The now clock is subtracted from sample timestamps, so it must share their time base.
 */
class JsonProfileVehicleDataSource(
    private val engine: VehicleProfileEngine,
    private val now: () -> Long,
) : VehicleDataSource, VehicleStatusProvider, VehicleSpeedSource {
    override fun start(): Boolean = engine.start()
    override fun snapshot(): VehicleStatusSnapshot? = engine.snapshot()
    override fun latestSpeed(): VehicleSpeedReading? = engine.latestSpeed()
    override fun onSubscriptionChanged(active: Boolean) = engine.onSubscriptionChanged(active)
    override fun requestSpeed(enabled: Boolean) = engine.requestSpeed(enabled)
    /**
     * Interruption during the engine's wait propagates to the caller unchanged.
     */
    @Throws(InterruptedException::class)
    override fun awaitSnapshot(timeoutMillis: Long): VehicleStatusSnapshot? = engine.awaitSnapshot(timeoutMillis)
    @Throws(InterruptedException::class)
    override fun awaitSpeed(timeoutMillis: Long): VehicleSpeedReading? = engine.awaitSpeed(timeoutMillis)
    override fun diagnostics(): String = buildString {
        append("Profile: ").append(engine.profile.name)
        append("\nService: ").append(engine.availabilityReason ?: "connected")
        append("\nCatalog: ").append(engine.catalog.properties.size).append(" app-visible configurations")
        engine.catalog.error?.let { append(" · ").append(it) }
        append("\nProfile match: ").append(engine.matchReason() ?: "matched")
        // Each tracked signal gets its own block separated by a blank line, and a signal with no
        // sample yet shows dashes for its raw value and status.
        engine.states.values.forEach { state ->
            val signal = state.signal
            val sample = state.raw
            val field = engine.current(signal.id)
            append("\n\n").append(signal.name).append(" [").append(signal.id).append("]")
            signal.target?.let { append(" → ").append(it.label) }
            // toUInt reinterprets the bits so that a negative Int id prints as unsigned hex; for
            // example, -1 becomes ffffffff rather than -1.
            append("\n0x").append(signal.key.propertyId.toUInt().toString(16))
            append(" area 0x").append(signal.key.areaId.toUInt().toString(16))
            append(" ").append(signal.type)
            signal.index?.let { append("[").append(it).append("]") }
            if (signal.note.isNotEmpty()) append("\nNote: ").append(signal.note)
            append("\nRaw: ").append(sample?.value?.let { rawText(it) } ?: "—")
            append(" status ").append(sample?.status ?: "—")
            if (sample != null) {
                // Time is read once per sample, so both ages are measured from the same instant.
                val current = now()
                append(" observedAge=").append(current - sample.observedMillis).append("ms eventAge=")
                // A missing event timestamp prints unknown, still followed by the ms suffix.
                append(sample.eventMillis?.let { current - it } ?: "unknown")
                append("ms")
            }
            append("\nConverted: ")
            append(VehicleDiagnosticText.converted(signal, sample?.value, field))
            VehicleDiagnosticText.transform(signal, sample?.value)?.let { append(it) }
            append("\nState: ").append(field.reason ?: "AVAILABLE")
        }
    }

    override fun close() = engine.close()

    /**
     * Arrays need contentToString because their toString shows only a type and identity hash, not
     * the elements.
     */
    private fun rawText(value: Any): String = when (value) {
        is Array<*> -> value.contentToString()
        is IntArray -> value.contentToString()
        is LongArray -> value.contentToString()
        is FloatArray -> value.contentToString()
        is ByteArray -> value.contentToString()
        else -> value.toString()
    }
}
