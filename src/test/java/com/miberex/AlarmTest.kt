/*
 * Tests the alarm path from push message to ringing. MiberexFcmService either starts AlarmService
 * or hands the message on to React Native's messaging service. AlarmService rings and vibrates
 * under a full-screen foreground notification, then posts a missed alarm after 30 s without an
 * answer. AlarmSoundCompat applies the do-not-disturb, silent, tone and mute-override rules.
 * Robolectric's shadows supply process importance, notification policy access, ring volume and
 * media players, and they record started services, broadcasts and vibration. Every media player
 * created is collected so a test can ask whether any is playing.
 */
package com.miberex

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.Vibrator
import com.google.firebase.messaging.RemoteMessage
import com.miberex.services.alarm.AlarmService
import com.miberex.services.alarm.AlarmSoundCompat
import com.miberex.services.alarm.PushData
import com.miberex.services.fcm.MiberexFcmService
import com.miberex.ui.alarm.AlarmActivity
import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    private val app = TestSupport.app
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
    /**
     * Filled by the create listener in setUp with every media player made during the test.
     * playing() checks whether any of them reached STARTED.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        TestSupport.startProviders()
        AlarmService.stopService(app) // the running flag is process-wide
        // Clearing after the stop means nextStartedService reports only the starts made by this
        // test.
        shadowOf(app).clearStartedServices()
        // The tone's media info, which Robolectric's media player needs for any data source.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
    }

    private fun inBackground(background: Boolean) {
        // Pid 1 is arbitrary. IMPORTANCE_CACHED is the case the FCM service is shown to treat as
        // background, and IMPORTANCE_FOREGROUND the case it treats as foreground.
        val process = RunningAppProcessInfo(app.packageName, 1, null).apply {
            importance = if (background) RunningAppProcessInfo.IMPORTANCE_CACHED else RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(process))
    }

    private fun playing() = players.any { it.state == ShadowMediaPlayer.State.STARTED }

    @Test
    fun alarmPushStartsAlarmServiceOnlyInBackground() {
        val service = Robolectric.buildService(MiberexFcmService::class.java).create().get()
        // Push data arrives as strings. Groups are comma-separated and split into an array, and
        // "TRUE" in upper case is still read as true.
        val alarm = mapOf("type" to "alarm", "title" to "Fire", "body" to "Main street", "alarm_id" to "a1",
            "alarm_group_names" to "Team A,Team B", "settings_vibrate" to "true", "settings_is_silent" to "TRUE")
        fun receive(data: Map<String, String>) = service.onMessageReceived(RemoteMessage.Builder("app@fcm").setData(data).build())

        inBackground(true)
        receive(alarm)
        val started = shadowOf(app).nextStartedService
        assertEquals(AlarmService::class.java.name, started.component?.className)
        val pushData = PushData.fromBundle(started.getBundleExtra(AlarmService.PAYLOAD_BUNDLE)!!)
        // The expected value carries "alarm_1" and settingsLockscreenOverlay = true, although the
        // message has neither; the receive path supplies them.
        assertEquals(PushData("alarm", "Fire", "Main street", "a1", arrayOf("Team A", "Team B"), "alarm_1",
            settingsVibrate = true, settingsLockscreenOverlay = true, settingsIsSilent = true), pushData)
        // In the background the alarm goes only to AlarmService; nothing is broadcast to React
        // Native.
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
        // Stopped so the process-wide running flag does not affect the foreground phase.
        AlarmService.stopService(app)

        inBackground(false)
        receive(alarm)
        receive(alarm + ("type" to "news"))
        receive(mapOf("title" to "no type"))
        assertNull(shadowOf(app).nextStartedService)
        val handedOn = shadowOf(app).broadcastIntents
        assertEquals(listOf("Fire", "Fire", "no type"), handedOn.map { it.getStringExtra("title") })
        assertTrue(handedOn.all { it.action == ReactNativeFirebaseMessagingService.ACTION_MESSAGE_RECEIVED })
    }

    @Test
    fun alarmServiceRingsThenPostsMissedAlarm() {
        // Access to the notification policy is granted. The ring volume is set to 2 so its restore
        // can be checked after the service is destroyed.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true)
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0)
        val pushData = PushData(title = "Fire", body = "Main street", alarmId = "a1", settingsTone = "alarm_1",
            settingsOverrideVolume = true, settingsVibrate = true, settingsIsSilent = false)
        AlarmService.startService(app, pushData)
        AlarmService.startService(app, pushData.copy(title = "Second"))
        val intent = shadowOf(app).nextStartedService
        // The second start, titled "Second", queues no further service start, so the first alarm
        // is the one that rings.
        assertNull(shadowOf(app).nextStartedService)

        // The queued intent is delivered as the service's first start command, with start id 1.
        val controller = Robolectric.buildService(AlarmService::class.java, intent).create().startCommand(0, 1)
        val foreground = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("alarm_channel_new", foreground.channelId)
        assertEquals("Fire", foreground.extras.getString(Notification.EXTRA_TITLE))
        val fullScreen = shadowOf(foreground.fullScreenIntent).savedIntent
        assertEquals(AlarmActivity::class.java.name, fullScreen.component?.className)
        // The full-screen intent carries the unchanged PushData under the extra that AlarmActivity
        // reads.
        assertEquals(pushData, PushData.fromBundle(fullScreen.getBundleExtra(AlarmActivity.EXTRA_PUSH_DATA)!!))
        assertTrue(playing())
        assertTrue(vibrator.isVibrating)
        // settingsOverrideVolume raises the ring stream to its maximum while ringing.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING))

        // After 30 s unanswered: the missed alarm and its group summary, and the service is stopped.
        TestSupport.waitUntil(40) { shadowOf(app).nextStoppedService != null }
        // Exactly two notifications share the alarm group: one missed alarm and one summary
        // carrying FLAG_GROUP_SUMMARY.
        val missed = shadowOf(notifications).allNotifications.filter { it.group == AlarmService.ALARM_NOTI_GROUP_KEY }
        assertEquals(2, missed.size)
        assertEquals(1, missed.count { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 })
        controller.destroy()
        assertFalse(playing())
        // Destroying the service stops the player and puts the ring volume back to the 2 set
        // above.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING))
    }

    @Test
    fun soundRules() {
        // Creates and starts the sound at once; each case below stops it again.
        fun ring(pushData: PushData) = AlarmSoundCompat(app, pushData).apply { start() }
        shadowOf(notifications).setNotificationPolicyAccessGranted(true)

        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        // Under the priority filter and without mute override, it neither vibrates nor creates a
        // player, even though vibrate is on and silent is off.
        ring(PushData(settingsVibrate = true, settingsIsSilent = false)).stop()
        assertFalse(vibrator.isVibrating)
        assertTrue(players.isEmpty())

        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        // Silent with vibrate on: it vibrates, but no media player is made.
        val silent = ring(PushData(settingsVibrate = true, settingsIsSilent = true))
        assertTrue(vibrator.isVibrating)
        assertTrue(players.isEmpty())
        silent.stop()

        // A tone name that matches nothing still plays a sound rather than staying quiet.
        val unknownTone = ring(PushData(settingsTone = "no_such_tone", settingsIsSilent = false))
        assertTrue(playing())
        unknownTone.stop()
        assertFalse(playing())

        // Muted under DnD, with mute override: it rings at full volume through DnD; stop() puts both back.
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0)
        shadowOf(audio).setIsStreamMute(AudioManager.STREAM_RING, true)
        val overridden = ring(PushData(settingsOverrideMute = true, settingsIsSilent = false))
        assertTrue(playing())
        // While ringing, the filter is switched to ALL.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.currentInterruptionFilter)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING))
        overridden.stop()
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.currentInterruptionFilter)
        // stop() restores both the priority filter and the ring volume of 1 set before ringing.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_RING))
    }
}
