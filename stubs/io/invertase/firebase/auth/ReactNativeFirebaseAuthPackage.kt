// Stand-in for @react-native-firebase/auth's React Native package (npm only, no Maven artifact here): no native modules
// and no view managers, as the JavaScript side that uses them is not in this repo.
package io.invertase.firebase.auth

class ReactNativeFirebaseAuthPackage : reactnative.EmptyReactPackage()
