/*
 * Builds the iAP2 frames that drive a HID media remote. A start message registers component 0 with
 * vendor and product ids and a consumer-control report descriptor. Accessory reports then carry
 * one byte of button state for that component, and a stop message removes it. Every frame goes
 * through Iap2Messages.opaque with numbered parameters.
 */
package com.evvelin.xcertplay.iap2.message

import com.evvelin.xcertplay.iap2.wire.Iap2Frame

object Iap2HidMessages {
    const val MEDIA_PLAYBACK_COMPONENT_ID = 0

    /** Consumer-control HID report descriptor: four one-bit media buttons plus four bits of padding. */
    private val MEDIA_PLAYBACK_DESCRIPTOR = byteArrayOf(
        0x05, 0x0C,               // Usage Page (Consumer)
        0x09, 0x01,               // Consumer Control
        0xA1.toByte(), 0x01,      // Collection (Application)
        0x15, 0x00,               //   Logical Minimum 0
        0x25, 0x01,               //   Logical Maximum 1
        0x75, 0x01,               //   Report Size 1 bit
        0x95.toByte(), 0x04,      //   Report Count 4 buttons
        0x09, 0xB0.toByte(),      //   Play
        0x09, 0xB1.toByte(),      //   Pause
        0x09, 0xB5.toByte(),      //   Scan Next Track
        0x09, 0xB6.toByte(),      //   Scan Previous Track
        0x81.toByte(), 0x02,      //   Input Data,Var,Abs
        0x75, 0x04,               //   Report Size 4 bits
        0x95.toByte(), 0x01,      //   Report Count 1 padding
        0x81.toByte(), 0x03,      //   Input Const,Var,Abs
        0xC0.toByte(),            // End collection
    )

    fun startMediaPlaybackRemote(
        vendorIdentifier: Int = 0x0002,
        productIdentifier: Int = 0x0001,
    ): Iap2Frame {
        return Iap2Messages.opaque(START_HID) {
            u16(0, MEDIA_PLAYBACK_COMPONENT_ID)
            u16(1, vendorIdentifier)
            u16(2, productIdentifier)
            bytes(4, MEDIA_PLAYBACK_DESCRIPTOR)
        }
    }

    /**
     * Sends a press: PAUSE's mask 0x02 becomes report byte 0x02, setting bit 1, which the
     * descriptor maps to its second usage, Pause. The button stays down until a report of 0x00
     * follows.
     */
    fun mediaReport(command: Iap2MediaRemoteCommand): Iap2Frame {
        return accessoryReport(byteArrayOf(command.reportMask.toByte()))
    }

    /**
     * Clears all four button bits, releasing whatever an earlier report held down.
     */
    fun releaseMediaButtons(): Iap2Frame = accessoryReport(byteArrayOf(0x00))

    fun stopMediaPlaybackRemote(): Iap2Frame =
        Iap2Messages.opaque(STOP_HID) { u16(0, MEDIA_PLAYBACK_COMPONENT_ID) }

    /**
     * Parameter 0 ties the report to the component that startMediaPlaybackRemote registers.
     */
    private fun accessoryReport(report: ByteArray): Iap2Frame =
        Iap2Messages.opaque(ACCESSORY_HID_REPORT) {
            u16(0, MEDIA_PLAYBACK_COMPONENT_ID)
            bytes(1, report)
        }

    private const val START_HID = 0x6800
    private const val STOP_HID = 0x6803
    private const val ACCESSORY_HID_REPORT = 0x6802
}
