/*
 * Gives JavaScript, under the name PermissionModule, checks and settings shortcuts for Do Not
 * Disturb policy access and battery optimization. Both Do Not Disturb methods resolve the current
 * access state, and one also opens settings when access is missing. Vendor battery handling is
 * passed to BatteryCompat.
 */
package com.miberex.reactbridge.permission

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import com.miberex.app.BatteryCompat
import com.miberex.extensions.canChangeNotificationPolicy
import com.miberex.extensions.isMinimalM23
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class PermissionModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    /**
     * Built lazily, so no BatteryCompat exists until a battery method is first called from JS.
     */
    private val batteryCompat: BatteryCompat by lazy {
        BatteryCompat(context)
    }

    override fun getName(): String {
        return "PermissionModule"
    }

    @ReactMethod
    fun canChangeNotificationPolicy(promise: Promise) {
        promise.resolve(context.canChangeNotificationPolicy(false))
    }

    @ReactMethod
    fun routeToNotificationPolicySettings(promise: Promise) {
        promise.resolve(context.canChangeNotificationPolicy(true))
    }

    @ReactMethod
    fun isAppOnBatteryWhitelist(promise: Promise) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

        // The check exists only from API 23; older devices are reported as already whitelisted.
        if (context.isMinimalM23()) {
            promise.resolve(powerManager.isIgnoringBatteryOptimizations("com.miberex"))
        } else {
            promise.resolve(true)
        }
    }

    @ReactMethod
    fun hasExtraBatteryIntents(promise: Promise) {
        promise.resolve(batteryCompat.hasAvailableIntents())
    }

    @ReactMethod
    fun putAppOnBatteryWhitelist(promise: Promise) {
        if (context.isMinimalM23()) {
            // Asks directly to exempt the package; if that screen cannot be started, it falls back
            // to the general optimization list, where the user must find the app.
            try {
                val intent = Intent().apply {
                    action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    data = Uri.parse("package:com.miberex")
                }

                context.startActivity(intent)
            } catch (e: Exception) {
                val intent = Intent().apply {
                    action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }

                context.startActivity(intent)
            }
        }

        // Resolves true once a screen has been launched, or right away below API 23; it does not
        // report whether the user granted the exemption.
        promise.resolve(true)
    }

    @ReactMethod
    fun routeToExtraBatterySettings(promise: Promise) {
        promise.resolve(batteryCompat.routeToAvailableSettings())
    }
}
