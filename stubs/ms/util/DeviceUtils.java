// Stand-in for the maker's device utilities: the mobile country code of the SIM operator.
package ms.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceUtils {

    public static String getMccCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephonyManager.getSimOperator();
        return operator != null && operator.length() >= 3 ? operator.substring(0, 3) : "";
    }
}
