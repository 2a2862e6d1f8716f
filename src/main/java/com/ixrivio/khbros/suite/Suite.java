/*
 * Shared helpers that keep settings, compare versions, build the Android app catalog and post
 * update notifications. Settings live as a single JSON string in a private preferences file and
 * are read and rewritten whole. androidList starts from the bundled catalog and tries each online
 * URL in order: it either replaces the list outright or raises its versions. updates then compares
 * that list with the versions actually installed on the device. notify posts one notification on
 * the "updates" channel, creating the channel first, and schedule registers a persisted 12-hour
 * job that runs UpdateJob.
 */
package com.ixrivio.khbros.suite;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Shared helpers: settings, version logic, the online catalog probe, the
 *  update notification. */
final class Suite {

    /**
     * JOB_ID lets schedule detect an already pending job. NOTE_ID is reused for every post, so a
     * new notification replaces the previous one instead of stacking.
     */
    static final int JOB_ID = 4201, NOTE_ID = 4202;
    static final String CHANNEL = "updates";

    static final String[] ONLINE = {
        "https://suite-vendor.example/suite/catalog.json",
        "https://downloads.suite-vendor.example/downloads.json"
    };

    private Suite() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("suite", Context.MODE_PRIVATE);
    }

    static JSONObject settings(Context c) {
        // A missing key yields "{}", and an unparseable value also yields a fresh empty object, so
        // callers never get null; the next saveSettings overwrites the bad value.
        try { return new JSONObject(prefs(c).getString("settings", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    static void saveSettings(Context c, JSONObject s) {
        // The stored string is replaced rather than merged, so callers must pass the full object
        // read from settings; apply() writes asynchronously.
        prefs(c).edit().putString("settings", s.toString()).apply();
    }

    /** Installed version of a package, or null when not installed. */
    static String installedVersion(Context c, String pkg) {
        try {
            PackageInfo p = c.getPackageManager().getPackageInfo(pkg, 0);
            // "?" means installed without a versionName and is kept distinct from null (not
            // installed); updates skips both.
            return p.versionName != null ? p.versionName : "?";
        } catch (PackageManager.NameNotFoundException e) { return null; }
    }

    /** Numeric dotted compare: <0 if a<b, 0 equal, >0 if a>b. */
    static int cmp(String a, String b) {
        // Segments split on dots and hyphens, and missing trailing segments count as 0: "1.2"
        // equals "1.2.0", and "1.10" beats "1.9" because 10 > 9.
        String[] x = a.split("[.\\-]"), y = b.split("[.\\-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int xi = num(i < x.length ? x[i] : "0");
            int yi = num(i < y.length ? y[i] : "0");
            if (xi != yi) return xi < yi ? -1 : 1;
        }
        return 0;
    }

    private static int num(String s) {
        // Keeps only the leading digits: "3rc1" becomes "3", while "beta" becomes "" and fails to
        // parse, giving 0; numbers too large for int also give 0.
        try { return Integer.parseInt(s.replaceAll("\\D.*$", "")); }
        catch (Exception e) { return 0; }
    }

    static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[16384]; int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    /** Fetch one URL; null on failure or when the body is not a JSON object. */
    static String fetch(String url) {
        HttpURLConnection h = null;
        try {
            h = (HttpURLConnection) new URL(url).openConnection();
            // Timeouts are in milliseconds: 10 s to connect, 15 s to read.
            h.setConnectTimeout(10000); h.setReadTimeout(15000);
            h.setRequestProperty("User-Agent", "Acme-Suite/1.0.4 (Android)");
            h.setUseCaches(false);
            int code = h.getResponseCode();
            // A 206 partial body is accepted too, and only its leading "{" is checked, so a
            // cut-off object passes here and fails at parsing in androidList.
            if (code == 200 || code == 206) {
                String body = readAll(h.getInputStream());
                return body.trim().startsWith("{") ? body : null;
            }
        } catch (Exception e) {
        } finally { if (h != null) h.disconnect(); }
        return null;
    }

    /** Best android list: online manifest if reachable (both schemas), else
     *  the bundled catalog with online versions merged over it. */
    static JSONArray androidList(Context c) throws Exception {
        // The bundled asset must exist and hold an "android" array; otherwise this throws to the
        // caller.
        JSONObject bundled = new JSONObject(readAll(c.getAssets().open("web/catalog.json")));
        // out is the bundled array itself, so the merge below edits these entries in place.
        JSONArray out = bundled.getJSONArray("android");
        for (String url : ONLINE) {
            String body = fetch(url);
            if (body == null) continue;
            // A truncated or malformed object falls through to the next URL as well.
            JSONObject o;
            try { o = new JSONObject(body); } catch (JSONException e) { continue; }
            // A schema-1 manifest replaces the bundled list entirely, with no merge.
            if (o.optInt("schema") == 1 && o.has("android")) return o.getJSONArray("android");
            // downloads.json files[]: fold each "android" entry's version onto
            // the bundled roster by app slug.
            JSONArray files = o.optJSONArray("files");
            // Any object with "files" ends the search even if nothing matched; objects without it
            // fall through to the next URL.
            if (files != null) {
                for (int i = 0; i < out.length(); i++) {
                    JSONObject app = out.getJSONObject(i);
                    if (!"free".equals(app.optString("tier"))) continue;
                    for (int j = 0; j < files.length(); j++) {
                        JSONObject f = files.getJSONObject(j);
                        if (!f.optString("app").equals(app.optString("app"))) continue;
                        if (!"android".equals(f.optString("platform"))) continue;
                        // Versions only rise: a bundled 1.4.2 with a file at 1.5 becomes 1.5,
                        // while 1.4 leaves it. With several matching files, the highest wins
                        // because each is compared with the current value.
                        if (cmp(f.optString("version"), app.optString("version")) > 0)
                            app.put("version", f.optString("version"));
                    }
                }
                return out;
            }
        }
        // Reached when no URL gave a usable object; the bundled list is returned unchanged.
        return out;
    }

    /** Installed free apps with a newer catalog version → their entries. */
    static List<Update> updates(Context c, JSONArray list) throws Exception {
        List<Update> ups = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject app = list.getJSONObject(i);
            if (!"free".equals(app.optString("tier"))) continue;
            JSONObject detect = app.optJSONObject("detect");
            // This is null both when "detect" is absent and when it has no "package" key.
            String pkg = detect == null ? null : detect.optString("package", null);
            if (pkg == null) continue;
            String inst = installedVersion(c, pkg);
            if (inst == null || "?".equals(inst)) continue;
            // Only a strictly older install counts: installed 1.2 against catalog 1.2.1 gives -1
            // and produces an update, while an equal or newer install is skipped.
            if (cmp(inst, app.optString("version")) < 0) {
                Update u = new Update();
                u.id = app.optString("id");
                u.name = app.optString("name");
                u.version = app.optString("version");
                ups.add(u);
            }
        }
        return ups;
    }

    static final class Update { String id, name, version; }

    static void channel(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // Re-creating an existing channel ID does not reset the user's settings for it, so this
        // runs before every post.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL,
            c.getString(R.string.channel_updates), NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** One aggregated note: tap opens the app, with "Update" and "Later" actions. */
    static void notify(Context c, String title, String text, String updateLabel, String laterLabel) {
        channel(c);
        // The open and upd intents differ only in their extra. Distinct request codes 1, 2 and 3
        // keep the PendingIntents apart; otherwise FLAG_UPDATE_CURRENT would overwrite one
        // intent's extras with the other's.
        Intent open = new Intent(c, MainActivity.class).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent upd = new Intent(c, MainActivity.class).putExtra("notifAction", "update").addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent later = new Intent(c, InstallReceiver.class).setAction("com.ixrivio.khbros.suite.LATER");
        Notification n = new Notification.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFF4F7BFF)
            .setContentTitle(title).setContentText(text).setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(c, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .addAction(new Notification.Action.Builder(null, updateLabel, PendingIntent.getActivity(c, 2, upd,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build())
            .addAction(new Notification.Action.Builder(null, laterLabel, PendingIntent.getBroadcast(c, 3, later,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build())
            .build();
        // A post the app may not make is dropped without error, leaving the caller unaware.
        try { c.getSystemService(NotificationManager.class).notify(NOTE_ID, n); }
        catch (SecurityException e) { /* not permitted to post: silently no-op */ }
    }

    static void schedule(Context c) {
        JobScheduler js = c.getSystemService(JobScheduler.class);
        // Scheduling the same ID again would replace the job and restart its period, so an
        // existing pending job is left as is.
        if (js.getPendingJob(JOB_ID) != null) return; // already scheduled
        // Every 12 hours, on any network, surviving reboots.
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, UpdateJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(12 * 60 * 60 * 1000L)
            .setPersisted(true)
            .build());
    }
}
