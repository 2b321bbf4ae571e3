/*
 * Holds one appointment as Gson reads it, each property bound to a snake_case JSON key by
 * @SerializedName.
 */
package com.miberex.reminder.data

import com.google.gson.annotations.SerializedName

/**
 * Gson may leave a non-null field null when its key is missing from the JSON.
 */
data class Appointment(
    @SerializedName("id")
    val id: String,
    @SerializedName("title")
    val title: String,
    @SerializedName("description")
    val description: String,
    @SerializedName("orga_id")
    val orgaId: String,
    @SerializedName("all_day")
    val allDay: Boolean,
    @SerializedName("location")
    val location: AppointmentLocation,
    @SerializedName("date_start")
    val date_start: Long,
    @SerializedName("date_end")
    val date_end: Long,
    @SerializedName("created_at")
    val created_at: Long,
    @SerializedName("reminder")
    val reminder: Long
)
