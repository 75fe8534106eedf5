/*
 * Starts URL playback using the module's context and returns the player's string result unchanged.
 */
package expo.modules.flacdiumusbaudio

internal suspend fun startStreamFromModule(
  module: FlacdiumUsbAudioModule,
  url: String,
  sampleRate: Int,
  bitsPerSample: Int,
  channels: Int,
): String =
  UsbBitPerfectPlayer.start(module.requireContext(), url, sampleRate, bitsPerSample, channels)
