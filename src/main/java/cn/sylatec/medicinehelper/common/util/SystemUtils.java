/*
 * Wraps Android calls whose form changed across SDK levels, taking the newer call when the device
 * supports it: package lookup, HTML to Spanned conversion and StatFs block counts.
 */
package cn.sylatec.medicinehelper.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StatFs;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import java.io.File;

public class SystemUtils {
  /**
   * A package counts as installed whenever getApplicationInfo finds it; only NameNotFoundException
   * gives false, and an empty name returns false without a lookup.
   */
  @SuppressWarnings("deprecation")
  public static boolean isAppInstalled(Context context, String packageName) {
    if (TextUtils.isEmpty(packageName)) {
      return false;
    }
    boolean installed;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        context.getPackageManager().getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
      } else {
        context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
      }
      installed = true;
    } catch (PackageManager.NameNotFoundException e) {
      installed = false;
    }
    return installed;
  }

  @SuppressWarnings("deprecation")
  public static Spanned toSpanned(String str) {
    // FROM_HTML_MODE_LEGACY on N and later matches the behaviour of the one-argument form used on
    // older devices.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
            Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY) :
            Html.fromHtml(str);
  }

  /**
   * 兼容较低版本的 "getBlockSizeLong" 函数
   *
   * @param file
   */
  @SuppressWarnings("deprecation")
  public static long getBlockSize(File file) {
    // Multiplied by getAvailableBlocks for the same path this gives available bytes, e.g. 4096 ×
    // 250000 = 1,024,000,000.
    StatFs sf = new StatFs(file.getPath());
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? sf.getBlockSizeLong() : sf.getBlockSize();
  }


  /**
   * 兼容较低版本的 "getAvailableBlocksLong" 函数
   *
   * @param file
   */
  @SuppressWarnings("deprecation")
  public static long getAvailableBlocks(File file) {
    StatFs sf = new StatFs(file.getPath());
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? sf.getAvailableBlocksLong() : sf.getAvailableBlocks();
  }
}
