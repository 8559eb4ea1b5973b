package taskpolicy

import android.app.ActivityManager
import android.content.Context

import enginehost.EngineHost

/**
 * Whether the background link stays open once the app's task is swiped away.
 */
object TaskRemovalPolicy {
    /** The engine still runs without the task and needs the link. */
    fun keepsLinkOpen(): Boolean = EngineHost.isRunning()

    /** The app still has another task open. */
    fun keepsLinkOpenFor(context: Context): Boolean =
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).appTasks.isNotEmpty()
}
