/*
 * Mirrors the phone's now-playing state as a media3 player without playing anything. `update`
 * stores the latest bridge state and calls `invalidateState`, after which `SimpleBasePlayer`
 * rebuilds its view through `getState`. Play, pause, next and previous from a controller become
 * iAP2 remote commands sent through `send`. Each of these futures completes at once and no local
 * state changes. The shown state only moves when the phone publishes a new one and `update` is
 * called again.
 */
package com.evvelin.xcertplay.media

import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import com.evvelin.xcertplay.iap2.message.Iap2MediaRemoteCommand
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * The media session's player: shows the phone's now-playing state as one playlist item and sends
 * play, pause, next and previous to the phone through [send]; it plays nothing itself.
 */
class CarPlayRemotePlayer(
    looper: Looper,
    private val send: (Iap2MediaRemoteCommand) -> Boolean,
) : SimpleBasePlayer(looper) {
    /**
     * Starts as the empty default, so the first `getState` shows a paused item with no metadata.
     */
    private var remote = CarPlayMediaSessionBridge.State()

    /** Takes the phone's latest state; call on [looper]'s thread. */
    fun update(state: CarPlayMediaSessionBridge.State) {
        remote = state
        // Makes `SimpleBasePlayer` call `getState` again and notify listeners of whatever differs.
        invalidateState()
    }

    override fun getState(): State {
        val metadata = MediaMetadata.Builder()
            .setTitle(remote.title)
            .setArtist(remote.artist)
            .setAlbumTitle(remote.album)
            .setArtworkData(remote.artwork?.data, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
            .build()
        // One item with a constant id, so updates change its metadata rather than the playlist.
        // Duration goes from ms to µs, e.g. 215000 ms gives 215000000 µs; an unknown duration
        // gives `TIME_UNSET`.
        val item = MediaItemData.Builder(ITEM)
            .setMediaItem(MediaItem.Builder().setMediaId(ITEM).setMediaMetadata(metadata).build())
            .setDurationUs(remote.durationMillis?.let { it * 1_000L } ?: C.TIME_UNSET)
            .build()
        // The position advances at speed 1 while playing, so 30000 ms read 2 s later shows 32000
        // ms; at speed 0 it holds still.
        return State.Builder()
            .setAvailableCommands(COMMANDS)
            .setPlaylist(listOf(item))
            .setPlaybackState(Player.STATE_READY)
            .setPlayWhenReady(remote.playing, Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE)
            .setContentPositionMs(PositionSupplier.getExtrapolating(remote.positionMillis, if (remote.playing) 1f else 0f))
            .build()
    }

    override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
        // The result of `send` is ignored, and `remote` keeps its old playing flag until the phone
        // reports the change.
        send(if (playWhenReady) Iap2MediaRemoteCommand.PLAY else Iap2MediaRemoteCommand.PAUSE)
        return Futures.immediateVoidFuture()
    }

    override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int): ListenableFuture<*> {
        // Any other seek command is ignored.
        when (seekCommand) {
            Player.COMMAND_SEEK_TO_NEXT -> send(Iap2MediaRemoteCommand.NEXT)
            Player.COMMAND_SEEK_TO_PREVIOUS -> send(Iap2MediaRemoteCommand.PREVIOUS)
        }
        return Futures.immediateVoidFuture()
    }

    private companion object {
        const val ITEM = "carplay"
        /**
         * Only these are advertised, so controllers offer no seeking within the item.
         */
        val COMMANDS = Player.Commands.Builder().addAll(
            Player.COMMAND_PLAY_PAUSE,
            Player.COMMAND_SEEK_TO_NEXT,
            Player.COMMAND_SEEK_TO_PREVIOUS,
            Player.COMMAND_GET_CURRENT_MEDIA_ITEM,
            Player.COMMAND_GET_METADATA,
            Player.COMMAND_GET_TIMELINE,
        ).build()
    }
}
