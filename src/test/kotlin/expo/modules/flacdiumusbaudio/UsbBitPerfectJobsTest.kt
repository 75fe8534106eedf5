/*
 * Exercises the USB bit-perfect module through UsbHarness with a simulated UAC2 DAC plugged into
 * the Robolectric app; EngineHarness is used only to write FLAC files. Start calls return a status
 * string that names the rate, bit depth, channels, interface, alt setting, endpoint and max packet
 * size. On a refusal they return "error:" followed by a reason. Progress is read from the native
 * player's state line, whose bytes= field counts the FLAC bytes it has taken. waitFor polls that
 * line with real sleeps rather than stepping a looper. The @After step stops playback and destroys
 * the module so the next test starts from a stopped player.
 */
package expo.modules.flacdiumusbaudio

import android.content.Intent
import android.hardware.usb.UsbManager
import android.media.AudioManager
import android.os.Build
import android.os.ParcelFileDescriptor
import expo.modules.flacdiumaudioengine.AesFileCrypto
import expo.modules.flacdiumaudioengine.EngineHarness
import expo.modules.flacdiumaudioengine.TestServer
import expo.modules.flacdiumusbaudio.UsbHarness.Companion.uac2Dac
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class UsbBitPerfectJobsTest {
  private val h = UsbHarness()
  private val files = EngineHarness()

  @After fun destroy() {
    h.call("stopBitPerfect")
    h.usb.destroy()
  }

  /** The native player's own state line, and the bytes of FLAC it has taken. */
  private fun native() = UsbIsoPlayer.nativeGetState()
  /**
   * Parses the first bytes=N field; the !! throws if the state line has none.
   */
  private fun taken() = Regex("bytes=(\\d+)").find(native())!!.groupValues[1].toLong()

  /**
   * Checks done before each 20 ms sleep and fails with the native state in the message once the
   * limit passes; the limit defaults to ten seconds.
   */
  private fun waitFor(what: String, limitMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + limitMs
    while (!done()) {
      assertTrue("timed out waiting for $what; native: ${native()}", System.currentTimeMillis() < end)
      Thread.sleep(20)
    }
  }

  /**
   * Writes the ciphertext beside the plain file under the same path plus .enc, using the given
   * base64 key.
   */
  private fun encrypted(plain: File, key: String) =
    File(plain.path + ".enc").also { AesFileCrypto.encryptFile(plain.path, it.path, key) }

  @Test
  fun u7LocalFilePlaysOnTheAltSettingOfItsBitsUntilStopped() {
    // A capture interface after the playback one does not take the playback's place.
    uac2Dac(capture = true).plugIn(h.app)
    val flac = files.flac("local24.flac", 1.0, bits = 24)
    // The arguments are path, sample rate, bits per sample and channel count.
    val started = h.call("startBitPerfectLocal", flac.path, 44_100, 24, 2)
    println("U7 startBitPerfectLocal 24-bit: $started; state ${h.call("getBitPerfectPlaybackState")}")
    // A 24-bit stream picks alt 1 with a max packet of 784, and a 16-bit one picks alt 2 with 392;
    // both use interface 1 and endpoint 0x01.
    assertEquals("started rate=44100 bps=24 ch=2 iface=1 alt=1 ep=0x01 maxPacket=784", started)
    assertEquals("playing", h.call("getBitPerfectPlaybackState"))
    // Stopping sets both the module state and the native line to stopped.
    h.call("stopBitPerfect")
    println("U7 after stopBitPerfect: ${h.call("getBitPerfectPlaybackState")}; native: ${native()}")
    assertEquals("stopped", h.call("getBitPerfectPlaybackState"))
    assertTrue(native().startsWith("stopped"))

    val short16 = files.flac("local16.flac", 0.3)
    assertEquals("started rate=44100 bps=16 ch=2 iface=1 alt=2 ep=0x01 maxPacket=392",
      h.call("startBitPerfectLocal", short16.path, 44_100, 16, 2))
    // With no stop call, the short file plays out: the native line reads finished, taken equals
    // the file's length, and the module reports stopped.
    waitFor("the end of the file") { native().startsWith("finished") }
    println("U7 16-bit file played out: ${native()}")
    assertEquals(short16.length(), taken())
    assertEquals("stopped", h.call("getBitPerfectPlaybackState"))
  }

  @Test
  fun u7StreamReachesTheNativePlayerThroughThePipe() {
    uac2Dac().plugIn(h.app)
    val body = files.flac("stream.flac", 0.5).readBytes()
    TestServer(body).use { server ->
      val started = h.call("startBitPerfect", server.url("/stream.flac"), 44_100, 16, 2)
      // The HTTP body reaches the native player through a pipe, byte for byte.
      waitFor("the whole body") { taken() == body.size.toLong() }
      println("U7 startBitPerfect: $started; native: ${native()}")
      assertEquals("started rate=44100 bps=16 ch=2 iface=1 alt=2 ep=0x01 maxPacket=392", started)
      assertEquals("playing", h.call("getBitPerfectPlaybackState"))
      assertEquals(1, server.requests.get())
    }
  }

  @Test
  fun u7EncryptedFileIsDecryptedIntoThePipeOnlyUnderItsKey() {
    uac2Dac().plugIn(h.app)
    val plain = files.flac("enc.flac", 0.5, bits = 24)
    val key = AesFileCrypto.randomBytesBase64(32)
    val enc = encrypted(plain, key)
    val started = h.call("startBitPerfectEncrypted", enc.path, key, 44_100, 24, 2)
    // The native player takes the plain FLAC length, so what passes through the pipe is the
    // decrypted file.
    waitFor("the decrypted file") { taken() == plain.length() }
    println("U7 startBitPerfectEncrypted: $started; native: ${native()}")
    assertEquals("started rate=44100 bps=24 ch=2 iface=1 alt=1 ep=0x01 maxPacket=784", started)

    // Starting again replaces the running playback. Under another key the decrypted bytes are not
    // FLAC: nothing is taken and the state falls back to stopped.
    val wrong = h.call("startBitPerfectEncrypted", enc.path, AesFileCrypto.randomBytesBase64(32), 44_100, 24, 2)
    println("U7 startBitPerfectEncrypted under another key: $wrong; native: ${native()}")
    assertEquals("error:not-flac(read 0 bytes)", wrong)
    assertEquals(0, taken())
    assertEquals("stopped", h.call("getBitPerfectPlaybackState"))
  }

  @Test
  fun u7RefusalsComeFromTheirOwnInput() {
    val flac = files.flac("refused.flac", 0.2, bits = 24)
    // Before any DAC is plugged in, the call refuses with no-device.
    val noDevice = h.call("startBitPerfectLocal", flac.path, 44_100, 24, 2)
    val dac = uac2Dac().apply { plugIn(h.app, permission = false) }
    var noPermission: Any? = null
    // The call blocks while the permission request is open, so it runs on a separate thread.
    val call = thread { noPermission = h.call("startBitPerfectLocal", flac.path, 44_100, 24, 2) }
    // Android asks the user, and this one says no.
    val answer = "expo.modules.flacdiumusbaudio.USB_PERMISSION"
    // The request is pending once a receiver for the permission action is registered; only then is
    // the denial broadcast.
    waitFor("the permission request") { shadowOf(h.app).registeredReceivers.any { it.intentFilter.hasAction(answer) } }
    h.app.sendBroadcast(Intent(answer).setPackage(h.app.packageName).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
    h.idle()
    call.join(5_000)
    // Permission is granted for the rest of the refusals, so each one comes from its own bad
    // input.
    h.app.getSystemService(UsbManager::class.java)!!.grantPermission(dac.device)
    // No alt setting carries 20 bits, and 22050 is not among the rates the DAC's descriptors list.
    val noAlt = h.call("startBitPerfectLocal", flac.path, 44_100, 20, 2)
    val rate = h.call("startBitPerfectLocal", flac.path, 22_050, 24, 2)
    val missing = h.call("startBitPerfectLocal", flac.path + ".gone", 44_100, 24, 2)
    // The .enc file was never written, so the encrypted path refuses with enc-missing.
    val encMissing = h.call("startBitPerfectEncrypted", flac.path + ".enc", AesFileCrypto.randomBytesBase64(32), 44_100, 24, 2)
    println("U7 refusals: $noDevice / $noPermission / $noAlt / $rate / $missing / $encMissing")
    assertEquals("error:no-device", noDevice)
    assertEquals("error:no-permission", noPermission)
    assertEquals("error:no-matching-alt(bps=20 ch=2)", noAlt)
    assertEquals("error:rate-unsupported(22050 not in [44100, 48000, 88200, 96000, 176400, 192000])", rate)
    assertEquals("error:file-not-found(${flac.path}.gone)", missing)
    assertEquals("error:enc-missing", encMissing)
    assertEquals("stopped", h.call("getBitPerfectPlaybackState"))
  }

  @Test
  fun altSettingFallsBackToBitsAloneWhenNoChannelCountMatches() {
    uac2Dac().plugIn(h.app)
    val mono = files.flac("mono.flac", 0.2, bits = 24, channels = 1)
    // Whatever the alt settings offer in channels, the expected line shows the mono 24-bit file
    // getting alt 1 and its packet size.
    assertEquals("started rate=44100 bps=24 ch=1 iface=1 alt=1 ep=0x01 maxPacket=784",
      h.call("startBitPerfectLocal", mono.path, 44_100, 24, 1))
  }

  @Test
  fun u8ProbeInterfaceClaim() {
    // Before a DAC is plugged in, the probe reports no-device; with the DAC, it claims interface 1
    // with its three alt settings.
    val none = h.record("probeInterfaceClaim")
    uac2Dac().plugIn(h.app)
    val probed = h.record("probeInterfaceClaim")
    println("U8 probeInterfaceClaim: without a device $none; with the DAC $probed")
    assertEquals("no-device", none!!["status"])
    assertEquals(mapOf("status" to "ok", "interfaceNumber" to 1, "uacVersion" to 2,
      "supportedRates" to listOf(44_100, 48_000, 88_200, 96_000, 176_400, 192_000),
      "nativeResult" to "claimed iface=1 alts=3"), probed)
  }

  @Test
  fun u9FocusLossDuringBitPerfectPlaybackInterrupts() {
    // The module is created first, so the focus listener is in place before playback.
    h.usb.create()
    uac2Dac().plugIn(h.app)
    h.call("startBitPerfectLocal", files.flac("local.flac", 0.5).path, 44_100, 16, 2)
    // A permanent focus loss sends onBitPerfectInterrupted once.
    shadowOf(h.audioManager).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
    assertEquals(1, h.events.count { it == "onBitPerfectInterrupted" })
    h.events.clear()
    TestServer(files.flac("focus.flac", 0.5).readBytes()).use { server ->
      h.call("startBitPerfect", server.url("/focus.flac"), 44_100, 16, 2)
      val focus = shadowOf(h.audioManager).lastAudioFocusRequest
      // A transient loss interrupts as well. After stopBitPerfect, the focus request is abandoned,
      // so a later loss sends nothing further.
      focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
      val interrupted = h.events.count { it == "onBitPerfectInterrupted" }
      h.call("stopBitPerfect")
      focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
      println("U9 onBitPerfectInterrupted after the loss: $interrupted; after stop: ${h.events.count { it == "onBitPerfectInterrupted" }}")
      assertEquals(1, interrupted)
      assertEquals(1, h.events.count { it == "onBitPerfectInterrupted" })
      // The abandoned request is the same object that was requested.
      assertSame(focus.audioFocusRequest, shadowOf(h.audioManager).lastAbandonedAudioFocusRequest)
    }
  }

  @Test
  fun u10OnCreateSelfTestsBelowApi34() {
    val later = mutableListOf<UsbHarness>()
    // SDK 33 turns on the OnCreate self-tests; finally sets 35 back even when an assertion fails.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
    try {
      val dir = h.app.getExternalFilesDir(null)!!
      uac2Dac().plugIn(h.app)
      // The file test reads flacdium_bptest.flac from the external files directory.
      val testFile = files.flac("bptest.flac", 0.3, rate = 96_000, bits = 24).copyTo(File(dir, "flacdium_bptest.flac"))
      val body = files.flac("spec.flac", 0.5).readBytes()
      val autorun = { ShadowLog.getLogsForTag("FlacdiumUsbProbe").map { it.msg }.filter { it.startsWith("AUTORUN") } }
      val server = TestServer(body)
      server.use {
        // The stream spec line holds URL, rate, bits and channels, separated by "|".
        File(dir, "flacdium_streamtest.txt").writeText("${server.url("/spec.flac")}|44100|16|2\n")
        // With the spec file present, the first OnCreate runs the stream test.
        h.usb.create()
        waitFor("the stream test") { taken() == body.size.toLong() }
        println("U10 stream spec: native ${native()}")
        // With its test launched, a later OnCreate of the module runs the claim probe instead.
        h.usb.create()
        waitFor("the claim probe") { autorun().isNotEmpty() }
      }

      // With the spec deleted, a new module instance plays the test file to its end at 96000 Hz,
      // 24 bits, alt 1.
      File(dir, "flacdium_streamtest.txt").delete()
      later += UsbHarness().apply { usb.create() }
      waitFor("the file test") { native().startsWith("finished") }
      println("U10 test file: ${native()}")
      assertTrue(native().startsWith("finished bytes=${testFile.length()} rate=96000 bps=24 ch=2 alt=1"))

      // With both files gone, another new instance runs the claim probe, the second AUTORUN line.
      testFile.delete()
      later += UsbHarness().apply { usb.create() }
      waitFor("the second claim probe") { autorun().size == 2 }
      // Further OnCreates of instances that have already run a probe add no AUTORUN line within
      // 500 ms, and the stream was fetched only once.
      h.usb.create()
      later.last().usb.create()
      Thread.sleep(500)
      println("U10 claim probes: ${autorun()}; stream requests: ${server.requests.get()}")
      assertEquals(List(2) { "AUTORUN result=claimed iface=1 alts=3 iface=1 uac=2 rates=[44100, 48000, 88200, 96000, 176400, 192000]" }, autorun())
      assertEquals(1, server.requests.get())
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
      // The extra instances are destroyed here; h is destroyed in @After.
      later.forEach { it.usb.destroy() }
    }
  }

  @Test
  fun httpReaderResumesATruncatedBodyWithARangeRequest() {
    uac2Dac().plugIn(h.app)
    val body = files.flac("cut.flac", 0.5).readBytes()
    val half = body.size / 2
    val ranges = mutableListOf<String?>()
    // Port 0 takes any free loopback port; the backlog of 2 fits the two connections the reader
    // makes.
    val server = ServerSocket(0, 2, InetAddress.getLoopbackAddress())
    thread(isDaemon = true) {
      repeat(2) {
        server.accept().use { socket ->
          val reader = socket.getInputStream().bufferedReader()
          // Reads the request headers up to the blank line and keeps the Range value, if there is
          // one.
          val range = generateSequence { reader.readLine() }.takeWhile { it.isNotEmpty() }
            .firstOrNull { it.startsWith("Range: ") }?.removePrefix("Range: ")
          ranges += range
          // Takes the start offset from "bytes=N-", or 0 when there is no range.
          val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
          val status = if (range == null) "200 OK" else "206 Partial Content"
          // Content-Length always claims the full remainder, so the first response, cut at half,
          // ends short.
          socket.getOutputStream().write("HTTP/1.1 $status\r\nContent-Length: ${body.size - from}\r\n\r\n".toByteArray())
          // The first answer breaks off half way.
          socket.getOutputStream().write(body, from, if (range == null) half else body.size - from)
        }
      }
    }
    server.use {
      h.call("startBitPerfect", "http://127.0.0.1:${server.localPort}/cut.flac", 44_100, 16, 2)
      waitFor("the resumed body") { taken() == body.size.toLong() }
      println("HTTP reader: ranges $ranges; native: ${native()}")
      // The reader reconnects and asks for the rest from byte half onward.
      assertEquals(listOf(null, "bytes=$half-"), ranges)
    }
  }

  @Test
  fun aSupersededReaderWritesNothing() {
    val plain = files.flac("gen.flac", 0.2)
    val key = AesFileCrypto.randomBytesBase64(32)
    val enc = encrypted(plain, key)
    // Each reader gets its own pipe, so what each one writes can be measured on its own.
    val stale = ParcelFileDescriptor.createPipe()
    val current = ParcelFileDescriptor.createPipe()
    // A reader started under a generation other than streamGen writes nothing; the one started
    // under the current generation writes the whole plain file.
    UsbBitPerfectPlayer.startDecryptReader(enc, key, stale[1], UsbBitPerfectPlayer.streamGen - 1)
    UsbBitPerfectPlayer.startDecryptReader(enc, key, current[1], UsbBitPerfectPlayer.streamGen)
    // Robolectric's pipe is a file: its reader sees what has been written so far.
    fun written(pipe: Array<ParcelFileDescriptor>) = FileInputStream(pipe[0].fileDescriptor).available()
    waitFor("the current reader") { written(current) == plain.length().toInt() }
    assertEquals(0, written(stale))
  }
}
