/*
 * Decides which NMEA sentences from a location source are forwarded, based on a subscription
 * parsed from an iAP2 frame. request clears all state and then stores the requested components and
 * intervals. filter drops sentences by component, repetition and timing. millisUntilDue reports
 * how long until some component is due and the rate limit allows output.
 */
package com.evvelin.xcertplay.transport

import com.evvelin.xcertplay.iap2.body.Iap2BodyReader
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.iap2.wire.Iap2Parameter

class Iap2LocationSubscription(
    private val now: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    var components: Set<Int> = emptySet()
        private set
    private var intervals: Map<Int, Long> = emptyMap()
    private var messageInterval: Long? = null
    private var lastMessage: Long? = null
    private val lastSent = mutableMapOf<Int, Long>()
    private val lastSentence = mutableMapOf<Int, String>()

    // A malformed field throws inside the try, which clears state and returns false; the result is
    // true only when at least one supported component was requested.
    fun request(frame: Iap2Frame, supported: Set<Int> = setOf(1, 2, 4)): Boolean {
        stop()
        return try {
            val fields = Iap2BodyReader.of(frame).list()
            require(fields.none { it.id in 1..7 && it.payload.isNotEmpty() })
            // Id 0 and ids 32768 to 32775 must carry exactly four bytes, read by uint32 as a
            // big-endian value.
            require(fields.all { it.id != 0 && it.id !in 32768..32775 || it.payload.size == 4 })
            components = fields.filter { it.id in 1..7 }.map { it.id }.toSet().intersect(supported)
            // Id 32770 maps to component 2; if it appears twice, with 200 and 500, the longer 500
            // ms wins.
            intervals = fields.filter { it.id in 32769..32775 }
                .groupBy { it.id - 32768 }
                .mapValues { (_, values) -> values.maxOf(::uint32) }
            messageInterval = fields.filter { it.id == 0 }.map(::uint32).maxOrNull()
            components.isNotEmpty()
        } catch (_: Exception) { stop(); false }
    }

    fun filter(nmea: String): String? {
        val current = now()
        // Within messageInterval() of the last forwarded output, every sentence is dropped, new
        // ones included.
        if (lastMessage?.let { current - it < messageInterval() } == true) return null
        val allowed = nmea.split("\r\n").mapNotNull {
            val component = when {
                it.startsWith("\$GPGGA,") -> 1
                it.startsWith("\$GPRMC,") -> 2
                it.startsWith("\$PASCD,") -> 4
                else -> return@mapNotNull null
            }
            // Identical repeats of GGA or RMC sentences are suppressed; PASCD sentences skip this
            // check.
            if (component !in components || component != 4 && lastSentence[component] == it) {
                return@mapNotNull null
            }
            if (lastSent[component]?.let { sent -> current - sent < interval(component) } == true) {
                return@mapNotNull null
            }
            lastSent[component] = current
            lastSentence[component] = it
            it
        }
        if (allowed.isEmpty()) return null
        lastMessage = current
        return allowed.joinToString("\r\n", postfix = "\r\n")
    }

    fun millisUntilDue(): Long? {
        if (components.isEmpty()) return null
        val current = now()
        // A component never sent counts as due now, so the minimum becomes 0.
        val selected = components.minOf { component ->
            lastSent[component]?.let { (it + interval(component) - current).coerceAtLeast(0L) } ?: 0L
        }
        val rateLimit = lastMessage
            ?.let { (it + messageInterval() - current).coerceAtLeast(0L) }
            ?: 0L
        return maxOf(selected, rateLimit)
    }

    private fun messageInterval(): Long {
        return (messageInterval ?: 0L).coerceAtLeast(MIN_INTERVAL_MILLIS)
    }

    // Falls back to the message interval, then to 1000 ms, and is never below 100 ms; a requested
    // 50 becomes 100.
    private fun interval(component: Int): Long =
        (intervals[component] ?: messageInterval ?: DEFAULT_INTERVAL_MILLIS).coerceAtLeast(MIN_INTERVAL_MILLIS)

    private fun uint32(field: Iap2Parameter) = field.payload.fold(0L) { value, byte -> (value shl 8) or (byte.toLong() and 255) }

    fun stop() {
        components = emptySet(); intervals = emptyMap(); messageInterval = null; lastMessage = null
        lastSent.clear(); lastSentence.clear()
    }

    private companion object {
        const val DEFAULT_INTERVAL_MILLIS = 1_000L
        const val MIN_INTERVAL_MILLIS = 100L
    }
}
