/*
 * Reports whether a class is SharedObject or a subclass of it.
 */
package shared

import expo.modules.kotlin.sharedobjects.SharedObject
import kotlin.reflect.KClass

internal fun KClass<*>.isSharedObjectType(): Boolean {
  return SharedObject::class.java.isAssignableFrom(this.java)
}
