/*
 * Supplies the reflected String type for the encrypted playback key argument.
 */
package expo.modules.flacdiumusbaudio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StartBitPerfectEncryptedKeyArgType : () -> KType {
  override operator fun invoke() = typeOf<String>()
}
