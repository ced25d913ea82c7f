package com.evvelin.xcertplay.ui.components

import android.content.res.Resources
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import java.util.concurrent.ConcurrentHashMap

/**
 * Memory cache of the XML vector drawable → [ImageVector] conversion.
 *
 * Each drawable is parsed once, then the same [ImageVector] is reused.
 */
internal object IconVectors {
  /**
   * Keyed by id only, so the first Resources given decides the vector.
   */
  private val cache = ConcurrentHashMap<Int, ImageVector>()

  public fun get(resources: Resources, id: Int): ImageVector =
    cache.getOrPut(id) { ImageVector.vectorResource(null, resources, id) }

  /** Parses the given drawables on a background thread so later [get] calls hit the cache. */
  public fun preload(resources: Resources, ids: IntArray) {
    // Each call starts a new thread; a racing get may parse an id twice.
    Thread({ for (id in ids) get(resources, id) }, "icon-preload").start()
  }
}
