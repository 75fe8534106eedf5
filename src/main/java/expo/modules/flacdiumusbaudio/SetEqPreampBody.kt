/*
 * Passes the first argument, cast to Double, to the equalizer's preamp setter.
 */
package expo.modules.flacdiumusbaudio

class SetEqPreampBody : (Array<Any?>) -> Any? {
  override operator fun invoke(args: Array<Any?>): Any? = FlacdiumAudioMultibandEq.setPreamp(args[0] as Double)
}
