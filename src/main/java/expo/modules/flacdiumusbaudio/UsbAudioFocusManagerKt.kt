@file:JvmName("UsbAudioFocusManagerKt")

package expo.modules.flacdiumusbaudio

/**
 * Shared log tag for audio-focus messages; the JvmName fixes the Java-facing class name.
 */
internal const val FOCUS_LOG_TAG = "FlacdiumIsoPlayer"
