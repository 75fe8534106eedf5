@file:JvmName("UsbBitPerfectPlayerKt")

package expo.modules.flacdiumusbaudio

import android.content.Context
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.util.Base64
import android.util.Log

import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL

import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Private tag, so it does not clash with the probe's tag.
 */
private const val LOG_TAG = "FlacdiumIsoPlayer"

/**
 * Bit-perfect playback: the FLAC stream goes unchanged to the native USB ISO player.
 */
object UsbBitPerfectPlayer {

    /** Called when audio focus is lost during playback. */
    @Volatile var onInterrupted: (() -> Unit)? = null

    private var connection: UsbDeviceConnection? = null
    private var tempFile: File? = null
    @Volatile private var http: HttpURLConnection? = null
    // Generation token for the stream readers (HTTP + decrypt). Every stop() bumps it;
    // a reader whose generation no longer matches stops writing to the pipe.
    @Volatile internal var streamGen: Int = 0
    // Read end of the stream pipe: the native player reads it, stop() closes it.
    internal var streamReadPfd: ParcelFileDescriptor? = null
    private var httpThread: Thread? = null

    private const val MAX_HTTP_RETRIES = 5

    // Partial wake lock held during playback so streaming continues with the screen off.
    // Not reference-counted, so releasing it is idempotent.
    @Volatile private var wakeLock: PowerManager.WakeLock? = null

