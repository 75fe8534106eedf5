/*
 * A function object that returns the reflected type of String on every call.
 */
package expo.modules.flacdiumusbaudio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object StartBitPerfectUrlArgType : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
