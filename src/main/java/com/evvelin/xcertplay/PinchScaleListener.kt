package com.evvelin.xcertplay

import android.view.ScaleGestureDetector

/**
 * Lets the user pinch to resize the cluster preview window. It scales the window and then moves it
 * so that its centre stays where it was before the gesture step.
 */
private class PinchScaleListener(private val host: CarPlayHostActivity) :
    ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val view = host.clusterPreviewWindow ?: return false
        val params = view.layoutParams ?: return false
        // Centre is read before scaling, while params still hold the old size.
        val cx = host.clusterWindowX + params.width / 2f
        val cy = host.clusterWindowY + params.height / 2f
        // The factor compounds across gesture steps: 1.1 then 1.1 gives 1.21.
        host.clusterWindowScale *= detector.scaleFactor
        host.layoutClusterWindow()
        // params now hold the new size; centre 300 with width 200→300 gives left 150.
        host.moveClusterWindow(cx - params.width / 2f, cy - params.height / 2f)
        return true
    }
}

/** The pinch detector of the cluster preview window. */
internal fun CarPlayHostActivity.clusterScaleDetector() = ScaleGestureDetector(this, PinchScaleListener(this))
