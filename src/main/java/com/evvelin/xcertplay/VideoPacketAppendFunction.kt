/*
 * Turns a SessionLog into an eight-argument function value, so video packet events can be passed
 * around as a callback and recorded by appendVideoPacket.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.airplay.VideoCodec
import kotlin.jvm.functions.Function8
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards each video packet callback into [SessionLog.appendVideoPacket].
 */
private class VideoPacketAppendFunction(receiver: Any) : FunctionReferenceImpl(
    8,
    receiver,
    SessionLog::class.java,
    "appendVideoPacket",
    "appendVideoPacket(ILcom/evvelin/xcertplay/airplay/VideoCodec;J[B[BI[BI)V",
    0,
), Function8<Int, VideoCodec, Long, ByteArray, ByteArray, Int, ByteArray?, Int, Any?> {
    /**
     * The arguments are passed through in the same order and unchanged; payload is the only
     * nullable one, and length travels separately from it.
     */
    override fun invoke(
        type: Int,
        codec: VideoCodec,
        ntpLowUs: Long,
        config: ByteArray,
        cv: ByteArray,
        chromaBits: Int,
        payload: ByteArray?,
        length: Int,
    ) = (receiver as SessionLog).appendVideoPacket(type, codec, ntpLowUs, config, cv, chromaBits, payload, length)
}
