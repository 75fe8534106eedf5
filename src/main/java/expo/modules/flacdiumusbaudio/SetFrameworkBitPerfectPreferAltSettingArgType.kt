/*
 * Supplies the reflected Int type for the framework bit-perfect PreferAltSetting argument.
 */
package expo.modules.flacdiumusbaudio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SetFrameworkBitPerfectPreferAltSettingArgType : () -> KType {
  override operator fun invoke() = typeOf<Int>()
}
