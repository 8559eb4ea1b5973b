/*
 * Resolves an id to a SharedRef by reusing the shared object converter, then checks the result
 * against the declared type before returning it. When SharedRef itself is declared, the check uses
 * its first type argument instead of the ref's own class. When a subclass is declared, the ref's
 * class must be assignable to it. b and c forward to the inner converter.
 */
package shared

import app.reflect.types.TypeArgumentProvider
import app.reflect.types.TypeInfo
import app.reflect.types.TypeNode
import expo.modules.kotlin.exception.q_2
import expo.modules.kotlin.jni.ExpectedType
import expo.modules.kotlin.sharedobjects.SharedObject
import expo.modules.kotlin.sharedobjects.SharedRef
import expo.modules.kotlin.types.y_2
import modules.ModuleContext

/**
 * A type converter for [SharedRef] and its subclasses.
 */
internal class SharedRefTypeConverter(private val typeDescriptor: TypeNode) : y_2<SharedRef<*>>() {
  private val objectConverter = SharedObjectTypeConverter<SharedObject>(typeDescriptor)

  private fun matchesRef(arg: SharedRef<*>): Boolean {
    // In case the argument type is [SharedRef], we want to check the type argument instead
    return if (typeDescriptor.typeInfo.jClass == SharedRef::class.java) {
      val params = when (typeDescriptor.typeInfo) {
        is TypeInfo.SimpleType -> emptyList()
        is TypeInfo.ParameterizedType -> typeDescriptor.typeInfo.params
          .mapIndexed { index, param ->
            TypeNode(
              param,
              TypeArgumentProvider(typeDescriptor, index)
            )
          }
        TypeInfo.StarType -> emptyList()
      }
      // first() throws NoSuchElementException when there are no type arguments, as with a simple
      // or star type.
      val expectedRefType = params.first()
      if (expectedRefType.typeInfo == TypeInfo.StarType) {
        // `SharedRef<*>` is acceptable
        return true
      }
      // Checks the class of the value returned by c0() on the ref against the declared argument.
      expectedRefType.typeInfo.jClass.isAssignableFrom(arg.c0().javaClass)
    } else {
      typeDescriptor.typeInfo.jClass.isAssignableFrom(arg.javaClass)
    }
  }

  override fun b(): Boolean {
    return objectConverter.b()
  }

  override fun c(): ExpectedType {
    return objectConverter.c()
  }

  override fun d(value: Any, context: ModuleContext?, optional: Boolean): SharedRef<*> {
    return objectConverter.a(value, context, optional).let {
      // This cast throws ClassCastException if the resolved object is not a SharedRef.
      it as SharedRef<*>
      if (!matchesRef(it)) {
        // Reports the declared type together with the actual class of the ref.
        throw q_2(typeDescriptor, it.javaClass)
      }
      it
    }
  }
}
