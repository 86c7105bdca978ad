// Stand-in for expo-notifications' messaging service, the host's own handling of the pushes that
// the app hands on to it. It keeps each push it is given, where Expo would show or forward it.
package expo.modules.notifications.service

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.CopyOnWriteArrayList

open class ExpoFirebaseMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    received += remoteMessage
  }

  companion object {
    /** The pushes handed to Expo, in order. */
    val received = CopyOnWriteArrayList<RemoteMessage>()
  }
}
