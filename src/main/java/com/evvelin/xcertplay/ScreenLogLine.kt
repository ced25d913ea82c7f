package com.evvelin.xcertplay

/** One line of the on-screen session log. */
data class ScreenLogLine(
    val id: Long,
    val timestampMillis: Long,
    val text: String,
)

/** The on-screen log as of one moment. */
data class ScreenLogSnapshot(val lines: List<ScreenLogLine>)
