package com.evvelin.xcertplay.ui.components

/** Banner severity / tone. */
enum class BannerKind { INFO, WARN, ERR }
