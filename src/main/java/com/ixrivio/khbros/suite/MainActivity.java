/*
 * Shows the app's screen. On creation it schedules the periodic check through Suite and may ask
 * for notification permission. It removes the note when opened from the note's Update action,
 * binds the checkbox to the stored "notify" setting and fills the update list from a background
 * thread. The static visible flag is set between onResume and onPause and is shared with
 * UpdateJob, which reads it across threads, hence volatile.
 */
package com.ixrivio.khbros.suite;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONException;

/** The app's screen: the notification switch and the pending updates. */
public class MainActivity extends Activity {

    /** True while the screen is in front; UpdateJob checks nothing then. */
    static volatile boolean visible;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.main);
        Suite.schedule(this);
        // Without this permission Android 13+ shows no note. Asked once, not again on recreation.
        if (state == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        // A note's action, unlike its tap, does not cancel the note.
        if ("update".equals(getIntent().getStringExtra("notifAction")))
            getSystemService(NotificationManager.class).cancel(Suite.NOTE_ID);

        CheckBox notify = findViewById(R.id.notify);
        // A missing key defaults to true, so notifications are on until the user turns them off.
        notify.setChecked(Suite.settings(this).optBoolean("notify", true));
        // The settings are read again, so other keys such as "notified" stay.
        notify.setOnCheckedChangeListener((v, on) -> {
            // If put throws, saveSettings is never called and the stored settings stay as they
            // were.
            try { Suite.saveSettings(this, Suite.settings(this).put("notify", on)); }
            catch (JSONException ignored) {}
        });

        // androidList fetches, so the list is built off the main thread.
        TextView updates = findViewById(R.id.updates);
        new Thread(() -> {
            StringBuilder text = new StringBuilder();
            try {
                // Any failure while fetching or comparing is swallowed, leaving text empty or
                // partial rather than crashing the thread.
                for (Suite.Update u : Suite.updates(this, Suite.androidList(this)))
                    text.append(u.name).append(' ').append(u.version).append('\n');
            } catch (Exception ignored) {}
            // Each update ends with a newline; trim drops the last one, so one update shows as
            // "name version" with no trailing break, and nothing found shows the up-to-date
            // string.
            String shown = text.length() > 0 ? text.toString().trim() : getString(R.string.up_to_date);
            // Views may only be changed on the UI thread, so the finished text is posted back to
            // it.
            runOnUiThread(() -> updates.setText(shown));
        }).start();
    }

    /**
     * Set after super and cleared before super in onPause, so the flag is true only while the
     * activity is fully resumed.
     */
    @Override protected void onResume() { super.onResume(); visible = true; }

    @Override protected void onPause() { visible = false; super.onPause(); }
}
