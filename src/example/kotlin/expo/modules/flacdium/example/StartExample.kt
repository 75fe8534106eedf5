package expo.modules.flacdium.example

import expo.modules.flacdiumaudioengine.FlacdiumAudioEngineModule
import expo.modules.flacdiumusbaudio.FlacdiumUsbAudioModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * The start: plays the Expo host's part under Robolectric, which JUnit starts (this is no test).
 * Creates both modules with the application as react context, runs their OnCreate, prints their
 * events, and calls them in the app's order. Its argument is the audio file's path or URL; without
 * one it plays a short tone it writes.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  private val app = RuntimeEnvironment.getApplication()

  private fun host(module: Module): ModuleDefinitionData = module.run {
    appContext = AppContext(app)
    eventListener = { name, body -> println("  event $name $body") }
    definition().also { it.create() }
  }

  private fun ModuleDefinitionData.show(function: String, vararg args: Any?): Any? {
    println("$name.$function(${args.joinToString()})")
    return call(function, *args).also { println("  -> $it") }
  }

  @Test
  fun run() {
    val engine = host(FlacdiumAudioEngineModule())
    val usb = host(FlacdiumUsbAudioModule())
    val uri = System.getProperty(URI).orEmpty().ifBlank { tone().absolutePath }

    engine.show("initialize")
    engine.show("load", uri, emptyMap<String, String>(), true, "start", 15.0, mapOf("title" to File(uri).name))
    engine.show("play")
    do {
      // The main looper's clock runs on 250 ms, a status tick, between two polls.
      repeat(5) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        Thread.sleep(5)
      }
      val snapshot = engine.show("getPlaybackSnapshot") as Map<*, *>
    } while (snapshot["playing"] == true || snapshot["isBuffering"] == true)
    engine.show("setBiquads", listOf(mapOf("freq" to 1000.0, "gain" to 3.0, "q" to 1.0, "type" to "peaking")), 0.0, true)

    usb.show("getOutputRoute")
    usb.show("getBitPerfectStrategy")
    usb.show("getBitPerfectCapability")
    usb.show("getUsbAudioDevice")
  }

  /** 0.8 s of a 440 Hz tone at -20 dBFS, 16-bit stereo WAV at 44.1 kHz. */
  private fun tone(): File {
    val frames = 35_280
    val data = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN)
    data.put("RIFF".toByteArray()).putInt(36 + frames * 4).put("WAVEfmt ".toByteArray()).putInt(16)
      .putShort(1).putShort(2).putInt(44_100).putInt(176_400).putShort(4).putShort(16)
      .put("data".toByteArray()).putInt(frames * 4)
    for (i in 0 until frames) {
      val v = (3277 * sin(2 * PI * 440 * i / 44_100)).toInt().toShort()
      data.putShort(v).putShort(v)
    }
    return File(app.cacheDir, "tone.wav").apply { writeBytes(data.array()) }
  }

  companion object {
    private const val URI = "flacdium.example.uri"

    @JvmStatic
    fun main(args: Array<String>) {
      args.firstOrNull()?.let { System.setProperty(URI, it) }
      val result = JUnitCore().run(StartExample::class.java)
      result.failures.forEach { println(it.trace) }
      // The players' threads would keep the JVM alive.
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
