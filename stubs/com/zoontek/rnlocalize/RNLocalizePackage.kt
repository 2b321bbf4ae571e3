// Stand-in for react-native-localize's React Native package (npm only, no Maven artifact here): no native modules
// and no view managers, as the JavaScript side that uses them is not in this repo.
package com.zoontek.rnlocalize

class RNLocalizePackage : reactnative.EmptyReactPackage()
