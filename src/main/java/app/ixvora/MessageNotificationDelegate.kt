/*
 * Hooks into expo's notification presentation: the parent class builds the usual platform
 * notification first, and that result is both the fallback and the starting point. Only when the
 * request body parses as a CarMessage does buildMessageNotification run. That method layers a
 * messaging style, a message category, the silent flag and two actions onto a builder seeded from
 * the platform notification. The action identifiers "message-reply" and "message-read" are the
 * values that come back in the responses.
 */
package app.ixvora

import android.app.Notification
import android.content.Context
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput

import expo.modules.notifications.notifications.model.Notification as ExpoNotification
import expo.modules.notifications.notifications.model.NotificationAction
import expo.modules.notifications.notifications.model.NotificationBehaviorRecord
import expo.modules.notifications.notifications.model.TextInputNotificationAction
import expo.modules.notifications.service.NotificationsService
import expo.modules.notifications.service.delegates.ExpoPresentationDelegate

// Rebuilds a notification whose body parses as a car message into a
// messaging-style notification with reply and mark-read actions. Any failure
// keeps the notification as it was.
class MessageNotificationDelegate(context: Context) : ExpoPresentationDelegate(context) {
  override suspend fun createNotification(
      notification: ExpoNotification,
      notificationBehavior: NotificationBehaviorRecord?,
  ): Notification {
    // Always built first, so there is a finished notification to return on every path.
    val platform = super.createNotification(notification, notificationBehavior)
    val message = CarMessage.fromJson(notification.notificationRequest.content.body) ?: return platform
    return try {
      buildMessageNotification(notification, platform, message)
    } catch (error: Exception) {
      Log.w("IxvoRaMessaging", "message notification left as it was: ${error.message}")
      platform
    }
  }

  private fun buildMessageNotification(
      notification: ExpoNotification,
      platform: Notification,
      message: CarMessage,
  ): Notification {
    // The "self:" prefix keeps the user's key distinct from the peer's key, even when message.self
    // and message.from are the same name, for example both "A".
    val self = Person.Builder().setName(message.self).setKey("self:${message.self}").build()
    val peer = Person.Builder().setName(message.from).setKey(message.from).build()
    val style =
        NotificationCompat.MessagingStyle(self).addMessage(message.text, message.at, peer).setGroupConversation(false)
    val service = NotificationsService.Companion

    // Both actions fire expo's own response intents, so a reply or a read comes
    // back as a notification response.
    val replyInput =
        TextInputNotificationAction("message-reply", message.reply, false, message.replyHint)
    val replyIntent = service.createNotificationResponseIntent(context, notification, replyInput)
    val reply =
        NotificationCompat.Action.Builder(IconResources.reply, message.reply, replyIntent)
            .addRemoteInput(RemoteInput.Builder("userTextResponse").setLabel(message.replyHint).build())
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false)
            .build()

    val readIntent =
        service.createNotificationResponseIntent(
            context, notification, NotificationAction("message-read", message.markRead, false))
    val read =
        NotificationCompat.Action.Builder(IconResources.markRead, message.markRead, readIntent)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false)
            .build()

    // Seeding the builder from the platform notification keeps that notification's existing
    // settings. The calls below only add to them or override them, and quiet messages are posted
    // silently.
    return NotificationCompat.Builder(context, platform)
        .setStyle(style)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setSilent(message.quiet)
        .addAction(reply)
        .addAction(read)
        .build()
  }
}
