// Stand-in for the Expo modules core's host side (what the JS runtime would do; not here):
// installs modules on an AppContext over the Android application, runs OnCreate, calls functions
// by name with JS-like values, awaits their results, collects events and runs OnDestroy.
package expo.modules.kotlin.host

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.OnActivityResultPayload
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass
import kotlin.reflect.KType

/** An event as JS would receive it. */
data class HostEvent(val module: String, val name: String, val body: Map<String, Any?>?)

/**
 * [idle] runs while a caller waits for an async result: under Robolectric it lets the paused main
 * looper run what was posted to it.
 */
class ExpoHost(application: Context, private val idle: () -> Unit = {}) {
  val reactContext = ReactContext(application)
  val events = CopyOnWriteArrayList<HostEvent>()
  val appContext = AppContext(reactContext) { module, name, body -> events += HostEvent(module, name, body) }

  fun events(name: String): List<Map<String, Any?>?> = events.filter { it.name == name }.map { it.body }

  fun <M : Module> install(module: M): InstalledModule<M> {
    module.appContext = appContext
    val definition = module.definition()
    module.installedName = definition.name
    definition.onCreate.forEach { it() }
    return InstalledModule(module, definition, idle)
  }
}

class InstalledModule<M : Module>(
  val module: M,
  val definition: ModuleDefinitionData,
  private val idle: () -> Unit
) {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val main = Handler(Looper.getMainLooper())

  /** Calls a function and waits for its result; a rejection is thrown as its CodedException. */
  fun call(name: String, vararg args: Any?): Any? = start(name, *args).await()

  /** Calls a function without waiting. */
  fun start(name: String, vararg args: Any?): PendingCall {
    val function = definition.functions[name] ?: throw IllegalArgumentException("no function $name")
    val call = PendingCall(idle)
    val values = arrayOfNulls<Any?>(function.parameterTypes.size)
    var next = 0
    var takesPromise = false
    try {
      function.parameterTypes.forEachIndexed { i, type ->
        if (type.classifier == Promise::class) {
          values[i] = call
          takesPromise = true
        } else {
          // Arguments past the declared parameters are silently dropped here, whereas Expo rejects
          // a call that passes more arguments than the function declares.
          values[i] = JsValues.convert(args.getOrNull(next++), type)
        }
      }
    } catch (e: Exception) {
      call.reject(CodedException("ERR_ARGUMENT_CAST", e.message, e))
      return call
    }
    val run: suspend () -> Unit = {
      try {
        val result = function.body(values)
        if (!takesPromise) call.resolve(result)
      } catch (e: CodedException) {
        call.reject(e)
      } catch (e: Throwable) {
        call.reject(CodedException("ERR_UNEXPECTED", e.message, e))
      }
    }
    when {
      !function.async -> kotlinx.coroutines.runBlocking { run() }
      function.queue == Queues.MAIN -> main.post { scope.launch(Dispatchers.Unconfined) { run() } }
      else -> scope.launch { run() }
    }
    return call
  }

  fun activityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    definition.onActivityResult.forEach { it(activity, payload) }
  }

  fun destroy() {
    definition.onDestroy.forEach { it() }
    scope.cancel()
  }
}

/** The promise of one call, as JS holds it. */
class PendingCall(private val idle: () -> Unit) : Promise {
  @Volatile private var settled = false
  @Volatile private var value: Any? = null
  @Volatile private var error: CodedException? = null

  val isSettled: Boolean get() = settled

  override fun resolve(value: Any?) = settle(value, null)
  override fun reject(exception: CodedException) = settle(null, exception)

  @Synchronized
  private fun settle(value: Any?, error: CodedException?) {
    if (settled) return
    this.value = value
    this.error = error
    settled = true
  }

  fun await(timeoutMs: Long = 20_000): Any? {
    val end = System.currentTimeMillis() + timeoutMs
    while (!settled) {
      if (System.currentTimeMillis() > end) throw IllegalStateException("no result within $timeoutMs ms")
      idle()
      if (!settled) Thread.sleep(2)
    }
    error?.let { throw it }
    return value
  }
}

/** Turns JS-like values (numbers as Double, maps for objects) into the declared Kotlin types. */
object JsValues {
  fun convert(value: Any?, type: KType): Any? {
    if (value == null) {
      if (type.isMarkedNullable) return null
      throw IllegalArgumentException("null given for $type")
    }
    val kClass = type.classifier as? KClass<*> ?: return value
    return when {
      kClass == Int::class -> (value as Number).toInt()
      kClass == Double::class -> (value as Number).toDouble()
      kClass == Boolean::class -> value as Boolean
      kClass == String::class -> value as String
      kClass == List::class -> {
        val element = type.arguments.firstOrNull()?.type
        (value as List<*>).map { if (element != null) convert(it, element) else it }
      }
      kClass == Map::class -> {
        val element = type.arguments.getOrNull(1)?.type
        (value as Map<*, *>).mapValues { (_, v) -> if (element != null) convert(v, element) else v }
      }
      Record::class.java.isAssignableFrom(kClass.java) && value is Map<*, *> -> record(kClass.java, value)
      else -> value
    }
  }

  private fun record(type: Class<*>, values: Map<*, *>): Any {
    val record = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    var cls: Class<*>? = type
    while (cls != null && cls != Any::class.java) {
      for (field in cls.declaredFields) {
        if (!field.isAnnotationPresent(Field::class.java) || !values.containsKey(field.name)) continue
        field.isAccessible = true
        // Only Int and Double fields are converted here; a nested record, list or map is set
        // exactly as given, unlike Expo's converters, which turn such a field into its declared
        // Kotlin type.
        field.set(record, plain(values[field.name], field.type))
      }
      cls = cls.superclass
    }
    return record
  }

  private fun plain(value: Any?, type: Class<*>): Any? = when {
    value == null -> null
    type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
    type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
    else -> value
  }
}
