/*
 * Runs UpdateJob as JobScheduler would, with both sources offline so the fallback versions apply,
 * and inspects the note it posts. The tests cover the summary text for one versus several updates,
 * the Update/Later actions, no repeat note for versions already told, and skipping while notify is
 * off or the screen is visible.
 */
package com.ixrivio.khbros.suite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notes =
        shadowOf(app.getSystemService(NotificationManager.class));

    @Before public void setUp() throws Exception {
        SuiteTest.offline();
        // visible is static, so it is reset to keep a value left by another test from suppressing
        // the job.
        MainActivity.visible = false;
    }

    /** Starts the job as the JobScheduler would and waits for jobFinished. */
    static void runJob() throws Exception {
        UpdateJob job = Robolectric.buildService(UpdateJob.class).create().get();
        assertTrue(job.onStartJob(null));
        // onStartJob returning true means the work goes on after it returns, so this polls up to
        // about five seconds for jobFinished.
        for (int i = 0; i < 500 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(10);
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    @Test public void updateCheckPostsOneNoteAndTellsEachVersionOnce() throws Exception {
        SuiteTest.install("com.ixrivio.khbros.notes", "2.0");
        SuiteTest.install("com.ixrivio.khbros.scan", "1.3.9");
        SuiteTest.install("com.ixrivio.khbros.vault", "1.0");
        runJob();
        Notification n = notes.getNotification(Suite.NOTE_ID);
        assertEquals(1, notes.size());
        // notes 2.0 is below 2.1.0 and scan 1.3.9 below 1.4, giving two updates; vault is
        // installed but not counted.
        assertEquals("2 app updates are available", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Update", n.actions[0].title);
        assertEquals("Later", n.actions[1].title);

        app.getSystemService(NotificationManager.class).cancelAll();
        // The same versions were already told, so a second run after clearing posts nothing.
        runJob();
        assertEquals(0, notes.size());
    }

    @Test public void updateCheckNamesASingleUpdateAndHonoursSettingAndScreen() throws Exception {
        SuiteTest.install("com.ixrivio.khbros.notes", "2.0");
        Suite.saveSettings(app, new JSONObject().put("notify", false));
        runJob();
        Suite.saveSettings(app, new JSONObject());
        MainActivity.visible = true;
        runJob();
        // This one assertion covers both earlier runs: notify off, then screen visible.
        assertEquals(0, notes.size());

        MainActivity.visible = false;
        // A note appears now, so the run with notify off did not mark 2.1.0 as told.
        runJob();
        assertEquals("Pocket Notes 2.1.0 is available",
            notes.getNotification(Suite.NOTE_ID).extras.getString(Notification.EXTRA_TEXT));
    }
}
