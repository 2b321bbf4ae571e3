/*
 * Runs as the WorkManager job scheduled by LocalReminderManager and posts one reminder
 * notification for an appointment. It reads the id, title, start, end and all-day flag from its
 * input data. It builds a text saying when the appointment happens relative to today, and tapping
 * the notification opens MainActivity. A missing id or title fails the job without posting
 * anything.
 */
package com.miberex.reminder

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.miberex.R
import com.miberex.extensions.isSameDay
import com.miberex.extensions.isToday
import com.miberex.ui.MainActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class NotifyWorker(
    private val context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationId = inputData.getString(ID) ?: return Result.failure()
        val title = inputData.getString(TITLE) ?: return Result.failure()
        val notificationIntent = Intent(context, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0)

        val notification = NotificationCompat.Builder(context, LocalReminderManager.REMINDER_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(getTimeDescription())
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .build()

        // The notification id is the hash of the appointment id, so a later reminder for the same
        // appointment replaces the one shown instead of adding another.
        manager.notify(notificationId.hashCode(), notification)
        return Result.success()
    }

    /**
     * return
     *  18:00 - 20:30 / today all day
     *  tomorrow 18:00 - 20:30 / tomorrow all day
     *  weekday 18:00 - 20:30 / weekday all day
     */
    fun getTimeDescription(): String {
        val isAllDay = inputData.getBoolean(IS_ALL_DAY, false)
        // Calendar.getInstance() reads these millisecond values in the device's default time zone,
        // so today and tomorrow are judged by local days.
        val calendarStart = Calendar.getInstance().also {
            it.timeInMillis = inputData.getLong(DATE_START, 0)
        }
        val calendarEnd = Calendar.getInstance().also {
            it.timeInMillis = inputData.getLong(DATE_END, 0)
        }
        // Cases are tried in order: start today, start tomorrow, then any other day. Tomorrow is
        // found by adding one calendar day to now and comparing days. A timed appointment tomorrow
        // from 09:00 to 10:30 gives the tomorrow label followed by "09:00 - 10:30". For later days
        // only the weekday name of the start is shown, with no date.
        val desciption = when {
            calendarStart.isToday() -> {
                if (isAllDay) {
                    context.getString(R.string.reminder_today_full)
                } else {
                    "${DATE_FORMAT_TIME.format(calendarStart.time)} - ${DATE_FORMAT_TIME.format(calendarEnd.time)}"
                }
            }
            calendarStart.isSameDay(Calendar.getInstance().apply { this.add(Calendar.DATE, 1) }) -> {
                if (isAllDay) {
                    context.getString(R.string.reminder_tomorrow_full)
                } else {
                    "${context.getString(R.string.label_tomorrow)} ${DATE_FORMAT_TIME.format(calendarStart.time)} - ${DATE_FORMAT_TIME.format(calendarEnd.time)}"
                }
            }
            isAllDay -> {
                "${DATE_FORMAT_DAY.format(calendarStart.time)} ${context.getString(R.string.label_all_day)}"
            }
            else -> {
                "${DATE_FORMAT_DAY.format(calendarStart.time)} ${DATE_FORMAT_TIME.format(calendarStart.time)} - ${DATE_FORMAT_TIME.format(calendarEnd.time)}"
            }
        }
        Log.d("joba", desciption)
        return desciption
    }

    companion object {
        /**
         * Keys shared with LocalReminderManager.getWorkerData. REMINDER_OFFSET is written there
         * but not read by this worker.
         */
        const val ID = "id"
        const val TITLE = "title"
        const val DATE_START = "date_start"
        const val DATE_END = "date_end"
        const val REMINDER_OFFSET = "reminder_offset"
        const val IS_ALL_DAY = "is_all_day"

        private val LOCALE = Locale.getDefault()

        /**
         * Both formats use the device locale as it was when this class was loaded. Each use gets
         * its own instance, since SimpleDateFormat is not thread-safe and workers run at once.
         */
        val DATE_FORMAT_TIME get() = SimpleDateFormat("HH:mm", LOCALE)
        val DATE_FORMAT_DAY get() = SimpleDateFormat("EEEE", LOCALE)
    }
}
