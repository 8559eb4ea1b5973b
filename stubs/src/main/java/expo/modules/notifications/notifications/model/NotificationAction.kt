// Stand-in for expo-notifications (part of the Expo host; not here): a button on a notification
// (its identifier comes back in the response) and one that takes typed text.
package expo.modules.notifications.notifications.model

open class NotificationAction(val identifier: String, val title: String, val opensAppToForeground: Boolean)

class TextInputNotificationAction(
  identifier: String,
  title: String,
  opensAppToForeground: Boolean,
  val placeholder: String
) : NotificationAction(identifier, title, opensAppToForeground)
