/*
 * Turns appointments into one-time WorkManager jobs that run NotifyWorker at the reminder moment,
 * and cancels them again by appointment id. Each job is both named and tagged with the appointment
 * id. Scheduling the same id again therefore replaces the pending job, and removal by tag finds
 * it. The worker receives the appointment fields through Data keys defined on NotifyWorker.
 */
package com.miberex.reminder

import android.content.Context
import android.util.Log
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.miberex.reminder.data.Appointment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.concurrent.TimeUnit

class LocalReminderManager(private val context: Context, private val workManager: WorkManager) {

    fun scheduleReminder(appointments: List<Appointment>, userId: String) {
        appointments.forEach {
            // The try sits inside the loop, so a failing appointment, such as one whose reminder
            // is already past, is logged and skipped while the rest are still scheduled.
            try {
                Log.d("LocalReminderManager", "Schedule work for $it \n")
                val workRequest = OneTimeWorkRequest.Builder(NotifyWorker::class.java)
                        .addTag(it.id)
                        .setInitialDelay(getDelay(it), TimeUnit.MILLISECONDS)
                        .setInputData(getWorkerData(it))
                        .build()
                workManager
                        .beginUniqueWork(it.id, ExistingWorkPolicy.REPLACE, workRequest)
                        .enqueue()

            } catch (e: Exception) {
                Log.w("LocalReminderManager", e)
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    fun removeAllByID(appointmentIds: List<String>, userId: String) {
        Log.d("LocalReminderManager", "removeAll")
        appointmentIds.forEach {
            Log.d("LocalReminderManager", "remove $it")
            workManager.cancelAllWorkByTag(it)
        }
    }

    private fun getWorkerData(appointment: Appointment): Data {
        return Data.Builder()
                .putString(NotifyWorker.ID, appointment.id)
                .putString(NotifyWorker.TITLE, appointment.title)
                .putLong(NotifyWorker.DATE_START, appointment.date_start)
                .putLong(NotifyWorker.DATE_END, appointment.date_end)
                .putLong(NotifyWorker.REMINDER_OFFSET, appointment.reminder)
                .putBoolean(NotifyWorker.IS_ALL_DAY, appointment.allDay)
                .build()
    }

    /**
     * The delay is the time from now until date_start minus the reminder offset, in milliseconds.
     * For example, date_start 1,000,000, reminder 300,000 and now 600,000 give a notification time
     * of 700,000 and a delay of 100,000. A notification time at or before now throws instead.
     */
    private fun getDelay(appointment: Appointment): Long {
        val currentTime = System.currentTimeMillis()
        val notificationTime = appointment.date_start - appointment.reminder

        if (notificationTime <= currentTime) {
            throw  IllegalStateException("Reminder for Appointment ${appointment.id} is in past")
        }
        return notificationTime - currentTime// delay inMillis
    }

    companion object {
        const val REMINDER_CHANNEL_ID = "schedule_reminder_channel"
    }
}
