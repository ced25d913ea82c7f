/*
 * Tests Wi-Fi helpers. Frequencies map to channels and back only on each band's 5 MHz grid, and
 * bands 1 to 3 get labels. The manual hotspot channel comes from the first source that maps. Wi-Fi
 * Direct credentials are derived from a certificate's SHA-1 digest.
 */
package com.evvelin.xcertplay.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class WifiRulesTest {
    @Test
    fun frequenciesMapToChannelsOnlyOnTheFiveMegahertzStepOfEachBand() {
        val channels = listOf(2407, 2412, 2413, 2472, 2477, 2484, 5155, 5180, 5885, 5900, 5955, 5975, 7115, 7120).map(::wifiFrequencyMhzToChannel)
        // 2412–2472 MHz give channels 1–13 and 2484 gives 14. 5180–5885 give 36–177, and 5955–7115
        // give 6 GHz channels 1–233. Anything off grid, such as 2413, or out of band gives null.
        assertEquals(listOf(null, 1, null, 13, null, 14, null, 36, 177, null, 1, 5, 233, null), channels)
    }

    @Test
    fun channelsMapToFrequenciesOnlyWithTheirBand() {
        val frequencies = listOf(0 to 1, 13 to 1, 14 to 1, 15 to 1, 36 to null, 36 to 2, 31 to 2, 5 to 3, 233 to 3, 234 to 3, 6 to 4)
            .map { (channel, band) -> wifiChannelToFrequencyMhz(channel, band) }
        // Band 1 is 2.4 GHz, 2 is 5 GHz and 3 is 6 GHz. A null or unknown band, or a channel
        // outside the band (15, 31, 234), gives null.
        assertEquals(listOf(null, 2472, 2484, null, null, 5180, null, 5975, 7115, null, null), frequencies)
        assertEquals(listOf("2.4 GHz", "5 GHz", "6 GHz", null, null), listOf(1, 2, 3, 4, null).map(::wifiBandLabel))
    }

    @Test
    fun manualHotspotChannelTakesTheFirstSourceThatMaps() {
        // A nonzero first value wins outright.
        assertEquals(11, observedManualHotspotChannel(11, 5180, 2437, 5975))
        // A first value of 0 counts as unknown. 2413 is skipped because it is off grid, and 2437
        // gives channel 6.
        assertEquals(6, observedManualHotspotChannel(0, 2413, 2437, 5180))
        assertEquals(36, observedManualHotspotChannel(0, null, null, 5180))
        // When no source maps, the result stays 0.
        assertEquals(0, observedManualHotspotChannel(0, 2413, null, 9999))
    }

    @Test
    fun credentialsComeFromTheCertificateDigest() {
        // SHA-1("abc") = a9993e364706816aba3e25717850c26c9cd0d89d
        val credentials = mfiCertificateWifiP2pCredentials("abc".toByteArray())
        // The SSID is "DIRECT-xcertplay" plus the digest's first four hex digits, and the
        // passphrase is its last eight.
        assertEquals(WifiP2pCredentials("DIRECT-xcertplaya999", "9cd0d89d"), credentials)
        assertEquals(credentials, mfiCertificateWifiP2pCredentials("abc".toByteArray()))
        // An empty certificate is refused.
        assertThrows(IllegalArgumentException::class.java) { mfiCertificateWifiP2pCredentials(ByteArray(0)) }
    }
}
