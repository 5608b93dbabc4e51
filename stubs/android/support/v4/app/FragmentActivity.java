// Stand-in for the support library's FragmentActivity, which is served only as an AAR.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
