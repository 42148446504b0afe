/*
 * Posting happens entirely in the constructor: it builds an auto-cancelling notification with the
 * given title and text and posts it. It then updates a stored notification count and shows that
 * count as the app icon badge.
 */
package com.melbeno.forza.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.melbeno.forza.R;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationHelper {
    public static int MESSAGE_NOTIFICATION = 1;
    /**
     * Never assigned, so it is 0, and a _type of 0 is what attaches _number to the notification.
     */
    public static int STATUS_UPDATE_NOTIFICATION;
    private NotificationManager notificationManager;

    public NotificationHelper(Context _context, String _title, String _message, int _type, int _number)
    {
        notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent();

        PendingIntent pendingIntent = PendingIntent.getActivity(_context.getApplicationContext(), 0, intent, 0);

        Notification.Builder builder = new Notification.Builder(_context);
        builder.setAutoCancel(true);
        builder.setContentTitle(_title);
        builder.setContentText(_message);
        builder.setSmallIcon(R.drawable.ic_home);
        builder.setContentIntent(pendingIntent);
        builder.setOngoing(false);

        if (_type == STATUS_UPDATE_NOTIFICATION) {
            builder.setNumber(_number);
        }

        builder.build();
        // Fixed id 11 means each new notification replaces the one already shown instead of
        // stacking.
        notificationManager.notify(11, builder.getNotification());

        // store notification count in shared prefs:
        PreferenceHelper prefs = new PreferenceHelper(_context);
        prefs.setNumOfNotifications(1, true);

        // add to app icon:
        ShortcutBadger.applyCount(_context, prefs.getNotificationCount());
    }
}
