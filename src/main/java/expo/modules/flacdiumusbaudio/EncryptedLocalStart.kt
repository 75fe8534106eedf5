package expo.modules.flacdiumusbaudio

/**
 * Forwards all five arguments to startEncryptedLocal unchanged and in the same order.
 */
internal suspend fun startEncryptedLocalStream(
  module: FlacdiumUsbAudioModule,
  firstText: String,
  secondText: String,
  third: Int,
  fourth: Int,
  fifth: Int,
): Any? =
  UsbBitPerfectPlayer.startEncryptedLocal(module.requireContext(), firstText, secondText, third, fourth, fifth)
