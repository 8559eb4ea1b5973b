// Stand-in for the Expo modules core (the host that loads these modules; not here): an options
// object that JS passes as a plain object; each @Field is filled from the key of its name.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
