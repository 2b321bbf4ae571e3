/*
 * Holds the state for an alarm screen: a one-shot countdown that posts true once the alarm's
 * default duration elapses, and a status stream for the signed-in user's reply to an alarm.
 * doAlarmResponse writes that reply to the alarm's participation document, posting LOADING, then
 * SUCCESS or ERROR, and stops the countdown. A single Timer field is shared: starting a countdown
 * cancels any earlier one, and replying or clearing the model cancels it too.
 */
package com.miberex.ui.alarm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.miberex.services.alarm.AlarmService
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Timer
import java.util.TimerTask

class AlarmViewModel(private val firestore: FirebaseFirestore, private val firebaseAuth: FirebaseAuth) : ViewModel() {

    private var timer: Timer? = null

    val isVisibilityTimerFinished by lazy {
        MutableLiveData<Boolean>()
    }

    val alarmResponseStatus by lazy {
        MutableLiveData<AlarmResponseStatus>()
    }

    data class AlarmResponseStatus(val participationStatus: ParticipationStatus, val type: ResponseType)

    enum class ResponseType {
        LOADING, SUCCESS, ERROR
    }

    enum class ParticipationStatus {
        NEW, ACCEPTED, DECLINED, MAYBE
    }

    fun initVisibilityTimer() {

        // Cancelling first keeps at most one pending countdown when the timer is restarted.
        this.timer?.cancel()

        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // The task runs on the Timer's own thread, so postValue is used rather than
                // setting value directly.
                isVisibilityTimerFinished.postValue(true)
            }
        }, AlarmService.DEFAULT_ALARM_DURATION)

        this.timer = timer
    }

    fun doAlarmResponse(alarmId: String, status: ParticipationStatus) {

        val response = firebaseAuth.currentUser?.let { user ->
            alarmResponseStatus.value = AlarmResponseStatus(status, ResponseType.LOADING)

            // The status is stored as its enum ordinal, so ACCEPTED writes 1 and reordering the
            // enum changes what stored numbers mean.
            firestore
                .collection("alarms")
                .document(alarmId)
                .collection("participations")
                .document(user.uid)
                .update(
                    hashMapOf(
                        "status" to status.ordinal,
                        "updated_at" to FieldValue.serverTimestamp()
                    )
                )
                .addOnSuccessListener {
                    alarmResponseStatus.value = AlarmResponseStatus(status, ResponseType.SUCCESS)
                }
                .addOnFailureListener {
                    alarmResponseStatus.value = AlarmResponseStatus(status, ResponseType.ERROR)
                }
        }

        // With no signed-in user the let block never runs, so ERROR is posted without any request.
        if (response == null) {
            alarmResponseStatus.value = AlarmResponseStatus(status, ResponseType.ERROR)
        }

        this.timer?.cancel()
    }

    override fun onCleared() {
        // Ends the countdown's thread, which otherwise outlives the screen.
        this.timer?.cancel()
    }

    class Factory(private val firestore: FirebaseFirestore, private val firebaseAuth: FirebaseAuth) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Every requested class gets an AlarmViewModel, hence the unchecked cast.
            @Suppress("UNCHECKED_CAST")
            return AlarmViewModel(firestore, firebaseAuth) as T
        }
    }
}
