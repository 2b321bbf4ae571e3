/*
 * Tests the permission native module as the React bridge would call it. Each method is given a
 * KeptPromise, and the value it resolves with is read back. The tests cover notification policy
 * access, the battery optimisation whitelist and the phone maker's battery screens from
 * BatteryCompat. They assert which settings screen is opened, with which data and flags, and when
 * nothing opens.
 */
package com.miberex

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import com.miberex.TestSupport.KeptPromise
import com.miberex.reactbridge.permission.PermissionModule
import com.miberex.reactbridge.permission.PermissionPackage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionModuleTest {
    private val app = TestSupport.app
    /**
     * The module is built from MainApplication's package list, as the bridge would build it.
     */
    private val module = TestSupport.module<PermissionPackage>() as PermissionModule

    /**
     * Runs one module method with a fresh promise and returns what it resolved with; a rejection
     * comes back as a list of its arguments.
     */
    private fun call(method: (com.facebook.react.bridge.Promise) -> Unit): Any? =
        KeptPromise().also { method(it.promise) }.value

    @Test
    fun notificationPolicyAccess() {
        assertEquals(false, call(module::canChangeNotificationPolicy))
        // Without access, the route call resolves false and opens the policy access settings.
        assertEquals(false, call(module::routeToNotificationPolicySettings))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, opened.action)
        // The flags are exactly FLAG_ACTIVITY_NEW_TASK, which the application context needs to
        // start an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.flags)

        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationPolicyAccessGranted(true)
        assertEquals(true, call(module::canChangeNotificationPolicy))
        assertEquals(true, call(module::routeToNotificationPolicySettings))
        // Once access is granted, the route call resolves true and opens nothing.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun batteryWhitelist() {
        assertEquals(false, call(module::isAppOnBatteryWhitelist))
        // The package name is written out and must equal the app's package for the whitelist check
        // to see it.
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations("com.miberex", true)
        assertEquals(true, call(module::isAppOnBatteryWhitelist))

        // The request screen opens, with the app's package URI as its data, even when the app is
        // already whitelisted.
        assertEquals(true, call(module::putAppOnBatteryWhitelist))
        val request = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals(Uri.parse("package:com.miberex"), request.data)

        // Where the request screen is missing, the optimisation list opens instead.
        val list = ComponentName("com.android.settings", "Optimisations")
        shadowOf(app.packageManager).addActivityIfNotPresent(list)
        shadowOf(app.packageManager).addIntentFilterForActivity(list, IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // With activity checking on, starting an intent that resolves to no activity throws. The
        // request screen is not registered here, so this exercises the fallback to the registered
        // list screen.
        shadowOf(app).checkActivities(true)
        assertEquals(true, call(module::putAppOnBatteryWhitelist))
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun extraBatterySettingsOfThePhoneMaker() {
        // With no maker screen installed, both calls resolve false and nothing opens.
        assertEquals(false, call(module::hasExtraBatteryIntents))
        assertEquals(false, call(module::routeToExtraBatterySettings))
        assertEquals(null, shadowOf(app).nextStartedActivity)

        val autoStart = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
        // Registering one of BatteryCompat's components makes it resolve, so it becomes the first
        // available screen.
        shadowOf(app.packageManager).addActivityIfNotPresent(autoStart)
        assertEquals(true, call(module::hasExtraBatteryIntents))
        assertEquals(true, call(module::routeToExtraBatterySettings))
        val opened = shadowOf(app).nextStartedActivity
        // The started intent targets that exact component, with only the new-task flag set.
        assertEquals(autoStart, opened.component)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.flags)
    }
}
