package expo.modules.flacdiumusbaudio

/**
 * Arguments reach UsbBitPerfectPlayer.start in this order, and its string result is returned as
 * is.
 */
internal suspend fun startStreamFromModule(
  module: FlacdiumUsbAudioModule,
  path: String,
  first: Int,
  second: Int,
  third: Int,
): String =
  UsbBitPerfectPlayer.start(module.requireContext(), path, first, second, third)
