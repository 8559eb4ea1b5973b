// Stand-in for the Expo modules core (the host that loads these modules; not here): the
// definition DSL a module writes in definition(), and the definition it builds.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

/** One JS function: its parameter types (a Promise among them is handed in, not passed by JS). */
class ModuleFunction(
  val name: String,
  val async: Boolean,
  val parameterTypes: List<KType>,
  val body: suspend (Array<Any?>) -> Any?
) {
  var queue: Queues = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues): ModuleFunction {
    this.queue = queue
    return this
  }
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, ModuleFunction>,
  val onCreate: List<() -> Unit>,
  val onDestroy: List<() -> Unit>,
  val onActivityResult: List<(Activity, OnActivityResultPayload) -> Unit>
)

class AsyncFunctionBuilder(
  @PublishedApi internal val owner: ModuleDefinitionBuilder,
  @PublishedApi internal val name: String
)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = LinkedHashMap<String, ModuleFunction>()
  private val onCreate = ArrayList<() -> Unit>()
  private val onDestroy = ArrayList<() -> Unit>()
  private val onActivityResult = ArrayList<(Activity, OnActivityResultPayload) -> Unit>()

  fun Name(name: String) { this.name = name }
  /** The events a module sends; the host here hands on any event, so the names are not kept. */
  fun Events(vararg names: String) {}
  fun OnCreate(body: () -> Unit) { onCreate += body }
  fun OnDestroy(body: () -> Unit) { onDestroy += body }
  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { onActivityResult += body }

  @PublishedApi
  internal fun add(name: String, async: Boolean, types: List<KType>, body: suspend (Array<Any?>) -> Any?) =
    ModuleFunction(name, async, types, body).also { functions[name] = it }

  internal fun build() = ModuleDefinitionData(name, functions, onCreate, onDestroy, onActivityResult)

  // The functions with arguments are member extensions, so that a body without arguments,
  // `{ ... }`, resolves to the member without ambiguity.
  inline fun <reified R> Function(name: String, noinline body: () -> R) =
    add(name, false, emptyList()) { body() }

  inline fun <reified R, reified P0> ModuleDefinitionBuilder.Function(name: String, noinline body: (P0) -> R) =
    add(name, false, listOf(typeOf<P0>())) { a -> body(a[0] as P0) }

  inline fun <reified R, reified P0, reified P1> ModuleDefinitionBuilder.Function(name: String, noinline body: (P0, P1) -> R) =
    add(name, false, listOf(typeOf<P0>(), typeOf<P1>())) { a -> body(a[0] as P0, a[1] as P1) }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  inline fun <reified R> AsyncFunction(name: String, noinline body: () -> R) =
    add(name, true, emptyList()) { body() }

  inline fun <reified R, reified P0> ModuleDefinitionBuilder.AsyncFunction(name: String, noinline body: (P0) -> R) =
    add(name, true, listOf(typeOf<P0>())) { a -> body(a[0] as P0) }

  inline fun <reified R, reified P0, reified P1> ModuleDefinitionBuilder.AsyncFunction(name: String, noinline body: (P0, P1) -> R) =
    add(name, true, listOf(typeOf<P0>(), typeOf<P1>())) { a -> body(a[0] as P0, a[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> ModuleDefinitionBuilder.AsyncFunction(
    name: String, noinline body: (P0, P1, P2, P3) -> R
  ) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) { a ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3)
  }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6> ModuleDefinitionBuilder.AsyncFunction(
    name: String, noinline body: (P0, P1, P2, P3, P4, P5, P6) -> R
  ) = add(
    name, true,
    listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>(), typeOf<P6>())
  ) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5, a[6] as P6) }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
