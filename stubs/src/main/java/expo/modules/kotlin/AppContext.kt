// Stand-in for the Expo modules core (the host that loads these modules; not here): what a module
// sees of the app it runs in.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
  val reactContext: Context?,
  internal val emit: (moduleName: String, event: String, body: Map<String, Any?>?) -> Unit
) {
  var currentActivity: Activity? = null
}
