package expo.modules.flacdiumusbaudio

import expo.modules.kotlin.Promise

class SetEqEnabledPromiseBody : (Array<Any?>, Promise) -> Unit {
  // Variant with a promise argument: the value is args[0], as in the variant without one.
  override operator fun invoke(args: Array<Any?>, promise: Promise) {
    FlacdiumAudioMultibandEq.setEnabled(args[0] as Boolean)
  }
}
