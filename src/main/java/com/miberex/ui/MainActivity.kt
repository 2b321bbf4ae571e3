package com.miberex.ui

import android.os.Bundle
import com.miberex.services.alarm.AlarmService
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactRootView
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView
import org.devio.rn.splashscreen.SplashScreen

class MainActivity : ReactActivity() {

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    override fun getMainComponentName(): String = "mibeRexApp"

    /**
     * Returns a custom [ReactActivityDelegate] that allows you to customize the
     * initialization of the React instance.
     */
    override fun createReactActivityDelegate() = object : ReactActivityDelegate(
            this,
            mainComponentName
    ) {
        override fun createRootView(): ReactRootView = RNGestureHandlerEnabledRootView(this@MainActivity)
    }

    /**
     * Clearing before super.onCreate means nothing from a previous instance is restored, so the
     * React UI always starts fresh.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        SplashScreen.show(this)
        savedInstanceState?.clear()
        super.onCreate(savedInstanceState)
    }

    /**
     * Bringing the main UI to the front ends any running alarm service, whichever screen raised
     * it.
     */
    override fun onResume() {
        super.onResume()
        AlarmService.stopService(this)
    }
}
