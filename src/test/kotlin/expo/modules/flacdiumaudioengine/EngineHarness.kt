package expo.modules.flacdiumaudioengine

import com.sun.net.httpserver.HttpServer
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** FlacdiumAudioEngine as JavaScript holds it: its definition, and the events it has sent. */
class EngineHarness {
  val app = RuntimeEnvironment.getApplication()
  val module = FlacdiumAudioEngineModule().apply { appContext = AppContext(app) }
  val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  val engine: ModuleDefinitionData = module.run {
    eventListener = { name, body -> events += name to body }
    definition()
  }

  fun count(event: String) = events.count { it.first == event }

  fun call(function: String, vararg args: Any?) = engine.call(function, *args)

  /** load / advance in the module's argument order: uri, headers, autoplay, mediaId, bufferSeconds, meta. */
  fun load(uri: String, id: String, function: String = "load", autoplay: Boolean = true, bufferSeconds: Double = 15.0) =
    call(function, uri, emptyMap<String, String>(), autoplay, id, bufferSeconds, mapOf("title" to id))

  @Suppress("UNCHECKED_CAST")
  fun snapshot() = call("getPlaybackSnapshot") as Map<String, Any?>

  /** The player the media session holds (the controller's ExoPlayer behind NavigationForwardingPlayer). */
  val sessionPlayer get() = PlaybackController.activeSession!!.player

  /** Lets the main looper's clock run on, 50 ms at a time, until [done] holds. */
  fun runUntil(what: String, limitMs: Long = 20_000, done: () -> Boolean) {
    var waited = 0L
    while (!done()) {
      assertTrue("timed out waiting for $what; events: ${events.map { it.first }.distinct()}", waited < limitMs)
      ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
      Thread.sleep(5)
      waited += 50
    }
  }

  /** Runs until [n] more onStatus ticks have come. */
  fun ticks(n: Int) = count("onStatus").let { before -> runUntil("$n ticks") { count("onStatus") >= before + n } }

  /**
   * 16-bit PCM WAV of [seconds] at [rate], [channels], its time split evenly between [tones] (Hz)
   * at -20 dBFS, silent with none. Robolectric's AudioTrack counts a frame as played once it is
   * written, and ExoPlayer follows the clock only while that lead stays under 1 s, so what is
   * queued stays shorter.
   */
  fun wav(name: String, seconds: Double, rate: Int = 44_100, channels: Int = 2, tones: DoubleArray = DoubleArray(0)): File {
    val frames = (seconds * rate).toInt()
    val bytes = frames * channels * 2
    val data = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN)
    data.put("RIFF".toByteArray()).putInt(36 + bytes).put("WAVEfmt ".toByteArray()).putInt(16)
      .putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2)
      .putShort((channels * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(bytes)
    for (i in 0 until frames) repeat(channels) { data.putShort(sample(i, frames, rate, tones, 16).toShort()) }
    return File(app.cacheDir, name).apply { writeBytes(data.array()) }
  }

  /**
   * FLAC of [seconds] at [rate], [bits] (16 or 24), [channels], carrying [tones] as [wav] does:
   * STREAMINFO (frame sizes and MD5 unknown), a front-cover PICTURE block of [picture] if given,
   * then 4096-sample frames of verbatim subframes.
   */
  fun flac(name: String, seconds: Double, rate: Int = 44_100, bits: Int = 16, channels: Int = 2, tones: DoubleArray = doubleArrayOf(440.0), picture: ByteArray? = null): File {
    val frames = (seconds * rate).toInt()
    val out = ByteArrayOutputStream().apply { write("fLaC".toByteArray()) }
    out.write(ByteBuffer.allocate(38).putInt((if (picture == null) 0x80 shl 24 else 0) or 34).putShort(4096).putShort(4096).put(ByteArray(6))
      .putLong(rate.toLong() shl 44 or (channels - 1L shl 41) or (bits - 1L shl 36) or frames.toLong()).array())
    if (picture != null) {
      out.write(ByteBuffer.allocate(46 + picture.size).putInt(0x86 shl 24 or 42 + picture.size).putInt(3)
        .putInt(10).put("image/jpeg".toByteArray()).putInt(0).putInt(1).putInt(1).putInt(24).putInt(0)
        .putInt(picture.size).put(picture).array())
    }
    for ((number, first) in (0 until frames step 4096).withIndex()) {
      val size = minOf(4096, frames - first)
      // Fixed block size, 16-bit block size at the header's end, rate from STREAMINFO, independent
      // channels; the frame number fits one UTF-8 byte below 128.
      val frame = ByteArrayOutputStream()
      frame.write(byteArrayOf(-1, -8, 0x70, (channels - 1 shl 4 or if (bits == 24) 0x0C else 0x08).toByte(),
        number.toByte(), (size - 1 shr 8).toByte(), (size - 1).toByte()))
      frame.write(crc(frame.toByteArray(), 8, 0x07))
      repeat(channels) {
        frame.write(0x02)
        for (i in first until first + size) {
          val v = sample(i, frames, rate, tones, bits)
          for (shift in bits - 8 downTo 0 step 8) frame.write(v shr shift)
        }
      }
      val crc16 = crc(frame.toByteArray(), 16, 0x8005)
      frame.write(crc16 shr 8)
      frame.write(crc16)
      out.write(frame.toByteArray())
    }
    return File(app.cacheDir, name).apply { writeBytes(out.toByteArray()) }
  }

  private fun sample(i: Int, frames: Int, rate: Int, tones: DoubleArray, bits: Int): Int =
    if (tones.isEmpty()) 0
    else (0.1 * (1 shl bits - 1) * sin(2 * PI * tones[i * tones.size / frames] * i / rate)).roundToInt()

  private fun crc(bytes: ByteArray, width: Int, poly: Int): Int {
    val mask = (1 shl width) - 1
    var crc = 0
    for (b in bytes) {
      crc = crc xor ((b.toInt() and 0xFF) shl width - 8)
      repeat(8) { crc = (if (crc shr width - 1 and 1 == 1) crc shl 1 xor poly else crc shl 1) and mask }
    }
    return crc
  }
}

/** A web server on 127.0.0.1 that serves [body] for every path, or [status] with no body when it is not 200. */
class TestServer(private val body: ByteArray, private val status: Int = 200) : AutoCloseable {
  val requests = AtomicInteger()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      requests.incrementAndGet()
      exchange.sendResponseHeaders(status, if (status == 200) body.size.toLong() else -1)
      if (status == 200) exchange.responseBody.use { it.write(body) } else exchange.close()
    }
    start()
  }

  fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

  override fun close() = server.stop(0)
}
