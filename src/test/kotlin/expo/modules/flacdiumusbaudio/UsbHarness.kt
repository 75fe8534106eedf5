package expo.modules.flacdiumusbaudio

import android.media.AudioManager
import expo.modules.flacdium.device.UsbDac
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** FlacdiumUsbAudio as JavaScript holds it, the events it has sent, and the DACs to plug in. */
class UsbHarness {
  val app = RuntimeEnvironment.getApplication()
  val module = FlacdiumUsbAudioModule().apply { appContext = AppContext(app) }
  val events = mutableListOf<String>()
  val usb: ModuleDefinitionData = module.run {
    eventListener = { name, _ -> events += name }
    definition()
  }
  val audioManager: AudioManager = app.getSystemService(AudioManager::class.java)!!

  fun call(function: String, vararg args: Any?) = usb.call(function, *args)

  @Suppress("UNCHECKED_CAST")
  fun record(function: String, vararg args: Any?) = call(function, *args) as Map<String, Any?>?

  /** Delivers what is waiting on the main looper (device callbacks, broadcasts). */
  fun idle() = ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)

  companion object {
    fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /** A configuration descriptor (value 1, bus-powered, 100 mA) ahead of [descriptors]. */
    fun configuration(interfaces: Int, vararg descriptors: ByteArray): ByteArray {
      val total = 9 + descriptors.sumOf { it.size }
      return bytes(9, 0x02, total and 0xFF, total shr 8, interfaces, 1, 0, 0x80, 50) + descriptors.reduce(ByteArray::plus)
    }

    fun audioInterface(number: Int, alt: Int, subclass: Int, endpoints: Int, protocol: Int) =
      bytes(9, 0x04, number, alt, endpoints, 0x01, subclass, protocol, 0)

    /** An isochronous endpoint: [attributes] 0x05 asynchronous OUT data, 0x11 feedback IN. */
    fun endpoint(address: Int, attributes: Int, maxPacket: Int, interval: Int = 1) =
      bytes(7, 0x05, address, attributes, maxPacket and 0xFF, maxPacket shr 8, interval)

    private fun rate24(hz: Int) = bytes(hz and 0xFF, hz shr 8 and 0xFF, hz shr 16)

    /**
     * A UAC2 DAC: clock source 5 on AudioControl interface 0; AudioStreaming interface 1 with alt 1
     * (2 channels, 24 bits in 4 bytes, OUT 0x01 with feedback 0x81) and alt 2 (16 bits in 2 bytes,
     * OUT 0x01 alone). Its clock reports [clockRanges]. With [capture], a capture AudioStreaming
     * interface 2 follows (alt 1: 16 bits, iso IN 0x82), as on a headset.
     */
    fun uac2Dac(clockRanges: List<IntArray> = listOf(intArrayOf(44_100, 192_000, 1)), capture: Boolean = false) = UsbDac(
      "Hi-Res DAC", 0x20B1, 0x3008,
      configuration(
        if (capture) 3 else 2,
        uac2Control(), bytes(8, 0x24, 0x0A, 5, 0x03, 0x07, 0, 0),
        audioInterface(1, 0, 0x02, 0, 0x20),
        audioInterface(1, 1, 0x02, 2, 0x20), asGeneral2(), bytes(6, 0x24, 0x02, 0x01, 4, 24),
        endpoint(0x01, 0x05, 0x0310), endpoint(0x81, 0x11, 4),
        audioInterface(1, 2, 0x02, 1, 0x20), asGeneral2(), bytes(6, 0x24, 0x02, 0x01, 2, 16),
        endpoint(0x01, 0x05, 0x0188),
        *if (capture) arrayOf(
          audioInterface(2, 0, 0x02, 0, 0x20),
          audioInterface(2, 1, 0x02, 1, 0x20), asGeneral2(), bytes(6, 0x24, 0x02, 0x01, 2, 16),
          endpoint(0x82, 0x05, 0x00C4),
        ) else emptyArray(),
      ),
      clockRanges,
    )

    /** AudioControl interface 0 with its UAC2 header. */
    fun uac2Control() = audioInterface(0, 0, 0x01, 0, 0x20) + bytes(9, 0x24, 0x01, 0x00, 0x02, 0x0A, 0x3C, 0x00, 0x00)

    private fun asGeneral2() = bytes(16, 0x24, 0x01, 2, 0, 0x01, 1, 0, 0, 0, 2, 3, 0, 0, 0, 0)

    /** A UAC1 DAC: AudioStreaming interface 1, alt 1 of 2 channels, 16 bits, 44.1 and 48 kHz, adaptive OUT 0x01. */
    fun uac1Dac() = UsbDac(
      "Desk DAC", 0x08BB, 0x2902,
      configuration(
        2,
        audioInterface(0, 0, 0x01, 0, 0), bytes(9, 0x24, 0x01, 0x00, 0x01, 0x1E, 0x00, 1, 1),
        audioInterface(1, 0, 0x02, 0, 0),
        audioInterface(1, 1, 0x02, 1, 0), bytes(7, 0x24, 0x01, 1, 1, 0x01, 0x00),
        bytes(14, 0x24, 0x02, 0x01, 2, 2, 16, 2) + rate24(44_100) + rate24(48_000),
        bytes(9, 0x05, 0x01, 0x09, 0xC0, 0x00, 1, 0, 0),
      ),
    )
  }
}
