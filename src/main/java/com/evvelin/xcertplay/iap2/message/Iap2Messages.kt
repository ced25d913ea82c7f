package com.evvelin.xcertplay.iap2.message

import com.evvelin.xcertplay.iap2.body.Iap2BodyBuilder
import com.evvelin.xcertplay.iap2.wire.Iap2Frame

/** Builds one control-session message from its parameters. */
object Iap2Messages {
    fun opaque(messageId: Int, body: Iap2BodyBuilder.() -> Unit = {}): Iap2Frame =
        Iap2BodyBuilder.opaque(messageId).apply(body).build()
}
