/*
 * Reports whether a class is SharedRef or a subclass of it.
 */
package shared

import expo.modules.kotlin.sharedobjects.SharedRef
import kotlin.reflect.KClass

internal fun KClass<*>.isSharedRefType(): Boolean {
  return SharedRef::class.java.isAssignableFrom(this.java)
}
