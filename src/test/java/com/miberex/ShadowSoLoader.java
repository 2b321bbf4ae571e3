package com.miberex;

import android.content.Context;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in on the host's side for the phone's native-library support, which the JVM lacks
 * (ApplicationInfo.nativeLibraryDir is null under Robolectric): SoLoader.init puts SoLoader in
 * test mode instead of scanning the app's native-library folders.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {
  @Implementation
  protected static void init(Context context, boolean nativeExopackage) {
    SoLoader.setInTestMode();
  }
}
