/*
 * Drives MainActivity under Robolectric with both online sources pointed at refusing loopback
 * ports, so the list comes from Suite's fallback data. The tests cover the scheduled job, the
 * listed text, the visible flag, the checkbox saving without losing other settings keys, and
 * removal of the note on the update extra.
 */
package com.ixrivio.khbros.suite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception { SuiteTest.offline(); }

    @Test public void screenSchedulesTheCheckAndListsUpdates() throws Exception {
        SuiteTest.install("com.ixrivio.khbros.notes", "2.0");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(Suite.JOB_ID);
        assertTrue(job.isPeriodic() && job.isPersisted());
        // The interval is 12 hours expressed in milliseconds.
        assertEquals(12 * 60 * 60 * 1000L, job.getIntervalMillis());

        TextView updates = screen.get().findViewById(R.id.updates);
        // The list is filled by a background thread, so this polls up to 500 times at 10 ms, about
        // five seconds, idling the main looper so the posted setText runs.
        for (int i = 0; i < 500 && updates.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Installed version 2.0 is below the fallback 2.1.0, so exactly one line is expected.
        assertEquals("Pocket Notes 2.1.0", updates.getText().toString());
        assertTrue(MainActivity.visible);
        screen.pause();
        assertFalse(MainActivity.visible);
    }

    @Test public void switchSavesNotifySetting() throws Exception {
        // A pre-saved "notified" map must survive the checkbox toggle unchanged.
        Suite.saveSettings(app, new JSONObject().put("notified", new JSONObject().put("notes", "2.1.0")));
        CheckBox notify = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.notify);
        // No "notify" key is stored yet, so the default true applies.
        assertTrue(notify.isChecked());
        notify.performClick();
        JSONObject s = Suite.settings(app);
        assertFalse(s.getBoolean("notify"));
        assertEquals("2.1.0", s.getJSONObject("notified").getString("notes"));
    }

    @Test public void updateActionDismissesTheNote() {
        Suite.notify(app, "Suite", "text", "Update", "Later");
        // Only create() is needed, because onCreate itself cancels the note.
        Robolectric.buildActivity(MainActivity.class,
            new Intent(app, MainActivity.class).putExtra("notifAction", "update")).create();
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Suite.NOTE_ID));
    }
}
