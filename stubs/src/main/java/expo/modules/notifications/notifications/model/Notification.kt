// Stand-in for expo-notifications (part of the Expo host; not here): a notification as the host
// hands it to the app's presentation delegate, with the request that made it and its content
// (title and text shown, body the data object JS attached).
package expo.modules.notifications.notifications.model

import org.json.JSONObject

class NotificationContent(val title: String?, val text: String?, val body: JSONObject?)

class NotificationRequest(val identifier: String, val content: NotificationContent)

class Notification(val notificationRequest: NotificationRequest, val date: Long = System.currentTimeMillis())
