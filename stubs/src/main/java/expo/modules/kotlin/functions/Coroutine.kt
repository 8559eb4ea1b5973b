// Stand-in for the Expo modules core (the host that loads these modules; not here): an async
// function whose body is a suspend lambda, run in the module's coroutine scope.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.AsyncFunctionBuilder
import expo.modules.kotlin.modules.ModuleFunction
import kotlin.reflect.typeOf

inline infix fun <reified R> AsyncFunctionBuilder.Coroutine(noinline body: suspend () -> R): ModuleFunction =
  owner.add(name, true, emptyList()) { body() }

inline infix fun <reified R, reified P0> AsyncFunctionBuilder.Coroutine(
  noinline body: suspend (P0) -> R
): ModuleFunction = owner.add(name, true, listOf(typeOf<P0>())) { a -> body(a[0] as P0) }

inline infix fun <reified R, reified P0, reified P1> AsyncFunctionBuilder.Coroutine(
  noinline body: suspend (P0, P1) -> R
): ModuleFunction = owner.add(name, true, listOf(typeOf<P0>(), typeOf<P1>())) { a ->
  body(a[0] as P0, a[1] as P1)
}

inline infix fun <reified R, reified P0, reified P1, reified P2> AsyncFunctionBuilder.Coroutine(
  noinline body: suspend (P0, P1, P2) -> R
): ModuleFunction = owner.add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { a ->
  body(a[0] as P0, a[1] as P1, a[2] as P2)
}

/**
 * This stub has Coroutine overloads for at most four parameters, fewer than the Expo modules core
 * offers for async functions.
 */
inline infix fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunctionBuilder.Coroutine(
  noinline body: suspend (P0, P1, P2, P3) -> R
): ModuleFunction = owner.add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) { a ->
  body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3)
}
