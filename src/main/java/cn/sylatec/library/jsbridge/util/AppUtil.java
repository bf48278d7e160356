/*
 * Validates package names and asks the package manager whether an app is installed.
 */
package cn.sylatec.library.jsbridge.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.regex.Pattern;

/**
 * Installed-app checks for getInstallState.
 */
public class AppUtil {
    /**
     * A valid name has at least two dot-separated parts, each starting with a letter:
     * "com.example" matches, while "example" and "1com.x" do not.
     */
    private static final Pattern PACKAGE_NAME = Pattern.compile("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+");

    /** Whether the text is a well-formed application package name. */
    public static boolean isValidName(String packageName) {
        return packageName != null && PACKAGE_NAME.matcher(packageName).matches();
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // The package manager throws when no package has the name, and that is reported as not
            // installed.
            return false;
        }
    }
}
