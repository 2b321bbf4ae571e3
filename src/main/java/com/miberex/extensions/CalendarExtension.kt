/*
 * Calendar day checks compare era, year and day of year as each calendar reads them; isToday
 * compares against the current moment.
 */
package com.miberex.extensions

import java.util.Calendar

fun Calendar.isToday() :Boolean {
    val today = Calendar.getInstance()
    return this.isSameDay(today)
}

fun Calendar.isSameDay(cal: Calendar): Boolean {
    return cal.get(Calendar.ERA) == get(Calendar.ERA) &&
            cal.get(Calendar.YEAR) == get(Calendar.YEAR) &&
            cal.get(Calendar.DAY_OF_YEAR) == get(Calendar.DAY_OF_YEAR)
}
