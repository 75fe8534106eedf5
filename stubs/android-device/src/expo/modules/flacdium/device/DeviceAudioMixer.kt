// Stand-in for a piece of the device: the audio mixer's API 34 mixer attributes, which
// Robolectric's AudioManager lacks. Registered in robolectric.properties in place of
// ShadowAudioManager, whose members it keeps. It offers the attributes given for a device and
// keeps the preferred one per usage and device.
package expo.modules.flacdium.device

import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioMixerAttributes
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager

@Implements(AudioManager::class)
class DeviceAudioMixer : ShadowAudioManager() {
  private val offered = mutableMapOf<Int, List<AudioMixerAttributes>>()
  private val preferred = mutableMapOf<Pair<Int, Int>, AudioMixerAttributes>()

  fun offer(device: AudioDeviceInfo, attributes: List<AudioMixerAttributes>) {
    offered[device.id] = attributes
  }

  @Implementation(minSdk = 34)
  protected fun getSupportedMixerAttributes(device: AudioDeviceInfo): List<AudioMixerAttributes> =
    offered[device.id].orEmpty()

  /** Refuses attributes the device does not offer. */
  @Implementation(minSdk = 34)
  protected fun setPreferredMixerAttributes(attributes: AudioAttributes, device: AudioDeviceInfo, mixerAttributes: AudioMixerAttributes): Boolean {
    if (mixerAttributes !in getSupportedMixerAttributes(device)) return false
    preferred[attributes.usage to device.id] = mixerAttributes
    return true
  }

  @Implementation(minSdk = 34)
  protected fun getPreferredMixerAttributes(attributes: AudioAttributes, device: AudioDeviceInfo): AudioMixerAttributes? =
    preferred[attributes.usage to device.id]

  /** False when nothing was preferred for that usage on that device. */
  @Implementation(minSdk = 34)
  protected fun clearPreferredMixerAttributes(attributes: AudioAttributes, device: AudioDeviceInfo): Boolean =
    preferred.remove(attributes.usage to device.id) != null
}
