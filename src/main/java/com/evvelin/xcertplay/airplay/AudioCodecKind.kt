/*
 * Names four audio codec kinds, from which AudioQualityProfiles.codec picks one per route.
 */
package com.evvelin.xcertplay.airplay

enum class AudioCodecKind { AAC_LC, AAC_ELD, OPUS, LPCM }
