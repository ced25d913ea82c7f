/*
 * Receives video, screen-stream, audio, microphone and iAP events through callbacks that all have
 * default bodies, so an implementation overrides only the events it handles.
 */
package com.evvelin.xcertplay.airplay

interface MediaSink {
    fun onVideoCodec(type: Int, codec: VideoCodec) = Unit

    fun onVideoConfig(type: Int, codecData: ByteArray) = Unit

    /**
     * Unlike the other defaults, which do nothing, this one closes the access unit, so a sink that
     * ignores video still closes every frame it is given.
     */
    @Throws(InterruptedException::class)
    fun onVideoFrame(type: Int, accessUnit: VideoAccessUnit): Unit = accessUnit.close()

    fun onScreenStreamActive(type: Int, active: Boolean) = Unit

    fun onVideoRecoveryHandler(type: Int, requestKeyFrame: (() -> Boolean)?) = Unit

    fun onAudioStarted(type: Int, format: AudioFormat, firstSample: Int) = Unit

    fun onAudioRtp(type: Int, format: AudioFormat, rtp: ByteArray, sample: Int) = Unit

    fun onAudioStopped(type: Int) = Unit

    fun onMicrophoneStarted(type: Int, config: MicrophoneConfig) = Unit

    fun onMicrophoneStopped(type: Int) = Unit

    fun onIapMessage(bytes: ByteArray) = Unit
}
