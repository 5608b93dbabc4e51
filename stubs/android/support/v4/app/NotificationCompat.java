// Stand-in for the support library's NotificationCompat, under the shrunk names the game's build
// gave its builder's setters; it hands on to the framework's Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        // title
        public Builder a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        // text
        public Builder b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        // when
        public Builder a(long when) {
            builder.setWhen(when);
            return this;
        }

        // auto-cancel
        public Builder b(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        // small icon
        public Builder a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        // content intent
        public Builder a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        // build
        public Notification b() {
            return builder.build();
        }
    }
}
