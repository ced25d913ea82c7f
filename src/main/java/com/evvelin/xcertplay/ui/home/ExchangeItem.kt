/*
 * Two kinds of list rows whose keys start with g or r, so a header key never equals an entry key.
 */
package com.evvelin.xcertplay.ui.home

import com.evvelin.xcertplay.HandshakeTimeline

sealed interface ExchangeItem {
    val key: String

    class Header(val group: HandshakeTimeline.Group, val index: Int, val expanded: Boolean) : ExchangeItem {
        override val key = "g" + index
    }

    class Entry(val row: HandshakeTimeline.Row) : ExchangeItem {
        override val key = "r" + row.id
    }
}