    private fun acquireWakeLock(context: Context) {
        val existing = wakeLock
        // Returns early when a lock is already held, so repeated starts never stack wake locks.
        if (existing?.isHeld == true) return
        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
            val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "flacdium:bitperfect")
            // With reference counting off, a single release() frees the lock however many times it
            // was acquired.
            lock.setReferenceCounted(false)
            lock.acquire()
            wakeLock = lock
        } catch (t: Throwable) {
            Log.w(LOG_TAG, "wake lock acquire failed: ${t.message}")
        }
    }

    private fun releaseWakeLock() {
        val lock = wakeLock ?: return
        // The field is cleared before releasing, so a concurrent call finds nothing to release.
        wakeLock = null
        try {
            if (lock.isHeld) lock.release()
        } catch (t: Throwable) {
            Log.w(LOG_TAG, "wake lock release failed: ${t.message}")
        }
    }

    /**
     * Mode 1: stream URL → native parses FLAC.
     * Returns the native result or an `error:...` string.
     */
    suspend fun start(context: Context, streamUrl: String, sourceRate: Int, sourceBps: Int, channels: Int): String = withContext(Dispatchers.IO) {
        // The call to stop() bumps streamGen before the reader is created, so the reader below
        // carries the new generation and every older reader is superseded.
        stop()  // supersedes any previous start + its threads — bumps streamGen
        // Pipe before reader (see streamReadPfd). The native owns the read end.
        val pipe = try {
            ParcelFileDescriptor.createPipe()
        } catch (t: Throwable) {
            return@withContext "error:pipe-failed(${t.message})"
        }
        // The read end is stored before the reader starts, so any stop() from here on can close it
        // and make the reader's writes fail.
        streamReadPfd = pipe[0]
        startHttpReader(streamUrl, pipe[1], streamGen)
        val r = openAndPlay(context, flacPath = null, streamFd = pipe[0].fd,
                            sourceRate = sourceRate, sourceBps = sourceBps, channels = channels)
        // On failure, stop() closes the read end and supersedes the reader started above, so that
        // reader exits instead of writing into a pipe nobody reads.
        if (r.startsWith("error")) { stop(); return@withContext r }
        // From here on the device is held — report focus loss to onInterrupted.
        UsbAudioFocusManager.onLoss = { onInterrupted?.invoke() }
        UsbAudioFocusManager.request(context)
        r
    }

    /**
     * Encrypted local file: a reader thread decrypts the file into a pipe
     * that the native player reads like a stream.
     */
    suspend fun startEncryptedLocal(
        context: Context,
        encPath: String,
        keyBase64: String,
        sourceRate: Int,
        sourceBps: Int,
        channels: Int,
    ): String = withContext(Dispatchers.IO) {
        stop()
        val file = File(encPath)
        // The file is checked before the pipe is created, so this early return leaves no
        // descriptors open.
        if (!file.isFile) return@withContext "error:enc-missing"
        val pipe = try {
            ParcelFileDescriptor.createPipe()
        } catch (t: Throwable) {
            return@withContext "error:pipe-failed(${t.message})"
        }
        streamReadPfd = pipe[0]
        startDecryptReader(file, keyBase64, pipe[1], streamGen)
        val r = openAndPlay(context, flacPath = null, streamFd = pipe[0].fd,
                            sourceRate = sourceRate, sourceBps = sourceBps, channels = channels)
        if (r.startsWith("error")) { stop(); return@withContext r }
        UsbAudioFocusManager.onLoss = { onInterrupted?.invoke() }
        UsbAudioFocusManager.request(context)
        r
    }

    internal fun startDecryptReader(encFile: File, keyBase64: String, writePfd: ParcelFileDescriptor, gen: Int) {
        val t = Thread {
            // The stream owns the write end. Closing it in the finally block signals end of stream
            // to the native player on every exit path, including the early returns.
            val os = ParcelFileDescriptor.AutoCloseOutputStream(writePfd)
            try {
                val key = Base64.decode(keyBase64, Base64.NO_WRAP)
                FileInputStream(encFile).use { input ->
                    // File layout: 16-byte IV, then the AES-CTR encrypted FLAC stream.
                    val iv = ByteArray(16)
                    var got = 0
                    while (got < 16) {
                        val n = input.read(iv, got, 16 - got)
                        // A file shorter than the 16-byte IV ends the reader. The pipe then closes
                        // empty.
                        if (n < 0) return@Thread
                        got += n
                    }
                    val cipher = Cipher.getInstance("AES/CTR/NoPadding")
                    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
                    CipherInputStream(input, cipher).use { plain ->
                        // Check the FLAC magic before anything reaches the native player.
                        val magic = ByteArray(4)
                        var read = 0
                        while (read < 4) {
                            // The generation is checked before each blocking read, so a superseded
                            // reader never writes its magic into a newer pipe.
                            if (isSuperseded(gen)) return@Thread
                            val n = plain.read(magic, read, 4 - read)
                            if (n < 0) {
                                Log.w(LOG_TAG, "decrypt: stream ended before the FLAC magic (truncated/bad file)")
                                return@Thread
                            }
                            read += n
                        }
                        // These are the same four magic bytes readFlacStreamInfo checks. A
                        // mismatch after decryption closes the pipe without sending any data.
                        if (magic[0] != 0x66.toByte() || magic[1] != 0x4c.toByte() ||
                            magic[2] != 0x61.toByte() || magic[3] != 0x43.toByte()) {
                            Log.w(LOG_TAG, "decrypt: not a FLAC after decrypt — wrong key or bad file")
                            return@Thread
                        }
                        // A failed write means the read end was closed, so the reader stops.
                        try { os.write(magic, 0, 4) } catch (_: Throwable) { return@Thread }
                        val buf = ByteArray(65536)
                        while (true) {
                            if (isSuperseded(gen)) break
                            val n = plain.read(buf)
                            if (n < 0) break
                            try { os.write(buf, 0, n) } catch (_: Throwable) { return@Thread }
                        }
                    }
                }
            } catch (t: Throwable) {
                Log.w(LOG_TAG, "decrypt reader failed: ${t.message}")
            } finally {
                try { os.close() } catch (_: Throwable) {}
            }
        }
        // Daemon threads do not keep the process alive if stop() never joins them.
        t.isDaemon = true
        t.start()
    }

    /** True when this reader must stop touching the pipe: a newer start superseded it, or it was interrupted. */
    private fun isSuperseded(gen: Int): Boolean = gen != streamGen || Thread.currentThread().isInterrupted

    internal fun startHttpReader(streamUrl: String, writePfd: ParcelFileDescriptor, gen: Int) {
        // Copies the HTTP body into the pipe. Bounded self-recovery: a truncated or
        // failed read reconnects with a Range request; progress resets the retry budget.
        // A failed pipe write ends the reader without reconnecting.
        val t = Thread {
            val os = ParcelFileDescriptor.AutoCloseOutputStream(writePfd)
            try {
                var retries = 0
                var offset = 0L
                var total = -1L
                while (true) {
                    if (isSuperseded(gen)) return@Thread
                    val startOffset = offset
                    var opened: HttpURLConnection? = null
                    try {
                        val conn = URL(streamUrl).openConnection() as HttpURLConnection
                        conn.connectTimeout = 15_000
                        conn.readTimeout = 30_000
                        conn.requestMethod = "GET"
                        if (offset > 0) conn.setRequestProperty("Range", "bytes=$offset-")
                        // The connection is published so stop() can disconnect it and unblock a
                        // read stuck in this thread.
                        http = conn
                        opened = conn
                        val responseCode = conn.responseCode
                        // The first request accepts either 200 or 206. Its Content-Length becomes
                        // the total that later truncation checks compare against.
                        if (offset == 0L) {
                            if (responseCode != HttpURLConnection.HTTP_OK &&
                                responseCode != HttpURLConnection.HTTP_PARTIAL) {
                                Log.w(LOG_TAG, "stream first response HTTP $responseCode — aborting")
                                try { conn.disconnect() } catch (_: Throwable) {}
                                return@Thread
                            }
                            total = conn.contentLengthLong.takeIf { it > 0 } ?: -1L
                        } else if (responseCode != HttpURLConnection.HTTP_PARTIAL) { // 206
                            Log.w(LOG_TAG, "resume got HTTP $responseCode (expected 206) — aborting")
                            try { conn.disconnect() } catch (_: Throwable) {}
                            return@Thread
                        }
                        val buf = ByteArray(65536)
                        conn.inputStream.use { input ->
                            while (true) {
                                val n = input.read(buf); if (n < 0) break
                                try {
                                    os.write(buf, 0, n)
                                } catch (_: Throwable) {
                                    try { conn.disconnect() } catch (_: Throwable) {}
                                    return@Thread
                                }
                                // The offset advances only after the pipe write succeeds, so a
                                // Range resume starts at the first byte the native player has not
                                // yet received.
                                offset += n
                            }
                        }
                        // With no usable Content-Length, total stays -1 and any end of body counts
                        // as a clean end. Only a known length lets a short body trigger a
                        // reconnect.
                        if (total < 0 || offset >= total) { conn.disconnect(); return@Thread } // clean EOF
                        Log.w(LOG_TAG, "stream truncated at $offset/$total — reconnecting")
                        conn.disconnect()
                    } catch (t: Throwable) {
                        // An exception here is expected after stop() disconnects the connection,
                        // so the reader exits without logging or retrying.
                        if (isSuperseded(gen)) {
                            try { opened?.disconnect() } catch (_: Throwable) {}
                            return@Thread
                        }
                        Log.w(LOG_TAG, "http read error at $offset: ${t.message} — reconnecting")
                        try { opened?.disconnect() } catch (_: Throwable) {}
                    }
                    if (isSuperseded(gen)) return@Thread
                    // The budget resets to zero on progress and is then incremented, so a
                    // connection that moved data counts as the first retry. Six consecutive
                    // connections without progress end the reader.
                    if (offset > startOffset) retries = 0  // this connection made progress — fresh budget
                    retries++
                    if (retries > MAX_HTTP_RETRIES) {
                        Log.w(LOG_TAG, "stream retries exhausted — giving up at $offset/$total")
                        return@Thread
                    }
                    // The backoff grows 500, 1000, 1500, 2000, 2500 ms across the five allowed
                    // retries, with a 4 s ceiling.
                    try { Thread.sleep(minOf(500L * retries, 4_000L)) }
                    catch (_: InterruptedException) { return@Thread }
                }
            } finally {
                try { os.close() } catch (_: Throwable) {}
            }
        }
        t.isDaemon = true
        t.name = "flacdium-bp-http"
        httpThread = t
        t.start()
    }

    /**
     * Mode 2: local FLAC file; the native player reads the path itself.
     */
    suspend fun startLocalFile(
        context: Context,
        filePath: String,
        sourceRate: Int,
        sourceBps: Int,
        channels: Int,
    ): String = withContext(Dispatchers.IO) {
        stop()

        val file = File(filePath)
        if (!file.exists()) return@withContext "error:file-not-found($filePath)"

        // The native player reads the path itself, so no pipe is created and streamFd is -1.
        val r = openAndPlay(context, file.absolutePath, streamFd = -1,
                     sourceRate = sourceRate, sourceBps = sourceBps, channels = channels)
        if (r.startsWith("error")) return@withContext r
        UsbAudioFocusManager.onLoss = { onInterrupted?.invoke() }
        UsbAudioFocusManager.request(context)
        r
    }

    /**
     * Open the first USB audio device, check the source format against its
     * descriptors and start the native player on either [flacPath] or [streamFd].
     */
    private suspend fun openAndPlay(
        context: Context,
        flacPath: String?,
        streamFd: Int,
        sourceRate: Int,
        sourceBps: Int,
        channels: Int,
    ): String {
        // 1. USB manager.
        val usb = context.getSystemService(Context.USB_SERVICE) as? UsbManager
            ?: return "error:no-usb-manager"

        // 2. Pick the first USB audio device.
        val dev = try {
            // The first device in deviceList order that the resolver accepts is used. A throwing
            // enumeration is reported as no device.
            usb.deviceList.values.firstOrNull { UsbAudioDeviceResolver.isUsbAudioDevice(it) }
        } catch (_: Throwable) {
            null
        } ?: return "error:no-device"

        // 3. Permission.
        if (!usb.hasPermission(dev)) {
            Log.i(LOG_TAG, "permission: requesting (bit-perfect start)")
            val granted = UsbAudioInterfaceClaimProbe.requestPermission(context, usb, dev)
            Log.i(LOG_TAG, "permission: ${if (granted) "granted" else "denied"}")
            if (!granted) {
                cleanupTemp()
                return "error:no-permission"
            }
        }

        // 4. Open the device and parse its descriptors.
        val conn = usb.openDevice(dev) ?: run {
            cleanupTemp()
            return "error:open-failed"
        }
        val parsed = try {
            // Null raw descriptors are parsed as an empty array instead of failing here.
            UsbAudioDescriptorParser.parse(conn.rawDescriptors ?: ByteArray(0))
        } catch (_: Throwable) {
            conn.close()
            cleanupTemp()
            return "error:descriptor-parse-failed"
        }

        val audioStreamingInterfaceNumber = parsed.audioStreamingInterfaceNumber
        // A missing control interface or clock source falls back to 0. A clock id of 0 skips the
        // UAC2 rate check below.
        val audioControlInterfaceNumber = parsed.audioControlInterfaceNumber ?: 0
        val clockSourceId = parsed.clockSourceId ?: 0

        if (audioStreamingInterfaceNumber == null) {
            conn.close()
            cleanupTemp()
            return "error:no-streaming-interface"
        }

        // Pick alt by bps+channels; falls back to bps only when no exact channel match.
        val altSetting = pickAltSetting(parsed, sourceBps, channels)
        if (altSetting == null) {
            conn.close()
            cleanupTemp()
            return "error:no-matching-alt(bps=$sourceBps ch=$channels)"
        }

        // Pre-flight rate validation: reject only when the source rate is known not to be
        // supported. An unreadable or empty rate list lets the start proceed.
        // UAC2 reads the clock source's rate ranges, UAC1 uses the alt's format rates.
        if (parsed.uacVersion == 2 && clockSourceId > 0) {
            val supported = runCatching {
                UsbAudioClockRangeReader.readSupportedRates(
                    conn, clockSourceId, audioControlInterfaceNumber,
                )
            }.getOrElse { emptyList() }
            if (supported.isNotEmpty() && sourceRate !in supported) {
                conn.close()
                cleanupTemp()
                return "error:rate-unsupported($sourceRate not in $supported)"
            }
        } else if (parsed.uacVersion == 1 && altSetting.formatSampleRates.isNotEmpty()) {
            if (sourceRate !in altSetting.formatSampleRates) {
                conn.close()
                cleanupTemp()
                return "error:rate-unsupported($sourceRate not in ${altSetting.formatSampleRates})"
            }
        }

        // The connection is stored before nativeStart, so stop() on the failure paths below closes
        // it.
        connection = conn

        val result = try {
            UsbIsoPlayer.nativeStart(
                conn.fileDescriptor,
                flacPath ?: "",
                audioControlInterfaceNumber,
                altSetting.interfaceNumber,
                altSetting.altSetting,
                clockSourceId,
                altSetting.isoDataEndpoint,
                altSetting.isoMaxPacketSize,
                altSetting.isoInterval,
                altSetting.feedbackEndpoint,
                sourceRate,
                sourceBps,
                altSetting.subslotSize,
                channels,
                streamFd,
            )
        } catch (t: Throwable) {
            // Fold a throwing native start into an error result.
            Log.w(LOG_TAG, "nativeStart threw: ${t.message}")
            stop(); return "error:native-start-threw(${t.message})"
        }
        Log.i(LOG_TAG, "start -> $result")
        // The wake lock is taken only after a successful native start. Errors release everything
        // through stop().
        if (result.startsWith("error")) stop() else acquireWakeLock(context)
        return result
    }

    /**
     * Resolve alt by bps + channels, fall back to bps-only. Matches on the
     * logical `bitResolution` and skips `bAlternateSetting = 0` and any alt
     * with `isoDataEndpoint == 0`.
     */
    private fun pickAltSetting(parsed: ParsedUsbAudioDescriptors, sourceBps: Int, channels: Int): UsbAudioAltSetting? {
        val candidates = parsed.altSettings
            .filter { it.altSetting != 0 && it.isoDataEndpoint != 0 }
        return candidates.firstOrNull {
            it.bitResolution == sourceBps && it.channels == channels
        } ?: candidates.firstOrNull {
            it.bitResolution == sourceBps
        }
    }

    /**
     * Mode 3: auto-detect rate/bit/channels from FLAC STREAMINFO and hand them
     * to the normal local-file start path.
     */
    suspend fun startLocalFileAuto(context: Context, filePath: String): String =
        withContext(Dispatchers.IO) {
            val f = File(filePath)
            if (!f.exists()) return@withContext "error:file-not-found($filePath)"
            val info = readFlacStreamInfo(f)
                ?: return@withContext "error:not-a-flac($filePath)"
            Log.i(
                LOG_TAG,
                "auto-detected FLAC: rate=${info.rate} bps=${info.bps} ch=${info.channels}",
            )
            // startLocalFile switches into Dispatchers.IO again — the nested
            // withContext is cheap (already on IO here).
            startLocalFile(context, filePath, info.rate, info.bps, info.channels)
        }

    private data class FlacInfo(val rate: Int, val bps: Int, val channels: Int)

    /**
     * Read rate/bit/channels from the STREAMINFO block at the top of an .flac file.
     *
     * Layout:
     *   bytes 0..3:   "fLaC"
     *   bytes 4..7:   metadata block header
     *   bytes 8..11:  min/max block size
     *   bytes 12..17: min/max frame size
     *   bytes 18..21: sample rate (20 bits), channels - 1 (3 bits), bits per sample - 1 (5 bits)
     */
    private fun readFlacStreamInfo(f: File): FlacInfo? {
        return try {
            val bs = FileInputStream(f).use { input ->
                val buf = ByteArray(42) // "fLaC"(4) + blockhdr(4) + body(34)
                // This is a single read, and fewer than 42 bytes returned is treated as not a
                // FLAC.
                if (input.read(buf) < 42) return null
                if (buf[0] != 0x66.toByte() || buf[1] != 0x4c.toByte() ||
                    buf[2] != 0x61.toByte() || buf[3] != 0x43.toByte()) return null
                buf
            }
            fun ub(i: Int): Int = bs[i].toInt() and 0xFF
            // Worked example for 44100 Hz, stereo, 24-bit. Bytes 18..21 are 0x0A 0xC4 0x43 0x70.
            // The rate is 0x0A<<12 | 0xC4<<4 | 0x4 = 0xAC44 = 44100. The channel field (0x43>>1)&7
            // = 1 gives 2 channels.
            val rate = (ub(18) shl 12) or (ub(19) shl 4) or (ub(20) ushr 4)
            val channels = ((ub(20) ushr 1) and 0x07) + 1
            val bitsHigh = (ub(20) and 0x01) shl 4
            // Bits per sample is a 5-bit field split across two bytes. Bit 0 of byte 20 is the
            // high bit and the top nibble of byte 21 holds the rest. In the example, 16 | 7 = 23,
            // plus 1 gives 24.
            val bps = ((ub(21) ushr 4) or bitsHigh) + 1
            FlacInfo(rate, bps, channels)
        } catch (_: Throwable) {
            null
        }
    }

    fun stop() {
        // The generation is bumped first, so a reader checking isSuperseded stops before its pipe
        // or connection is torn down below.
        streamGen++               // supersede the stream readers (see field note)
        UsbAudioFocusManager.onLoss = null
        UsbAudioFocusManager.abandon()
        releaseWakeLock()
        // The native player is stopped before the pipe read end and the USB connection it was
        // started with are closed further down.
        try { UsbIsoPlayer.nativeStop() } catch (t: Throwable) {
            Log.w(LOG_TAG, "nativeStop threw: ${t.message}")
        }

        // Order: interrupt() wakes a reader sleeping between retries, disconnect()
        // aborts a blocked connection/read, closing the read end makes further pipe
        // writes fail, and the join is bounded so stop() cannot hang on the reader.
        httpThread?.interrupt()
        try { http?.disconnect() } catch (_: Throwable) {}
        http = null
        try { streamReadPfd?.close() } catch (_: Throwable) {}
        streamReadPfd = null
        // After 500 ms stop() gives up waiting. A reader still running past this point no longer
        // matches streamGen, and its pipe writes fail against the closed read end.
        try { httpThread?.join(500) } catch (_: Throwable) {}
        httpThread = null
        try { connection?.close() } catch (_: Throwable) {}
        connection = null
        cleanupTemp()
    }

    fun getState(): String {
        // A throwing native call is returned as an error string instead of propagating.
        return try { UsbIsoPlayer.nativeGetState() } catch (t: Throwable) { "error reason=${t.message}" }
    }

    private fun cleanupTemp() {
        try { tempFile?.takeIf { it.exists() }?.delete() } catch (_: Throwable) {}
        tempFile = null
    }
}
