package com.ixrivio.khbros.suite;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.List;

import org.json.JSONObject;

/** Periodic catalog check (≥12h) → one aggregated notification if anything
 *  free-installed has an update this device hasn't been told about yet. */
public class UpdateJob extends JobService {

    @Override public boolean onStartJob(final JobParameters params) {
        // JobService callbacks run on the main thread and this does network I/O, so the work gets
        // its own thread. Returning true keeps the job open until jobFinished.
        new Thread(() -> {
            try {
                JSONObject s = Suite.settings(this);
                // Notifications default to on. Nothing is checked while MainActivity.visible is
                // set.
                if (s.optBoolean("notify", true) && !MainActivity.visible) {
                    List<Suite.Update> ups = Suite.updates(this, Suite.androidList(this));
                    // Re-ping only when the set or their latest versions
                    // change past what this device was already told about.
                    JSONObject notified = s.optJSONObject("notified");
                    if (notified == null) notified = new JSONObject();
                    boolean fresh = false;
                    for (Suite.Update u : ups) {
                        // Any differing version counts as new, not only a higher one. Ids missing
                        // from ups stay in the map.
                        if (!u.version.equals(notified.optString(u.id))) {
                            notified.put(u.id, u.version); fresh = true;
                        }
                    }
                    if (fresh) {
                        // The text covers every pending update, not just the fresh ones.
                        String text = ups.size() == 1
                            ? getString(R.string.note_one, ups.get(0).name, ups.get(0).version)
                            : getString(R.string.note_many, ups.size());
                        Suite.notify(this, getString(R.string.app_name), text,
                            getString(R.string.update), getString(R.string.later));
                        s.put("notified", notified);
                        Suite.saveSettings(this, s);
                    }
                }
            } catch (Exception ignored) {}
            // This is also reached after an exception. false means no retry now, so the next
            // periodic run tries again.
            jobFinished(params, false);
        }).start();
        return true; // async
    }

    /**
     * Asks for a retry. The worker thread is not stopped and may still finish.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; }
}
