/*
 * Shows a tinted animation stack in Compose by hosting an ImageView through AndroidView. Every
 * update calls bind, which rebuilds the drawables only when the resource ids change and retints
 * them each time. Attach and detach start and stop whichever drawables are current.
 */
package com.evvelin.xcertplay.ui.components

import android.content.Context
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.LayerDrawable
import android.widget.ImageView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView

// Plays a stack of tinted AnimatedVectorDrawables while the view is attached to a window.
private class LoopView(context: Context) : ImageView(context) {
    private var ids: List<Int> = emptyList()
    private var drawables: List<AnimatedVectorDrawable> = emptyList()

    init {
        scaleType = ScaleType.FIT_XY
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun bind(layers: List<LoopLayer>) {
        val newIds = layers.map { it.drawable }
        // Comparing only the ids lets a tint change keep the animations running instead of
        // restarting them.
        if (newIds != ids) {
            drawables.forEach { it.stop() }
            ids = newIds
            // mutate keeps each tint from spreading to other drawables loaded from the same
            // resource.
            drawables = newIds.map { context.getDrawable(it)!!.mutate() as AnimatedVectorDrawable }
            setImageDrawable(drawables.singleOrNull()
                ?: LayerDrawable(drawables.toTypedArray()))
            // When the view is detached, onAttachedToWindow starts them instead.
            if (isAttachedToWindow) drawables.forEach { it.start() }
        }
        // Matching ids mean matching lengths, so layers[i] always exists.
        drawables.forEachIndexed { i, drawable -> drawable.setTint(layers[i].tint.toArgb()) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        drawables.forEach { it.start() }
    }

    override fun onDetachedFromWindow() {
        drawables.forEach { it.stop() }
        super.onDetachedFromWindow()
    }
}

@Composable
fun RenderThreadLoop(layers: List<LoopLayer>, modifier: Modifier = Modifier) {
    AndroidView(
        factory = ::LoopView,
        modifier = modifier,
        update = { view -> view.bind(layers) },
    )
}
