package expo.modules.flacdiumusbaudio

import expo.modules.kotlin.Promise

class FlacdiumUsbAudioModuleDefinitionLambda19InlinedAsyncFunction10 : (Array<Any?>, Promise) -> Unit {
  // Variant for a lone promise argument: the promise itself is passed on as the value.
  override operator fun invoke(args: Array<Any?>, promise: Promise) {
    FlacdiumAudioMultibandEq.setPreamp(promise as Double)
  }
}
