/*
 * Checks what the app sets up at start and in its main screen. MainApplication is asserted to
 * register the reminder channel and the alarm channel with their names, importance and sound
 * settings, and to give React Native exactly 27 packages, including the permission and reminder
 * packages. Launching MainActivity is asserted to show a splash dialog, to host a gesture-handler
 * React root for "mibeRexApp", and to stop AlarmService.
 */
package com.miberex

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.miberex.app.MainApplication
import com.miberex.reactbridge.permission.PermissionPackage
import com.miberex.reactbridge.reminder.LocalAppointmentReminderPackage
import com.miberex.services.alarm.AlarmService
import com.miberex.services.alarm.PushData
import com.miberex.ui.MainActivity
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Robolectric creates MainApplication before each test, so the channels already exist without
     * calling startProviders.
     */
    private val app = RuntimeEnvironment.getApplication() as MainApplication

    @Test
    fun startCreatesChannelsAndListsPackages() {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val reminder = manager.getNotificationChannel("schedule_reminder_channel")
        assertEquals("Appointment reminders", reminder.name)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, reminder.importance)
        assertTrue(reminder.canShowBadge())
        val alarm = manager.getNotificationChannel("alarm_channel_new")
        assertEquals(app.getString(R.string.alarm_noti_channel_name), alarm.name)
        assertEquals(app.getString(R.string.alarm_channel_description), alarm.description)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, alarm.importance)
        // The alarm channel may sound through do-not-disturb.
        assertTrue(alarm.canBypassDnd())
        // The channel itself has no sound and no vibration. AlarmTest shows that AlarmService
        // plays the tone and vibrates on its own.
        assertNull(alarm.sound)
        assertFalse(alarm.shouldVibrate())

        val packages = TestSupport.packages()
        // An exact count, so adding or removing a package in MainApplication changes this number.
        assertEquals(27, packages.size)
        assertTrue(packages.any { it is PermissionPackage } && packages.any { it is LocalAppointmentReminderPackage })
    }

    @Test
    fun mainActivityHostsReactAndStopsAlarmOnResume() {
        // A silent alarm is started so there is a running AlarmService for the main screen to
        // stop.
        AlarmService.startService(app, PushData(title = "Fire", settingsIsSilent = true))
        val started = shadowOf(app).nextStartedService
        assertEquals(AlarmService::class.java.name, started.component?.className)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertTrue(ShadowDialog.getLatestDialog().isShowing) // the splash screen
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)
        val root = content.getChildAt(0) as RNGestureHandlerEnabledRootView
        assertEquals("mibeRexApp", root.jsModuleName)
        // Resuming the main screen stops AlarmService, and the stopped intent names its component.
        val stopped = shadowOf(app).nextStoppedService
        assertEquals(Intent(app, AlarmService::class.java).component, stopped.component)
    }
}
