/*
 * Hosts a media session around a CarPlayRemotePlayer. Player commands go out through
 * CarPlayMediaSessionBridge.send, and states observed from the bridge are posted to the main
 * thread before the player is updated.
 */
package com.evvelin.xcertplay.media

import android.os.Handler
import android.os.Looper
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class CarPlayMediaSessionService : MediaSessionService() {
    private lateinit var session: MediaSession
    private lateinit var player: CarPlayRemotePlayer
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        // The player runs on the main looper, which is why observed states are posted through
        // mainHandler.
        player = CarPlayRemotePlayer(Looper.getMainLooper(), CarPlayMediaSessionBridge::send)
        session = MediaSession.Builder(this, player).build()
        addSession(session)
        // Keeps the media notification visible even while the player is idle.
        setShowNotificationForIdlePlayer(MediaSessionService.SHOW_NOTIFICATION_FOR_IDLE_PLAYER_ALWAYS)
        CarPlayMediaSessionBridge.observe { state ->
            mainHandler.post { player.update(state) }
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession = session

    override fun onDestroy() {
        // Clears the observer before releasing, so the bridge stops handing states to a player
        // that is being torn down.
        CarPlayMediaSessionBridge.observe(null)
        player.release()
        session.release()
        super.onDestroy()
    }
}
