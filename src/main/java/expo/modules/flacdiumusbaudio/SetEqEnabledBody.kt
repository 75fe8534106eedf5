/*
 * Passes the first argument, cast to Boolean, to the equalizer's enable setter.
 */
package expo.modules.flacdiumusbaudio

class SetEqEnabledBody : (Array<Any?>) -> Any? {
  override operator fun invoke(args: Array<Any?>): Any? = FlacdiumAudioMultibandEq.setEnabled(args[0] as Boolean)
}
