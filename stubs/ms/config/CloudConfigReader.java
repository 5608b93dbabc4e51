// Stand-in for the maker's remote-config service (the reader that holds the values). The values
// the cloud would deliver are read from the app's SharedPreferences file "cloud_config", which a
// run or a test fills; an absent key gives the caller's default. The client id is made once and
// kept there; versions, times and the install source come from the PackageManager.
package ms.config;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

import ms.util.AppUtils;

public class CloudConfigReader {
    public static final String STORE = "cloud_config";

    // There is no init call: the running app's context is found here.
    private static Context context() {
        return ActivityThread.currentApplication();
    }

    private static SharedPreferences store() {
        return context().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public static String getValue(String key, String defaultValue) {
        return store().getString(key, defaultValue);
    }

    public static synchronized String getClientId() {
        String clientId = store().getString("client_id", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            store().edit().putString("client_id", clientId).commit();
        }
        return clientId;
    }

    public static String getChannelId() {
        return store().getString("channel_id", "");
    }

    public static long getVersionCode() {
        return AppUtils.getVersionCode(context(), context().getPackageName());
    }

    public static String getVersionName() {
        try {
            return context().getPackageManager().getPackageInfo(context().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getInstallSource() {
        String source = context().getPackageManager().getInstallerPackageName(context().getPackageName());
        return source == null ? "" : source;
    }

    public static long getInstallTime() {
        return AppUtils.getInstallTime(context(), context().getPackageName());
    }

    public static long getUpdateTime() {
        return AppUtils.getUpdateTime(context(), context().getPackageName());
    }
}
