/*
 * Ignores its arguments and returns the framework bit-perfect controller's strategy value.
 */
package expo.modules.flacdiumusbaudio

class GetBitPerfectStrategyBody : (Array<Any?>) -> Any? {
  override operator fun invoke(args: Array<Any?>): Any? = FrameworkBitPerfectController.strategy()
}
