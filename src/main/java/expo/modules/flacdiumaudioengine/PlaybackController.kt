package expo.modules.flacdiumaudioengine

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionResult

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

/**
 * Media engine: owns the ExoPlayer and executes the commands JS sends it.
 * State flows OUT as plain primitives (status callback, queue-advance event);
 * commands flow IN as plain primitives.
 */
class PlaybackController(
    private val context: Context,
    private val onStatus: (Boolean, Boolean, Double, Double, Boolean, Boolean) -> Unit,
    private val onTrackEnd: () -> Unit,
    private val onAdvance: (String) -> Unit,
    private val onRemoteNext: () -> Unit,
    private val onRemotePrevious: () -> Unit,
    // Fired when the MediaSession receives a play/pause toggle (media key or
    // notification); JS decides how to handle it.
    internal val onRemotePlay: () -> Unit,
    internal val onRemotePause: () -> Unit,
    private val onBitPerfectLost: () -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    internal var player: ExoPlayer? = null
    private var mediaSession: MediaSession? = null
    // Non-null exactly while the MediaSession (and thus the service) are up;
    // recreated by ensurePlayer(), torn down on release().
    internal var navPlayer: NavigationForwardingPlayer? = null

    // Parametric EQ biquads. Always part of the AudioSink chain; bypassed while
    // bit-perfect output is active ([setBitPerfect] = the user's opt-in).
    private val biquad = BiquadAudioProcessor()

    // Last-applied config, replayed by reconcileBitPerfect() when the route flips.
    private var lastBiquadBands: List<BiquadAudioProcessor.Band> = emptyList()
    private var lastBiquadPreamp: Double = 0.0
    private var lastBiquadEnabled: Boolean = false

    // The user's explicit opt-in (setBitPerfect). It is only realized while a USB
    // output is present ([bitPerfectActive]); see reconcileBitPerfect().
    private var bitPerfect: Boolean = false
    // Last realized bit-perfect state applied to the biquads.
    private var lastAppliedActive: Boolean = false

    /**
     * With no AudioManager, USB detection always returns null and bit-perfect never becomes
     * active.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            reconcileBitPerfect()
        }
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            reconcileBitPerfect()
        }
    }
    /**
     * Device callbacks are delivered on the main handler, the same thread that runs the transport
     * commands.
     */
    init { audioManager?.registerAudioDeviceCallback(audioDeviceCallback, main) }

    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(HTTP_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
        .readTimeout(HTTP_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .connectionPool(okhttp3.ConnectionPool())
        .build()
    private val httpFactory = OkHttpDataSource.Factory(okHttpClient)
    // Disk cache layered over the HTTP source, keyed by trackCacheKeyFactory.
    private val cacheDataSourceFactory = CacheDataSource.Factory()
        .setCache(mediaCache(context))
        .setUpstreamDataSourceFactory(httpFactory)
        .setCacheKeyFactory(trackCacheKeyFactory)
        // Degrade to streaming rather than fail if the cache directory errors.
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    private val loadErrorHandlingPolicy = DefaultLoadErrorHandlingPolicy(LOAD_RETRY_COUNT)

    // Buffer target (seconds) the current player was built with; a different
    // target rebuilds the player.
    internal var builtBufferSeconds = DEFAULT_BUFFER_SECONDS

    internal var ndkSilenceActive = false
    private var endedFired = false
    // Count of consecutive recoverable ExoPlayer errors since the last track
    // reached STATE_READY. Capped by MAX_ERROR_RETRIES so a persistent fault
    // can't spin the player.
    private var errorRetryCount = 0

    private val ticker = object : Runnable {
        override fun run() {
            emitStatus()
            // The ticker reposts itself every STATUS_INTERVAL_MS until removeCallbacks cancels it.
            main.postDelayed(this, STATUS_INTERVAL_MS)
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            endedFired = false
            // Trim before notifying JS so the new current item is already at index 0. setNext and
            // advance both assume the staged track sits at index 1.
            normalizeWindow()
            // Notify JS only for auto-advance and seek transitions; repeat and
            // playlist-change transitions are ignored. While the silence timeline
            // is active the NDK engine owns track advance, so the silence item's
            // transitions must not reach JS.
            if (ndkSilenceActive) return
            if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_AUTO &&
                reason != Player.MEDIA_ITEM_TRANSITION_REASON_SEEK
            ) return
            // An item without a mediaId produces no advance event.
            mediaItem?.mediaId?.let { onAdvance(it) }
        }

        override fun onPlaybackStateChanged(state: Int) {
            // Reaching READY resets the error-retry budget for any later fault.
            if (state == Player.STATE_READY) errorRetryCount = 0
            // Fire ENDED once per track, and not for the silence timeline or an
            // empty player.
            if (state == Player.STATE_ENDED && !endedFired && !ndkSilenceActive &&
                (player?.mediaItemCount ?: 0) != 0
            ) {
                endedFired = true
                emitStatus()
                onTrackEnd()
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            emitStatus()
        }

        override fun onPlayerError(error: PlaybackException) {
            val p = player
            Log.e(
                TAG,
                "onPlayerError code=${error.errorCode} name=${error.errorCodeName} " +
                    "msg=${error.message} cause=${error.cause?.javaClass?.simpleName}:" +
                    "${error.cause?.message} posMs=${p?.currentPosition} " +
                    "item=${p?.currentMediaItem?.mediaId}",
                error,
            )
            // IO errors (ERROR_CODE_IO_*, [2000, 3000)) get a bounded re-prepare,
            // which resumes from the preserved position. Other errors are treated
            // as permanent and not retried.
            val recoverable = error.errorCode in
                PlaybackException.ERROR_CODE_IO_UNSPECIFIED ..
                PlaybackException.ERROR_CODE_IO_UNSPECIFIED + 999
            // The counter resets only on STATE_READY. With a budget of 3, the fourth consecutive
            // IO error without reaching READY is not retried.
            if (recoverable && errorRetryCount < MAX_ERROR_RETRIES) {
                errorRetryCount++
                p?.prepare()
            } else {
                Log.e(TAG, "onPlayerError: not retrying (permanent error or retry budget exhausted)")
            }
            emitStatus()
        }
    }

    // Every transport command runs on the main looper: ExoPlayer is
    // single-threaded and must be driven from its app looper thread.
    fun load(uri: String, headers: Map<String, String>, autoplay: Boolean, mediaId: String, bufferSeconds: Int, meta: Map<String, String>) = onMain {
        endedFired = false
        val p = ensurePlayer(bufferSeconds)
        applyHeaders(headers)
        p.setMediaItem(mediaItem(uri, mediaId, meta))
        p.prepare()
        p.playWhenReady = autoplay
    }

    // Stage the next track in slot 1, after the current item. The same mediaId
    // already staged is a no-op; a different one replaces it; a null uri or
    // mediaId clears the staged item.
    fun setNext(uri: String?, headers: Map<String, String>, mediaId: String?, meta: Map<String, String>) = onMain {
        val p = player ?: return@onMain
        if (uri != null && mediaId != null) {
            applyHeaders(headers)
            // With only the current item loaded, nothing is staged and the new track is appended.
            val next = if (p.mediaItemCount > 1) p.getMediaItemAt(1) else null
            if (next?.mediaId != mediaId) {
                if (p.mediaItemCount > 1) p.removeMediaItem(1)
                // After the removal at most the current item remains, so the append lands at index
                // 1.
                p.addMediaItem(mediaItem(uri, mediaId, meta))
            }
        } else if (p.mediaItemCount > 1) {
            p.removeMediaItem(1)
        }
    }

    // Take the transition when the track JS selected is the one already staged
    // next. Otherwise fall back to a full load.
    fun advance(
        uri: String,
        headers: Map<String, String>,
        autoplay: Boolean,
        mediaId: String,
        bufferSeconds: Int,
        meta: Map<String, String>,
    ) = onMain {
        val p = player
        // This relies on normalizeWindow keeping the current item at index 0, so index 1 is always
        // the staged track.
        if (p != null && p.mediaItemCount > 1 && p.getMediaItemAt(1).mediaId == mediaId) {
            endedFired = false
            p.seekToNextMediaItem()
            p.playWhenReady = autoplay
        } else {
            // This call is already on the main looper, so load's onMain runs inline before advance
            // returns.
            load(uri, headers, autoplay, mediaId, bufferSeconds, meta)
        }
    }

    // Repeat-one maps to REPEAT_MODE_ONE; off uses REPEAT_MODE_OFF.
    fun setRepeatOne(repeatOne: Boolean) = onMain {
        player?.repeatMode =
            if (repeatOne) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    }

    fun play() = onMain { player?.play() }

    fun pause() = onMain { player?.pause() }

    fun seekTo(seconds: Double) = onMain {
        // Example: 12.3456 s becomes 12345 ms. Negative values clamp to 0.
        val ms = (seconds * 1000.0).toLong().coerceAtLeast(0L)
        player?.seekTo(ms)
    }

    /** Stop the player for a background pause, releasing its decoders and network. */
    fun stopForBackgroundedPause() = onMain { player?.stop() }

    /** Re-prepare + play after [stopForBackgroundedPause] (no-op if already ready). */
    fun resumeFromBackgroundedPause() = onMain {
        player?.run { prepare(); playWhenReady = true }
    }

    /**
     * Main.immediate runs inline when already on the main thread instead of re-dispatching.
     */
    suspend fun getPlaybackSnapshot(): Map<String, Any?> = withContext(Dispatchers.Main.immediate) {
        val p = player ?: return@withContext mapOf(
            "hasPlayer" to false,
            "isPlaying" to false,
            "positionSeconds" to 0.0,
        )
        mapOf(
            "hasPlayer" to true,
            "isPlaying" to p.isPlaying,
            "positionSeconds" to p.currentPosition.coerceAtLeast(0L) / 1000.0,
        )
    }

    fun setExternalPlaybackState(active: Boolean, playing: Boolean, positionMs: Long, durationMs: Long, title: String?, artist: String?, artworkUri: String?) {
        onMain {
            val md = if (title != null || artist != null || artworkUri != null)
                        androidx.media3.common.MediaMetadata.Builder()
                            .setTitle(title).setArtist(artist)
                            .apply { artworkUri?.let { setArtworkUri(android.net.Uri.parse(it)) } }
                            .build()
                      else null

            // Only an active call creates a player. It reuses the last buffer target, so the
            // existing player is not rebuilt.
            val p = if (active) ensurePlayer(builtBufferSeconds) else player
                // The session's forwarded state is updated whether or not a player exists. An
                // inactive call with no player stops here.
                navPlayer?.setExternalPlaybackState(active, playing, positionMs, durationMs, md)

            if (p != null) {
                if (active) {
                    if (!ndkSilenceActive) {
                        try {
                            // The player is muted for the silence timeline and set back to 1 on
                            // teardown.
                            p.volume = 0f
                            // Replace any loaded media with a long silent source
                            // while the NDK engine plays the audio.
                            p.setMediaSource(
                                androidx.media3.exoplayer.source.SilenceMediaSource.Factory()
                                    .setDurationUs(DEFAULT_SILENCE_DURATION_US)
                                    .createMediaSource()
                            )
                            p.prepare()
                            p.playWhenReady = true
                            // The flag is set only after prepare succeeds. If setMediaSource
                            // throws it stays false, so the next active call tries again.
                            ndkSilenceActive = true
                        } catch (t: Throwable) {
                            Log.w(TAG, "ndk silence timeline failed: ${t.message}")
                        }
                    } else {
                        // While the silence timeline is already up, only playWhenReady follows the
                        // NDK engine's playing state.
                        p.playWhenReady = playing
                    }
                } else {
                    if (ndkSilenceActive) {
                        // The flag is cleared before teardown, so a failed teardown still lets the
                        // next active call rebuild the silence timeline.
                        ndkSilenceActive = false
                        try {
                            p.playWhenReady = false
                            p.clearMediaItems()
                            p.volume = 1f
                        } catch (t: Throwable) {
                            Log.w(TAG, "ndk silence teardown failed: ${t.message}")
                        }
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "FlacdiumPlayback"
        private const val STATUS_INTERVAL_MS = 250L

        // Load retries per request, and re-prepares after IO errors
        // (ERROR_CODE_IO_* range [2000, 3000)).
        private const val LOAD_RETRY_COUNT = 3
        /**
         * The re-prepare budget matches the per-request load retry count.
         */
        private const val MAX_ERROR_RETRIES = LOAD_RETRY_COUNT

        // HTTP connect/read timeouts.
        private const val HTTP_TIMEOUT_MS = 15_000L

        // Playback buffer target in seconds; MIN/MAX clamp the requested value.
        private const val DEFAULT_BUFFER_SECONDS = 15
        private const val MIN_BUFFER_SECONDS = 5
        private const val MAX_BUFFER_SECONDS = 60

        // SilenceMediaSource length for the NDK-driven mode (1 h).
        private const val DEFAULT_SILENCE_DURATION_US = 3_600_000_000L

        // Disk cache ceiling (LRU-evicted).
        private const val MEDIA_CACHE_MAX_BYTES = 400_000_000L
        private const val MEDIA_CACHE_DIR_NAME = "media"

        // Cache key = the id following "/preview/" in the path, plus ":<v>" when a
        // non-empty "v" query parameter is present, so the entry survives changes
        // to the rest of the URL. Any other URI falls back to the request's key,
        // or the full URI string.
        private val trackCacheKeyFactory = androidx.media3.datasource.cache.CacheKeyFactory {
            spec ->
            val uri = spec.uri
            val path = uri.path.orEmpty()
            // For a path like "/x/preview/abc/y" the id is "abc", and with v=3 the key is "abc:3".
            // A path with no "/preview/" yields "", which falls to the next branch.
            val id = path.substringAfterLast("/preview/", "").substringBefore('/')
            val v = uri.getQueryParameter("v")
            when {
                id.isBlank() -> spec.key ?: uri.toString()
                !v.isNullOrEmpty() -> "$id:$v"
                else -> id
            }
        }

        @JvmStatic
        @Volatile
        var activeSession: MediaSession? = null

        @JvmStatic
        @Volatile
        var onTaskRemovedTeardown: (() -> Unit)? = null

        // Singleton SimpleCache per process — a cache directory may only have
        // one live SimpleCache instance.
        @Volatile private var cachedMediaCache: SimpleCache? = null

        private fun mediaCache(context: Context): SimpleCache =
            cachedMediaCache ?: synchronized(this) {
                cachedMediaCache ?: SimpleCache(
                    File(context.applicationContext.cacheDir, MEDIA_CACHE_DIR_NAME),
                    LeastRecentlyUsedCacheEvictor(MEDIA_CACHE_MAX_BYTES),
                    StandaloneDatabaseProvider(context.applicationContext),
                ).also { cachedMediaCache = it }
            }

        /**
         * Wipe the on-disk media cache (ExoPlayer SimpleCache). Static because the
         * cache is process-wide; safe to call whether or not a PlaybackController
         * or player exists. Releases the in-memory instance first, then deletes the
         * directory and its database-backed index.
         */
        @JvmStatic
        fun clearMediaCache(context: Context) {
            synchronized(this) {
                try {
                    // The live instance is released before the directory is deleted, since one
                    // directory may hold only one live SimpleCache.
                    cachedMediaCache?.release()
                } catch (e: Exception) {
                    Log.w(TAG, "clearMediaCache: release failed", e)
                }
                // Nulled even if release threw, so the next mediaCache call builds a fresh
                // instance.
                cachedMediaCache = null
                try {
                    SimpleCache.delete(
                        File(context.applicationContext.cacheDir, MEDIA_CACHE_DIR_NAME),
                        StandaloneDatabaseProvider(context.applicationContext),
                    )
                } catch (e: Exception) {
                    Log.w(TAG, "clearMediaCache: delete failed", e)
                }
            }
        }
    }

    fun release() = onMain {
        // Stop the status tick first so it no longer drives a player that is being released.
        main.removeCallbacks(ticker)
        audioManager?.unregisterAudioDeviceCallback(audioDeviceCallback)
        mediaSession?.release()
        mediaSession = null
        navPlayer = null
        activeSession = null
        // Drop the session + service so the notification clears.
        context.stopService(Intent(context, FlacdiumPlaybackService::class.java))
        player?.release()
        player = null
        ndkSilenceActive = false
        // Reset the opt-in and pin state so a later ensurePlayer starts with bit-perfect off and
        // nothing pinned.
        bitPerfect = false
        lastAppliedActive = false
        lastPinnedUsbId = null
    }

    /**
     * Store the EQ config and apply it to the biquad chain, bypassed while
     * bit-perfect output is active.
     */
    fun setBiquads(bands: List<BiquadAudioProcessor.Band>, preampDb: Double, enabled: Boolean) = onMain {
        lastBiquadBands = bands
        lastBiquadPreamp = preampDb
        lastBiquadEnabled = enabled
        // The stored enabled flag stays as given; only the applied one is gated, so
        // reconcileBitPerfect can restore it when the route changes.
        biquad.setBiquads(bands, preampDb, enabled && !isBitPerfectActive())
    }

    /** Record the user's bit-perfect opt-in. */
    fun setBitPerfect(enabled: Boolean) = onMain {
        bitPerfect = enabled
        reconcileBitPerfect()
    }

    /** Realized bit-perfect = the opt-in AND a USB output present right now. */
    fun isBitPerfectActive(): Boolean = bitPerfect && findUsbOutputDevice() != null

    /** The player, built with the current buffer target when there is none yet. */
    fun getPlayer(): ExoPlayer = player ?: ensurePlayer(builtBufferSeconds)

    /** What [emitStatus] last reported; durationMs is null while the duration is unknown. */
    data class StatusSnapshot(
        val positionMs: Long,
        val durationMs: Long?,
        val playing: Boolean,
        val isBuffering: Boolean,
        val didJustFinish: Boolean,
        val bitPerfectActive: Boolean,
    )

    @Volatile private var lastStatus = StatusSnapshot(0L, null, false, false, false, false)

    fun getStatusSnapshot(): StatusSnapshot = lastStatus

    /**
     * Handles route transitions. Runs from the AudioDeviceCallback and from every
     * [emitStatus] tick. Finds the USB output, revokes the opt-in when it is gone
     * (API 34+), re-gates the biquads on any realized-state change, and pins the
     * player's preferred audio device to the USB output (or clears it). Returns
     * the realized bit-perfect state, which is also reported via onStatus.
     */
    private fun reconcileBitPerfect(): Boolean {
        val usb = findUsbOutputDevice()
        // Revoke the opt-in when the USB output disappears (API 34+ only).
        if (bitPerfect && usb == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            bitPerfect = false
            onBitPerfectLost()
        }
        val active = bitPerfect && usb != null
        // The biquads are reconfigured only on a change, not on every 250 ms tick.
        if (active != lastAppliedActive) {
            biquad.setBiquads(lastBiquadBands, lastBiquadPreamp, lastBiquadEnabled && !active)
            lastAppliedActive = active
        }
        val usbId = usb?.id
        // The pin changes only when the USB device id changes. A null device clears the
        // preference.
        if (usbId != lastPinnedUsbId) {
            player?.setPreferredAudioDevice(usb)
            lastPinnedUsbId = usbId
        }
        return active
    }

    private var lastPinnedUsbId: Int? = null

    internal fun ensurePlayer(bufferSeconds: Int): ExoPlayer {
        val existing = player
        if (existing != null) {
            // The same target returns the existing player untouched, with its media and session.
            if (bufferSeconds == builtBufferSeconds) return existing
            // Buffer target changed: ExoPlayer's load control is fixed at Builder
            // time, so tear down and rebuild so the new target applies.
            main.removeCallbacks(ticker)
            mediaSession?.release()
            mediaSession = null
            navPlayer = null
            activeSession = null
            existing.release()
            player = null
            // This teardown mirrors release() but leaves the service running; startMediaSession
            // starts it again for the new player.
            ndkSilenceActive = false
            // Falls through to build a fresh instance honoring the new target.
        }

        // Example: a request of 90 clamps to 60 s, so max is 60000 ms and min is 15000 ms. A
        // request of 3 clamps to 5 s, so both are 5000 ms.
        val clampedSeconds = bufferSeconds.coerceIn(MIN_BUFFER_SECONDS, MAX_BUFFER_SECONDS)
        val bufferMs = clampedSeconds * 1000
        val minBufferMs = bufferMs.coerceAtMost(DEFAULT_BUFFER_SECONDS * 1000)
        // Playback starts once 1000 ms is buffered, or 2000 ms after a rebuffer.
        val loadControl = DefaultLoadControl.Builder()
            // Min buffer is capped at the default target; max is the requested target.
            .setBufferDurationsMs(
                minBufferMs,
                bufferMs,
                DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS,
            )
            .build()

        // Float output only while no USB output is present.
        val useFloatOutput = findUsbOutputDevice() == null

        // Parametric EQ rides the AudioProcessor chain into the AudioSink.
        val renderersFactory = object : DefaultRenderersFactory(context) {
            // The sink ignores enableFloatOutput and uses useFloatOutput, captured once per build.
            // A USB device attached later changes float output only after the next rebuild.
            override fun buildAudioSink(
                context: Context,
                enableFloatOutput: Boolean,
                enableAudioTrackPlaybackParams: Boolean,
            ): AudioSink = DefaultAudioSink.Builder(context)
                .setAudioProcessors(arrayOf(biquad))
                .setEnableFloatOutput(useFloatOutput)
                .build()
        }

        // Passing true lets ExoPlayer manage audio focus for these media attributes.
        val created = ExoPlayer.Builder(context, renderersFactory)
            .setLoadControl(loadControl)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            // Media is read through the encryption-aware factory, over the cached
            // HTTP source.
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    EncryptionAwareDataSourceFactory(
                        // The cache is looked up per source, so after clearMediaCache released
                        // it, the next load gets the fresh instance.
                        DefaultDataSource.Factory(context) {
                            cacheDataSourceFactory.setCache(mediaCache(context)).createDataSource()
                        }
                    )
                )
                    .setLoadErrorHandlingPolicy(
                        loadErrorHandlingPolicy,
                    ),
            )
            .build()

        created.addListener(playerListener)

        // The unclamped request is stored, so asking for 90 again matches and skips the rebuild.
        builtBufferSeconds = bufferSeconds
        player = created
        startMediaSession(created)
        // Clear before posting so only one self-reposting ticker chain ever runs.
        main.removeCallbacks(ticker)
        main.postDelayed(ticker, STATUS_INTERVAL_MS)
        // Fresh pipeline: re-sync the gate state and the device pin.
        lastAppliedActive = false
        lastPinnedUsbId = null
        reconcileBitPerfect()
        return created
    }

    /// Back the player with a MediaSession (media keys, notification) and start
    /// [FlacdiumPlaybackService].
    @OptIn(androidx.media3.common.util.UnstableApi::class)
    private fun startMediaSession(p: ExoPlayer) {
        // Any failure while building the session or starting the service leaves the session fields
        // null, and playback continues without them.
        runCatching {
            val nav = NavigationForwardingPlayer(p, onRemoteNext, onRemotePrevious)
            navPlayer = nav
            val session = MediaSession.Builder(context, nav)
                .setCallback(object : MediaSession.Callback {
                    /**
                     * Intercept the session-level PLAY_PAUSE command before it
                     * reaches the player and route it to JS instead.
                     */
                    override fun onPlayerCommandRequest(
                        mediaSession: MediaSession,
                        controller: MediaSession.ControllerInfo,
                        playerCommand: Int,
                    ): Int {
                        return if (playerCommand == Player.COMMAND_PLAY_PAUSE) {
                            if (nav.playWhenReady) onRemotePause() else onRemotePlay()
                            // Returning an error status stops the session from applying the toggle
                            // to the player itself, so JS alone decides the outcome. The direction
                            // comes from nav.playWhenReady: a playing player reports a pause,
                            // anything else reports a play.
                            SessionResult.RESULT_ERROR_NOT_SUPPORTED
                        } else {
                            SessionResult.RESULT_SUCCESS
                        }
                    }
                })
                .build()
            mediaSession = session
            activeSession = session
            context.startService(Intent(context, FlacdiumPlaybackService::class.java))
        }.onFailure {
            // Robustness: no session just means no notification — never block play.
            mediaSession = null
            navPlayer = null
            activeSession = null
        }
    }

    /**
     * Drop the already-played items ahead of the current one, so the current
     * item stays at index 0. Calls ExoPlayer directly since this runs inside a
     * player callback.
     */
    private fun normalizeWindow() {
        val p = player ?: return
        // Each removal of index 0 lowers currentMediaItemIndex by one. With the current item at
        // index 2 of 3, two removals leave it at index 0 with one item.
        while (p.currentMediaItemIndex > 0 && p.mediaItemCount > 0) {
            p.removeMediaItem(0)
        }
    }

    private fun applyHeaders(headers: Map<String, String>) {
        // These become default properties on the shared HTTP factory, applied to every later
        // request, including the staged item's.
        httpFactory.setDefaultRequestProperties(headers)
    }

    private fun mediaItem(uri: String, mediaId: String, meta: Map<String, String>): MediaItem {
        val mdBuilder = androidx.media3.common.MediaMetadata.Builder()
            .setTitle(meta["title"]).setArtist(meta["artist"]).setAlbumTitle(meta["album"])
        meta["artworkUri"]?.let { mdBuilder.setArtworkUri(android.net.Uri.parse(it)) }
        val md = mdBuilder.build()

        return MediaItem.Builder()
            .setUri(uri)
            .setMediaId(mediaId)
            .setMediaMetadata(md)
            .build()
    }

    /** A USB output (device, headset or accessory), if present. */
    private fun findUsbOutputDevice(): AudioDeviceInfo? {
        val am = audioManager ?: return null
        return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { device ->
            device.type == AudioDeviceInfo.TYPE_USB_DEVICE
                || device.type == AudioDeviceInfo.TYPE_USB_HEADSET
                || device.type == AudioDeviceInfo.TYPE_USB_ACCESSORY
        }
    }

    private fun emitStatus() {
        // Reconcile the route here too (in case the device callback missed a
        // transition); the realized active is what JS must react to.
        val active = reconcileBitPerfect()
        // The route is reconciled even with no player; only the status callback needs one.
        val p = player ?: return
        val dur = p.duration
        // An unknown duration reports 0.0. Otherwise milliseconds become seconds, so 245000 gives
        // 245.0.
        val durSec = if (dur == C.TIME_UNSET) 0.0 else dur / 1000.0
        val status = StatusSnapshot(
            p.currentPosition.coerceAtLeast(0L),
            dur.takeIf { it != C.TIME_UNSET },
            p.isPlaying,
            p.playbackState == Player.STATE_BUFFERING,
            p.playbackState == Player.STATE_ENDED,
            active,
        )
        lastStatus = status
        onStatus(
            status.playing,
            status.isBuffering,
            status.positionMs / 1000.0,
            durSec,
            status.didJustFinish,
            active,
        )
    }

    private fun onMain(block: () -> Unit) {
        // On the main looper the block runs synchronously. From any other thread it is posted, so
        // the caller returns before it runs.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post { block() }
    }
}
