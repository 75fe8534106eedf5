@file:JvmName("UsbBitPerfectPlayerKt")

package expo.modules.flacdiumusbaudio

/**
 * Private tag, so it does not clash with the probe's tag.
 */
private const val LOG_TAG = "FlacdiumIsoPlayer"
