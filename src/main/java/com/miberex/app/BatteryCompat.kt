package com.miberex.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Beside Android's own battery optimisation screens, many phone makers have screens of their own
 * where an app must be allowed to run in the background (auto-start, protected apps, battery
 * managers). This knows the common ones and opens the first that exists on this phone.
 */
class BatteryCompat(private val context: Context) {

    private val intents = listOf(
        ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
        ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
        ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
        ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"),
        ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
        ComponentName("com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity")
    ).map { Intent().setComponent(it) }

    private fun isAvailable(intent: Intent) = context.packageManager.resolveActivity(intent, 0) != null

    fun hasAvailableIntents(): Boolean = intents.any(::isAvailable)

    /**
     * Starts the first maker's screen found, as a new task since the context need not be an
     * Activity, and returns whether one was started.
     */
    fun routeToAvailableSettings(): Boolean {
        val intent = intents.firstOrNull(::isAvailable) ?: return false
        context.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }
}
