package expo.modules.flacdiumaudioengine

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

import androidx.core.content.FileProvider
import androidx.media3.common.C
import androidx.media3.common.Player

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File

class FlacdiumAudioEngineModule : Module() {
  @Volatile private var controller: PlaybackController? = null

  override fun definition() = ModuleDefinition {
    Name("FlacdiumAudioEngine")

    Events(
      "onStatus",
      "onTrackEnd",
      "onAdvance",
      "onRemoteNext",
      "onRemotePrev",
      "onRemotePlay",
      "onRemotePause",
      "onBitPerfectLost",
    )

    AsyncFunction("initialize") {
      ensureController()
      Unit
    }
    AsyncFunction("clearMediaCache") { PlaybackController.clearMediaCache(requireAppContext()) }

    AsyncFunction("load") { id: String, encryptedKey: Map<String, String>, decrypt: Boolean, start: String,
      headroom: Int, buffer: Map<String, String> ->
      ensureController().load(id, encryptedKey, decrypt, start, headroom, buffer)
    }

    AsyncFunction("advance") { id: String, encryptedKey: Map<String, String>, decrypt: Boolean, start: String,
      headroom: Int, buffer: Map<String, String> ->
      ensureController().advance(id, encryptedKey, decrypt, start, headroom, buffer)
    }

    // This call and the ones below that use controller?. do nothing before a controller exists.
    // Only initialize, load, advance and getPlaybackSnapshot create one.
    AsyncFunction("setNext") { id: String?, key: Map<String, String>, decrypt: String?, buffer: Map<String, String> ->
      controller?.setNext(id, key, decrypt, buffer)
    }

    AsyncFunction("setRepeatOne") { repeat: Boolean -> controller?.setRepeatOne(repeat) }

    AsyncFunction("setBiquads") { bands: List<BiquadBandRecord>, preampDb: Double, bypass: Boolean ->
      val converted = bands.map {
        BiquadAudioProcessor.Band(
          it.freq,
          it.gain,
          it.q,
          typeToInt(it.type),
        )
      }
      controller?.setBiquads(converted, preampDb, bypass)
    }

    AsyncFunction("setBitPerfect") { enabled: Boolean -> controller?.setBitPerfect(enabled) }

    AsyncFunction("play") { controller?.play() }

    AsyncFunction("pause") { controller?.pause() }

    AsyncFunction("seekTo") { positionMs: Double -> controller?.seekTo(positionMs) }

    /**
     * Pause used while the app is backgrounded; handled by
     * controller.stopForBackgroundedPause(). No-op without a controller.
     */
    AsyncFunction("stopForBackgroundedPause") {
      controller?.stopForBackgroundedPause()
    }

    /**
     * Counterpart of stopForBackgroundedPause(), delegated to
     * controller.resumeFromBackgroundedPause(). No-op without a controller.
     */
    AsyncFunction("resumeFromBackgroundedPause") {
      controller?.resumeFromBackgroundedPause()
    }

    // Current status: read live from the player while it is playing or
    // buffering, otherwise from the controller's last status snapshot.
    AsyncFunction("getPlaybackSnapshot") Coroutine S@{
      // Polling goes through ensureController, so this call creates the controller if none exists
      // yet.
      val activeController = ensureController()
      val activePlayer = activeController.getPlayer()
      if (
        activePlayer.isPlaying ||
        activePlayer.playbackState == Player.STATE_BUFFERING
      ) {
        return@S buildMap<String, Any?> {
          // A negative content position is clamped to 0, so 83500 ms reports 83.5. An unknown
          // duration (TIME_UNSET) is sent as null rather than as a large negative number. This
          // live branch always reports didJustFinish as false.
          put(
            "currentTime",
            activePlayer.contentPosition.coerceAtLeast(0) / 1000.0,
          )
          put(
            "duration",
            activePlayer.duration.takeIf { it != C.TIME_UNSET }?.let { it / 1000.0 },
          )
          put("playing", activePlayer.playWhenReady)
          put(
            "isBuffering",
            activePlayer.playbackState == Player.STATE_BUFFERING,
          )
          put("didJustFinish", false)
          put("bitPerfectActive", activeController.isBitPerfectActive())
        }
      }
      val snap = activeController.getStatusSnapshot()
      mapOf(
        "currentTime" to (snap.positionMs / 1000.0),
        "duration" to snap.durationMs?.let { it / 1000.0 },
        "playing" to snap.playing,
        "isBuffering" to snap.isBuffering,
        "didJustFinish" to snap.didJustFinish,
        "bitPerfectActive" to snap.bitPerfectActive,
      )
    }

    /**
     * Pushes the JS-side playback state to the controller. Position and
     * duration arrive in seconds and are converted to non-negative
     * milliseconds here; empty strings are passed on as null.
     */
    AsyncFunction("reportExternalPlaybackState") {
      playing: Boolean,
      isBuffering: Boolean,
      positionSeconds: Double,
      durationSeconds: Double,
      mimeType: String?,
      sizeLabel: String?,
      codecLabel: String?,
      ->
      controller?.setExternalPlaybackState(
        playing,
        isBuffering,
        (positionSeconds * 1000.0).toLong().coerceAtLeast(0),
        (durationSeconds * 1000.0).toLong().coerceAtLeast(0),
        mimeType?.takeIf { it.isNotEmpty() },
        sizeLabel?.takeIf { it.isNotEmpty() },
        codecLabel?.takeIf { it.isNotEmpty() },
      )
    }

    /**
     * Local-file tag/property reader built on MediaMetadataRetriever. Any
     * field may be null when the file doesn't carry it.
     */
    AsyncFunction("readLocalMetadata") { uri: String ->
      readLocalMetadata(uri)
    }

    /**
     * Local-file artwork extractor: returns the embedded cover as a
     * `file://` URL under cacheDir/localart, or null when the file carries no
     * embedded picture.
     */
    AsyncFunction("extractLocalArtwork") { uri: String ->
      extractLocalArtwork(uri)
    }

    /** Install a downloaded APK by file:// URL. Synchronous, package installer is launched via an intent. */
    Function("installApk") { fileUrl: String ->
      val ctx = requireAppContext()
      val parsed = Uri.parse(fileUrl)
      // From Android 7 a file:// URI may not leave the app, so the installer gets the file through
      // the module's FileProvider (manifest, res/xml/flacdium_apk_paths.xml).
      val uri = if (parsed.scheme == "file") {
        FileProvider.getUriForFile(ctx, "${ctx.packageName}.flacdium.apkprovider", File(parsed.path!!))
      } else parsed
      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        // NEW_TASK: launching from a non-Activity context (Expo AppContext).
        // GRANT_READ_URI_PERMISSION: lets the system package installer read the
        // URI we hand it.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      ctx.startActivity(intent)
    }

    /**
     * Enqueue a download via Android's DownloadManager so the download lands
     * in the system Download Manager UI. Synchronous, enqueues onto the
     * system service and returns the download id immediately.
     *
     * The downloaded file goes into the app's external-files Download dir.
     * The filename is fixed (`flacmusic-update.apk`) and any previous file is
     * deleted first.
     */
    Function("startSystemApkDownload") { fileUrl: String, title: String ->
      val ctx = requireAppContext()
      val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
      // Remove any previous download first.
      File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "flacmusic-update.apk").delete()
      val request = DownloadManager.Request(Uri.parse(fileUrl)).apply {
        setTitle(title)
        setMimeType("application/vnd.android.package-archive")
        // Notification while running and after completion.
        setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        setDestinationInExternalFilesDir(
          ctx,
          Environment.DIRECTORY_DOWNLOADS,
          "flacmusic-update.apk",
        )
      }
      dm.enqueue(request)
    }

