/*
 * Checks that levelOf picks a log line's level from the first keyword group it matches, with
 * "Connected" expected as INFO.
 */
package com.evvelin.xcertplay.ui.home

import com.evvelin.xcertplay.ui.components.LogLevel
import org.junit.Assert.assertEquals
import org.junit.Test

class LevelOfTest {
    @Test
    fun logLinesAreLevelledByTheFirstMatchingKeywordGroup() {
        val lines = listOf("Retrying after TIMEOUT", "Soft AP info unavailable", "iap2 session established", "iap2 rx StartHID", "trace video 110", "Connected")
        assertEquals(listOf(LogLevel.ERROR, LogLevel.WARN, LogLevel.OK, LogLevel.DEBUG, LogLevel.DEBUG, LogLevel.INFO), lines.map(::levelOf))
    }
}
