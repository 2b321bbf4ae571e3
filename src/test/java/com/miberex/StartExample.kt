package com.miberex

import android.app.NotificationManager
import android.view.ViewGroup
import com.facebook.react.ReactRootView
import com.miberex.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start example, not a test (it asserts nothing, and the default test run leaves it out):
 * plays Android's part in starting the app and prints what it shows.
 * Run it with: mvn test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val app = TestSupport.app
        TestSupport.startProviders()
        for (channel in app.getSystemService(NotificationManager::class.java).notificationChannels) {
            println("Channel ${channel.id}: \"${channel.name}\", importance ${channel.importance}, ${channel.description}")
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ReactRootView
        println("Screen: ${activity.javaClass.simpleName} shows ${root.javaClass.simpleName} for the React app \"${root.jsModuleName}\"")
    }
}
