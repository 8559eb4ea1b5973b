// Stand-in for the Expo modules core (the host that loads these modules; not here): the promise
// that an async function settles once.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)
  fun reject(exception: CodedException)
}
