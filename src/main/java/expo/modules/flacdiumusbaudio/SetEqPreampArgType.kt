/*
 * Supplies the reflected Double type for the equalizer preamp argument.
 */
package expo.modules.flacdiumusbaudio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SetEqPreampArgType : () -> KType {
  override operator fun invoke() = typeOf<Double>()
}
