/*
 * Plays generated audio through the engine under Robolectric and checks what reaches the output.
 * playTones is the shared measure: it loads a three-tone WAV, captures every write to
 * ShadowAudioTrack until onTrackEnd, and compares those samples with the file's. On that measure
 * rest the EQ test and the bit-perfect test, which follows a USB output device through the shadow
 * AudioManager. A MediaController connected to the session checks the external-engine report, and
 * the encrypted-download path compares decrypted playback with plain. release() removes the
 * capture listener and releases the engine after each test.
 */
package expo.modules.flacdiumaudioengine

import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.session.MediaController
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.log10
import kotlin.math.sqrt
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class OutputJobsTest {
  private val h = EngineHarness()
  /**
   * Collects every AudioTrack write; each access is synchronized on it, since the listener can run
   * off the test thread.
   */
  private val written = ByteArrayOutputStream()
  private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> synchronized(written) { written.write(data) } }

  /**
   * JUnit runs this after every test, failed ones too, so the listener and the player do not leak
   * into the next test.
   */
  @After fun release() {
    ShadowAudioTrack.removeAudioDataListener(listener)
    h.call("release")
    h.call("clearMediaCache")
  }

  /**
   * The session holds a ForwardingPlayer; unwrapping it reaches the ExoPlayer for its tracks,
   * duration and volume.
   */
  private val exo get() = (h.sessionPlayer as ForwardingPlayer).wrappedPlayer

  /**
   * One band at 1 kHz with +12 dB and Q 1; the type picks a peak or a shelf.
   */
  private fun band(type: String) = mapOf("freq" to 1000.0, "gain" to 12.0, "q" to 1.0, "type" to type)

  /**
   * Turns little-endian 16-bit PCM bytes into samples.
   */
  private fun pcm(bytes: ByteArray) = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    .let { buffer -> ShortArray(buffer.remaining()).also { buffer.get(it) } }

  private fun rms(samples: ShortArray, range: IntRange) = sqrt(range.sumOf { samples[it].toDouble() * samples[it] } / range.count())

  /**
   * Plays a mono WAV of 100 Hz, 1 kHz and 8 kHz in turn to its end, and gives each tone's change
   * in dB from the file to what the player wrote to its AudioTrack; null when the bytes are the same.
   */
  private fun playTones(name: String): List<Double>? {
    // 0.75 s of mono audio at 44.1 kHz is 33,075 samples, 11,025 for each tone.
    val wav = h.wav(name, 0.75, channels = 1, tones = doubleArrayOf(100.0, 1000.0, 8000.0))
    synchronized(written) { written.reset() }
    // The count is taken before the load, so the wait ends only on this track's end.
    val ends = h.count("onTrackEnd")
    ShadowAudioTrack.addAudioDataListener(listener)
    h.load(wav.absolutePath, name)
    h.runUntil("$name ends") { h.count("onTrackEnd") > ends }
    ShadowAudioTrack.removeAudioDataListener(listener)
    // Drops the 44-byte header, leaving the PCM alone.
    val inBytes = wav.readBytes().copyOfRange(44, wav.length().toInt())
    val outBytes = synchronized(written) { written.toByteArray() }
    // The sink ramps the first 20 ms of a track up from silence.
    if (inBytes.copyOfRange(RAMP_BYTES, inBytes.size).contentEquals(outBytes.copyOfRange(RAMP_BYTES, outBytes.size))) return null
    val input = pcm(inBytes)
    val output = pcm(outBytes)
    // The sink must write exactly as many samples as the file holds, or the thirds would not line
    // up.
    assertEquals(input.size, output.size)
    // third is 11,025, so each tone is measured over 10,025 samples.
    val third = input.size / 3
    // The filters settle for the first 1000 samples of each tone.
    return (0 until 3).map { k -> (k * third + 1000 until (k + 1) * third).let { 20 * log10(rms(output, it) / rms(input, it)) } }
  }

  private fun assertGains(expected: List<Double>, actual: List<Double>?) {
    assertEquals(3, actual!!.size)
    // Each tone must be within 0.5 dB of the expected gain.
    expected.zip(actual).forEach { (e, a) -> assertEquals("gains $actual", e, a, 0.5) }
  }

  /**
   * The body of the latest onStatus event; this throws if none has come.
   */
  private fun lastStatus() = h.events.last { it.first == "onStatus" }.second!!

  /**
   * Uses one band each time, with a 0 dB preamp except on the low shelf, and plays a fresh file
   * after each setting.
   */
  @Test
  fun e4TheEqInTheSinkShapesTheSamplesAndBypassLeavesThem() {
    h.call("initialize")
    h.call("setBiquads", listOf(band("peaking")), 0.0, true)
    // A +12 dB peak at 1 kHz lifts only the middle tone.
    assertGains(listOf(0.0, 12.0, 0.0), playTones("peak.wav"))
    h.call("setBiquads", listOf(band("lowshelf")), -6.0, true)
    // A +12 dB low shelf with a -6 dB preamp: 100 Hz gets 12 − 6 = 6, 1 kHz at the corner gets
    // half the shelf, 6 − 6 = 0, and 8 kHz gets only the preamp, −6.
    assertGains(listOf(6.0, 0.0, -6.0), playTones("low.wav"))
    h.call("setBiquads", listOf(band("highshelf")), 0.0, true)
    // A +12 dB high shelf mirrors it: 0 at 100 Hz, 6 at the corner, 12 at 8 kHz.
    assertGains(listOf(0.0, 6.0, 12.0), playTones("high.wav"))
    h.call("setBiquads", listOf(band("peaking")), 0.0, false)
    // With the EQ disabled, the bytes after the ramp equal the file's.
    assertEquals(null, playTones("off.wav"))
  }

  @Test
  fun e5BitPerfectHoldsOnlyWithAUsbOutputAndBypassesTheEq() {
    val audio = shadowOf(h.app.getSystemService(AudioManager::class.java))
    // A Robolectric device of the USB-device type, added and removed as the output below.
    val usb = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build()
    h.call("initialize")
    h.call("setBiquads", listOf(band("peaking")), 0.0, true)
    h.call("setBitPerfect", true)
    // Status ticks come once there is a player; the snapshot makes one.
    h.snapshot()
    // With no USB output, two ticks still show bit-perfect inactive.
    h.ticks(2)
    assertEquals(false, lastStatus()["bitPerfectActive"])

    audio.addOutputDevice(usb, true)
    // The request is made again once the USB device is present.
    h.call("setBitPerfect", true)
    h.ticks(2)
    assertEquals(true, lastStatus()["bitPerfectActive"])
    assertEquals(true, h.snapshot()["bitPerfectActive"])
    // While bit-perfect holds, the samples pass unchanged even though the EQ is enabled.
    assertEquals(null, playTones("bitperfect.wav"))

    val lost = h.count("onBitPerfectLost")
    audio.removeOutputDevice(usb, true)
    h.ticks(2)
    // Removing the device sends exactly one onBitPerfectLost.
    assertEquals(lost + 1, h.count("onBitPerfectLost"))
    // The opt-in went with the device: it is not realised when the device comes back.
    audio.addOutputDevice(usb, true)
    h.ticks(2)
    assertEquals(false, lastStatus()["bitPerfectActive"])
    // With bit-perfect gone, the peaking band shapes the output again.
    assertGains(listOf(0.0, 12.0, 0.0), playTones("eq-again.wav"))
  }

  @Test
  fun e6TheSessionReportsTheExternalEngineOverASilenceTimeline() {
    h.load(h.wav("w.wav", 0.4).absolutePath, "w", autoplay = false)
    h.runUntil("ready") { h.sessionPlayer.playbackState == Player.STATE_READY }
    // Connects to the active session as an outside app would; the build completes on the main
    // looper, so the wait lets it run.
    val future = MediaController.Builder(h.app, PlaybackController.activeSession!!.token).buildAsync()
    h.runUntil("connected") { future.isDone }
    val remote = future.get()

    // In order: active, playing, position 12.5 s, duration 200 s, title, artist and artwork URL.
    h.call("reportExternalPlaybackState", true, true, 12.5, 200.0, "Night", "Band", "file:///art/night.jpg")
    // The controller reports the duration in milliseconds: 200 s is 200,000.
    h.runUntil("external state") { remote.isPlaying && remote.duration == 200_000L }
    // Behind the session the ExoPlayer holds an hour of silence, 3,600,000 ms, at volume 0.
    h.runUntil("silence timeline") { exo.duration == 3_600_000L }
    assertEquals(0f, exo.volume)
    assertEquals("Night", remote.mediaMetadata.title.toString())
    assertEquals("Band", remote.mediaMetadata.artist.toString())
    // The position runs on from 12.5 s while the test waits, hence a range up to 14 s.
    assertTrue(remote.currentPosition in 12_500L..14_000L)
    // No seeking is offered while the external engine is reported.
    assertFalse(remote.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM))

    h.call("reportExternalPlaybackState", false, false, 0.0, 0.0, "", "", "")
    h.runUntil("wrapped state") { !remote.isPlaying && remote.playbackState == Player.STATE_ENDED }
    // The inactive report restores volume 1 and empties the queue, so no duration is known.
    assertEquals(1f, exo.volume)
    assertEquals(0, exo.mediaItemCount)
    assertEquals(C.TIME_UNSET, remote.duration)
    assertNotEquals("Night", remote.mediaMetadata.title?.toString())
    // The wrapped player's own commands reach the controller: none seeks in an empty queue.
    assertFalse(remote.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM))
    // A further inactive report leaves the wrapped player's state as it is.
    h.call("reportExternalPlaybackState", false, true, 0.0, 0.0, "", "", "")
    h.ticks(2)
    // The state stays ENDED and not playing, though the report's second argument was true.
    assertEquals(listOf(Player.STATE_ENDED, false), listOf(remote.playbackState, remote.isPlaying))
    h.load(h.wav("w2.wav", 0.4).absolutePath, "w2", autoplay = false)
    // Loading a real track makes seeking available again.
    h.runUntil("seekable again") { remote.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM) }
    remote.release()
  }

  @Test
  fun e8AnEncryptedDownloadPlaysBackDecrypted() {
    // 0.5 s of a 440 Hz FLAC, the reference for the decrypted playback.
    val plain = h.flac("song.flac", 0.5)
    val key = h.call("generateRandomBytes", 32.0) as String
    assertEquals(44, key.length)
    val enc = File(h.app.filesDir, "downloads/song.enc")
    h.call("encryptFile", plain.absolutePath, enc.absolutePath, key)
    h.call("setDownloadDecryptionKey", key)

    // The plain file plays first so its track format and duration can be recorded.
    h.load(plain.absolutePath, "plain")
    val errors = mutableListOf<Int>()
    // Records the code of any player error from the loads that follow.
    h.sessionPlayer.addListener(object : Player.Listener {
      override fun onPlayerError(error: PlaybackException) { errors += error.errorCode }
    })
    h.runUntil("plain ends") { h.count("onTrackEnd") == 1 }
    val format = exo.currentTracks.groups.single().getTrackFormat(0)
    val duration = exo.duration
    assertEquals(44_100, format.sampleRate)

    h.load("flacenc://" + enc.absolutePath, "enc")
    h.runUntil("decrypted ends") { h.count("onTrackEnd") == 2 }
    // Decrypted playback must give the same track format and duration as the plain file, with no
    // errors.
    assertEquals(format, exo.currentTracks.groups.single().getTrackFormat(0))
    assertEquals(duration, exo.duration)
    assertEquals(emptyList<Int>(), errors)

    // A fresh random key, which differs from the one used to encrypt.
    h.call("setDownloadDecryptionKey", h.call("generateRandomBytes", 32.0))
    h.load("flacenc://" + enc.absolutePath, "wrong")
    // Under the wrong key, the load must end in a player error.
    h.runUntil("an error under the wrong key") { errors.isNotEmpty() }
  }

  // What the jobs rest on.

  @Test
  fun anEncryptedReadStartsAnywhereAndOnlyFlacIsEncrypted() {
    // 0.3 s of FLAC, long enough for a read of 3000 bytes from offset 1001.
    val flac = h.flac("seek.flac", 0.3)
    val key = h.call("generateRandomBytes", 32.0) as String
    val enc = File(h.app.cacheDir, "seek.enc")
    h.call("encryptFile", flac.absolutePath, enc.absolutePath, key)
    h.call("setDownloadDecryptionKey", key)
    // Opened as the player's sources are, at an offset inside an AES block.
    val source = EncryptionAwareDataSourceFactory(DefaultDataSource.Factory(h.app)).createDataSource()
    // 1001 = 62 × 16 + 9, so the read starts 9 bytes into a 16-byte block.
    source.open(DataSpec.Builder().setUri("flacenc://" + enc.absolutePath).setPosition(1001).build())
    val read = ByteArray(3000)
    var n = 0
    // read may return fewer bytes than asked, so it loops until all 3000 have come.
    while (n < read.size) n += source.read(read, n, read.size - n)
    source.close()
    // The bytes must equal the plain file's bytes 1001 to 4000.
    assertArrayEquals(flac.readBytes().copyOfRange(1001, 4001), read)

    val wav = h.wav("not.wav", 0.1)
    val refused = File(h.app.cacheDir, "not.enc")
    // A WAV is refused with IllegalStateException.
    assertThrows(IllegalStateException::class.java) { h.call("encryptFile", wav.absolutePath, refused.absolutePath, key) }
    // A refused encryption leaves no output file behind.
    assertFalse(refused.exists())
  }

  private companion object {
    /**
     * 882 samples of 2 bytes each: 20 ms of 16-bit mono audio at 44,100 Hz.
     */
    const val RAMP_BYTES = 2 * 882
  }
}
