/*
 * Watches for audio output and USB device changes and reports each one through the single
 * onChanged callback, which carries no event details. start registers an AudioDeviceCallback on
 * the main looper and a broadcast receiver for USB attach and detach, and it remembers the context
 * so stop can unregister both. start calls stop first, so calling it twice leaves one set of
 * registrations. A registration that throws is swallowed, and that source then stays inactive.
 */
package expo.modules.flacdiumusbaudio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper

class AudioDeviceChangeWatcher(
  private val onChanged: () -> Unit,
) {

  private var audioDeviceCallback: AudioDeviceCallback? = null
  private var usbReceiver: BroadcastReceiver? = null
  private var registeredContext: Context? = null

  fun start(context: Context) {
    stop()

    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    if (audioManager != null) {
      val callback =
        object : AudioDeviceCallback() {
          override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            onChanged()
          }

          override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            onChanged()
          }
        }
      try {
        audioManager.registerAudioDeviceCallback(callback, Handler(Looper.getMainLooper()))
        // Stored only after registration succeeds, so stop never tries to unregister a callback
        // that was not registered.
        audioDeviceCallback = callback
      } catch (_: Throwable) {
      }
    }

    val receiver =
      object : BroadcastReceiver() {
        override fun onReceive(unusedContext: Context?, intent: Intent?) {
          onChanged()
        }
      }
    try {
      val filter =
        IntentFilter().apply {
          addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
          addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
      // From Android 13 the export flag can be passed, and RECEIVER_NOT_EXPORTED keeps other apps
      // from sending broadcasts to this receiver.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
        @Suppress("DEPRECATION")
        context.registerReceiver(receiver, filter)
      }
      usbReceiver = receiver
      registeredContext = context
    } catch (_: Throwable) {
    }
  }

  /**
   * With nothing registered, each branch is skipped and the fields are only reset to null, so
   * repeated calls do nothing further.
   */
  fun stop() {
    audioDeviceCallback?.let { callback ->
      try {
        val audioManager =
          registeredContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        audioManager?.unregisterAudioDeviceCallback(callback)
      } catch (_: Throwable) {
      }
    }
    audioDeviceCallback = null

    usbReceiver?.let {
      try {
        registeredContext?.unregisterReceiver(it)
      } catch (_: Throwable) {
      }
    }
    usbReceiver = null
    registeredContext = null
  }
}