    /**
     * Poll a DownloadManager download by id. Returns a small dict so the JS
     * side can drive the CTA label without a custom event channel:
     * - `status`: "pending" | "running" | "paused" | "successful" | "failed" | "unknown"
     * - `downloaded`: bytes received so far (for the % label)
     * - `total`: total bytes (-1 when unknown)
     */
    Function("getDownloadStatus") S@{ downloadId: Double ->
      val ctx = requireAppContext()
      val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
      // JS numbers arrive as Double, so the id is converted to Long here. Sizes go back as Double
      // for the same reason. An id with no row reports "unknown".
      val query = DownloadManager.Query().setFilterById(downloadId.toLong())
      dm.query(query)?.use { cursor ->
        if (!cursor.moveToFirst()) {
          return@S mapOf("status" to "unknown", "downloaded" to 0.0, "total" to -1.0)
        }
        val statusInt = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
        val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
        val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
        val statusStr = when (statusInt) {
          DownloadManager.STATUS_PENDING -> "pending"
          DownloadManager.STATUS_RUNNING -> "running"
          DownloadManager.STATUS_PAUSED -> "paused"
          DownloadManager.STATUS_SUCCESSFUL -> "successful"
          DownloadManager.STATUS_FAILED -> "failed"
          else -> "unknown"
        }
        mapOf(
          "status" to statusStr,
          "downloaded" to downloaded.toDouble(),
          "total" to total.toDouble(),
        )
      }
      ?: mapOf("status" to "unknown", "downloaded" to 0.0, "total" to -1.0)
    }

