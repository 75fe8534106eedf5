/*
 * Ignores its arguments, stops the USB bit-perfect player and returns its result.
 */
package expo.modules.flacdiumusbaudio

class StopBitPerfectBody : (Array<Any?>) -> Any? {
  override operator fun invoke(args: Array<Any?>): Any? = UsbBitPerfectPlayer.stop()
}
