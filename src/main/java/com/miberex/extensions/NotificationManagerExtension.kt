/*
 * Tells whether Do Not Disturb is on, from the interruption filter on API 23 and later and from
 * the global zen_mode setting before that.
 */
package com.miberex.extensions

import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import com.google.firebase.crashlytics.FirebaseCrashlytics

fun NotificationManager.isDnDEnabled(context: Context) :Boolean {
    if (isMinimalM23()) {
        val currentInterruptionFilter = this.currentInterruptionFilter
        // Unknown and all-pass filters count as off; priority, alarms-only and none return true.
        if (currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_UNKNOWN
                || currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL) {
            return false
        }
    } else {
        try {
            // Zero means off; a failed read is reported to Crashlytics and also counts as off.
            if (Settings.Global.getInt(context.contentResolver, "zen_mode") == 0) {
                return false
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(Throwable("Android 5 DnD check exception", e))
            return false
        }
    }

    return true
}
