package expo.modules.flacdiumaudioengine

import com.sun.net.httpserver.HttpServer
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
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
   * Silent 16-bit PCM WAV of [seconds] at [rate], [channels]. Robolectric's AudioTrack counts a
   * frame as played once it is written, and ExoPlayer follows the clock only while that lead stays
   * under 1 s, so what is queued stays shorter.
   */
  fun wav(name: String, seconds: Double, rate: Int = 44_100, channels: Int = 2): File {
    val bytes = (seconds * rate).toInt() * channels * 2
    // A fresh buffer is all zeros, which is silence.
    val data = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN)
    data.put("RIFF".toByteArray()).putInt(36 + bytes).put("WAVEfmt ".toByteArray()).putInt(16)
      .putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2)
      .putShort((channels * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(bytes)
    return File(app.cacheDir, name).apply { writeBytes(data.array()) }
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
