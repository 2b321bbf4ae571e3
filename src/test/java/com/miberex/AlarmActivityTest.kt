/*
 * Tests the alarm screen under Robolectric. Each test signs in user u1, seeds that user's
 * participation document for alarm a1 with status 0 and locks the keyguard, then launches
 * AlarmActivity with a PushData bundle. Clicks on the answer buttons are followed by idling the
 * main looper so the stored answer and its toast can complete. The tests then check the stored
 * fields, the toast text, the state of the controls and when the screen finishes.
 */
package com.miberex

import android.app.KeyguardManager
import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.miberex.services.alarm.PushData
import com.miberex.ui.alarm.AlarmActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.Date
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AlarmActivityTest {
    /**
     * The document where an answer to alarm a1 by user u1 is asserted to land; setUp and launch()
     * use those same ids.
     */
    private val participation = "alarms/a1/participations/u1"
    /**
     * A map from document path to fields, which the tests seed, read and clear directly.
     */
    private val documents = FirebaseFirestore.getInstance().documents

    @Before
    fun setUp() {
        TestSupport.startProviders()
        // Played here: the JavaScript side's sign-in and the backend's participation document.
        FirebaseAuth.getInstance().currentUser = FirebaseUser("u1")
        // Cleared first so an earlier test's writes cannot satisfy this test's assertions. Status
        // 0 is the state before any answer, and accept is expected to turn it into 1.
        documents.clear()
        documents[participation] = mutableMapOf("status" to 0)
        // The alarm screen shows over the lock screen.
        shadowOf(TestSupport.app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    }

    /** The alarm screen, launched with the extra that AlarmService's full-screen intent carries. */
    private fun launch(): AlarmActivity {
        // The two group names are expected back joined by a newline in the groups view.
        val pushData = PushData(title = "Fire", body = "Main street", alarmId = "a1", alarmGroupNames = arrayOf("Team A", "Team B"))
        val intent = Intent(TestSupport.app, AlarmActivity::class.java).putExtra(AlarmActivity.EXTRA_PUSH_DATA, pushData.toBundle())
        // setup() runs create, start and resume, so the views are laid out before any click.
        return Robolectric.buildActivity(AlarmActivity::class.java, intent).setup().get()
    }

    private fun AlarmActivity.button(id: Int) = findViewById<MaterialButton>(id)

    @Test
    fun acceptStoresStatusAndCloses() {
        val activity = launch()
        assertEquals("Fire", activity.findViewById<TextView>(R.id.alarmTitle).text.toString())
        assertEquals("Main street", activity.findViewById<TextView>(R.id.contentText).text.toString())
        assertEquals("Team A\nTeam B", activity.findViewById<TextView>(R.id.alarmGroups).text.toString())

        activity.button(R.id.acceptButton).performClick()
        // Right after the click, before the looper runs, all three answer buttons are disabled and
        // the spinner shows, so a second answer cannot be sent while the first is pending.
        assertFalse(activity.button(R.id.acceptButton).isEnabled || activity.button(R.id.maybeButton).isEnabled || activity.button(R.id.declineButton).isEnabled)
        assertEquals(View.VISIBLE, activity.findViewById<ProgressBar>(R.id.loadingSpinner).visibility)
        // Running the queued main-thread work lets the write finish and its success handling run.
        shadowOf(activity.mainLooper).idle()
        assertEquals(1, documents[participation]!!["status"])
        assertTrue(documents[participation]!!["updated_at"] is Date)
        assertEquals("You accepted the alarm.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.loadingSpinner).visibility)
        // The screen does not close at once on success; it closes only after the looper clock has
        // been advanced by six seconds.
        assertFalse(activity.isFinishing)
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun errorsShowTheErrorToast() {
        // With no signed-in user, the decline fails and its toast is there without any looper
        // idle.
        FirebaseAuth.getInstance().currentUser = null
        launch().button(R.id.declineButton).performClick()
        assertEquals("Your answer could not be sent.", ShadowToast.getTextOfLatestToast())

        FirebaseAuth.getInstance().currentUser = FirebaseUser("u1")
        documents.clear()
        // Reset so the second check cannot pass on the toast left by the first.
        ShadowToast.reset()
        launch().button(R.id.maybeButton).performClick()
        shadowOf(TestSupport.app.mainLooper).idle()
        assertEquals("Your answer could not be sent.", ShadowToast.getTextOfLatestToast())
        assertTrue(documents.isEmpty())
    }

    @Test
    fun unansweredScreenClosesAfter30Seconds() {
        val activity = launch()
        // A real 25 s sleep, not looper time, followed by an idle. Together with the 10 s wait
        // below, this brackets the 30 s timeout between 25 and 35 s.
        Thread.sleep(25_000)
        shadowOf(activity.mainLooper).idle()
        assertFalse(activity.isFinishing)
        TestSupport.waitUntil(10) { activity.isFinishing }
    }
}
