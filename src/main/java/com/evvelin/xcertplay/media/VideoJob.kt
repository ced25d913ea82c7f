/*
 * Job variants: codec configuration bytes, an access unit with its receive timestamp, or a
 * payload-free wake signal.
 */
package com.evvelin.xcertplay.media

import com.evvelin.xcertplay.airplay.VideoAccessUnit
import com.evvelin.xcertplay.airplay.VideoCodec

sealed interface VideoJob {
    data class Config(val codec: VideoCodec, val codecData: ByteArray) : VideoJob
    data class Frame(val accessUnit: VideoAccessUnit, val receivedUs: Long) : VideoJob
    data object Wake : VideoJob
}
