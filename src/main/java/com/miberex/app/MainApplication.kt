/*
 * Sets up the process for a React Native app: it holds the one ReactNativeHost that tells React
 * Native which native packages, entry module and JSI bindings to load. On start it creates the
 * notification channels for reminders and alarms, then sets up the native library loader. The
 * channel IDs come from LocalReminderManager and AlarmService, so notifications posted with those
 * IDs use the channels set up here.
 */
package com.miberex.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.multidex.MultiDexApplication
import com.miberex.R
import com.miberex.reactbridge.permission.PermissionPackage
import com.miberex.reactbridge.reminder.LocalAppointmentReminderPackage
import com.miberex.reminder.LocalReminderManager
import com.miberex.services.alarm.AlarmService
import com.brentvatne.react.ReactVideoPackage
import com.calendarevents.RNCalendarEventsPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JSIModulePackage
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.SoLoader
import com.horcrux.svg.SvgPackage
import com.learnium.RNDeviceInfo.RNDeviceInfo
import com.oblador.vectoricons.VectorIconsPackage
import com.reactcommunity.rndatetimepicker.RNDateTimePickerPackage
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage
import com.reactnativecommunity.picker.RNCPickerPackage
import com.reactnativecommunity.webview.RNCWebViewPackage
import com.rnfs.RNFSPackage
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage
import com.swmansion.reanimated.ReanimatedJSIModulePackage
import com.swmansion.reanimated.ReanimatedPackage
import com.swmansion.rnscreens.RNScreensPackage
import com.th3rdwave.safeareacontext.SafeAreaContextPackage
import com.zoontek.rnlocalize.RNLocalizePackage
import com.zoontek.rnpermissions.RNPermissionsPackage
import io.invertase.firebase.analytics.ReactNativeFirebaseAnalyticsPackage
import io.invertase.firebase.app.ReactNativeFirebaseAppPackage
import io.invertase.firebase.auth.ReactNativeFirebaseAuthPackage
import io.invertase.firebase.crashlytics.ReactNativeFirebaseCrashlyticsPackage
import io.invertase.firebase.firestore.ReactNativeFirebaseFirestorePackage
import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingPackage
import org.devio.rn.splashscreen.SplashScreenReactPackage
import org.reactnative.camera.RNCameraPackage

class MainApplication : MultiDexApplication(), ReactApplication {
  
  /**
   * Created once with the application and returned by getReactNativeHost, so every React instance
   * in the process shares this setup.
   */
  private val mReactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getUseDeveloperSupport(): Boolean {
      // Developer support stays off, so the bundle packaged with the app is loaded and not one
      // from a development server.
      return false
    }

    // The native modules and view managers of each package listed here are exposed to JavaScript;
    // PermissionPackage and LocalAppointmentReminderPackage are the app's own bridges, and a
    // package left out is not available to JS.
    override fun getPackages(): List<ReactPackage> {
      return listOf(MainReactPackage(), AsyncStoragePackage(), RNGestureHandlerPackage(), SafeAreaContextPackage(),
              ReactVideoPackage(), VectorIconsPackage(), SplashScreenReactPackage(), RNDeviceInfo(), RNFSPackage(), RNCWebViewPackage(),
              ReactNativeFirebaseAppPackage(), ReactNativeFirebaseAuthPackage(), ReactNativeFirebaseAnalyticsPackage(),
              ReactNativeFirebaseFirestorePackage(), ReactNativeFirebaseMessagingPackage(), ReactNativeFirebaseCrashlyticsPackage(),
              RNLocalizePackage(), RNPermissionsPackage(), PermissionPackage(), LocalAppointmentReminderPackage(), RNCPickerPackage(),
              RNDateTimePickerPackage(), RNCalendarEventsPackage(), RNScreensPackage(), ReanimatedPackage(), SvgPackage(), RNCameraPackage())
    }

    // Name of the JavaScript entry module used to locate the bundle.
    override fun getJSMainModuleName(): String {
      return "index.android";
    }

    // Supplies Reanimated's JSI bindings, alongside the ReanimatedPackage listed above.
    override fun getJSIModulePackage(): JSIModulePackage {
      return ReanimatedJSIModulePackage()
    }
  }

  override fun getReactNativeHost(): ReactNativeHost {
    return mReactNativeHost
  }

  override fun onCreate() {
    super.onCreate()
    // Runs on every launch; creating a channel whose ID already exists only updates its name and
    // description, so changing importance or sound here does not reach existing installs.
    initNotiChannels()
    // Initializes SoLoader so React Native's native libraries can be loaded.
    SoLoader.init(this, false)
  }

  private fun initNotiChannels() {
    // NotificationChannel exists only from API 26; older versions need no channel, so this step is
    // skipped.
    if (Build.VERSION.SDK_INT >= 26) {
      val notificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      val reminderChannel = NotificationChannel(LocalReminderManager.REMINDER_CHANNEL_ID, getString(R.string.reminder_noti_channel_name),
              NotificationManager.IMPORTANCE_DEFAULT)
      reminderChannel.setShowBadge(true)
      reminderChannel.description = getString(R.string.reminder_channel_description)
      // High importance lets alarm notifications pop up, and setBypassDnd asks for them to pass Do
      // Not Disturb.
      val alarmChannel = NotificationChannel(AlarmService.ALARM_CHANNEL_ID, getString(R.string.alarm_noti_channel_name),
              NotificationManager.IMPORTANCE_HIGH)
      alarmChannel.setShowBadge(true)
      alarmChannel.setBypassDnd(true)
      // With a null sound the channel plays nothing, and vibration is off too, so posting to it is
      // silent.
      alarmChannel.setSound(null, null)
      alarmChannel.enableVibration(false)
      alarmChannel.description = getString(R.string.alarm_channel_description)
      notificationManager.createNotificationChannel(alarmChannel)
      notificationManager.createNotificationChannel(reminderChannel)
    }
  }
}
