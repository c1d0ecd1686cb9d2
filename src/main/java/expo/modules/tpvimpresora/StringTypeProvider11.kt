/*
 * Supplies the reflected Kotlin type of String each time it is invoked.
 */
package expo.modules.tpvimpresora

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object StringTypeProvider11 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
