/*
 * A function object that returns the reflected type of Int on every call.
 */
package expo.modules.flacdiumusbaudio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object StartBitPerfectBitsPerSampleArgType : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
