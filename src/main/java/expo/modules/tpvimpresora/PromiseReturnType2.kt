/*
 * Supplies the reflected Kotlin type of Expo's Promise on each call.
 */
package expo.modules.tpvimpresora

import expo.modules.kotlin.Promise

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object PromiseReturnType2 : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
