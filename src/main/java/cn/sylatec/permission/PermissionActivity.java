/*
 * Takes the permissions from the KEY_INPUT_PERMISSIONS extra and either reports whether a
 * rationale is needed or runs a permission request, answering through a static callback set before
 * launch. A set rationale callback takes precedence over the result callback. Both paths clear
 * both callbacks before reporting.
 */
package cn.sylatec.permission;

import android.app.Activity;
import android.os.Bundle;

/**
 * 权限的申请
 */
public final class PermissionActivity extends Activity {

  interface PermissionCallback {

    void onPermissionResult(String[] permissions, int[] grantResults);
  }

  interface RationaleCallback {

    void onRationaleResult(boolean consent);
  }

  private static RationaleCallback rationaleCallback; //提醒回调
  private static PermissionCallback resultCallback; //回调
  /**
   * Marks the newest instance. The different defaults of -1 and -2 mean an instance that never
   * reached onCreate is never taken for the latest one.
   */
  private static long lastCreateTime = -1; //最后一次创建的时间
  private long createTime = -2; //当前创建的时间

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    cn.sylatec.permission.util.WindowUtil.setup(this, false);

    createTime = System.currentTimeMillis();
    lastCreateTime = createTime;

    final String[] inputPermissions =
        getIntent().getStringArrayExtra("KEY_INPUT_PERMISSIONS");

    if (inputPermissions == null) {
      finish();
      return;
    }

    if (rationaleCallback != null) {
      final RationaleCallback callback = rationaleCallback;
      clearCallbacks();

      boolean consent = false;

      for (final String permission : inputPermissions) {
        // Consent is true as soon as any one permission needs a rationale.
        if (shouldShowRequestPermissionRationale(permission)) {
          consent = true;
          break;
        }
      }

      finish();
      callback.onRationaleResult(consent);
      return;
    }

    if (resultCallback != null) {
      requestPermissions(inputPermissions, 1);
    }
  }

  public void clearCallbacks() {
    resultCallback = null;
    rationaleCallback = null;
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
      final int[] grantResults) {
    final PermissionCallback callback = resultCallback;
    // Clearing the callbacks before finishing means onDestroy finds none and sends no second, null
    // result.
    clearCallbacks();

    finish();

    if (callback != null) {
      callback.onPermissionResult(permissions, grantResults);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  private boolean isSameLaunch() {
    return lastCreateTime == createTime;
  }

  @Override
  protected void onDestroy() {
    final PermissionCallback tempCallback = resultCallback;
    // Only the newest instance reports a null result on destroy, so an older instance being
    // destroyed does not consume a newer launch's callback.
    if (isSameLaunch()) {
      if (tempCallback != null) {
        tempCallback.onPermissionResult(null, null);
      }
      clearCallbacks();
    }
    super.onDestroy();
  }
}
