/*
 * Relays a no-argument callback to the module's bit-perfect interrupted event sender.
 */
package expo.modules.flacdiumusbaudio

class BitPerfectInterruptedCallback(private val module: FlacdiumUsbAudioModule) : () -> Unit {
  override fun invoke() {
    module.sendBitPerfectInterruptedEvent()
  }
}
