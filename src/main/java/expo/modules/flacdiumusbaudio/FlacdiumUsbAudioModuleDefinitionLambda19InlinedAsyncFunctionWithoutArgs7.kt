package expo.modules.flacdiumusbaudio

class FlacdiumUsbAudioModuleDefinitionLambda19InlinedAsyncFunctionWithoutArgs7 : (Array<Any?>) -> Any? {
  /**
   * args is never read, so any argument count is accepted here.
   */
  override operator fun invoke(args: Array<Any?>): Any? = FlacdiumAudioMultibandEq.isSupported()
}
