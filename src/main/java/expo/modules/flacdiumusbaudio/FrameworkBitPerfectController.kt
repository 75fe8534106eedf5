/*
 * Turns the Android 14 (API 34) framework bit-perfect mixer preference on or off for the first USB
 * output device and reports the outcome as a FrameworkBitPerfectResultRecord. setEnabled checks
 * the SDK level, gets the AudioManager and looks up the USB device. It then either clears the
 * preferred mixer attributes or passes the device to applyBitPerfect, which picks a bit-perfect
 * mixer attribute and sets it. Failures thrown inside that try block come back as an "error:"
 * status instead of propagating. The only shared state is the fixed media-usage AudioAttributes
 * used by both the set and clear calls.
 */
package expo.modules.flacdiumusbaudio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioMixerAttributes
import android.os.Build
import androidx.annotation.RequiresApi

object FrameworkBitPerfectController {
  /**
   * Both the set and the clear calls use this same usage, so clearing removes exactly the
   * preference that applyBitPerfect installed for media playback.
   */
  private val mediaUsageAttributes =
    AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_MEDIA)
      .build()

  /**
   * Reports "framework" when the platform mixer API exists (API 34+), otherwise "native-ndk",
   * matching the SDK gate in setEnabled.
   */
  fun strategy(): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      "framework"
    } else {
      "native-ndk"
    }

  /**
   * A sampleRate of 0 or below means no rate preference, and applyBitPerfect then takes the first
   * bit-perfect attribute.
   */
  fun setEnabled(context: Context, enabled: Boolean, sampleRate: Int = 0): FrameworkBitPerfectResultRecord {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      return record(status = "unsupported-os", bitPerfectAvailable = false, applied = false)
    }

    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
      ?: return record(status = "no-audio-manager", bitPerfectAvailable = false, applied = false)

    // The device is looked up before branching because both enabling and disabling are keyed to a
    // specific device.
    val device = findUsbOutputDevice(audioManager)
    return try {
      if (!enabled) {
        if (device == null) {
          return record(status = "cleared-no-device", bitPerfectAvailable = false, applied = false)
        }
        // applied carries the platform's boolean result, so "cleared" with applied=false means the
        // call ran but reported no success.
        val cleared = audioManager.clearPreferredMixerAttributes(mediaUsageAttributes, device)
        return record(
          status = "cleared",
          bitPerfectAvailable = false,
          applied = cleared
        )
      }

      if (device == null) {
        return record(status = "no-usb-device", bitPerfectAvailable = false, applied = false)
      }
      applyBitPerfect(audioManager, device, sampleRate)
    } catch (error: Throwable) {
      record(status = "error:${error.message}", bitPerfectAvailable = false, applied = false)
    }
  }

  @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
  private fun applyBitPerfect(
    audioManager: AudioManager,
    device: AudioDeviceInfo,
    sampleRate: Int
  ): FrameworkBitPerfectResultRecord {
    // Keeps only bit-perfect mixer behaviours; an empty list is turned into null, so a null result
    // and an empty result both end as "bit-perfect-unavailable".
    val supported = audioManager.getSupportedMixerAttributes(device)
      ?.filter { it.mixerBehavior == AudioMixerAttributes.MIXER_BEHAVIOR_BIT_PERFECT }
      ?.takeIf { it.isNotEmpty() }

    if (supported == null) {
      return record(status = "bit-perfect-unavailable", bitPerfectAvailable = false, applied = false)
    }

    // prefer the attribute whose sample rate matches the requested one;
    // otherwise fall back to the first bit-perfect attribute.
    val exact = if (sampleRate > 0) supported.firstOrNull { it.format.sampleRate == sampleRate } else null
    val chosen = exact ?: supported.first()

    val applied = audioManager.setPreferredMixerAttributes(mediaUsageAttributes, device, chosen)
    // Example: a request for 96000 with only 44100 and 48000 supported, and a successful set,
    // gives "applied-rate-mismatch-fallback"; with sampleRate 0 the suffix is never added.
    val status = (if (applied) "applied" else "apply-failed") +
      if (exact == null && sampleRate > 0) "-rate-mismatch-fallback" else ""
    return record(status = status, bitPerfectAvailable = true, applied = applied)
  }

  /**
   * Returns the first USB-type output in getDevices order, or null when none is connected.
   */
  private fun findUsbOutputDevice(audioManager: AudioManager): AudioDeviceInfo? =
    audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
      .firstOrNull(::isUsbOutputDevice)

  private fun isUsbOutputDevice(device: AudioDeviceInfo): Boolean =
    when (device.type) {
      AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET -> true
      AudioDeviceInfo.TYPE_USB_ACCESSORY -> true
      else -> false
    }

  /**
   * Builds the result through the record's mutable fields, since Record subclasses here have no
   * constructor parameters.
   */
  private fun record(
    status: String,
    bitPerfectAvailable: Boolean,
    applied: Boolean
  ): FrameworkBitPerfectResultRecord =
    FrameworkBitPerfectResultRecord().apply {
      this.status = status
      this.bitPerfectAvailable = bitPerfectAvailable
      this.applied = applied
    }
}
