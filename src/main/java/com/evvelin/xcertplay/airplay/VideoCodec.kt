package com.evvelin.xcertplay.airplay

import android.media.MediaFormat

/** Codec of a screen stream; [mime] is the MediaCodec type that decodes it. */
enum class VideoCodec(val mime: String) {
    H264(MediaFormat.MIMETYPE_VIDEO_AVC),
    H265(MediaFormat.MIMETYPE_VIDEO_HEVC),
}
