// Stand-in for the support library's fragment activity, under the name the game's shrunk build gave it.
package android.support.v4.app;

import android.app.Activity;

public class h extends Activity {
}
