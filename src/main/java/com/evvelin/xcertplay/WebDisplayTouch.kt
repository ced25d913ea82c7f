/*
 * Turns one client's touch strings into full-slot contact reports for the send callback, with one
 * owning client at a time. submit checks the input, expires a stale owner, stretches short
 * presses, then reports. report keeps the new slot state only after send succeeds.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.airplay.AirPlayContact

/** Touch queue with a guaranteed minimum press time. */
class WebDisplayTouch(
    private val send: (List<AirPlayContact>) -> Boolean,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
) {
    // Last reported state of each slot, indexed by contact id.
    private val slots = MutableList(SLOTS) { AirPlayContact(it, 0.0, 0.0, false) }
    private var owner: String? = null
    private var touchedAt = 0L
    private var pressedAt = 0L

    @Synchronized
    fun submit(client: String, value: String, now: Long): Boolean {
        require(Regex("[a-zA-Z0-9-]{1,64}").matches(client))
        // An empty value lifts every contact; otherwise each ';'-separated entry is id,x,y, such
        // as "0,0.5,0.25".
        val next = if (value.isEmpty()) {
            emptyList()
        } else {
            value.split(';').map { contact ->
                val parts = contact.split(',')
                require(parts.size == 3)
                AirPlayContact(
                    parts[0].toInt(),
                    parts[1].toDouble(),
                    parts[2].toDouble(),
                    true,
                )
            }
        }
        require(
            next.size <= SLOTS && next.map { it.id }.distinct().size == next.size &&
                next.all { contact ->
                contact.id in 0 until SLOTS && contact.x.isFinite() && contact.y.isFinite() &&
                    contact.x in 0.0..1.0 && contact.y in 0.0..1.0
            },
        )
        expire(now)
        if (owner != null && owner != client) return false
        if (next.isEmpty() && owner == client) {
            val pressedFor = now - pressedAt
            // For example, a press at 100 lifted at 110 sleeps 20 ms, so the lift comes at least
            // 30 ms after the press.
            if (pressedFor < MIN_PRESS_MS) sleep(MIN_PRESS_MS - pressedFor)
        }
        // Each report lists all SLOTS contacts in id order; ids missing from the input are sent
        // unpressed at their last coordinates.
        val ordered = (0 until SLOTS).map { id ->
            next.firstOrNull { it.id == id } ?: slots[id].let { it.copy(pressed = false) }
        }
        if (!report(ordered)) return false
        // Set only when an unowned touch starts, so later moves keep the original press time.
        if (owner == null && next.isNotEmpty()) pressedAt = now
        touchedAt = now
        owner = if (next.isEmpty()) null else client
        return true
    }

    @Synchronized
    fun expire(now: Long) {
        if (owner != null && now - touchedAt >= LEASE_MS) release()
    }

    @Synchronized
    fun release(client: String) {
        if (owner == client) release()
    }

    @Synchronized
    fun release() {
        if (owner != null) {
            // The send result is ignored here, and owner is cleared either way.
            report(slots.map { it.copy(pressed = false) })
        }
        owner = null
    }

    private fun report(next: List<AirPlayContact>): Boolean {
        if (!send(next)) return false
        next.forEachIndexed { id, contact -> slots[id] = contact }
        return true
    }

    private companion object {
        const val SLOTS = 2
        const val LEASE_MS = 1_500L
        const val MIN_PRESS_MS = 30L
    }
}
