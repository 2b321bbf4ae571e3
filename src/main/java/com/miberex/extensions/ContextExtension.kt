/*
 * Checks Do Not Disturb policy access and can send the user to the system screen that grants it;
 * route matters only when access is missing.
 */
package com.miberex.extensions

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log

fun Context.canChangeNotificationPolicy(route: Boolean) : Boolean {
    val mNotificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    if (Build.VERSION.SDK_INT >= 23 && !mNotificationManager.isNotificationPolicyAccessGranted) {

        if (route) {
            Log.d("joba", "route")
            val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
            // Needed because the receiver may be a context that is not an Activity, such as the
            // application.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            this.startActivity(intent)
        }

        return false
    }
    return true
}
