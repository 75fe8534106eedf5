/*
 * Chooses a single output device to report, together with the mixer's output sample rate. resolve
 * reads the rate, lists output devices and maps each platform type to a string key. It keeps the
 * device with the lowest TYPE_PRIORITY and names it by product name, falling back to a fixed
 * label. Every lookup that can throw is caught, and the OutputRouteRecord defaults stay in place
 * for whatever fails. mapDeviceType is not private, so code outside this object may reuse the same
 * type keys.
 */
package expo.modules.flacdiumusbaudio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

internal object OutputRouteResolver {
  // lower value = higher priority when multiple outputs are connected.
  private val TYPE_PRIORITY = mapOf(
    "usb" to 0,
    "wired_headphones" to 1,
    "wired_headset" to 1,
    "bluetooth_a2dp" to 2,
    "bluetooth_sco" to 2,
    "builtin_speaker" to 3,
    "builtin_earpiece" to 4,
    "other" to 5,
    "unknown" to 6
  )

  fun resolve(context: Context): OutputRouteRecord {
    val record = OutputRouteRecord()

    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
      ?: return record

    // The sample rate is filled in before device enumeration, so it is set even when no output
    // device is found.
    record.mixerSampleRate = readMixerSampleRate(audioManager)

    // If listing devices throws, the empty array leaves the type "unknown" and the name "Unknown".
    val devices = try {
      audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
    } catch (_: Throwable) {
      emptyArray()
    }

    var bestDevice: AudioDeviceInfo? = null
    var bestType = "unknown"
    // Starting at Int.MAX_VALUE lets the first device always win the first comparison.
    var bestPriority = Int.MAX_VALUE

    for (dev in devices) {
      val type = mapDeviceType(dev.type)
      val priority = TYPE_PRIORITY[type] ?: 5
      // The strict comparison means a tie keeps the earlier device. Example: speaker (3), then USB
      // (0), then a second USB device gives the first USB device.
      if (priority < bestPriority) {
        bestPriority = priority
        bestDevice = dev
        bestType = type
      }
    }

    record.type = bestType
    record.name = bestDevice?.let { deviceName(it, bestType) } ?: "Unknown"
    return record
  }

  private fun readMixerSampleRate(audioManager: AudioManager): Int {
    try {
      // The property comes back as a string; a missing or non-numeric value falls through to
      // 48000.
      val raw = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
      if (raw != null) {
        val parsed = raw.toIntOrNull()
        if (parsed != null) return parsed
      }
    } catch (_: Throwable) {
      // fall through to default
    }

    return 48000
  }

  private fun deviceName(device: AudioDeviceInfo, type: String): String {
    val productName = try {
      device.productName?.toString()?.trim()
    } catch (_: Throwable) {
      null
    }
    // Example: a USB DAC reporting a blank product name is shown as "USB Audio".
    return if (productName.isNullOrBlank()) typeLabel(type) else productName
  }

  private fun typeLabel(type: String): String =
    when (type) {
      "usb" -> "USB Audio"
      "builtin_speaker" -> "Speaker"
      "builtin_earpiece" -> "Earpiece"
      "wired_headphones" -> "Wired Headphones"
      "wired_headset" -> "Wired Headset"
      "bluetooth_a2dp" -> "Bluetooth"
      "bluetooth_sco" -> "Bluetooth (Call)"
      else -> "Unknown"
    }

  fun mapDeviceType(deviceType: Int): String =
    when (deviceType) {
      AudioDeviceInfo.TYPE_USB_DEVICE,
      AudioDeviceInfo.TYPE_USB_HEADSET,
      AudioDeviceInfo.TYPE_USB_ACCESSORY -> "usb"
      // The "safe" speaker variant shares the speaker key, so it gets the same priority and label.
      AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE -> "builtin_speaker"
      AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "builtin_earpiece"
      AudioDeviceInfo.TYPE_WIRED_HEADSET -> "wired_headset"
      AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired_headphones"
      AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "bluetooth_a2dp"
      AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetooth_sco"
      AudioDeviceInfo.TYPE_UNKNOWN -> "unknown"
      else -> "other"
    }
}
