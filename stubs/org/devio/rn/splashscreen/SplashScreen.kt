// Stand-in for react-native-splash-screen's SplashScreen (npm only, no Maven artifact here): shows
// a plain full-screen dialog over the activity; the JavaScript side, not in this repo, would hide it.
package org.devio.rn.splashscreen

import android.app.Activity
import android.app.Dialog

object SplashScreen {
    @JvmStatic
    fun show(activity: Activity) {
        Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).show()
    }
}