    /**
     * Trigger the package installer for a previously-enqueued DownloadManager
     * download. Returns true on launch, false if the id doesn't resolve to a
     * URI (e.g. file was removed by the user).
     */
    Function("installDownloadedApk") F@{ downloadId: Double ->
      val ctx = requireAppContext()
      val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
      // A null URI means the id doesn't resolve, and false is returned without launching anything.
      val uri = dm.getUriForDownloadedFile(downloadId.toLong()) ?: return@F false
      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      ctx.startActivity(intent)
      true
    }

    /**
     * Whether this app currently has the "Install unknown apps" special
     * permission (REQUEST_INSTALL_PACKAGES). On Android 8+ the system
     * package installer refuses to install a third-party APK unless this
     * grant is in place. Below Android 8 we report true unconditionally and
     * let the installer surface its own prompt if needed.
     */
    Function("canInstallApks") {
      val ctx = requireAppContext()
      // canRequestPackageInstalls exists only from API 26.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        ctx.packageManager.canRequestPackageInstalls()
      } else {
        true
      }
    }

    /**
     * Open the system "Install unknown apps" settings page for our
     * package so the user can grant the special permission.
     *
     * Uses the per-package MANAGE_UNKNOWN_APP_SOURCES intent with a
     * `package:<our-id>` URI that deep-links directly to our row.
     * No-op below Android 8.
     */
    Function("openUnknownSourcesSettings") {
      val ctx = requireAppContext()
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        val intent = Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:${ctx.packageName}"),
        ).apply {
          // NEW_TASK: started from the application context.
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
      }
    }

    AsyncFunction("generateRandomBytes") { byteCount: Int ->
      val bytes = ByteArray(byteCount)
      // NO_WRAP keeps the Base64 on one line, so 32 bytes become 44 characters. A negative count
      // throws, and zero gives an empty string.
      java.security.SecureRandom().nextBytes(bytes)
      android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
    }

    AsyncFunction("encryptFile") { inputPath: String, outputPath: String, keyB64: String ->
      // The format both readers of encrypted downloads expect: EncryptedFileDataSource for
      // playback and UsbBitPerfectPlayer's decrypt reader for bit-perfect output.
      AesFileCrypto.encryptFile(inputPath, outputPath, keyB64)
    }

    AsyncFunction("setDownloadDecryptionKey") { keyB64: String ->
      DownloadDecryptionKeyStore.setKeyBase64(keyB64)
    }

    AsyncFunction("release") {
      // The static teardown hook is dropped first, so it stops referring to this module once the
      // controller is released.
      PlaybackController.onTaskRemovedTeardown = null
      controller?.release()
      controller = null
    }

    // Release the controller when the module is destroyed.
    OnDestroy {
      PlaybackController.onTaskRemovedTeardown = null
      controller?.release()
      controller = null
    }
  }

  private fun ensureController(): PlaybackController {
    controller?.let { return it }
    // The controller receives the application context, not the React context.
    val ctx = appContext.reactContext
      ?: throw IllegalStateException("FlacdiumAudioEngine: React context unavailable")
    val newController = PlaybackController(
      ctx.applicationContext,
      { playing, isBuffering, position, duration, didJustFinish, bitPerfectActive ->
        sendStatus(playing, isBuffering, position, duration, didJustFinish, bitPerfectActive)
      },
      { emit("onTrackEnd") },
      { sendAdvance(it) },
      { emit("onRemoteNext") },
      { emit("onRemotePrev") },
      { emit("onRemotePlay") },
      { emit("onRemotePause") },
      { emit("onBitPerfectLost") },
    )
    controller = newController
    // Teardown hook run when the task is removed: releases and drops this controller.
    PlaybackController.onTaskRemovedTeardown = {
      controller?.release()
      controller = null
    }
    return newController
  }

  /**
   * Any other string, and null, maps to 0.
   */
  private fun typeToInt(type: String?): Int = when (type) {
    "lowshelf" -> 1
    "highshelf" -> 2
    else -> 0
  }

  private fun sendStatus(
    playing: Boolean,
    isBuffering: Boolean,
    position: Double,
    duration: Double,
    didJustFinish: Boolean,
    bitPerfectActive: Boolean,
  ) {
    try {
      // Event delivery errors are swallowed, so a failed status send never throws back into the
      // controller's callback.
      sendEvent(
        "onStatus",
        mapOf(
          "playing" to playing,
          "isBuffering" to isBuffering,
          "currentTime" to position,
          "duration" to duration,
          "didJustFinish" to didJustFinish,
          "bitPerfectActive" to bitPerfectActive,
        ),
      )
    } catch (_: Throwable) {
      // Events are best-effort; delivery failures are ignored.
    }
  }

  private fun sendAdvance(mediaId: String) {
    try {
      sendEvent("onAdvance", mapOf("mediaId" to mediaId))
    } catch (_: Throwable) {
      // Events are best-effort; delivery failures are ignored.
    }
  }

  private fun requireAppContext(): Context = appContext.reactContext?.applicationContext
    ?: throw IllegalStateException("FlacdiumAudioEngine: React context unavailable")

  private fun readLocalMetadata(uri: String): Map<String, Any?> {
    val retriever = MediaMetadataRetriever()
    return try {
      retriever.setDataSource(requireAppContext(), Uri.parse(uri))

      // A failing key turns into null, so one bad tag doesn't lose the whole map. A failure in
      // setDataSource still reaches JS, and release runs in finally either way.
      fun text(key: Int): String? = try {
        retriever.extractMetadata(key)
      } catch (_: Throwable) {
        null
      }

      // A missing or non-numeric duration becomes 0, which is reported as 0.0 seconds.
      val durationMs = text(MediaMetadataRetriever.METADATA_KEY_DURATION)
        ?.toLongOrNull()
        ?: 0L
      // METADATA_KEY_SAMPLERATE exists only from API 31; older devices report null.
      val sampleRate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        text(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE)?.toIntOrNull()
      } else {
        null
      }
      // Track tags may look like "3/12"; only the part before the slash is kept, giving 3.
      // Anything non-numeric gives null.
      val trackNumber = text(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER)
        ?.substringBefore('/')
        ?.trim()
        ?.toIntOrNull()
      val discNumber = text(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER)
        ?.substringBefore('/')
        ?.trim()
        ?.toIntOrNull()
      // YEAR falls back to DATE, and the first run of four digits is taken as the year.
      val year = (
        text(MediaMetadataRetriever.METADATA_KEY_YEAR)
          ?: text(MediaMetadataRetriever.METADATA_KEY_DATE)
      )?.let { Regex("\\d{4}").find(it)?.value?.toIntOrNull() }
      val hasArt = try {
        retriever.embeddedPicture != null
      } catch (_: Throwable) {
        false
      }

      mapOf(
        "title" to text(MediaMetadataRetriever.METADATA_KEY_TITLE),
        "artist" to text(MediaMetadataRetriever.METADATA_KEY_ARTIST),
        "album" to text(MediaMetadataRetriever.METADATA_KEY_ALBUM),
        "albumArtist" to text(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST),
        "durationSeconds" to (durationMs / 1000.0),
        "sampleRate" to sampleRate,
        "bitDepth" to readLosslessBitDepth(uri),
        "trackNumber" to trackNumber,
        "discNumber" to discNumber,
        "year" to year,
        "hasArt" to hasArt,
      )
    } finally {
      try {
        retriever.release()
      } catch (_: Throwable) {
      }
    }
  }

  // Reads the bit depth from a FLAC STREAMINFO block or a WAV "fmt " chunk
  // within the first 4 KiB of the file; null for other formats or on failure.
  private fun readLosslessBitDepth(uri: String): Int? {
    val lower = uri.lowercase()
    // The format is decided from the URI text alone. A URI without one of these suffixes returns
    // null without opening the stream.
    if (!lower.endsWith(".flac") && !lower.endsWith(".wav") && !lower.endsWith(".wave")) {
      return null
    }
    return try {
      requireAppContext().contentResolver.openInputStream(Uri.parse(uri))?.use { input ->
        val header = ByteArray(4096)
        val read = input.read(header)
        // Reads shorter than 24 bytes are treated as unknown. The WAV loop below also checks its
        // own bounds for each chunk.
        if (read < 24) return@use null

        fun b(i: Int): Int = header[i].toInt() and 0xff
        // FLAC starts with the "fLaC" magic and a 4-byte block header, and STREAMINFO must be the
        // first metadata block, so its body starts at byte 8. Bits-per-sample minus one is a 5-bit
        // field made of the low bit of byte 20 and the top nibble of byte 21.
        if (b(0) == 'f'.code && b(1) == 'L'.code && b(2) == 'a'.code && b(3) == 'C'.code) {
          // For 24-bit audio the field holds 23 (0b10111): byte 20 ends in 1 and byte 21 starts
          // with 0111, giving ((1 shl 4) or 7) + 1 = 24.
          return@use ((((b(20) and 0x01) shl 4) or (b(21) shr 4)) + 1)
            .takeIf { it in 1..32 }
        }

        if (
          b(0) == 'R'.code &&
          b(1) == 'I'.code &&
          b(2) == 'F'.code &&
          b(3) == 'F'.code &&
          b(8) == 'W'.code &&
          b(9) == 'A'.code &&
          b(10) == 'V'.code &&
          b(11) == 'E'.code
        ) {
          var pos = 12
          // Each step needs 24 bytes from pos: the 8-byte chunk header plus the fmt body up to
          // bits-per-sample. Only the first 4 KiB is scanned, so a "fmt " chunk placed after a
          // large chunk yields null.
          while (pos + 24 <= read) {
            val tag = String(header, pos, 4, Charsets.US_ASCII)
            // The chunk size is a little-endian u32, so bytes 10 00 00 00 give 16. A size with the
            // top bit set becomes a negative Int and ends the scan below.
            val size = b(pos + 4) or
              (b(pos + 5) shl 8) or
              (b(pos + 6) shl 16) or
              (b(pos + 7) shl 24)
            if (tag == "fmt ") {
              // A fmt body holds format (2 bytes), channels (2), sample rate (4), byte rate (4)
              // and block align (2). Bits per sample follows at body offset 14, which is pos + 8 +
              // 14 = pos + 22.
              return@use ((b(pos + 22) or (b(pos + 23) shl 8)))
                .takeIf { it in 1..64 }
            }
            if (size <= 0) return@use null
            // RIFF chunks are padded to an even length, so an odd size skips one more byte: size
            // 17 advances 8 + 17 + 1 = 26. Any index pushed out of range lands in the catch and
            // yields null.
            pos += 8 + size + (size and 1)
          }
        }
        null
      }
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Extract the embedded cover of a local file via MediaMetadataRetriever.
   * The picture bytes are written to cacheDir/localart/<uri hash>.img (only
   * rewritten when the stored size differs) and its `file://` URL is
   * returned. Returns null when there's no embedded picture or anything
   * fails (never throws into JS).
   */
  private fun extractLocalArtwork(uri: String): String? {
    val retriever = MediaMetadataRetriever()
    return try {
      retriever.setDataSource(requireAppContext(), Uri.parse(uri))
      // Returning here still runs the finally block that releases the retriever.
      val bytes = retriever.embeddedPicture ?: return null
      val dir = File(requireAppContext().cacheDir, "localart").also { it.mkdirs() }
      // The file name is the hex hash code of the URI, so URIs with an equal hash share one file.
      // Comparing sizes is the only freshness check, and an equal size skips the write.
      val file = File(dir, "${Integer.toHexString(uri.hashCode())}.img")
      if (!file.exists() || file.length().toInt() != bytes.size) {
        file.writeBytes(bytes)
      }
      "file://${file.absolutePath}"
    } catch (_: Throwable) {
      null
    } finally {
      try {
        retriever.release()
      } catch (_: Throwable) {
      }
    }
  }

  private fun emit(name: String) {
    try {
      sendEvent(name, emptyMap<String, Any?>())
    } catch (_: Throwable) {
      // Events are best-effort; delivery failures are ignored.
    }
  }
}
