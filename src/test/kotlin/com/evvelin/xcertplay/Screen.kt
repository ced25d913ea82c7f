/*
 * Finds the Compose root in the activity's view tree and reads its semantics nodes. It idles the
 * main looper for 100 ms before each read and after each click so pending recompositions show.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Reads and clicks what Compose shows in [activity], as a user would. */
class Screen(private val activity: Activity) {
    private fun nodes(): List<SemanticsNode> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Depth-first search for the first ViewRootForTest; the !! below fails if no Compose
        // content is attached.
        fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(true)
    }

    /**
     * A node's texts are its Text values followed by its content descriptions.
     */
    private fun SemanticsNode.texts() =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text and description on screen. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /** Clicks the clickable node that shows [text] or holds a child that does. */
    fun click(text: String) {
        // Matches on the node's own texts and on its direct children's texts only; first throws if
        // no clickable node matches.
        val node = nodes().first { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null &&
                (node.texts() + node.children.flatMap { it.texts() }).any { it == text }
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}
