/*
 * Supplies the reflected List<Double> type for the equalizer bands argument.
 */
package expo.modules.flacdiumusbaudio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SetEqBandsArgType : () -> KType {
  override operator fun invoke() = typeOf<List<Double>>()
}
