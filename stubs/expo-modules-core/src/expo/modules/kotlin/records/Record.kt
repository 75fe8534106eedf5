// Stand-in for expo-modules-core's records: a Record's @Field properties cross to and from
// JavaScript as the keys of a plain object.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field(val key: String = "")
