/*
 * Registers LocalAppointmentReminderModule as this package's only native module and supplies no
 * view managers, so React Native gets just the reminder methods from it.
 */
package com.miberex.reactbridge.reminder

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import java.util.Collections

class LocalAppointmentReminderPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> =
        mutableListOf(
            LocalAppointmentReminderModule(reactContext)
        )

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> =
        Collections.emptyList()
}
