package com.miberex

import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the tests share: Android's start of the app's providers, its React host and a kept Promise. */
object TestSupport {
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Creates the manifest's providers as Android does at process start. WorkManager and FirebaseApp
     * are process-wide singletons that outlive one test's app, so they are cleared first.
     */
    fun startProviders() {
        // Android names the app's default process after its package; Robolectric leaves it unset.
        app.applicationInfo.processName = app.packageName
        FirebaseApp.clearInstancesForTest()
        for ((type, field) in listOf(
            WorkManagerImpl::class.java to "sDelegatedInstance",
            WorkManagerImpl::class.java to "sDefaultInstance",
            AppInitializer::class.java to "sInstance"
        )) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.miberex.firebaseinitprovider")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.miberex.androidx-startup")
    }

    /** The React host's package list, as MainApplication gives it to React Native. */
    @Suppress("UNCHECKED_CAST")
    fun packages(): List<ReactPackage> = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
        .apply { isAccessible = true }.invoke((app as ReactApplication).reactNativeHost) as List<ReactPackage>

    /** The native module of package [P] in the host's list, created as the bridge does. */
    inline fun <reified P : ReactPackage> module(): NativeModule =
        packages().filterIsInstance<P>().single().createNativeModules(ReactApplicationContext(app)).single()

    /** A Promise that keeps what it is given. */
    class KeptPromise {
        var value: Any? = null
        val promise = PromiseImpl({ value = it[0] }, { value = it.toList() })
    }

    /** Runs the main looper, as Android would between events, until [done] or [seconds] have passed. */
    fun waitUntil(seconds: Long = 10, done: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000
        var finished = done()
        while (!finished && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
            finished = done()
        }
        assertTrue(finished)
    }
}
