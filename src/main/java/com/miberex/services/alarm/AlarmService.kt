/*
 * Runs an alarm as a foreground service: the companion's startService packs PushData into an
 * intent, onStartCommand unpacks it, and startAlarmService posts the ongoing notification, starts
 * AlarmSoundCompat and arms a 30-second timer. The static isRunning flag turns repeated starts or
 * stops into no-ops until the state flips. Stopping goes through stopService, which leads to
 * onDestroy to cancel the timer, silence the sound and drop the notification. If the timer fires
 * first, it also posts a grouped missed-alarm notification.
 */
package com.miberex.services.alarm

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.miberex.R
import com.miberex.ui.MainActivity
import com.miberex.ui.alarm.AlarmActivity
import java.util.Timer
import java.util.TimerTask

class AlarmService : Service() {

    /**
     * Set only when startAlarmService runs; onDestroy uses it to end sound and vibration, and it
     * stays null if the start action never arrived.
     */
    private var alarmSound: AlarmSoundCompat? = null
    private var timer: Timer? = null

    /**
     * The service is only started, never bound; any bindService call reaches this throw.
     */
    override fun onBind(intent: Intent?): IBinder? {
        throw UnsupportedOperationException("Service won't bind")
    }

    companion object {
        /**
         * Milliseconds the alarm rings before it counts as missed: 30000 ms is 30 seconds.
         */
        const val DEFAULT_ALARM_DURATION: Long = 30000
        /**
         * startForeground rejects an ID of 0, so the ongoing notification uses this fixed non-zero
         * ID.
         */
        const val FOREGROUND_SERVICE_ID: Int = 42

        const val ALARM_CHANNEL_ID: String = "alarm_channel_new"

        const val PAYLOAD_BUNDLE: String = "payload-bundle"

        const val TAG: String = "AlarmService"
        const val ACTION_START_ALARM_SERVICE: String = "start-alarm"

        const val ALARM_NOTI_GROUP_KEY = "com.miberex.alarm_notis"
        /**
         * Fixed ID, so each new summary replaces the previous one, while each missed alarm is
         * posted under its own ID.
         */
        const val ALARM_NOTI_SUMMARY_ID = 0

        /**
         * Lives in the companion, so it belongs to the process and not to any service instance.
         */
        private var isRunning = false

        fun startService(context: Context, pushData: PushData) {
            // A second alarm arriving while one is ringing is dropped, not queued.
            if (isRunning) return
            Log.d(TAG, "start service")
            isRunning = true
            val intent = Intent(context, AlarmService::class.java).apply {
                action = ACTION_START_ALARM_SERVICE
                putExtra(
                    PAYLOAD_BUNDLE,
                    pushData.toBundle(),
                )
            }
            // After a foreground start the service must call startForeground soon;
            // startAlarmService does so right after building the notification.
            ContextCompat.startForegroundService(context, intent)
        }

        fun stopService(context: Context) {
            Log.d(TAG, "stopping service called")
            // Clearing the flag before stopping lets the next startService go through, including
            // when this runs on the timer thread.
            if (!isRunning) return
            isRunning = false
            context.stopService(Intent(context, AlarmService::class.java))
        }
    }

    override fun onDestroy() {
        Log.d(TAG, "stopping service")
        // Cancel the timer first so it cannot fire after teardown, then stop sound and vibration,
        // then remove the ongoing notification.
        timer?.cancel()
        alarmSound?.stop()
        stopForeground(true)
        stopSelf()

        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_ALARM_SERVICE -> {
                Log.d(TAG, "start command with intent: $intent")
                // A missing bundle falls back to an empty Bundle, so PushData.fromBundle always
                // gets a non-null argument.
                val pushData = PushData.fromBundle(intent?.getBundleExtra(PAYLOAD_BUNDLE) ?: Bundle())
                startAlarmService(pushData)
            }
        }
        // Other actions and a null intent reach here without starting an alarm.
        return Service.START_STICKY_COMPATIBILITY
    }

    private fun startAlarmService(pushData: PushData) {
        Log.d(TAG, "starting service with data: $pushData")
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notificationBuilder = NotificationCompat.Builder(this, ALARM_CHANNEL_ID)
            .setContentTitle(pushData.title)
            .setContentText(pushData.body)
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(
                pendingIntent
            )
        // Only with the lockscreen overlay setting does the notification get a full-screen intent
        // that can open AlarmActivity. FLAG_UPDATE_CURRENT replaces the extras of a matching
        // PendingIntent, so the newest push data reaches the activity.
        if (pushData.settingsLockscreenOverlay) {
            notificationBuilder.setFullScreenIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, AlarmActivity::class.java).apply {
                        // NEW_TASK is needed to start an activity outside an activity context;
                        // NO_HISTORY keeps AlarmActivity out of the back stack once the user
                        // leaves it.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY
                        putExtra(AlarmActivity.EXTRA_PUSH_DATA, pushData.toBundle())
                    },
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                ),
                true
            )
        }

        startForeground(FOREGROUND_SERVICE_ID, notificationBuilder.build())

        val alarmSound = AlarmSoundCompat(applicationContext, pushData)
        alarmSound.start()
        this.alarmSound = alarmSound
        // Timer runs the task on its own background thread after DEFAULT_ALARM_DURATION;
        // stopService then leads to onDestroy, which cancels this same timer.
        Timer().also { timer ->
            timer.schedule(object : TimerTask() {
                override fun run() {
                    Log.d(TAG, "Timer run out, stop AlarmService")
                    postMissedAlarmNotification(pushData = pushData)
                    AlarmService.stopService(this@AlarmService)
                }
            }, DEFAULT_ALARM_DURATION)

            this.timer = timer
        }
    }

    private fun postMissedAlarmNotification(pushData: PushData) {
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

        val missedNoti =
            NotificationCompat.Builder(this, ALARM_CHANNEL_ID)
                .setContentTitle(pushData.title)
                .setContentText(pushData.body)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(NotificationCompat.InboxStyle())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setGroup(ALARM_NOTI_GROUP_KEY)
                .build()

        // The group summary lets the system bundle the missed-alarm notifications; its text comes
        // from the alarm channel name string.
        val summaryNoti =
            NotificationCompat.Builder(this, ALARM_CHANNEL_ID)
                .setContentTitle(pushData.title)
                .setContentText(getString(R.string.alarm_noti_channel_name))
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setStyle(NotificationCompat.InboxStyle())
                .setGroup(ALARM_NOTI_GROUP_KEY)
                .setContentIntent(pendingIntent)
                .setGroupSummary(true)
                .setAutoCancel(true)
                .build()

        val notificationManager = NotificationManagerCompat.from(this)
        // Each missed alarm is posted under the hashCode of its own Notification object, so
        // separate alarms normally sit side by side in the group.
        notificationManager.notify(missedNoti.hashCode(), missedNoti)
        notificationManager.notify(ALARM_NOTI_SUMMARY_ID, summaryNoti)
    }
}
