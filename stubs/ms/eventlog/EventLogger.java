// Stand-in for the maker's analytics logger, a service that is not rebuilt: each event, its id
// and its bundle, goes to the Android log under the logger's name.
package ms.eventlog;

import android.os.Bundle;
import android.util.Log;

public class EventLogger {
    private final String name;

    public EventLogger(String name) {
        this.name = name;
    }

    public void log(int eventId, Bundle bundle) {
        Log.i(name, eventId + " " + bundle);
    }
}
