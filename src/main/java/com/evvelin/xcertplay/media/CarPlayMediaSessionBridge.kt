package com.evvelin.xcertplay.media

import com.evvelin.xcertplay.iap2.message.Iap2MediaRemoteCommand

/**
 * Joins the media session service and the running CarPlay session: media keys go to the session's
 * command handler, the phone's now-playing state goes to the observer.
 */
object CarPlayMediaSessionBridge {
    /** The phone's now-playing state. */
    data class State(
        val title: String? = null,
        val artist: String? = null,
        val album: String? = null,
        val durationMillis: Long? = null,
        val positionMillis: Long = 0L,
        val playing: Boolean = false,
        val artwork: CarPlayArtwork? = null,
    )

    @Volatile private var commands: ((Iap2MediaRemoteCommand) -> Boolean)? = null
    @Volatile private var observer: ((State) -> Unit)? = null
    @Volatile var state = State()
        private set

    /** Set by the running session; null when none runs. */
    fun setCommandHandler(handler: ((Iap2MediaRemoteCommand) -> Boolean)?) {
        commands = handler
    }

    /** False when no session takes the command. */
    fun send(command: Iap2MediaRemoteCommand): Boolean = commands?.invoke(command) ?: false

    /** The observer is told the current state at once and every later one. */
    fun observe(listener: ((State) -> Unit)?) {
        observer = listener
        listener?.invoke(state)
    }

    fun publish(next: State) {
        state = next
        observer?.invoke(next)
    }
}
