/*
 * Starts local-file bit-perfect playback with the module's context and returns the player's
 * result.
 */
package expo.modules.flacdiumusbaudio

import kotlinx.coroutines.CoroutineScope

class StartBitPerfectLocalBody(private val module: FlacdiumUsbAudioModule) : suspend (CoroutineScope, Array<Any?>) -> Any? {
  override suspend operator fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? {
    // The argument order is one String and then three Ints; a mismatch throws ClassCastException.
    return UsbBitPerfectPlayer.startLocalFile(module.requireContext(), args[0] as String, args[1] as Int, args[2] as Int, args[3] as Int)
  }
}
