/*
 * Keeps one process-wide copy of the live session state so it can be stored, read back as a whole
 * and cleared. Each method locks the object, so a reader sees either all fields from a single
 * store call or the reset values. A snapshot exists only between a store and the next matching
 * clear.
 */
package com.evvelin.xcertplay

import android.content.Context
import com.evvelin.xcertplay.media.AndroidMediaSink
import com.evvelin.xcertplay.orchestration.CarPlayController

/**
 * Process-level holder for the live CarPlay session state: controller, media sink,
 * video size, handshake timeline, active screen stream types and view areas.
 * The audio focus session is created lazily and kept across [clear] calls.
 */
internal object CarPlayBackgroundSession {
    val log = SessionLog()

    private var controller: CarPlayController? = null
    private var sink: AndroidMediaSink? = null
    private var audioFocusSession: AndroidMediaSink.AudioFocusSession? = null
    private var width: Int = 0
    private var height: Int = 0
    private var handshakeTimeline: HandshakeTimeline? = null
    private var activeScreenStreamTypes: Set<Int> = mutableSetOf()
    private var viewAreas: CarPlayViewAreas? = null

    /**
     * Locking means two concurrent first calls still create only one session; later calls return
     * it and ignore their context.
     */
    @Synchronized
    fun audioFocus(context: Context): AndroidMediaSink.AudioFocusSession =
        audioFocusSession
            ?: AndroidMediaSink.createAudioFocus(context).also { audioFocusSession = it }

    @Synchronized
    fun snapshot(): Snapshot? {
        // If the controller, sink or timeline is missing, no session is stored, so the caller gets
        // null. View areas may be null.
        val c = controller ?: return null
        val s = sink ?: return null
        val t = handshakeTimeline ?: return null
        return Snapshot(
            controller = c,
            sink = s,
            width = width,
            height = height,
            handshakeTimeline = t,
            activeScreenStreamTypes = activeScreenStreamTypes,
            viewAreas = viewAreas,
        )
    }

    @Synchronized
    fun store(
        controller: CarPlayController,
        sink: AndroidMediaSink,
        width: Int,
        height: Int,
        handshakeTimeline: HandshakeTimeline,
        activeScreenStreamTypes: Set<Int>,
        viewAreas: CarPlayViewAreas?,
    ) {
        this.viewAreas = viewAreas
        this.controller = controller
        this.sink = sink
        this.width = width
        this.height = height
        this.handshakeTimeline = handshakeTimeline
        this.activeScreenStreamTypes = activeScreenStreamTypes
    }

    /**
     * Clears shared state. When [expected] is given, nothing is cleared unless it is
     * the currently stored controller.
     */
    @Synchronized
    fun clear(expected: CarPlayController? = null) {
        // Identity comparison lets a stale controller's late teardown leave a newer session alone.
        // For example, store(A), store(B), then clear(A) returns without changing B's state.
        if (expected != null && controller !== expected) return
        controller = null
        sink = null
        width = 0
        height = 0
        handshakeTimeline = null
        activeScreenStreamTypes = mutableSetOf()
        viewAreas = null
    }

    /**
     * Carries the values read under one lock, so callers can use them together after the lock is
     * released.
     */
    data class Snapshot(
        val controller: CarPlayController,
        val sink: AndroidMediaSink,
        val width: Int,
        val height: Int,
        val handshakeTimeline: HandshakeTimeline,
        val activeScreenStreamTypes: Set<Int>,
        val viewAreas: CarPlayViewAreas?,
    )
}
