/*
 * Maps each media command to its bit in the one-byte HID button report.
 */
package com.evvelin.xcertplay.iap2.message

enum class Iap2MediaRemoteCommand(val reportMask: Int) {
    PLAY(0x01),
    PAUSE(0x02),
    NEXT(0x04),
    PREVIOUS(0x08),
}
