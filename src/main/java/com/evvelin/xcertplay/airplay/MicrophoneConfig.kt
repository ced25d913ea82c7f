package com.evvelin.xcertplay.airplay

import java.net.InetAddress

/** Where and how the head unit's microphone is sent to the phone: RTP packets of [format] to [address]:[port]. */
data class MicrophoneConfig(
    val format: AudioFormat,
    val address: InetAddress,
    val port: Int,
)
