// Stand-in for expo-notifications (part of the Expo host; not here): the default presentation
// delegate, which builds the platform notification from the content (title, text, the response
// intent for a tap) on the host's channel. Apps subclass it to build their own.
package expo.modules.notifications.service.delegates

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import expo.modules.notifications.notifications.model.Notification
import expo.modules.notifications.notifications.model.NotificationAction
import expo.modules.notifications.notifications.model.NotificationBehaviorRecord
import expo.modules.notifications.service.NotificationsService
import android.app.Notification as PlatformNotification

open class ExpoPresentationDelegate(protected val context: Context) {
  open suspend fun createNotification(
    notification: Notification,
    notificationBehavior: NotificationBehaviorRecord?
  ): PlatformNotification {
    val manager = context.getSystemService(NotificationManager::class.java)!!
    manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT))
    val content = notification.notificationRequest.content
    val tap = NotificationAction(DEFAULT_ACTION, "", true)
    return PlatformNotification.Builder(context, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_dialog_info)
      .setContentTitle(content.title)
      .setContentText(content.text)
      .setWhen(notification.date)
      .setContentIntent(NotificationsService.createNotificationResponseIntent(context, notification, tap))
      .build()
  }

  companion object {
    const val CHANNEL_ID = "notifications"
    const val DEFAULT_ACTION = "default"
  }
}
