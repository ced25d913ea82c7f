package com.evvelin.xcertplay.transport

import java.io.IOException

/** Failures of the USB link to the iPhone. */
sealed class IphoneUsbException(message: String, cause: Throwable?) : IOException(message, cause) {
    class DeviceUnavailable(message: String, cause: Throwable? = null) : IphoneUsbException(message, cause)
}

internal fun ByteArray.toHex(): String = toHexString()
