/*
 * Copies four data fields of each FCM message into the "app" preferences, replacing the last
 * promo; a missing key is written as null, which removes it.
 */
package smart.books.oxiratkuni

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Saves a pushed promo in the "app" preferences; the next back press shows it. */
class PushService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val editor = getSharedPreferences("app", MODE_PRIVATE).edit()
        for (key in listOf("title", "message", "bottom_title", "link")) {
            editor.putString(key, message.data[key])
        }
        editor.apply()
    }
}
