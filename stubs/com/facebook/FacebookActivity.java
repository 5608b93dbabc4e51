// Stand-in for the Facebook service's own screen, which login and the share dialog start for a
// result. The service is not rebuilt and can't be reached here: the screen answers "cancelled".
// A real answer is OK with the token (login) or the post id (share) under the keys below.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_POST_ID = "post_id";
    public static final String EXTRA_ERROR = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
