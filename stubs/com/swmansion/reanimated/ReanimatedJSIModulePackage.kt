// Stand-in for react-native-reanimated's JSI module package (npm only, no Maven artifact here):
// its JSI module is native code for the JavaScript side, which is not in this repo, so none is installed.
package com.swmansion.reanimated

import com.facebook.react.bridge.JSIModulePackage
import com.facebook.react.bridge.JSIModuleSpec
import com.facebook.react.bridge.JavaScriptContextHolder
import com.facebook.react.bridge.ReactApplicationContext

class ReanimatedJSIModulePackage : JSIModulePackage {
    override fun getJSIModules(
        reactApplicationContext: ReactApplicationContext,
        jsContext: JavaScriptContextHolder
    ): List<JSIModuleSpec<*>> = emptyList()
}
