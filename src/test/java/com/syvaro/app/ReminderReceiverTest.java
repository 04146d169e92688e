/*
 * Sends an explicit broadcast to ReminderReceiver with a program title and a channel name, then
 * idles the main looper so the receiver runs. It checks the single notification posted: its title,
 * its text built from both extras, and a content intent that opens SplashActivity.
 */
package com.syvaro.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {
    @Test public void deliveredReminderPostsNotificationOpeningSplash() {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.sendBroadcast(new Intent(ctx, ReminderReceiver.class).putExtra("program_title", "Final").putExtra("channel_name", "Sport One"));
        // Robolectric delivers the broadcast on the main looper, so idling the looper is what runs
        // the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Event Starting Soon!", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Final is starting on Sport One", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SplashActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
