package com.evvelin.xcertplay

import android.view.InputDevice
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import com.evvelin.xcertplay.standin.StandInRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class ClusterPreviewTest {
    /**
     * Event clock, advanced 20 ms per event so each event comes later than the last; every event
     * reports a down time of 0.
     */
    private var time = 0L

    /** One touch event with a finger at each of [points] (x, y). */
    private fun View.touch(action: Int, vararg points: Pair<Float, Float>) {
        // Pointer ids equal the finger's index, so each finger keeps the same id across events.
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second } }
        time += 20
        dispatchTouchEvent(MotionEvent.obtain(0, time, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
    }

    @Test
    fun clusterWindowFloatsScalesByPinchAboutItsCentreMovesByDragAndLeavesWithTheStream() {
        val run = StandInRun(cluster = true)
        val activity = run.start()
        assertTrue(run.runUntil(20.0) { activity.clusterPreviewWindow != null })
        val window = activity.clusterPreviewWindow!!
        assertTrue((window as ViewGroup).getChildAt(0) is SurfaceView)
        assertSame(activity.findViewById<ViewGroup>(android.R.id.content), window.parent)
        fun centre() = window.x + window.layoutParams.width / 2f to window.y + window.layoutParams.height / 2f
        val centre = centre()

        // Two fingers spread from 300 to 600 px apart; then one lifts and the other drags on.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        window.touch(MotionEvent.ACTION_DOWN, 100f to 100f)
        // Pointer index 1, shifted into the action, marks the second finger as the one going down.
        window.touch(MotionEvent.ACTION_POINTER_DOWN or second, 100f to 100f, 400f to 100f)
        window.touch(MotionEvent.ACTION_MOVE, 50f to 100f, 450f to 100f)
        window.touch(MotionEvent.ACTION_MOVE, 0f to 100f, 600f to 100f)
        // Spreading from 300 to 600 px ends at scale 1.5 and a 720 by 405 window, which is 480 by
        // 270 times 1.5.
        assertEquals(1.5f, activity.clusterWindowScale, 0.001f)
        assertEquals(720 to 405, window.layoutParams.width to window.layoutParams.height)
        assertEquals(centre, centre())

        val (x, y) = window.x to window.y
        window.touch(MotionEvent.ACTION_POINTER_UP or second, 0f to 100f, 600f to 100f)
        // The remaining finger moves 30 right and 10 up from where it stood, so the window may
        // shift at most that much and must not take on any offset from the pinch.
        window.touch(MotionEvent.ACTION_MOVE, 30f to 90f)
        assertTrue("no jump", abs(window.x - x) <= 30f && abs(window.y - y) <= 10f)
        val (x1, y1) = window.x to window.y
        window.touch(MotionEvent.ACTION_MOVE, 60f to 140f)
        window.touch(MotionEvent.ACTION_UP, 60f to 140f)
        // Going from (30, 90) to (60, 140) is 30 right and 50 down, and the window follows by
        // exactly that.
        assertEquals(x1 + 30f to y1 + 50f, window.x to window.y)

        activity.reconnectManually()
        run.runUntil(1.0)
        assertNull(window.parent)
        assertNotSame(window, activity.clusterPreviewWindow)
        run.controller.pause().stop().destroy()
        run.runUntil(0.5)
    }
}
