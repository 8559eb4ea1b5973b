// Stand-in for expo-notifications (part of the Expo host; not here). The host finds the app's
// NotificationsService through the manifest (action NOTIFICATION_EVENT), asks it for the delegate
// that builds each notification and posts the result (present). A tapped action comes back to the
// service as a response.
package expo.modules.notifications.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import expo.modules.notifications.notifications.model.Notification
import expo.modules.notifications.notifications.model.NotificationAction
import expo.modules.notifications.notifications.model.NotificationBehaviorRecord
import expo.modules.notifications.notifications.model.TextInputNotificationAction
import expo.modules.notifications.service.delegates.ExpoPresentationDelegate
import android.app.Notification as PlatformNotification

open class NotificationsService : BroadcastReceiver() {
  open fun getPresentationDelegate(context: Context): ExpoPresentationDelegate = ExpoPresentationDelegate(context)

  // The host would hand the response to JS; there is no JS here.
  override fun onReceive(context: Context, intent: Intent) {}

  companion object {
    const val NOTIFICATION_EVENT_ACTION = "expo.modules.notifications.NOTIFICATION_EVENT"

    /** A broadcast to the app's service that reports [action] on [notification] when fired. */
    fun createNotificationResponseIntent(context: Context, notification: Notification, action: NotificationAction): PendingIntent {
      val id = notification.notificationRequest.identifier
      val intent = Intent(NOTIFICATION_EVENT_ACTION)
        .setComponent(serviceComponent(context))
        .setData(android.net.Uri.parse("notification-response:$id/${action.identifier}"))
      // Typed text is filled into the intent when it fires, so that one must stay mutable.
      val mutability = if (action is TextInputNotificationAction) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE
      return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or mutability)
    }

    /** What the host does with a notification from JS: the app's delegate builds it, then it is posted. */
    suspend fun present(context: Context, notification: Notification, behavior: NotificationBehaviorRecord? = null): PlatformNotification {
      val service = Class.forName(serviceComponent(context).className).getDeclaredConstructor().newInstance() as NotificationsService
      val built = service.getPresentationDelegate(context).createNotification(notification, behavior)
      context.getSystemService(NotificationManager::class.java)!!.notify(notification.notificationRequest.identifier, 0, built)
      return built
    }

    private fun serviceComponent(context: Context): android.content.ComponentName {
      val query = Intent(NOTIFICATION_EVENT_ACTION).setPackage(context.packageName)
      val found = context.packageManager.queryBroadcastReceivers(query, 0).firstOrNull()
        ?: throw IllegalStateException("no receiver for $NOTIFICATION_EVENT_ACTION in the manifest")
      return android.content.ComponentName(found.activityInfo.packageName, found.activityInfo.name)
    }
  }
}
