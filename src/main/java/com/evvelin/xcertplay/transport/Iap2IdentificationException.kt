/*
 * Defines the IOException types thrown when iAP2 identification fails, either because the peer
 * rejected parameters or because an unexpected message arrived; each formats IDs as four-digit
 * hex.
 */
package com.evvelin.xcertplay.transport

import java.io.IOException

sealed class Iap2IdentificationException(message: String) : IOException(message) {
    /**
     * IDs are sorted so the message text does not depend on set order; for example, {16, 2}
     * renders as [0x0002, 0x0010].
     */
    class Rejected(
        parameterIds: Set<Int>,
        rawBody: ByteArray,
    ) : Iap2IdentificationException(
        "iAP2 identification rejected parameters " +
            parameterIds.sorted().joinToString(prefix = "[", postfix = "]") {
                "0x" + it.toString(16).padStart(4, '0')
            } +
            "; raw 0x1d03 body=${rawBody.toHex()}" +
            "; this minimal identification profile has no optional components to remove",
    ) {
        // Stored via toSet(), so the property is a separate set from the constructor argument.
        val parameterIds: Set<Int> = parameterIds.toSet()
    }

    /**
     * Padding only widens short IDs; for example, 5 becomes 0x0005.
     */
    class UnexpectedMessage(
        messageId: Int,
    ) : Iap2IdentificationException(
        "Unexpected iAP2 identification message 0x" + messageId.toString(16).padStart(4, '0'),
    )
}
