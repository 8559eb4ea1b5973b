/*
 * Presents notifications through NotificationsService under Robolectric and reads back the Android
 * notification it returns, to check how a JSON body with a car object changes it. A car object
 * with a timestamp and the reply, hint and mark-read labels turns the notification into a
 * messaging-style conversation with reply and mark-read actions. A car object without those fields
 * leaves the notification with no messaging style and no actions, and its content text stays as it
 * was.
 */
package app.ixvora

import androidx.core.app.NotificationCompat
import expo.modules.notifications.notifications.model.Notification
import expo.modules.notifications.notifications.model.NotificationContent
import expo.modules.notifications.notifications.model.NotificationRequest
import expo.modules.notifications.service.NotificationsService
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Notifications as the expo-notifications stand-in presents them, through the app's service from the manifest. */
@RunWith(RobolectricTestRunner::class)
class MessageNotificationTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Wraps the given JSON in one fixed request, and runBlocking runs the present call to
     * completion so the test gets the shown notification back directly.
     */
    private fun present(body: String) = runBlocking {
        NotificationsService.present(app, Notification(NotificationRequest("m1", NotificationContent("K1ABC", "QSL?", JSONObject(body)))))
    }

    @Test
    fun carMessageBecomesAConversationWithReplyAndMarkRead() {
        val shown = present("""{"car":{"self":"N0CALL","from":"K1ABC","text":"QSL?","at":1700000000000,
            "reply":"Reply","replyHint":"Your answer","markRead":"Mark read"},"quiet":true}""")
        // single() fails the test unless the style holds exactly one message, whose text and
        // sender name come from the car object.
        val message = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown)!!.messages.single()
        assertEquals("QSL?", message.text)
        assertEquals("K1ABC", message.person!!.name)
        // The actions are collected in their notification order, so reply must come first and
        // mark-read second.
        val actions = (0 until NotificationCompat.getActionCount(shown)).map { NotificationCompat.getAction(shown, it)!! }
        assertEquals(listOf("Reply", "Mark read"), actions.map { it.title.toString() })
        assertEquals(NotificationCompat.Action.SEMANTIC_ACTION_REPLY, actions[0].semanticAction)
        // The reply action carries one remote input, and its label is taken from replyHint.
        assertEquals("Your answer", actions[0].remoteInputs!!.single().label)
        assertEquals(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ, actions[1].semanticAction)
        assertEquals(NotificationCompat.CATEGORY_MESSAGE, shown.category)
    }

    @Test
    fun bodyWithoutACompleteCarMessageIsLeftAsExpoBuiltIt() {
        // This car object has no at, reply, replyHint or markRead field.
        val shown = present("""{"car":{"self":"N0CALL","from":"K1ABC","text":"QSL?"}}""")
        assertNull(NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown))
        assertEquals(0, NotificationCompat.getActionCount(shown))
        // Without the conversation, the content text is still the plain body.
        assertEquals("QSL?", NotificationCompat.getContentText(shown))
    }
}
