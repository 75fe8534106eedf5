/*
 * Passes the first argument, cast to List<Double>, to the equalizer's band setter.
 */
package expo.modules.flacdiumusbaudio

class SetEqBandsBody : (Array<Any?>) -> Any? {
  override operator fun invoke(args: Array<Any?>): Any? = FlacdiumAudioMultibandEq.setBands(args[0] as List<Double>)
}
