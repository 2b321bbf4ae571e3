/*
 * Bridges React Native calls to LocalReminderManager. Scheduling takes a JS array of appointment
 * JSON strings, parses each with Gson and hands the list on. Removal passes the array of id
 * strings straight through, and both methods settle the promise with a boolean.
 */
package com.miberex.reactbridge.reminder

import androidx.work.WorkManager
import com.miberex.reminder.LocalReminderManager
import com.miberex.reminder.data.Appointment
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson

class LocalAppointmentReminderModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    private val gson = Gson()
    private val localReminderManager: LocalReminderManager

    override fun getName() = "LocalAppointmentReminderModule"

    init {
        localReminderManager = LocalReminderManager(context, WorkManager.getInstance(context))
    }

    @ReactMethod
    fun scheduleAppointmentReminder(data: ReadableArray, userId: String, promise: Promise) {
        try {
            // Entries that are not strings are dropped, and a string that parses to null is
            // skipped. A malformed JSON string throws here and ends the whole call with false.
            val appointments = data.toArrayList().filterIsInstance<String>()
                    .mapNotNull { gson.fromJson(it, Appointment::class.java) }

            localReminderManager.scheduleReminder(appointments, userId)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            promise.resolve(false)
            return
        }
        promise.resolve(true)
    }

    @ReactMethod
    fun removeAllAppointmentReminder(data: ReadableArray, userId: String, promise: Promise) {
        localReminderManager.removeAllByID(data.toArrayList().filterIsInstance<String>(), userId)
        promise.resolve(true)
    }
}
