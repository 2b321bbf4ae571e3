package com.miberex.ui.alarm

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.miberex.R
import com.miberex.extensions.isMinimalO27
import com.miberex.services.alarm.AlarmService
import com.miberex.services.alarm.PushData
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Activity to represent an alarm to the user. Decides based on timer and user action if it shall be shown or not.
 *
 */
@SuppressLint("ShowToast")
class AlarmActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_PUSH_DATA = "push_data"
        const val TAG = "AlarmActivity"
        /**
         * Delay in milliseconds between a response result and the activity closing itself.
         */
        const val VISIBLE_TIME_AFTER_RESPONSE = 6_000L
    }

    private lateinit var scaleDownAnimator: ObjectAnimator
    /**
     * Created on first access, which is initVisibilityTimer in onCreate. The factory supplies the
     * Firestore and Auth instances.
     */
    private val viewModel: AlarmViewModel by lazy {
        val db = FirebaseFirestore.getInstance()
        val auth = FirebaseAuth.getInstance()
        ViewModelProvider(this, AlarmViewModel.Factory(db, auth))[AlarmViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm)

        // get alarm data
        val pushData = intent.extras?.getBundle(EXTRA_PUSH_DATA)?.let {
            PushData.fromBundle(it)
        } ?: PushData()

        // window settings
        if (isMinimalO27()) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        // ui content
        initUI(pushData)

        // observers and listeners
        viewModel.initVisibilityTimer()
        // When the timer expires, the alarm closes without a response being sent.
        viewModel.isVisibilityTimerFinished.observe(this) { timerFinished ->
            if (timerFinished) finish()
        }
        viewModel.alarmResponseStatus.observe(this, observer())
        // All three buttons share one path and differ only in the status they send.
        findViewById<MaterialButton>(R.id.acceptButton).setOnClickListener { doAlarmResponse(pushData, AlarmViewModel.ParticipationStatus.ACCEPTED) }
        findViewById<MaterialButton>(R.id.maybeButton).setOnClickListener { doAlarmResponse(pushData, AlarmViewModel.ParticipationStatus.MAYBE) }
        findViewById<MaterialButton>(R.id.declineButton).setOnClickListener { doAlarmResponse(pushData, AlarmViewModel.ParticipationStatus.DECLINED) }
    }

    /**
     * Inits the UI content according to the given [pushData].
     */
    @SuppressLint("SetTextI18n")
    private fun initUI(pushData: PushData) {
        findViewById<TextView>(R.id.alarmTitle).text = pushData.title
        findViewById<TextView>(R.id.contentText).text = pushData.body
        findViewById<TextView>(R.id.alarmGroups).text = pushData.alarmGroupNames.joinToString("\n")
        val imageView = findViewById<ImageView>(R.id.adIcon)
        // The icon pulses to 1.2× scale and back. At 310 ms per direction with REVERSE, one full
        // pulse takes 620 ms, repeating until end() is called.
        scaleDownAnimator = ObjectAnimator.ofPropertyValuesHolder(
            imageView,
            PropertyValuesHolder.ofFloat("scaleX", 1.2f),
            PropertyValuesHolder.ofFloat("scaleY", 1.2f)
        )
        scaleDownAnimator.apply {
            duration = 310
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            start()
        }
    }

    /**
     * Creates an Observer for [AlarmViewModel.alarmResponseStatus] and returns it.
     */
    private fun observer(): Observer<AlarmViewModel.AlarmResponseStatus> {
        return Observer { alarmResponse ->
            when (alarmResponse.type) {
                AlarmViewModel.ResponseType.SUCCESS -> {
                    findViewById<ProgressBar>(R.id.loadingSpinner).visibility = View.GONE
                    // A success whose status is none of the three known ones shows the error text.
                    val toastText = when (alarmResponse.participationStatus) {
                        AlarmViewModel.ParticipationStatus.ACCEPTED -> getString(R.string.alarm_response_toast_accepted)
                        AlarmViewModel.ParticipationStatus.MAYBE -> getString(R.string.alarm_response_toast_maybe)
                        AlarmViewModel.ParticipationStatus.DECLINED -> getString(R.string.alarm_response_toast_declined)
                        else -> getString(R.string.alarm_response_toast_error)
                    }
                    Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show()
                    // This runs on the main thread because LiveData observers are called there.
                    Handler().postDelayed({ finish() }, VISIBLE_TIME_AFTER_RESPONSE)
                }
                AlarmViewModel.ResponseType.ERROR -> {
                    findViewById<ProgressBar>(R.id.loadingSpinner).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.alarm_response_toast_error), Toast.LENGTH_SHORT).show()
                    Handler().postDelayed({ finish() }, VISIBLE_TIME_AFTER_RESPONSE)
                }
                // All buttons are disabled once a request starts, so a second response cannot be
                // sent while one is in flight.
                AlarmViewModel.ResponseType.LOADING -> {
                    findViewById<MaterialButton>(R.id.acceptButton).isEnabled = false
                    findViewById<MaterialButton>(R.id.declineButton).isEnabled = false
                    findViewById<MaterialButton>(R.id.maybeButton).isEnabled = false
                    findViewById<ProgressBar>(R.id.loadingSpinner).visibility = View.VISIBLE
                }
                else -> {}
            }
        }
    }

    /**
     * Do an AlarmResponse. This sends the [participationStatus] to the backend and ends the alarm ui.
     */
    private fun doAlarmResponse(pushData: PushData, participationStatus: AlarmViewModel.ParticipationStatus) {
        viewModel.doAlarmResponse(pushData.alarmId, participationStatus)
        scaleDownAnimator.end()
        AlarmService.stopService(this)
    }
}
