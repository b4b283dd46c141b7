/*
 * Posts a notification that, when tapped, opens MainActivity at the given url, or LoginActivity
 * when the url is null, and then clears itself.
 */
package cz.torlelix.jobless.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cz.torlelix.jobless.LoginActivity;
import cz.torlelix.jobless.MainActivity;

public class NotificationUtil {

    public static void sendNotification(Context context, String title, String text, String url) {
        // with a url the portal's page opens, without one the app
        Intent intent;
        if (url == null) {
            intent = new Intent(context, LoginActivity.class);
        } else {
            intent = new Intent(context, MainActivity.class);
            intent.putExtra("url", url);
        }
        // NEW_TASK is required because the context may not be an activity, for example a service
        // handling a push message.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The current time in milliseconds, truncated to int, is both the request code and the
        // notification id. Each call therefore gets its own PendingIntent and a separate
        // notification instead of replacing the last one. Two calls in the same millisecond would
        // share both.
        int id = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }
}
