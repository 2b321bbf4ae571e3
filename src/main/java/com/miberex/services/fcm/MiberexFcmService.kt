package com.miberex.services.fcm

import android.util.Log
import com.miberex.services.alarm.AlarmService
import com.miberex.services.alarm.PushData
import com.google.firebase.messaging.RemoteMessage
import io.invertase.firebase.common.SharedUtils
import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingService

/**
 * Decides per message whether an alarm push is handled natively or passed to the React Native
 * Firebase handler.
 */
class MiberexFcmService : ReactNativeFirebaseMessagingService() {
    companion object {
        const val DATA_KEY_TYPE = "type"
        const val PUSH_TYPE_ALARM = "alarm"
    }
    /**
     * Called when message is received.
     *
     * @param message RemoteMessage
     */
    override fun onMessageReceived(message: RemoteMessage) {
        Log.d("FCMService", "onMessageReceived")
        // check if custom data message with type alarm
        val handledByType = message.data?.get(DATA_KEY_TYPE)?.let {
            Log.d("FCMService", "is data push")
            if (it == PUSH_TYPE_ALARM) {
                // An alarm arriving while the app is in the foreground goes to the JS side instead
                // of starting AlarmService.
                if (SharedUtils.isAppInForeground(applicationContext)) {
                    super.onMessageReceived(message)
                } else {
                    Log.d("Alarmpush received", message.data.toString())
                    AlarmService.startService(this, PushData.fromRemoteMessageData(message.data))
                }
            } else {
                super.onMessageReceived(message)
            }
        }

        // catch case if no data push with a type
        if (handledByType == null) {
            Log.d("FCMService", "call through super")
            super.onMessageReceived(message)
        }
    }
}
