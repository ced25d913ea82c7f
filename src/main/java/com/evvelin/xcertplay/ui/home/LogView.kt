/*
 * Two views of the log, declared as a plain enum with no fields.
 */
package com.evvelin.xcertplay.ui.home

enum class LogView { EXCHANGE, DEBUG }
