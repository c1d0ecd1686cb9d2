/*
 * Supplies the reflected Kotlin type of the Expo Promise each time it is invoked.
 */
package expo.modules.tpvimpresora

import expo.modules.kotlin.Promise

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object PromiseReturnType11 : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
