// Stand-in for react-native-gesture-handler's root view (npm only, no Maven artifact here): a
// plain ReactRootView, as the gesture handling it adds serves the JavaScript side, not in this repo.
package com.swmansion.gesturehandler.react

import android.content.Context
import com.facebook.react.ReactRootView

class RNGestureHandlerEnabledRootView(context: Context) : ReactRootView(context)
