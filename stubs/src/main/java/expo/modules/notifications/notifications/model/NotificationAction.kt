// Stand-in for expo-notifications (part of the Expo host; not here): a button on a notification
// (its identifier comes back in the response) and one that takes typed text. The title, foreground
// flag and placeholder that callers pass are not kept: nothing here reads them.
package expo.modules.notifications.notifications.model

open class NotificationAction(val identifier: String, title: String, opensAppToForeground: Boolean)

class TextInputNotificationAction(
  identifier: String,
  title: String,
  opensAppToForeground: Boolean,
  placeholder: String
) : NotificationAction(identifier, title, opensAppToForeground)
