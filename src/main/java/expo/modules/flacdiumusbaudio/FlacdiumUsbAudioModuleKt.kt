@file:JvmName("FlacdiumUsbAudioModuleKt")

package expo.modules.flacdiumusbaudio

/**
 * The autorun helpers log with the same text as a literal, so change those together with this tag.
 */
private const val PROBE_LOG_TAG = "FlacdiumUsbProbe"
