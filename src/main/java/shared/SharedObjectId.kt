/*
 * Wraps an integer id and looks up the shared object with that id in the runtime's shared object
 * registry, returning it as is or converting it to a strong or weak JavaScript object.
 */
package shared

import expo.modules.kotlin.jni.JavaScriptObject
import expo.modules.kotlin.jni.JavaScriptWeakObject
import expo.modules.kotlin.sharedobjects.SharedObject
import jsruntime.JsRuntime

@JvmInline
internal value class SharedObjectId(val value: Int) {
  fun getJsObject(runtime: JsRuntime): JavaScriptObject? {
    // When the registry has no object for this id, the result is null and no conversion is
    // attempted.
    return getSharedObject(runtime)
      ?.let {
        runtime.sharedObjectRegistry.toJsObject(it)
      }
  }

  fun resolveSharedObject(runtime: JsRuntime): SharedObject? {
    return runtime.sharedObjectRegistry.resolveSharedObject(value)
  }

  fun getSharedObject(runtime: JsRuntime): SharedObject? {
    return runtime.sharedObjectRegistry.getSharedObject(value)
  }

  fun getJsWeakObject(runtime: JsRuntime): JavaScriptWeakObject? {
    return getSharedObject(runtime)
      ?.let {
        runtime.sharedObjectRegistry.toJsWeakObject(it)
      }
  }
}
