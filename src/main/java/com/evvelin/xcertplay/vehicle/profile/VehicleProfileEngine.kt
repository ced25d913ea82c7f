/*
 * Polls a vehicle property backend on one daemon thread and turns the raw samples into normalized
 * fields for CarPlay vehicle status and wheel speed. start() connects the backend and schedules
 * tick() every 200 ms. Each tick discovers the property catalog, picks the signals currently
 * wanted, reads at most four and publishes a fresh states map. current(), snapshot() and
 * latestSpeed() read that map and check freshness. The await methods block on the ready monitor,
 * which every tick and close() notify.
 */
package com.evvelin.xcertplay.vehicle.profile

import com.evvelin.xcertplay.transport.Iap2VehicleStatus
import com.evvelin.xcertplay.transport.VehicleSpeedReading
import com.evvelin.xcertplay.transport.VehicleSpeedSource
import com.evvelin.xcertplay.transport.VehicleStatusProvider
import com.evvelin.xcertplay.transport.VehicleStatusSnapshot
import com.evvelin.xcertplay.vehicle.VehicleDataConfig
import com.evvelin.xcertplay.vehicle.VehicleDataFeature
import com.evvelin.xcertplay.vehicle.VehicleGear
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** One backend owns all profile reads, each returned raw sample owns its own timestamps. */
class VehicleProfileEngine(
    private val backend: VehiclePropertyBackend,
    val profile: VehicleProfile,
    private val config: VehicleDataConfig,
    private val now: () -> Long,
    private val deviceSdk: Int,
    private val servicePresent: (String) -> Boolean,
    private val diagnostic: Boolean = false,
) : VehicleStatusProvider, VehicleSpeedSource {
    /**
     * tick() runs here once start() has scheduled it; readAt, denied and catalogAt are plain
     * collections with no locking of their own.
     */
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it, "vehicle-profile").apply { isDaemon = true } }
    /**
     * Monitor that tick() and close() notify; await() waits on it so blocked callers re-check
     * their getter after each new states map.
     */
    private val ready = Object()
    @Volatile private var closed = false
    @Volatile private var started = false
    /**
     * Deadline in now() units during which non-speed targets are read without a subscription; 0
     * means no window.
     */
    @Volatile private var preflightUntil = 0L
    private var diagnosticUntil = 0L
    @Volatile private var speedRequested = false
    /** True only while the head unit has the CarPlay vehicle-status controller active. */
    @Volatile var subscriptionActive = false
        private set

    @Volatile var catalog = PropertyCatalog(emptyList(), "Waiting for service"); private set
    /**
     * Replaced as a whole and never mutated in place, so readers always see one complete map from
     * a single tick.
     */
    @Volatile var states: Map<String, SignalState> = profile.signals.associate { it.id to SignalState(it) }; private set

    data class SignalState(val signal: ProfileSignal, val raw: RawPropertySample? = null, val normalized: NormalizedField = NormalizedField(reason = "WAITING"))
    val availabilityReason: String? get() = backend.availabilityReason
    /**
     * A target counts only if the profile maps it and the config enables its feature.
     */
    private fun enabled(target: CarPlayTarget) = target in profile.carplay && config.isEnabled(target.feature)

    /** Wheel speed is read only on request; other targets while subscribed or within the preflight window. */
    private fun wanted(target: CarPlayTarget): Boolean = when (target.feature) {
        VehicleDataFeature.WHEEL_SPEED -> speedRequested
        else -> subscriptionActive || now() < preflightUntil
    }

    fun start(): Boolean {
        if (closed) return false
        if (started) return true
        // Unless diagnostic, no vehicle backend is opened when no CarPlay target is enabled.
        if (!diagnostic && profile.carplay.keys.none(::enabled)) return false
        if (!backend.connect()) return false
        started = true
        // Short preflight window right after start.
        preflightUntil = now() + 2_000L
        // Diagnostic mode reads every signal for ten minutes after start and then falls back to
        // the normal CarPlay selection.
        diagnosticUntil = now() + 600_000L
        // Fixed delay with no initial wait: each tick starts 200 ms after the previous one ends.
        worker.scheduleWithFixedDelay({ if (!closed) tick() }, 0L, 200L, TimeUnit.MILLISECONDS)
        return true
    }

    /**
     * A descriptor matches on property id, and the key's area must be among the descriptor's
     * areas.
     */
    private fun descriptor(key: PropertyKey) = catalog.properties.firstOrNull { it.propertyId == key.propertyId && key.areaId in it.areas }

    fun matchReason(): String? {
        // Checks run in order (SDK, then service package, then required keys), and only the first
        // failure is reported.
        if (profile.androidSdk != null && profile.androidSdk != deviceSdk) return "DEVICE_SDK_MISMATCH"
        if (profile.servicePackage != null && !servicePresent(profile.servicePackage)) return "SERVICE_PACKAGE_MISMATCH"
        // Every required key must be readable, and its catalog type must equal the type name that
        // PropertyType.of gives. An empty requires list passes.
        return if (profile.requires.all { descriptor(it)?.type == PropertyType.of(it.propertyId)?.name && descriptor(it)?.readable == true }) null else "REQUIRED_CONFIG_MISSING_OR_INACCESSIBLE"
    }

    internal fun tick() {
        val time = now()
        if (!backend.isConnected) {
            val reason = backend.availabilityReason ?: "DISCONNECTED"
            // Every signal gets the same disconnect reason and drops its raw sample, so current()
            // has nothing stale to return.
            states = profile.signals.associate { it.id to SignalState(it, normalized = NormalizedField(reason = reason)) }
            synchronized(ready) { ready.notifyAll() }
            return
        }
        // Discover once, then retry every second while the catalog stays empty.
        if (catalogAt == Long.MIN_VALUE || (catalog.properties.isEmpty() && time - catalogAt >= 1_000L)) {
            catalog = backend.discoverProperties()
            catalogAt = time
        }
        // Holds signal ids, not targets: the carplay map's values are the ids of the signals
        // behind each target.
        val interesting = if (diagnostic && time < diagnosticUntil) profile.signals.mapTo(mutableSetOf()) { it.id }
        else profile.carplay.filter { (target, _) -> enabled(target) && wanted(target) }.values.toSet()
        val next = states.toMutableMap()
        var advancedReads = 0
        // Least recently read first, CarPlay-mapped signals before unmapped ones; at most four reads per tick.
        val schedule = profile.signals.sortedWith(compareBy<ProfileSignal> { readAt[it.id] ?: Long.MIN_VALUE }.thenBy { if (it.target != null) 0 else 1 })
        for (signal in schedule.filter { it.id in interesting }) {
            val descriptor = descriptor(signal.key)
            // The catalog's maximum rate becomes a minimum interval, e.g. 3 Hz gives ceil(333.3) =
            // 334 ms. A missing, non-finite or non-positive rate gives 0, so only pollMillis
            // applies.
            val configuredRateMillis = descriptor?.maximumRateHz?.takeIf { it.isFinite() && it > 0f }?.let { kotlin.math.ceil(1000.0 / it).toLong() } ?: 0L
            // Permission-denied signals are skipped for the engine's lifetime. The four-read cap
            // counts only real backend reads. A signal is skipped until max(pollMillis, configured
            // interval) has passed since its last read.
            if (signal.id in denied || advancedReads >= 4 || (readAt[signal.id]?.let { time - it < maxOf(signal.pollMillis, configuredRateMillis) } == true)) continue
            // Stamped before the compatibility check, so signals that fail it are also
            // rate-limited and move to the back of the order.
            readAt[signal.id] = time
            val compatibilityError = when {
                descriptor == null -> "CONFIG_MISSING_OR_INACCESSIBLE"
                !descriptor.readable -> "CONFIG_NOT_READABLE"
                descriptor.type != signal.type.name -> "CONFIG_TYPE_MISMATCH"
                else -> null
            }
            next[signal.id] = if (compatibilityError != null) SignalState(signal, normalized = NormalizedField(reason = compatibilityError)) else {
                advancedReads += 1
                try {
                    val raw = backend.readRaw(signal.key)
                    when {
                        raw == null -> SignalState(signal, normalized = NormalizedField(reason = "EMPTY_GETTER"))
                        // A sample for a different property or area is rejected rather than stored
                        // under this signal.
                        raw.key != signal.key -> SignalState(signal, normalized = NormalizedField(reason = "RESPONSE_ID_AREA_MISMATCH"))
                        raw.value == null -> SignalState(
                            signal,
                            raw,
                            NormalizedField(reason = if (raw.status == 0) "EMPTY_GETTER" else "PROPERTY_STATUS_${raw.status}"),
                        )
                        // A nonzero status rejects the value unless the signal opts out with
                        // ignoreStatus.
                        raw.status != 0 && !signal.ignoreStatus -> SignalState(signal, raw, NormalizedField(reason = "PROPERTY_STATUS_${raw.status}"))
                        else -> {
                            val field = VehicleNormalizer.normalize(signal, raw.value)
                            // A value taken despite a nonzero status keeps that status as its
                            // reason, but only when normalization gave no reason of its own.
                            val accepted = if (raw.status != 0 && field.reason == null) field.copy(reason = "ACCEPTED_STATUS_${raw.status}") else field
                            SignalState(signal, raw, accepted)
                        }
                    }
                } catch (e: Exception) {
                    val permissionDenied = e is SecurityException
                    // Only SecurityException marks the signal as denied; any other exception
                    // allows a retry on a later tick.
                    if (permissionDenied) denied += signal.id
                    SignalState(signal, normalized = NormalizedField(reason = if (permissionDenied) "PERMISSION_DENIED" else "READ_ERROR:${e.javaClass.simpleName}"))
                }
            }
        }
        // The copy is published as read-only, and signals that were not read this tick keep their
        // previous state.
        states = next.toMap()
        synchronized(ready) { ready.notifyAll() }
    }
    private var catalogAt = Long.MIN_VALUE
    private val denied = mutableSetOf<String>()
    /** Last read time per signal id, used for read ordering and rate limiting. */
    private val readAt = mutableMapOf<String, Long>()

    /**
     * A state with no raw sample returns its stored reason unchanged. Example: maxAge 1000,
     * observed at 5000 and now 5600 gives an age of 600, which is fresh. A sample stamped in the
     * future gives a negative age and counts as stale.
     */
    fun current(id: String?): NormalizedField {
        if (closed || !backend.isConnected) return NormalizedField(reason = "DISCONNECTED")
        val state = states[id] ?: return NormalizedField(reason = "NO_FIELD")
        val raw = state.raw ?: return state.normalized
        val maxAgeMillis = state.signal.maxAgeMillis
        val descriptor = descriptor(state.signal.key)
        // Event-time policy is based on ChangeMode, never only CarPlay eventTime/isPrecise.
        // VHAL metadata is authoritative; CarPlay semantic expectations are only a second guard.
        val requiresEventTime = descriptor?.changeMode == 2 || (state.signal.target?.requiresEventTime == true)
        val eventAge = raw.eventMillis?.let { now() - it }
        val freshByObservation = (now() - raw.observedMillis) in 0L..maxAgeMillis
        val freshByEvent = eventAge?.let { it in 0L..maxAgeMillis } == true
        return if (freshByObservation && (!requiresEventTime || freshByEvent)) state.normalized else NormalizedField(reason = "STALE_OR_MISSING_EVENT_TIME")
    }

    /**
     * The profile match is checked on every call, so a mismatch overrides every target's value.
     */
    fun value(target: CarPlayTarget): NormalizedField = matchReason()?.let { NormalizedField(reason = it) }
        ?: if (!enabled(target)) NormalizedField(reason = "DISABLED") else current(profile.carplay[target])

    override fun snapshot(): VehicleStatusSnapshot? {
        if (closed || diagnostic) return null
        val snapshot = CarPlayTarget.snapshot { value(it) }
        // Returns null unless at least one capability is present, so awaitSnapshot keeps waiting
        // until something usable arrives.
        return snapshot.takeIf { Iap2VehicleStatus.capabilities(it).isNotEmpty() }
    }

    override fun latestSpeed(): VehicleSpeedReading? {
        if (closed || diagnostic) return null
        // Every step must succeed for a reading to be returned: speed, gear token, speed signal
        // and direction, magnitude, and an event time.
        val velocity = value(CarPlayTarget.WHEEL_SPEED).number ?: return null
        val token = value(CarPlayTarget.GEAR).token ?: return null
        val speedSignal = profile.signal(CarPlayTarget.WHEEL_SPEED) ?: return null
        val direction = speedSignal.direction ?: return null
        val metersPerSecond = VehicleNormalizer.wheelMagnitude(velocity, direction, token) ?: return null
        val state = states[speedSignal.id] ?: return null
        val raw = state.raw ?: return null
        // The event time is used, not the observation time, so a sample without one produces no
        // reading.
        val timestamp = raw.eventMillis ?: return null
        val gear = when (token) {
            "P" -> VehicleGear.PARK
            "R" -> VehicleGear.REVERSE
            "N" -> VehicleGear.NEUTRAL
            "D" -> VehicleGear.DRIVE
            else -> return null
        }
        return VehicleSpeedReading(timestamp, metersPerSecond, gear)
    }

    @Throws(InterruptedException::class)
    private fun <T : Any> await(timeoutMillis: Long, getter: () -> T?): T? {
        // The timeout is clamped to 0..5000 ms; a value of 0 or less still checks the getter once
        // after the loop.
        val deadline = System.nanoTime() + timeoutMillis.coerceIn(0L, 5_000L) * 1_000_000L
        synchronized(ready) {
            // Loops because a wake-up may come from a tick that still leaves the getter null;
            // close() ends the wait.
            while (!closed && getter() == null) {
                val remaining = (deadline - System.nanoTime()) / 1_000_000L
                if (remaining <= 0L) break
                ready.wait(remaining)
            }
        }
        return getter()
    }

    @Throws(InterruptedException::class)
    override fun awaitSnapshot(timeoutMillis: Long): VehicleStatusSnapshot? {
        // Opens a preflight window as long as the wait, so tick() reads non-speed targets even
        // without a subscription.
        preflightUntil = now() + timeoutMillis.coerceIn(0L, 5_000L)
        val snapshot = await(timeoutMillis) { snapshot() }
        preflightUntil = 0L
        return snapshot
    }
    @Throws(InterruptedException::class)
    override fun awaitSpeed(timeoutMillis: Long): VehicleSpeedReading? {
        // The caller's earlier speed request is restored afterwards, so an outstanding
        // requestSpeed(true) survives the wait.
        val previous = speedRequested
        requestSpeed(true)
        return try { await(timeoutMillis) { latestSpeed() } } finally { speedRequested = previous }
    }
    /**
     * Once closed, speed reads cannot be turned back on.
     */
    override fun requestSpeed(enabled: Boolean) { speedRequested = enabled && !closed }
    override fun onSubscriptionChanged(active: Boolean) {
        subscriptionActive = active
        // Losing the subscription also ends any pending preflight window.
        if (!active) preflightUntil = 0L
    }

    override fun close() {
        closed = true
        subscriptionActive = false
        speedRequested = false
        // Stops ticking before the backend closes; the final notify wakes await() callers, which
        // then see closed and return.
        worker.shutdownNow()
        backend.close()
        synchronized(ready) { ready.notifyAll() }
    }
}
