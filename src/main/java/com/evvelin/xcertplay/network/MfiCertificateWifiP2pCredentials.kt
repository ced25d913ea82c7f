/*
 * Turns an MFi certificate into fixed Wi-Fi Direct credentials: its SHA-1 digest becomes 40
 * lowercase hex characters, the first 4 of which extend the SSID prefix, while the last 8 form the
 * passphrase.
 */
package com.evvelin.xcertplay.network

import java.security.MessageDigest

private const val HEX_DIGITS = "0123456789abcdef"

fun mfiCertificateWifiP2pCredentials(certificate: ByteArray): WifiP2pCredentials {
    require(certificate.isNotEmpty()) { "MFi certificate must not be empty" }
    val digest = MessageDigest.getInstance("SHA-1")
        .digest(certificate)
    val hex = digest
        .fold(StringBuilder(digest.size * 2)) { builder, byte ->
            builder.append(HEX_DIGITS[(byte.toInt() and 0xff) ushr 4])
            builder.append(HEX_DIGITS[byte.toInt() and 0x0f])
        }
        .toString()
    return WifiP2pCredentials(
        ssid = WIFI_P2P_SSID_PREFIX + hex.take(MFI_CERTIFICATE_SSID_SUFFIX_LENGTH),
        passphrase = hex.takeLast(MFI_CERTIFICATE_PASSPHRASE_LENGTH),
    )
}

private const val WIFI_P2P_SSID_PREFIX = "DIRECT-xcertplay"
private const val MFI_CERTIFICATE_PASSPHRASE_LENGTH = 8
private const val MFI_CERTIFICATE_SSID_SUFFIX_LENGTH = 4
