// Stand-in for @react-native-firebase/messaging's service (npm only, no Maven artifact here): a
// real FirebaseMessagingService that hands each message on for the React Native side, which is not
// in this repo, as a broadcast carrying the message's data.
package io.invertase.firebase.messaging

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class ReactNativeFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        const val ACTION_MESSAGE_RECEIVED = "io.invertase.firebase.messaging.MESSAGE_RECEIVED"
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val intent = Intent(ACTION_MESSAGE_RECEIVED).setPackage(packageName)
        message.data.forEach { (key, value) -> intent.putExtra(key, value) }
        sendBroadcast(intent)
    }
}
