/*
 * Holds one alarm push payload as immutable fields and converts it between a flat string map from
 * a remote message, an Android Bundle, and back to a Bundle. fromRemoteMessageData parses text
 * into typed values. fromBundle and toBundle use the same snake_case keys, so a payload written by
 * toBundle reads back equal through fromBundle. Because one field is an array, equals and hashCode
 * are written by hand so that array content, not array identity, decides equality.
 */
package com.miberex.services.alarm

import android.os.Bundle
import java.util.Arrays

/**
 * These defaults apply only when the constructor is called directly; both factory methods supply
 * their own fallbacks for missing keys.
 */
data class PushData(
    val type: String = "",
    val title: String = "",
    val body: String = "",
    val alarmId: String = "",
    val alarmGroupNames: Array<String> = arrayOf(),
    val settingsTone: String = "",
    val settingsOverrideMute: Boolean = false,
    val settingsOverrideVolume: Boolean = false,
    val settingsVibrate: Boolean = false,
    val settingsLockscreenOverlay: Boolean = true,
    val settingsIsSilent: Boolean = true,
) {
    companion object {

        /**
         * Every value arrives as text, and an absent key falls back to a default. Booleans go
         * through String.toBoolean, which yields true only for "true" in any letter case, so "1"
         * or "yes" becomes false.
         */
        fun fromRemoteMessageData(data: Map<String, String>): PushData {
            // Group names are split on commas without trimming, so "a, b" gives "a" and " b", and
            // an empty string gives a one-element array holding an empty string.
            return PushData(
                type = data["type"] ?: "",
                title = data["title"] ?: "",
                body = data["body"] ?: "",
                alarmId = data["alarm_id"] ?: "",
                alarmGroupNames = data["alarm_group_names"]?.split(",")?.toTypedArray() ?: arrayOf(),
                settingsTone = data["settings_tone"] ?: "alarm_1",
                settingsOverrideMute = (data["settings_override_mute"] ?: "false").toBoolean(),
                settingsOverrideVolume = (data["settings_override_volume"] ?: "false").toBoolean(),
                settingsVibrate = (data["settings_vibrate"] ?: "false").toBoolean(),
                settingsLockscreenOverlay = (data["settings_lockscreen_overlay"] ?: "true").toBoolean(),
                settingsIsSilent = (data["settings_is_silent"] ?: "false").toBoolean(),
            )
        }

        /**
         * Bundle.getString with a default returns that default when the key is missing, so a
         * Bundle built by toBundle restores every field.
         */
        fun fromBundle(bundle: Bundle): PushData {
            return PushData(
                type = bundle.getString("type", ""),
                title = bundle.getString("title", ""),
                body = bundle.getString("body", ""),
                alarmId = bundle.getString("alarm_id", ""),
                alarmGroupNames = bundle.getStringArray("alarm_group_names") ?: arrayOf(),
                settingsTone = bundle.getString("settings_tone", "alarm_1"),
                settingsOverrideMute = bundle.getBoolean("settings_override_mute", false),
                settingsOverrideVolume = bundle.getBoolean("settings_override_volume", false),
                settingsVibrate = bundle.getBoolean("settings_vibrate", false),
                settingsLockscreenOverlay = bundle.getBoolean("settings_lockscreen_overlay", true),
                settingsIsSilent = bundle.getBoolean("settings_is_silent", false),
            )
        }
    }
    fun toBundle(): Bundle {
        return Bundle().apply {
            putString("type", type)
            putString("title", title)
            putString("body", body)
            putString("alarm_id", alarmId)
            putStringArray("alarm_group_names", alarmGroupNames)
            putString("settings_tone", settingsTone)
            putBoolean("settings_override_mute", settingsOverrideMute)
            putBoolean("settings_override_volume", settingsOverrideVolume)
            putBoolean("settings_vibrate", settingsVibrate)
            putBoolean("settings_lockscreen_overlay", settingsLockscreenOverlay)
            putBoolean("settings_is_silent", settingsIsSilent)
        }
    }

    // The group names array is compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Rejects null and any other class before the cast below.
        if (javaClass != other?.javaClass) return false

        other as PushData

        if (type != other.type) return false
        if (title != other.title) return false
        if (body != other.body) return false
        if (alarmId != other.alarmId) return false
        if (!Arrays.equals(alarmGroupNames, other.alarmGroupNames)) return false
        if (settingsTone != other.settingsTone) return false
        if (settingsOverrideMute != other.settingsOverrideMute) return false
        if (settingsOverrideVolume != other.settingsOverrideVolume) return false
        if (settingsVibrate != other.settingsVibrate) return false
        if (settingsLockscreenOverlay != other.settingsLockscreenOverlay) return false
        return settingsIsSilent == other.settingsIsSilent
    }

    /**
     * Folds each field in the same order as equals, using the usual 31 multiplier. A field added
     * to the class must also be added here, in equals and in both Bundle methods.
     */
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + body.hashCode()
        result = 31 * result + alarmId.hashCode()
        // Arrays.hashCode hashes by element content, matching Arrays.equals in equals, so equal
        // payloads always produce equal hash codes.
        result = 31 * result + Arrays.hashCode(alarmGroupNames)
        result = 31 * result + settingsTone.hashCode()
        result = 31 * result + settingsOverrideMute.hashCode()
        result = 31 * result + settingsOverrideVolume.hashCode()
        result = 31 * result + settingsVibrate.hashCode()
        result = 31 * result + settingsLockscreenOverlay.hashCode()
        result = 31 * result + settingsIsSilent.hashCode()
        return result
    }
}
