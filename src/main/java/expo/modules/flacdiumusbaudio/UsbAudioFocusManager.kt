/*
 * Holds process-wide audio-focus state for playback. request() asks for full media focus and
 * remembers the AudioManager and, on API 26+, the request object, because abandon() needs them to
 * release focus. Focus changes arrive through one shared listener, which forwards them to the
 * onLoss and onGain callbacks set by the caller.
 */
@file:JvmName("UsbAudioFocusManagerKt")

package expo.modules.flacdiumusbaudio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.util.Log

/**
 * Internal so other files in the module can log under the same tag.
 */
internal const val FOCUS_LOG_TAG = "FlacdiumIsoPlayer"

/**
 * Android audio-focus yonetimi: API 26+ icin AudioFocusRequest, daha eski
 * surumler icin legacy requestAudioFocus. LOSS, LOSS_TRANSIENT ve
 * LOSS_TRANSIENT_CAN_DUCK onLoss'u, GAIN onGain'i tetikler.
 */
internal object UsbAudioFocusManager {
  /**
   * Set by request and cleared by abandon; abandon does nothing if request never ran or the audio
   * service was missing.
   */
  private var audioManager: AudioManager? = null
  private var focusRequest: AudioFocusRequest? = null

  /**
   * Volatile so a callback set on one thread is seen when the listener fires on another.
   */
  @Volatile var onLoss: (() -> Unit)? = null
  @Volatile var onGain: (() -> Unit)? = null

  private val listener = AudioManager.OnAudioFocusChangeListener { change ->
    Log.i(FOCUS_LOG_TAG, "audio-focus change=$change")
    when (change) {
      // Ducking is treated as a loss. This matches setWillPauseWhenDucked(true), which makes the
      // system report ducking to the app instead of lowering the volume itself.
      AudioManager.AUDIOFOCUS_LOSS,
      AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
      AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> onLoss?.invoke()
      AudioManager.AUDIOFOCUS_GAIN -> onGain?.invoke()
      else -> Unit
    }
  }

  fun request(context: Context): Boolean {
    // Returns false without requesting anything when the audio service is unavailable.
    val mgr = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
    audioManager = mgr
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(buildAudioAttributes())
        .setWillPauseWhenDucked(true)
        .setOnAudioFocusChangeListener(listener)
        .build()
      focusRequest = req
      // Only an immediate grant counts as true; any other result returns false.
      val result = mgr.requestAudioFocus(req)
      val granted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
      Log.i(FOCUS_LOG_TAG, "audio-focus request granted=$granted")
      granted
    } else {
      // The legacy API ties focus to the listener, so abandon passes this same listener instance
      // to release it.
      @Suppress("DEPRECATION")
      val result = mgr.requestAudioFocus(
        listener,
        AudioManager.STREAM_MUSIC,
        AudioManager.AUDIOFOCUS_GAIN,
      )
      val granted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
      Log.i(FOCUS_LOG_TAG, "audio-focus request granted=$granted")
      granted
    }
  }

  fun abandon() {
    val mgr = audioManager ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Must be given the same request object that was used to request focus, which is why it is
      // kept in a field.
      focusRequest?.let { mgr.abandonAudioFocusRequest(it) }
      focusRequest = null
    } else {
      @Suppress("DEPRECATION")
      mgr.abandonAudioFocus(listener)
    }
    audioManager = null
  }

  private fun buildAudioAttributes(): AudioAttributes {
    return AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_MEDIA)
      .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
      .build()
  }
}
