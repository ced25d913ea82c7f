package com.evvelin.xcertplay.ui.components

/** Log level; [code] is a fixed three-character label. */
public enum class LogLevel(
    public val code: String,
) {
    DEBUG("DBG"),
    INFO("INF"),
    /**
     * Trailing space keeps the three-character width.
     */
    OK("OK "),
    WARN("WRN"),
    ERROR("ERR"),
}
