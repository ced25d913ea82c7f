/*
 * Converts between Wi-Fi center frequencies in MHz and channel numbers for the 2.4, 5 and 6 GHz
 * bands, returning null for anything off the 5 MHz grid or outside the known ranges. Going from
 * frequency to channel infers the band from the range, but going from channel to frequency needs
 * the band, because channel numbers repeat across bands.
 */
package com.evvelin.xcertplay.network

fun wifiFrequencyMhzToChannel(frequencyMHz: Int): Int? {
    return when (frequencyMHz) {
        in 2412..2472 -> (frequencyMHz - 2407).takeIf { it % 5 == 0 }?.div(5)
        2484 -> 14
        in 5160..5895 -> (frequencyMHz - 5000).takeIf { it % 5 == 0 }?.div(5)
        in 5955..7115 -> (frequencyMHz - 5950).takeIf { it % 5 == 0 }?.div(5)
        else -> null
    }
}

fun wifiChannelToFrequencyMhz(channel: Int, band: Int? = null): Int? {
    // Channel 0 is what observedManualHotspotChannel returns when nothing resolves, so it never
    // maps to a frequency.
    if (channel == 0) {
        return null
    }
    // With the default null band, no branch matches and the result is null.
    if (band == CHANNEL_BAND_2_4GHZ && channel in 1..13) {
        return 2407 + channel * 5
    }
    if (band == CHANNEL_BAND_2_4GHZ && channel == 14) {
        return 2484
    }
    if (band == CHANNEL_BAND_5GHZ && channel in 32..177) {
        return 5000 + channel * 5
    }
    if (band == CHANNEL_BAND_6GHZ && channel in 1..233) {
        return 5950 + channel * 5
    }
    return null
}

// Falls back through the frequency sources in order until one maps to a valid channel.
fun observedManualHotspotChannel(
    apChannel: Int,
    connectionFrequencyMHz: Int?,
    scanFrequencyMHz: Int?,
    apFrequencyMHz: Int?,
): Int =
    when {
        apChannel > 0 -> apChannel
        else ->
            connectionFrequencyMHz?.let { wifiFrequencyMhzToChannel(it) }
                ?: scanFrequencyMHz?.let { wifiFrequencyMhzToChannel(it) }
                ?: apFrequencyMHz?.let { wifiFrequencyMhzToChannel(it) }
                ?: 0
    }

fun wifiBandLabel(band: Int?): String? =
    when (band) {
        CHANNEL_BAND_2_4GHZ -> "2.4 GHz"
        CHANNEL_BAND_5GHZ -> "5 GHz"
        CHANNEL_BAND_6GHZ -> "6 GHz"
        else -> null
    }

private const val CHANNEL_BAND_2_4GHZ = 1
private const val CHANNEL_BAND_5GHZ = 2
private const val CHANNEL_BAND_6GHZ = 3
