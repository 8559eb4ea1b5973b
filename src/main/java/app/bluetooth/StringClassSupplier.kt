/*
 * Singleton no-argument function that returns String::class on every call.
 */
package app.bluetooth

import kotlin.reflect.KClass

object StringClassSupplier : () -> KClass<*> {
  override fun invoke(): KClass<*> = String::class
}
