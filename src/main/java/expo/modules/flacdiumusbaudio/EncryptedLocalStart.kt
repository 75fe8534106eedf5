/*
 * Starts encrypted local playback by passing the module's context and all arguments unchanged to
 * the player.
 */
package expo.modules.flacdiumusbaudio

internal suspend fun startEncryptedLocalStream(
  module: FlacdiumUsbAudioModule,
  uri: String,
  key: String,
  sampleRate: Int,
  bitsPerSample: Int,
  channels: Int,
): String =
  UsbBitPerfectPlayer.startEncryptedLocal(module.requireContext(), uri, key, sampleRate, bitsPerSample, channels)
