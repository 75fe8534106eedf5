/*
 * A suspending body that ignores its scope and arguments and returns the interface claim probe's
 * result for the module's context.
 */
package expo.modules.flacdiumusbaudio

import kotlinx.coroutines.CoroutineScope

class ProbeInterfaceClaimBody(private val module: FlacdiumUsbAudioModule) : suspend (CoroutineScope, Array<Any?>) -> Any? {
  override suspend operator fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? {
    return UsbAudioInterfaceClaimProbe.probe(module.requireContext())
  }
}
