package com.miberex.reminder.data

/**
 * The "location" object of an appointment's JSON; no reminder reads its fields.
 */
class AppointmentLocation
