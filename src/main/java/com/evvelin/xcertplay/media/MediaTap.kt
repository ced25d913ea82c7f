package com.evvelin.xcertplay.media

import com.evvelin.xcertplay.airplay.VideoCodec

/**
 * A second consumer of the sink's screen streams (the web display). While [forwardsVideo] is true
 * for a stream, the sink hands it the codec config and length-prefixed frames, and decodes locally
 * only when a preview surface is set.
 */
interface MediaTap {
    fun forwardsVideo(type: Int): Boolean
    fun wantsVideoFrames(type: Int): Boolean
    fun onVideoConfig(type: Int, codec: VideoCodec, codecData: ByteArray)
    fun onVideoFrame(type: Int, payload: ByteArray, queuedTimestampUs: Long)
    fun onVideoActive(type: Int, active: Boolean)
    fun onAudioStopped(type: Int)
}
