/*
 * Reports whether the context's current configuration selects night mode, by masking the night
 * bits of uiMode.
 */
package app.context

import android.content.Context
import android.content.res.Configuration

object DarkModeUtils {
    @JvmStatic
    fun isDarkMode(context: Context) =
        (context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES
}
