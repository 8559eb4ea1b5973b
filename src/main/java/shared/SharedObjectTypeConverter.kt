/*
 * Converts an incoming id, either a raw Int or a React Native Dynamic, into the shared object that
 * the runtime registry resolves for it, cast to the requested type.
 */
package shared

import app.reflect.types.TypeNode
import com.facebook.react.bridge.Dynamic
import expo.modules.kotlin.exception.e_2
import expo.modules.kotlin.jni.ExpectedType
import expo.modules.kotlin.sharedobjects.SharedObject
import expo.modules.kotlin.types.y_2
import jsvalue.ValueKind
import modules.ModuleContext

/**
 * A type converter for types inheriting from the [SharedObject].
 */
internal class SharedObjectTypeConverter<T : SharedObject>(private val typeDescriptor: TypeNode) : y_2<T>() {

  override fun b(): Boolean {
    return false
  }

  override fun c(): ExpectedType {
    return ExpectedType(ValueKind.SHARED_OBJECT_ID, ValueKind.INT)
  }

  @Suppress("UNCHECKED_CAST")
  override fun d(value: Any, context: ModuleContext?, optional: Boolean): T {
    val nativeObjectId = SharedObjectId(
      when (value) {
        is Dynamic -> value.asInt()
        else -> value as Int
      }
    )
    // The runtime is reached only through the module context, so a missing context throws.
    val moduleContext = context ?: throw e_2()
    // Because of type erasure the cast to T is unchecked, so a wrong type shows up only where the
    // result is used.
    return nativeObjectId.resolveSharedObject(moduleContext.runtime) as T
  }
}
