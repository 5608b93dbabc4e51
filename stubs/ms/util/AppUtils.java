// Stand-in for the maker's app utilities: a package's version and times from the PackageManager.
package ms.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppUtils {

    private static PackageInfo packageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static long getVersionCode(Context context, String packageName) {
        PackageInfo info = packageInfo(context, packageName);
        return info == null ? 0 : info.getLongVersionCode();
    }

    public static long getInstallTime(Context context, String packageName) {
        PackageInfo info = packageInfo(context, packageName);
        return info == null ? 0 : info.firstInstallTime;
    }

    public static long getUpdateTime(Context context, String packageName) {
        PackageInfo info = packageInfo(context, packageName);
        return info == null ? 0 : info.lastUpdateTime;
    }
}
