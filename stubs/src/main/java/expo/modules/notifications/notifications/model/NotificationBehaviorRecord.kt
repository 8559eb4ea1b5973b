// Stand-in for expo-notifications (part of the Expo host; not here): how JS asked a notification
// to be presented (a record from JS); null when it gave none. Nothing here reads its fields.
package expo.modules.notifications.notifications.model

import expo.modules.kotlin.records.Record

class NotificationBehaviorRecord : Record
