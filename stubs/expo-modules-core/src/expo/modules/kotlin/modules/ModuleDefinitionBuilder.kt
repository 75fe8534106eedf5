// Stand-in for expo-modules-core's ModuleDefinition DSL: each function's body is kept under its
// name, with the declared argument types, so that the host can call it with JavaScript values.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlinx.coroutines.runBlocking

class ModuleDefinitionBuilder {
  @PublishedApi internal val data = ModuleDefinitionData()

  fun Name(name: String) {
    data.name = name
  }

  fun Events(vararg events: String) {
    data.events += events
  }

  /**
   * Missing arguments become null here and extra ones are dropped, unlike Expo, which throws when
   * there are too many arguments or too few for the non-optional parameters.
   */
  @PublishedApi internal fun register(name: String, types: List<KType>, body: (Array<Any?>) -> Any?) {
    data.functions[name] = { args ->
      body(Array(types.size) { fromJs(args.getOrNull(it), types[it]) })
    }
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  fun AsyncFunction(name: String, body: () -> Any?) = register(name, emptyList()) { body() }

  inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    register(name, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    register(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2, R> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = register(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2)
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, R> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = register(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, R> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, P5) -> R,
  ) = register(
    name,
    listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>()),
  ) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5) }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6, R> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, P5, P6) -> R,
  ) = register(
    name,
    listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>(), typeOf<P6>()),
  ) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5, it[6] as P6) }

  // To the host a synchronous Function is called like an AsyncFunction.
  fun Function(name: String, body: () -> Any?) = AsyncFunction(name, body)

  inline fun <reified P0, R> Function(name: String, crossinline body: (P0) -> R) =
    AsyncFunction<P0, R>(name) { body(it) }

  inline fun <reified P0, reified P1, R> Function(name: String, crossinline body: (P0, P1) -> R) =
    AsyncFunction<P0, P1, R>(name) { a, b -> body(a, b) }

  fun OnCreate(body: () -> Unit) {
    data.onCreate += body
  }

  fun OnDestroy(body: () -> Unit) {
    data.onDestroy += body
  }

  fun OnStartObserving(event: String, body: () -> Unit) {
    data.onStartObserving += event to body
  }

  fun OnStopObserving(event: String, body: () -> Unit) {
    data.onStopObserving += event to body
  }
}

/** What `AsyncFunction(name)` gives: its body is a coroutine, run to completion on each call. */
class AsyncFunctionBuilder(
  @PublishedApi internal val builder: ModuleDefinitionBuilder,
  @PublishedApi internal val name: String,
) {
  /**
   * runBlocking holds the caller until the coroutine ends, unlike Expo, which launches the body on
   * a coroutine scope and settles the JavaScript promise later.
   */
  infix fun <R> Coroutine(body: suspend () -> R) =
    builder.register(name, emptyList()) { runBlocking { body() } }

  inline fun <reified P0, reified P1, reified P2, reified P3, R> Coroutine(
    crossinline body: suspend (P0, P1, P2, P3) -> R,
  ) = builder.register(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
    runBlocking { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, R> Coroutine(
    crossinline body: suspend (P0, P1, P2, P3, P4) -> R,
  ) = builder.register(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) {
    runBlocking { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }
  }
}
