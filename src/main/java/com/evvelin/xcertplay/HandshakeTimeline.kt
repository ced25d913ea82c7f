/*
 * Records one connection attempt as immutable snapshots. Each write replaces a whole list under
 * the object's lock, bumps [revision] and calls the listener, while readers take the current lists
 * from volatile fields without locking. Phases move from IDLE to ACTIVE to DONE or FAILED. [begin]
 * opens a group for a phase and closes the group before it; [row] adds exchanges to the last
 * group, and [reply] later completes a row by its id. Links keep one entry per kind, and the
 * stream and video fields describe the media once it runs.
 */
package com.evvelin.xcertplay

/**
 * What one connection attempt has done so far: the phases, one group of exchanged messages per
 * step, the links, the streams and the failure. The session thread records; the UI reads the
 * immutable lists published here and redraws when [revision] moves.
 */
class HandshakeTimeline(
    /** "title: detail" of the attempt this one retries, if it failed. */
    val previousFailure: String? = null,
    private val onChange: () -> Unit = {},
) {
    enum class State { IDLE, ACTIVE, DONE, FAILED, SKIPPED }

    enum class PhaseKind(val title: String, val label: String) {
        MFI("MFi authentication", "MFi"),
        HOTSPOT("Wi-Fi hotspot", "Hotspot"),
        ADVERTISE("Advertising", "Advertise"),
        BLUETOOTH("Bluetooth link", "Bluetooth"),
        USB("USB device", "USB"),
        USB_DATA("USB data channel", "Data"),
        LOCKDOWN("Lockdown", "Lockdown"),
        NETWORK("Network", "Network"),
        IAP2("iAP2 identification", "iAP2"),
        PAIR("Pairing", "Pair"),
        SESSION("AirPlay session", "Session"),
        STREAMS("Media streams", "Streams"),
        HANDOFF("iAP2 handoff", "Handoff"),
    }

    enum class LinkState { UP, ENCRYPTED, LISTENING, CONNECTING, FAILED, OFF, RELEASED }
    enum class LinkKind { WIFI, RFCOMM, USB, NCM, AIRPLAY, TUNNEL }
    enum class Direction { ACCESSORY_TO_PHONE, PHONE_TO_ACCESSORY, LOCAL }
    enum class ChipTone { SUCCESS, WARNING, ERROR, NEUTRAL }
    enum class ChipState { OK, PARTIAL, MISSING }

    data class Failure(val title: String, val detail: String?)

    data class Phase(val kind: PhaseKind, val state: State) {
        val title: String get() = kind.title
        val label: String get() = kind.label
    }

    data class Group(
        val title: String,
        val tag: String,
        val phase: Phase?,
        val state: State,
        val startedAtMillis: Long,
        val endedAtMillis: Long = 0L,
        val rows: List<Row> = emptyList(),
    )

    data class Reply(val status: String, val meaning: String?, val latencyMillis: Long)

    // NEUTRAL counts as OK; only WARNING and ERROR show as partial or missing.
    data class Chip(val label: String, val tone: ChipTone = ChipTone.NEUTRAL) {
        val state: ChipState
            get() = when (tone) {
                ChipTone.SUCCESS, ChipTone.NEUTRAL -> ChipState.OK
                ChipTone.WARNING -> ChipState.PARTIAL
                ChipTone.ERROR -> ChipState.MISSING
            }
    }

    // [revision] goes up each time a reply is attached, so a UI can tell that the row changed even
    // though its id is the same.
    data class Row(
        val id: Int,
        val tMs: Long,
        val direction: Direction,
        val name: String,
        val meaning: String,
        val detail: String? = null,
        val failed: Boolean = false,
        val warning: Boolean = false,
        val reply: Reply? = null,
        val chips: List<Chip> = emptyList(),
        val revision: Int = 0,
    ) {
        val headerText: String get() = "$id $name"
        val reverse: Boolean get() = direction == Direction.PHONE_TO_ACCESSORY
        val ok: Boolean get() = !failed
        val labelKey: String
            get() = when (direction) {
                Direction.ACCESSORY_TO_PHONE -> "home.log.to_phone"
                Direction.PHONE_TO_ACCESSORY -> "home.log.from_phone"
                Direction.LOCAL -> "home.log.local"
            }
    }

    data class Link(val kind: LinkKind, val state: LinkState, val label: String)

    /** What the active phase waits for. */
    data class Awaiting(val text: String?)

    // Each list is swapped for a new one rather than changed, so a reader holding an old list
    // still sees a consistent snapshot.
    @Volatile var phases: List<Phase> = emptyList(); private set
    @Volatile var groups: List<Group> = emptyList(); private set
    @Volatile var links: List<Link> = emptyList(); private set
    @Volatile var failure: Failure? = null; private set
    @Volatile var completedAtMillis: Long = 0L; private set
    @Volatile var videoStart: Long? = null; private set
    @Volatile var streamWidth: Int = 0; private set
    @Volatile var streamHeight: Int = 0; private set
    @Volatile var streamCount: Int = 0; private set
    @Volatile var revision: Int = 0; private set
    @Volatile private var awaiting: Pair<Phase, Awaiting>? = null
    // Used only inside synchronized blocks; ids start at 1 and keep counting across groups.
    private var nextRowId = 1

    val latestGroup: Group? get() = groups.lastOrNull()

    fun currentAwaiting(): Pair<Phase, Awaiting>? = awaiting

    /** Lists the phases this attempt will go through, all IDLE. */
    fun plan(kinds: List<PhaseKind>) = change { phases = kinds.map { Phase(it, State.IDLE) } }

    /** Starts [kind] and opens its group of exchanges, tagged with the channel it runs on. */
    fun begin(kind: PhaseKind, tag: String) = change {
        // A kind that is not in the plan is appended as a new phase. The previous group is closed
        // as DONE before the new one opens, so only the last group can be ACTIVE.
        setState(kind, State.ACTIVE)
        closeGroup(State.DONE)
        groups = groups + Group(kind.title, tag, phase(kind), State.ACTIVE, now())
        awaiting = null
    }

    fun done(kind: PhaseKind) = change {
        setState(kind, State.DONE)
        // The group is closed only if it still belongs to this phase; if another phase has begun
        // since, that phase's group stays open.
        if (latestGroup?.phase?.kind == kind) closeGroup(State.DONE)
        awaiting = null
    }

    /** Marks the active phase failed and records why. */
    fun fail(title: String, detail: String?) = change {
        // If several phases are ACTIVE, the last one in list order is marked failed; the open
        // group is closed as FAILED whichever phase it belongs to.
        phases.lastOrNull { it.state == State.ACTIVE }?.let { setState(it.kind, State.FAILED) }
        closeGroup(State.FAILED)
        failure = Failure(title, detail)
        awaiting = null
    }

    // A kind that is not among the phases clears what is awaited instead of setting it.
    fun await(kind: PhaseKind, text: String) = change { awaiting = phase(kind)?.let { it to Awaiting(text) } }

    /** Adds an exchange to the open group and returns its id for [reply]. */
    fun row(
        direction: Direction,
        name: String,
        meaning: String,
        detail: String? = null,
        chips: List<Chip> = emptyList(),
        warning: Boolean = false,
    ): Int = synchronized(this) {
        val id = nextRowId++
        val group = latestGroup ?: Group("Session", "", null, State.ACTIVE, now()).also { groups = groups + it }
        val row = Row(id, now(), direction, name, meaning, detail, warning = warning, chips = chips)
        replaceLatest(group.copy(rows = group.rows + row))
        changed()
        id
    }

    /** Attaches the answer to row [id]; latency counts from when the row was recorded. */
    fun reply(id: Int, status: String, meaning: String? = null) = change {
        // Only a status of "200" counts as success, and a row that has failed stays failed. For
        // example, a row recorded at 1000 ms and answered at 1250 ms gets a latency of 250. An
        // unknown id changes no row but still bumps the revision.
        groups = groups.map { group ->
            if (group.rows.none { it.id == id }) group else group.copy(rows = group.rows.map { row ->
                if (row.id != id) row else row.copy(
                    reply = Reply(status, meaning, now() - row.tMs),
                    failed = row.failed || status != "200",
                    revision = row.revision + 1,
                )
            })
        }
    }

    fun link(kind: LinkKind, state: LinkState, label: String) = change {
        // An existing entry of the same kind is replaced in place, keeping the list order; a new
        // kind is appended.
        links = if (links.any { it.kind == kind }) {
            links.map { if (it.kind == kind) Link(kind, state, label) else it }
        } else {
            links + Link(kind, state, label)
        }
    }

    fun streams(count: Int) = change { streamCount = count }

    fun videoStarted(width: Int, height: Int) = change {
        streamWidth = width
        streamHeight = height
        // Only the first start is timed; later size changes keep that start time until
        // [videoStopped] clears it.
        if (videoStart == null) videoStart = now()
    }

    fun videoStopped() = change { videoStart = null }

    fun complete() = change {
        closeGroup(State.DONE)
        completedAtMillis = now()
    }

    /** "title: detail" of the failure, as the next attempt's [previousFailure]. */
    fun failureSummary(): String? = failure?.let { f -> f.detail?.let { "${f.title}: $it" } ?: f.title }

    private fun phase(kind: PhaseKind) = phases.firstOrNull { it.kind == kind }

    private fun now() = System.currentTimeMillis()

    private fun setState(kind: PhaseKind, state: State) {
        phases = if (phases.any { it.kind == kind }) {
            phases.map { if (it.kind == kind) it.copy(state = state) else it }
        } else {
            phases + Phase(kind, state)
        }
        // Groups hold a copy of their phase, so every group of this kind gets the new state too.
        groups = groups.map { group -> if (group.phase?.kind == kind) group.copy(phase = phase(kind)) else group }
    }

    private fun closeGroup(state: State) {
        val group = latestGroup ?: return
        // Only an ACTIVE group is closed, so a group keeps the state and end time it was first
        // closed with.
        if (group.state == State.ACTIVE) replaceLatest(group.copy(state = state, endedAtMillis = now()))
    }

    // Swaps the last group; both callers have just checked for a group or created one.
    private fun replaceLatest(group: Group) {
        groups = groups.dropLast(1) + group
    }

    // Writers go through here or take the same lock, so [revision] counts each change once; the
    // listener runs while the lock is held.
    private inline fun change(block: () -> Unit) {
        synchronized(this) {
            block()
            changed()
        }
    }

    private fun changed() {
        revision++
        onChange()
    }
}
