package expo.modules.flacdiumaudioengine

import androidx.media3.common.FlagSet
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Wraps a [Player], routing next/previous commands to the [onNext] and
 * [onPrevious] callbacks, and optionally reporting externally supplied
 * playback state instead of the wrapped player's.
 *
 * ─── External state delegation ─────────────────────────────────────────────
 *
 * [setExternalPlaybackState] lets the caller supply playing state, position,
 * duration and metadata. `getPlayWhenReady()`, `isPlaying()`,
 * `getPlaybackState()`, `getCurrentPosition()`, `getDuration()` and
 * `getMediaMetadata()` return the external values whenever
 * [externalStateActive] is true. After any external state change, synthetic
 * events are broadcast to all registered listeners so they re-query the state.
 *
 * RELAY ISOLATION
 * ────────────────
 * Wrapped-player events for playback-state fields (isPlaying, playbackState,
 * playWhenReady) and the aggregated onEvents callback are suppressed while
 * [externalStateActive] is `true`. All other events are passed through
 * unconditionally.
 */
class NavigationForwardingPlayer(
    player: Player,
    private val onNext: () -> Unit,
    private val onPrevious: () -> Unit,
) : ForwardingPlayer(player) {

    // ── Listener bookkeeping ────────────────────────────────────────────────

    private val ownListeners = CopyOnWriteArraySet<Player.Listener>()

    /**
     * Registered once on the wrapped player. It passes this wrapper, not the wrapped player, to
     * onEvents, so listeners query the overridden getters.
     */
    private val relay = object : Player.Listener {

        override fun onEvents(player: Player, events: Player.Events) {
            // While external state is active, events from the wrapped player would contradict the
            // external values, so they are dropped.
            if (externalStateActive) return
            ownListeners.forEach { it.onEvents(this@NavigationForwardingPlayer, events) }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (externalStateActive) return
            ownListeners.forEach { it.onIsPlayingChanged(isPlaying) }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (externalStateActive) return
            ownListeners.forEach { it.onPlaybackStateChanged(playbackState) }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            if (externalStateActive) return
            ownListeners.forEach { it.onPlayWhenReadyChanged(playWhenReady, reason) }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Not suppressed while external state is active.
            ownListeners.forEach { it.onMediaItemTransition(mediaItem, reason) }
        }

        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
            // Listeners get the metadata this wrapper reports, so a change in the wrapped player
            // (the silence item replacing the track) does not hide the external metadata.
            ownListeners.forEach { it.onMediaMetadataChanged(this@NavigationForwardingPlayer.mediaMetadata) }
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            ownListeners.forEach { it.onTimelineChanged(timeline, reason) }
        }

        override fun onTracksChanged(tracks: Tracks) {
            ownListeners.forEach { it.onTracksChanged(tracks) }
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            ownListeners.forEach { it.onPositionDiscontinuity(oldPosition, newPosition, reason) }
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            ownListeners.forEach { it.onPlaybackParametersChanged(playbackParameters) }
        }

        override fun onRepeatModeChanged(repeatMode: Int) {
            ownListeners.forEach { it.onRepeatModeChanged(repeatMode) }
        }

        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
            ownListeners.forEach { it.onShuffleModeEnabledChanged(shuffleModeEnabled) }
        }

        override fun onIsLoadingChanged(isLoading: Boolean) {
            ownListeners.forEach { it.onIsLoadingChanged(isLoading) }
        }

        override fun onPlayerError(error: PlaybackException) {
            ownListeners.forEach { it.onPlayerError(error) }
        }

        override fun onPlayerErrorChanged(error: PlaybackException?) {
            ownListeners.forEach { it.onPlayerErrorChanged(error) }
        }

        override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {
            // Listeners get the commands this wrapper reports, with next/previous always present.
            ownListeners.forEach { it.onAvailableCommandsChanged(this@NavigationForwardingPlayer.availableCommands) }
        }
    }

    init {
        // super is used because this class's addListener only records in ownListeners.
        super.addListener(relay)
    }

    override fun addListener(listener: Player.Listener) {
        // Listeners never attach to the wrapped player. From it they receive only the callbacks
        // the relay overrides.
        ownListeners.add(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        ownListeners.remove(listener)
    }

    // ── Navigation ──────────────────────────────────────────────────────────

    override fun isCommandAvailable(command: Int): Boolean = when (command) {
        // Seeking within the item is refused while position and duration come from external
        // values.
        Player.COMMAND_SEEK_TO_DEFAULT_POSITION,
        Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM,
        Player.COMMAND_SEEK_BACK,
        Player.COMMAND_SEEK_FORWARD -> !externalStateActive && super.isCommandAvailable(command)
        // Always available so next/previous reach the callbacks even at either end of the wrapped
        // player's queue.
        Player.COMMAND_SEEK_TO_NEXT,
        Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
        Player.COMMAND_SEEK_TO_PREVIOUS,
        Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM -> true
        else -> super.isCommandAvailable(command)
    }

    /**
     * Always true so controllers keep showing next/previous controls whatever the wrapped queue
     * holds.
     */
    override fun hasNextMediaItem(): Boolean = true
    override fun hasPreviousMediaItem(): Boolean = true

    /**
     * Navigation goes to the callbacks only. The wrapped player is never asked to change items
     * here.
     */
    override fun seekToNextMediaItem() = onNext()
    override fun seekToNext() = onNext()
    override fun seekToPreviousMediaItem() = onPrevious()
    override fun seekToPrevious() = onPrevious()

    // ── External state delegation ───────────────────────────────────────────

    /** True when playback state comes from [setExternalPlaybackState]; false when the wrapped player's state is reported. */
    @Volatile private var externalStateActive: Boolean = false
    @Volatile private var externalIsPlaying: Boolean = false
    @Volatile private var externalPositionMs: Long = 0L
    @Volatile private var externalDurationMs: Long = 0L
    @Volatile private var externalMetadata: MediaMetadata? = null

    /**
     * Push an external state update and synthetically notify all registered
     * listeners so the MediaSession/controller re-queries and refreshes UI.
     *
     * [metadata]: if non-null, replaces the stored metadata. If null, the
     * previously stored metadata is kept while [active] is true.
     */
    fun setExternalPlaybackState(
        active: Boolean,
        playing: Boolean,
        positionMs: Long,
        durationMs: Long,
        metadata: MediaMetadata?,
    ) {
        // All fields are written before listeners are notified, so their re-queries see the new
        // values.
        externalStateActive = active
        externalIsPlaying = playing
        // Negative inputs are clamped, e.g. -5 becomes 0.
        externalPositionMs = positionMs.coerceAtLeast(0L)
        externalDurationMs = durationMs.coerceAtLeast(0L)
        // A deactivation that drops stored metadata announces the wrapped player's metadata again.
        val dropsMetadata = !active && externalMetadata != null
        // Deactivating clears stored metadata even when metadata is passed in the same call.
        if (metadata != null) externalMetadata = metadata
        // If no longer active, clear cached metadata.
        if (!active) externalMetadata = null

        // Based on the argument, not the stored value, so a metadata event is announced only when
        // new metadata arrives or the stored metadata is dropped.
        val hasMetadata = metadata != null || dropsMetadata
        val evFlags = FlagSet.Builder()
            .add(Player.EVENT_IS_PLAYING_CHANGED)
            .add(Player.EVENT_PLAY_WHEN_READY_CHANGED)
            .add(Player.EVENT_PLAYBACK_STATE_CHANGED)
            .add(Player.EVENT_AVAILABLE_COMMANDS_CHANGED)
            .apply { if (hasMetadata) add(Player.EVENT_MEDIA_METADATA_CHANGED) }
            .build()
        val synthEvents = Player.Events(evFlags)

        // What getMediaMetadata reports now: the external metadata while active, else the wrapped
        // player's.
        val meta = mediaMetadata
        // Notifications go out on every call, including deactivation, so listeners re-read the
        // wrapped player's state. They carry what the getters report now: the external values
        // while active, else the wrapped player's.
        for (listener in ownListeners) {
            // The reason is always reported as a user request.
            listener.onPlayWhenReadyChanged(playWhenReady, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            listener.onPlaybackStateChanged(playbackState)
            listener.onIsPlayingChanged(isPlaying)
            // Already reflects the new externalStateActive, so seek commands appear or disappear
            // in the same update.
            listener.onAvailableCommandsChanged(availableCommands)
            if (hasMetadata) listener.onMediaMetadataChanged(meta)
            listener.onEvents(this@NavigationForwardingPlayer, synthEvents)
        }
    }

    override fun getPlayWhenReady(): Boolean =
        if (externalStateActive) externalIsPlaying else super.getPlayWhenReady()

    override fun isPlaying(): Boolean =
        if (externalStateActive) externalIsPlaying else super.isPlaying()

    /**
     * Always STATE_READY while external state is active, whatever the wrapped player reports.
     */
    override fun getPlaybackState(): Int =
        if (externalStateActive) Player.STATE_READY else super.getPlaybackState()

    override fun getCurrentPosition(): Long =
        if (externalStateActive) externalPositionMs else super.getCurrentPosition()

    /**
     * A duration of 0 means unknown and falls back to the wrapped player. For example,
     * durationMs=0 yields super.getDuration().
     */
    override fun getDuration(): Long =
        if (externalStateActive && externalDurationMs > 0) externalDurationMs
        else super.getDuration()

    override fun getMediaMetadata(): MediaMetadata {
        // Active but with no metadata stored yet falls back to the wrapped player's metadata.
        if (externalStateActive) externalMetadata?.let { return it }
        return super.getMediaMetadata()
    }

    // ── Available commands ──────────────────────────────────────────────────

    override fun getAvailableCommands(): Player.Commands =
        super.getAvailableCommands().buildUpon()
            .add(Player.COMMAND_SEEK_TO_NEXT)
            .add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
            .add(Player.COMMAND_SEEK_TO_PREVIOUS)
            .add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
            .apply {
                // Matches isCommandAvailable: seeking within the item is hidden while external
                // state is active.
                if (externalStateActive) {
                    remove(Player.COMMAND_SEEK_TO_DEFAULT_POSITION)
                    remove(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                    remove(Player.COMMAND_SEEK_BACK)
                    remove(Player.COMMAND_SEEK_FORWARD)
                }
            }
            .build()
}
