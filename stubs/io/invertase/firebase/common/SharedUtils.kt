// Stand-in for @react-native-firebase/app's SharedUtils (npm only, no Maven artifact here), with
// the one member the app calls.
package io.invertase.firebase.common

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context

object SharedUtils {
    /** True when this app's process runs with foreground importance. */
    @JvmStatic
    fun isAppInForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return activityManager.runningAppProcesses.orEmpty().any {
            it.processName == context.packageName && it.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }
}
