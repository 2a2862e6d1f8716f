/*
 * Posts the Update/Later note through Suite.notify and fires each action's PendingIntent in
 * Robolectric. Later (action 1) must remove the note through InstallReceiver, and Update (action
 * 0) must start MainActivity with the "update" notifAction extra.
 */
package com.ixrivio.khbros.suite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {

    @Test public void noteActionsReachTheirTargets() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notes = shadowOf(app.getSystemService(NotificationManager.class));
        Suite.notify(app, "Suite", "text", "Update", "Later");
        Notification n = notes.getNotification(Suite.NOTE_ID);

        // Later is fired first, while the note still exists, so its removal can be observed.
        n.actions[1].actionIntent.send();
        // Idling the main looper delivers the broadcast before the assertion runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notes.getNotification(Suite.NOTE_ID));

        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("update", started.getStringExtra("notifAction"));
    }
}
