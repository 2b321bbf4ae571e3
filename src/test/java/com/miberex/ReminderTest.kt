/*
 * Tests appointment reminders under Robolectric. The reminder native module turns appointment JSON
 * strings into one unique, delayed WorkManager request per appointment id, skips and records
 * appointments in the past, and cancels work by id. NotifyWorker is also run directly to check the
 * notification text for today, tomorrow and later days. Each test restarts the providers so
 * WorkManager and Firebase start fresh. A request's delay and input data are read from
 * WorkManager's own database.
 */
package com.miberex

import android.app.NotificationManager
import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import com.facebook.react.bridge.JavaOnlyArray
import com.miberex.TestSupport.KeptPromise
import com.miberex.reactbridge.reminder.LocalAppointmentReminderModule
import com.miberex.reactbridge.reminder.LocalAppointmentReminderPackage
import com.miberex.reminder.NotifyWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.FutureTask
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    /**
     * One hour in milliseconds; date_start, date_end and reminder are all in milliseconds.
     */
    private val hour = 3_600_000L
    private lateinit var module: LocalAppointmentReminderModule
    private lateinit var workManager: WorkManager

    @Before
    fun setUp() {
        TestSupport.startProviders()
        module = TestSupport.module<LocalAppointmentReminderPackage>() as LocalAppointmentReminderModule
        workManager = WorkManager.getInstance(TestSupport.app)
    }

    /**
     * location is pasted in raw just before date_start, so a non-empty value must end with a
     * comma. reminder is how long before the start the notification is due.
     */
    private fun appointment(id: String, start: Long, reminder: Long, location: String = "") =
        """{"id":"$id","title":"Meeting $id","description":"d","orga_id":"o","all_day":false,$location
           "date_start":$start,"date_end":${start + hour},"created_at":0,"reminder":$reminder}"""

    private fun schedule(vararg entries: Any): Any? {
        val kept = KeptPromise()
        // The entries go in as a JavaScript-style array, and the promise's resolved value is
        // returned.
        module.scheduleAppointmentReminder(JavaOnlyArray.of(*entries), "user", kept.promise)
        return kept.value
    }

    private fun workSpec(uniqueName: String): WorkSpec {
        // single() requires exactly one request under the unique name, and the name must also be
        // one of its tags.
        val info = workManager.getWorkInfosForUniqueWork(uniqueName).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertTrue(uniqueName in info.tags)
        // Room refuses queries on the main thread, which is the test's thread here.
        val dao = (workManager as WorkManagerImpl).workDatabase.workSpecDao()
        // The query runs on a new thread, and get() blocks until it returns.
        return FutureTask { dao.getWorkSpec(info.id.toString())!! }.also { thread(block = it::run) }.get()
    }

    @Test
    fun scheduleEnqueuesUniqueDelayedWorkPerAppointment() {
        val now = System.currentTimeMillis()
        // Starts in 5 h with a 1 h reminder, so the expected delay is 5 h − 1 h = 4 h.
        val first = appointment("a1", now + 5 * hour, hour, """"location":{"name":"Station 1"},""")
        val second = appointment("a2", now + 2 * hour, 0)
        // The number 7 in the middle is not an appointment, yet the call still resolves true and
        // both real appointments are scheduled.
        assertEquals(true, schedule(first, 7, second))

        val spec = workSpec("a1")
        // A 5 s margin allows for the time between reading now and enqueueing the work.
        assertEquals((4 * hour).toDouble(), spec.initialDelay.toDouble(), 5_000.0)
        assertEquals(NotifyWorker::class.java.name, spec.workerClassName)
        assertEquals("Meeting a1", spec.input.getString(NotifyWorker.TITLE))
        assertEquals(now + 5 * hour, spec.input.getLong(NotifyWorker.DATE_START, 0))
        // A reminder of 0 gives a delay equal to the time until the start, here 2 h.
        assertEquals((2 * hour).toDouble(), workSpec("a2").initialDelay.toDouble(), 5_000.0)

        // An id that is an array makes the call resolve false instead of rejecting.
        assertEquals(false, schedule("""{"id": [1, 2]}"""))
    }

    @Test
    fun pastAppointmentIsRecordedAndSkipped() {
        val now = System.currentTimeMillis()
        // A past appointment does not fail the batch: the call resolves true, the past one gets no
        // work and the future one is scheduled.
        assertEquals(true, schedule(appointment("past", now - hour, 0), appointment("future", now + hour, 0)))
        assertTrue(workManager.getWorkInfosForUniqueWork("past").get().isEmpty())
        workSpec("future")
        // Crashlytics records the non-fatal on the device, in the open session's event files.
        TestSupport.waitUntil {
            // The test passes once some file whose name starts with "event" contains the "is in
            // past" message.
            TestSupport.app.filesDir.walkTopDown().any { it.isFile && it.name.startsWith("event") && "is in past" in it.readText() }
        }
    }

    @Test
    fun removeCancelsTheWorkOfEachId() {
        val now = System.currentTimeMillis()
        // Three appointments are scheduled and only two are removed, so the third shows that
        // cancelling is limited to the given ids.
        schedule(appointment("r1", now + hour, 0), appointment("r2", now + hour, 0), appointment("keep", now + hour, 0))
        val kept = KeptPromise()
        module.removeAllAppointmentReminder(JavaOnlyArray.of("r1", "r2"), "user", kept.promise)
        assertEquals(true, kept.value)
        for (id in listOf("r1", "r2")) {
            // Cancellation completes asynchronously, so each state is polled until it reads
            // CANCELLED.
            TestSupport.waitUntil { workManager.getWorkInfosByTag(id).get().single().state == WorkInfo.State.CANCELLED }
        }
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosByTag("keep").get().single().state)
    }

    @Test
    fun notifyWorkerPostsTitleAndTimeText() {
        val manager = TestSupport.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val noon = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0) }
        fun run(days: Int, allDay: Boolean, id: String? = "n$days$allDay", title: String? = "Drill"): WorkInfo.State {
            val start = (noon.clone() as Calendar).apply { add(Calendar.DATE, days) }.timeInMillis
            // The keys and values that LocalReminderManager writes.
            val input = Data.Builder().putString(NotifyWorker.ID, id).putString(NotifyWorker.TITLE, title)
                .putLong(NotifyWorker.DATE_START, start).putLong(NotifyWorker.DATE_END, start + hour)
                .putLong(NotifyWorker.REMINDER_OFFSET, 0).putBoolean(NotifyWorker.IS_ALL_DAY, allDay).build()
            val request = OneTimeWorkRequest.Builder(NotifyWorker::class.java).setInputData(input).build()
            workManager.enqueue(request)
            // Polls until the work ends in any finished state, so a failure is reported too.
            TestSupport.waitUntil { workManager.getWorkInfoById(request.id).get().state.isFinished }
            return workManager.getWorkInfoById(request.id).get().state
        }
        fun text(days: Int, allDay: Boolean): String {
            assertEquals(WorkInfo.State.SUCCEEDED, run(days, allDay))
            val posted = shadowOf(manager).getNotification("n$days$allDay".hashCode())
            assertEquals("schedule_reminder_channel", posted.channelId)
            assertEquals("Drill", posted.extras.getCharSequence("android.title").toString())
            assertTrue(shadowOf(posted.contentIntent).isActivityIntent)
            return posted.extras.getCharSequence("android.text").toString()
        }

        // Today without all day shows only the time range; today with all day shows "Today, all
        // day".
        assertEquals("12:00 - 13:00", text(0, false))
        assertEquals("Today, all day", text(0, true))
        assertEquals("Tomorrow 12:00 - 13:00", text(1, false))
        assertEquals("Tomorrow, all day", text(1, true))
        // From two days on, the weekday name replaces "Tomorrow", and the all-day form drops the
        // comma.
        val weekday = SimpleDateFormat("EEEE", Locale.getDefault()).format((noon.clone() as Calendar).apply { add(Calendar.DATE, 3) }.time)
        assertEquals("$weekday 12:00 - 13:00", text(3, false))
        assertEquals("$weekday all day", text(3, true))

        // A missing id or a missing title makes the worker fail.
        assertEquals(WorkInfo.State.FAILED, run(0, false, id = null))
        assertEquals(WorkInfo.State.FAILED, run(0, false, title = null))
        // Six notifications, one per successful case; the two failed runs post nothing.
        assertEquals(6, shadowOf(manager).allNotifications.size)
    }
}
