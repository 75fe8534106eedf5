// Stand-in for expo-modules-core's ModuleDefinitionData, with the host's side: call a function
// by name with JavaScript values, and run the lifecycle blocks.
package expo.modules.kotlin.modules

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import kotlin.reflect.KClass
import kotlin.reflect.KType

class ModuleDefinitionData {
  var name: String = ""
  val events = mutableListOf<String>()
  internal val functions = mutableMapOf<String, (Array<Any?>) -> Any?>()
  internal val onCreate = mutableListOf<() -> Unit>()
  internal val onDestroy = mutableListOf<() -> Unit>()
  internal val onStartObserving = mutableListOf<Pair<String, () -> Unit>>()
  internal val onStopObserving = mutableListOf<Pair<String, () -> Unit>>()

  /** Calls [function] as JavaScript does: numbers may come as Double, records as maps. */
  fun call(function: String, vararg args: Any?): Any? {
    val body = functions[function] ?: throw IllegalArgumentException("$name has no function $function")
    return toJs(body(arrayOf(*args)))
  }

  fun create() = onCreate.forEach { it() }

  fun destroy() = onDestroy.forEach { it() }

  fun startObserving(event: String) = onStartObserving.filter { it.first == event }.forEach { it.second() }

  fun stopObserving(event: String) = onStopObserving.filter { it.first == event }.forEach { it.second() }
}

@PublishedApi internal fun fromJs(value: Any?, type: KType): Any? {
  val cls = (type.classifier as? KClass<*>)?.java ?: return value
  if (value is List<*>) {
    val element = type.arguments.firstOrNull()?.type ?: return value
    return value.map { fromJs(it, element) }
  }
  return fromJs(value, cls)
}

/**
 * A value of the wrong type passes through unchanged and fails only at the cast in the registered
 * body, unlike Expo, whose type converters reject the argument while converting it.
 */
private fun fromJs(value: Any?, cls: Class<*>): Any? = when {
  value is Number -> when (cls.kotlin.javaObjectType) {
    Int::class.javaObjectType -> value.toInt()
    Long::class.javaObjectType -> value.toLong()
    Float::class.javaObjectType -> value.toFloat()
    Double::class.javaObjectType -> value.toDouble()
    else -> value
  }
  value is Map<*, *> && Record::class.java.isAssignableFrom(cls) ->
    cls.getDeclaredConstructor().newInstance().also { record ->
      for (field in recordFields(cls)) {
        val key = field.getAnnotation(Field::class.java).key.ifEmpty { field.name }
        if (value.containsKey(key)) field.set(record, fromJs(value[key], field.type))
      }
    }
  else -> value
}

private fun recordFields(cls: Class<*>) =
  cls.declaredFields.filter { it.isAnnotationPresent(Field::class.java) }.onEach { it.isAccessible = true }

private fun toJs(value: Any?): Any? = when (value) {
  is Unit -> null
  is Record -> recordFields(value.javaClass).associate {
    it.getAnnotation(Field::class.java).key.ifEmpty { it.name } to toJs(it.get(value))
  }
  is List<*> -> value.map { toJs(it) }
  is Map<*, *> -> value.mapValues { toJs(it.value) }
  else -> value
}
