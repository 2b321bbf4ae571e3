// Stand-in for react-native-camera's React Native package (npm only, no Maven artifact here): no native modules
// and no view managers, as the JavaScript side that uses them is not in this repo.
package org.reactnative.camera

class RNCameraPackage : reactnative.EmptyReactPackage()
