/*
 * Supplies the reflected Boolean type for the framework bit-perfect enabled argument.
 */
package expo.modules.flacdiumusbaudio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SetFrameworkBitPerfectEnabledArgType : () -> KType {
  override operator fun invoke() = typeOf<Boolean>()
}
