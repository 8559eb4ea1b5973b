/*
 * Returns the same String::class each time it is called, as one shared object.
 */
package app.bluetooth

import kotlin.reflect.KClass

object StringTypeSupplier : () -> KClass<*> {
  override fun invoke(): KClass<*> = String::class
}
