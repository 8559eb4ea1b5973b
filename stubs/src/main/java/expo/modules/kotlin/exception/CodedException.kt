// Stand-in for the Expo modules core (the host that loads these modules; not here): the error
// type that reaches JS as a rejection with a code and a message.
package expo.modules.kotlin.exception

open class CodedException(
  code: String?,
  message: String?,
  cause: Throwable?
) : Exception(message, cause) {
  constructor(message: String?) : this(null, message, null)
  constructor() : this(null, null, null)

  /** The code JS sees; without one given it comes from the class name: ERR_NOT_STARTED. */
  val code: String = code ?: codeFromName(javaClass.simpleName)

  private companion object {
    fun codeFromName(name: String): String {
      val base = name.removeSuffix("Exception").ifEmpty { "UNEXPECTED" }
      return "ERR_" + base.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").uppercase()
    }
  }
}
