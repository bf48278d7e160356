/*
 * Keeps the hybrid resource state in preferences: which source to load from ("App" or "SDCard")
 * and the version numbers of the bundled and downloaded packages. When nothing is stored, the
 * getters return "App" and 0.
 */
package cn.sylatec.library.hybrid;

import android.content.Context;

import cn.sylatec.library.hybrid.file.PreferenceUtils;

/**
 * 资源包状态管理
 */

public class HybridPrefs {

  /**
   * 是否开发者模式，优先使用测试资源包
   */
  public static boolean devMode;

  /**
   * HybridResourceUpdater.getResourceUrl reads this value and treats anything other than "SDCard"
   * as the bundled package.
   */
  public static void setResourcePath(Context context, String resPath) {
    PreferenceUtils.putPreference(context, "hybrid_resource_path", resPath);
  }

  public static String getResourcePath(Context context) {
    return (String) PreferenceUtils.getPreference(context, "hybrid_resource_path",
        "App");
  }

  public static void setAppVersion(Context context, int appVersion) {
    PreferenceUtils.putPreference(context, "hybrid_version_app", appVersion);
  }

  public static int getAppVersion(Context context) {
    // The cast expects the Integer that setAppVersion stores under this key.
    return (Integer) PreferenceUtils.getPreference(context, "hybrid_version_app", 0);
  }

  public static void setSdcardVersion(Context context, int sdcardVersion) {
    PreferenceUtils.putPreference(context, "hybrid_version_sdcard", sdcardVersion);
  }

  public static int getSdcardVersion(Context context) {
    return (Integer) PreferenceUtils.getPreference(context, "hybrid_version_sdcard", 0);
  }
}
