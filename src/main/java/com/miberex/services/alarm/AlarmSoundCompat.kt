/*
 * Plays the alarm tone and vibration for one PushData and undoes the audio changes it made.
 * start() may vibrate and then loads an MP3 from assets. Before the tone plays on a looping
 * MediaPlayer, one of two setup methods saves the ring volume and either the interruption filter
 * or the ringer mode, and may raise the volume to maximum. stop() cancels vibration, releases the
 * player and writes the saved values back, so it must follow start() on the same instance.
 */
package com.miberex.services.alarm

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import com.miberex.extensions.canChangeNotificationPolicy
import com.miberex.extensions.isDnDEnabled
import com.miberex.extensions.isMinimalM23
import com.miberex.extensions.isMinimalO26
import com.google.firebase.crashlytics.FirebaseCrashlytics

class AlarmSoundCompat(private val context: Context, private val pushData: PushData) {
    private val TAG get() = "AlarmSoundCompat"
    /**
     * Off/on timings in milliseconds, starting with an off period: no delay, 400 on, 200 off, 400
     * on, 200 off. With repeat index 1 it then loops from the first 400 ms pulse until cancel().
     */
    private val vibratePattern = longArrayOf(0L, 400L, 200L, 400L, 200L)
    /**
     * Assigned before configuration, so stop() can still release a player whose setup threw.
     */
    private var mediaPlayer: MediaPlayer? = null
    private val vibrator: Vibrator by lazy {
        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }
    private val audioManager: AudioManager by lazy {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    private val notificationManager: NotificationManager by lazy {
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    // previous values, restored in stop()
    private var lastSetInterruptionFilter: Int? = null
    /**
     * Each stays null until a setup method records it, and stop() restores only the non-null ones;
     * only setupAudioForLollipop records lastRingerMode.
     */
    private var lastSetVolume: Int? = null
    private var lastRingerMode: Int? = null


    fun start() {
        // With Do Not Disturb on and no mute override, nothing plays, vibrates or is saved, so a
        // later stop() has nothing to restore.
        if (notificationManager.isDnDEnabled(context) && !pushData.settingsOverrideMute) {
            return
        }

        if (pushData.settingsVibrate) {
            vibrateToAlarm()
        }

        if (!pushData.settingsIsSilent) {
            val afd = try {
                context.assets.openFd("sounds/${pushData.settingsTone}.mp3")
            } catch (e: Exception) {
                // A settingsTone name with no matching asset makes openFd throw, so the alarm_1
                // tone is used instead.
                context.assets.openFd("sounds/alarm_1.mp3")
            }
            // The chosen setup both saves state and returns the attributes, so it must run before
            // the player is configured.
            val audioAttributes = if (isMinimalM23()) {
                setupAudioForGreaterM(pushData)
            } else {
                setupAudioForLollipop(pushData)
            }

            try {
                val player = MediaPlayer()
                this.mediaPlayer = player
                player.apply {
                    this.setAudioSessionId(audioManager.generateAudioSessionId())
                    this.setAudioAttributes(audioAttributes)
                    this.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    // Once setDataSource returns, the player no longer needs this descriptor, so
                    // it can be closed here.
                    afd.close()
                    // A partial wake lock keeps the CPU running during playback with the screen
                    // off; this needs the WAKE_LOCK permission.
                    this.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK)
                    // Loops until stop(); AlarmService calls that from onDestroy, at the latest
                    // after its 30-second timer.
                    this.isLooping = true
                    this.prepare()
                    this.start()
                    Log.d(TAG, "Mediaplayer start playing.")
                }

            } catch (e: Exception) {
                // A playback failure is only reported; vibration started above keeps running.
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    fun stop() {

        vibrator.cancel()

        try {
            this.mediaPlayer?.apply {
                Log.d(TAG, "Mediaplayer stop playing.")
                // stop() runs only while playing; reset and release still free the player in any
                // case.
                if (this.isPlaying) {
                    this.stop()
                }
                this.reset()
                this.release()
            }
            this.mediaPlayer = null
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        // Writes back the volume read before the alarm raised it: a ring volume of 2 raised to a
        // maximum of 7 returns to 2. Skipped when canChangeNotificationPolicy(false) is false.
        lastSetVolume?.let {
            if (!context.canChangeNotificationPolicy(false)) {
                return@let // drops out of block
            }
            if (isMinimalM23()) {
                audioManager.setStreamVolume(AudioManager.STREAM_RING, it, 0)
            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_RING, it, 0)
            }
        }

        lastSetInterruptionFilter?.let {
            // The filter is restored only when isMinimalM23() is true and policy access holds, the
            // same conditions under which setupAudioForGreaterM saved and changed it.
            if (!isMinimalM23() || !context.canChangeNotificationPolicy(false)) {
                return@let
            }
            notificationManager.setInterruptionFilter(it)
        }

        lastRingerMode?.let {
            audioManager.ringerMode = it
        }
    }

    /**
     * Volume and filter are saved even when nothing is changed, so stop() may write back unchanged
     * values.
     */
    private fun setupAudioForGreaterM(pushData: PushData): AudioAttributes {
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)
        val isMute = audioManager.isStreamMute(AudioManager.STREAM_RING)
        lastSetVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING)
        lastSetInterruptionFilter = notificationManager.currentInterruptionFilter

        Log.d(TAG, "isMute: $isMute")
        Log.d(TAG, "maxVolume: $maxVolume")
        Log.d(TAG, "lastSetVolume: $lastSetVolume")

        // Both branches raise the volume to maximum and allow all interruptions. A muted stream
        // needs settingsOverrideMute, an audible one needs settingsOverrideVolume, and either case
        // needs policy access.
        if (isMute && pushData.settingsOverrideMute && context.canChangeNotificationPolicy(false)) {
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
            audioManager.setStreamVolume(AudioManager.STREAM_RING, maxVolume, 0)
        } else if (!isMute && pushData.settingsOverrideVolume && context.canChangeNotificationPolicy(false)) {
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
            audioManager.setStreamVolume(AudioManager.STREAM_RING, maxVolume, 0)
        }

        // Ringtone usage ties playback to the ring volume adjusted above.
        return AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
            .build()
    }

    @Suppress("DEPRECATION")
    private fun setupAudioForLollipop(pushData: PushData): AudioAttributes {
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)
        lastSetVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING)
        lastRingerMode = audioManager.ringerMode
        // Silent and vibrate ringer modes both count as muted here.
        val isMute = lastRingerMode == AudioManager.RINGER_MODE_SILENT || lastRingerMode == AudioManager.RINGER_MODE_VIBRATE

        Log.d(TAG, "isMute: $isMute")
        Log.d(TAG, "maxVolume: $maxVolume")
        Log.d(TAG, "lastSetVolume: $lastSetVolume")
        Log.d(TAG, "lastRingerMode: $lastRingerMode")

        // Leaving silent or vibrate mode needs settingsOverrideMute; an audible ringer is raised
        // to full volume only with settingsOverrideVolume.
        if (isMute && pushData.settingsOverrideMute) {
            audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
            audioManager.setStreamVolume(AudioManager.STREAM_RING, maxVolume, 0)
        } else if (!isMute && pushData.settingsOverrideVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_RING, maxVolume, 0)
        }

        // The legacy ring stream makes the player follow the STREAM_RING volume set above.
        return AudioAttributes.Builder()
            .setLegacyStreamType(AudioManager.STREAM_RING)
            .build()
    }

    private fun vibrateToAlarm() {
        Log.d(TAG, "start vibrating")
        if (isMinimalO26()) {
            // The same pattern and repeat index go to the deprecated long-array call when
            // isMinimalO26() is false.
            vibrator.vibrate(VibrationEffect.createWaveform(vibratePattern, 1))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(vibratePattern, 1)
        }
    }
}
