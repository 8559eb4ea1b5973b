package app.ixvora

import android.content.Context

import expo.modules.notifications.service.NotificationsService
import expo.modules.notifications.service.delegates.ExpoPresentationDelegate

// expo-notifications asks the app's notifications service (found through the manifest) for the
// delegate that builds each notification; this one hands it the car message delegate.
class MessageNotificationsService : NotificationsService() {
  override fun getPresentationDelegate(context: Context): ExpoPresentationDelegate =
      MessageNotificationDelegate(context)
}
