package shared

import expo.modules.kotlin.jni.JavaScriptObject

/**
 * Holds at most one JS object per native class; registering the same class again replaces the
 * earlier entry.
 */
internal class JsObjectRegistry {
  private val objects = mutableMapOf<Class<out Any>, JavaScriptObject>()

  fun register(native: Class<out Any>, js: JavaScriptObject) {
    // Unregister the class when the JS object invokes the callback, unless a newer object has
    // replaced it since
    js.d {
      if (objects[native] === js) unregister(native)
    }
    objects[native] = js
  }

  private fun unregister(nativeClass: Class<out Any>) {
    objects.remove(nativeClass)
  }

  operator fun get(native: Class<out Any>): JavaScriptObject? {
    return objects[native]
  }
}
