/*
 * Each function is true when the device API level is at least the number in its name; the Any
 * receiver lets any class call them unqualified.
 */
package com.miberex.extensions

import android.os.Build

fun Any.isMinimalL21() : Boolean {
    return Build.VERSION.SDK_INT >= 21
}

fun Any.isMinimalM23() : Boolean {
    return Build.VERSION.SDK_INT >= 23
}

fun Any.isMinimalN24() : Boolean {
    return Build.VERSION.SDK_INT >= 24
}

fun Any.isMinimalO26() : Boolean {
    return Build.VERSION.SDK_INT >= 26
}

fun Any.isMinimalO27() : Boolean {
    return Build.VERSION.SDK_INT >= 27
}

fun Any.isMinimalP28() : Boolean {
    return Build.VERSION.SDK_INT >= 28
}
