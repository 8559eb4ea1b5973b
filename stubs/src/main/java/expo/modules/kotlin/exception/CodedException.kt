// Stand-in for the Expo modules core (the host that loads these modules; not here): the error
// type that reaches JS as a rejection with a code and a message.
package expo.modules.kotlin.exception

open class CodedException(
  /** The code JS sees, for example ERR_NOT_RUNNING. */
  val code: String,
  message: String?,
  cause: Throwable?
) : Exception(message, cause)
