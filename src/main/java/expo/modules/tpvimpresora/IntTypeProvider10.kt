/*
 * Supplies the reflected Kotlin type of Int each time it is invoked.
 */
package expo.modules.tpvimpresora

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object IntTypeProvider10 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
