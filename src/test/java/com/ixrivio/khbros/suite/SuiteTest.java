/*
 * Tests Suite's version comparison, androidList's choice of source and the filtering in updates.
 * It also holds helpers used by the other test classes: unreachable and offline redirect
 * Suite.ONLINE to dead loopback ports, and install registers a fake package with Robolectric's
 * package manager. androidList is run against an in-process HttpServer whose paths serve a
 * manifest, a downloads listing, HTML, truncated JSON and a 404.
 */
package com.ixrivio.khbros.suite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SuiteTest {

    /** A loopback URL that refuses connections, in place of the vendor's hosts. */
    static String unreachable() throws Exception {
        // Port 0 lets the system pick a free port; closing the socket at once leaves nothing
        // listening there, so connections are refused quickly instead of timing out.
        try (ServerSocket s = new ServerSocket(0)) { return "http://127.0.0.1:" + s.getLocalPort() + "/"; }
    }

    /** Points Suite.ONLINE at this machine, where nothing answers. */
    static void offline() throws Exception {
        // ONLINE is a shared, mutable array; as the androidList test shows, index 0 is tried first
        // and index 1 after it.
        Suite.ONLINE[0] = unreachable();
        Suite.ONLINE[1] = unreachable();
    }

    static void install(String pkg, String versionName) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        // A null versionName is accepted here and is used to model an installed app that reports
        // no version.
        p.versionName = versionName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }

    @Test public void cmpComparesPartsAsNumbers() {
        // Parts compare as numbers, so 10 beats 9 even though "1.10" sorts before "1.9" as text.
        assertTrue(Suite.cmp("1.10", "1.9") > 0);
        // A missing trailing part counts as zero.
        assertEquals(0, Suite.cmp("1.2", "1.2.0"));
        // Non-digit suffixes are expected not to matter: "3rc1" equals "3" and "1.2-beta" equals
        // "1.2".
        assertEquals(0, Suite.cmp("3rc1", "3"));
        assertEquals(0, Suite.cmp("1.2-beta", "1.2"));
    }

    @Test public void androidListTakesTheFirstUsableSource() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve(server, "/manifest", 200, "{\"schema\":1,\"android\":[{\"id\":\"only\"}]}");
        serve(server, "/downloads", 200, "{\"files\":["
            + "{\"app\":\"notes\",\"platform\":\"android\",\"version\":\"2.2.0\"},"
            + "{\"app\":\"scan\",\"platform\":\"android\",\"version\":\"1.2\"},"
            + "{\"app\":\"scan\",\"platform\":\"ios\",\"version\":\"9.0\"},"
            + "{\"app\":\"vault\",\"platform\":\"android\",\"version\":\"9.0\"}]}");
        serve(server, "/page", 200, "<html>{}</html>");
        serve(server, "/truncated", 200, "{\"schema\":1,\"android\":[{\"id\":");
        serve(server, "/missing", 404, "{}");
        server.start();
        // The server was bound to port 0, so the real port is read back from its address.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Application app = RuntimeEnvironment.getApplication();
        try {
            Suite.ONLINE[0] = base + "/manifest";
            Suite.ONLINE[1] = base + "/downloads";
            JSONArray list = Suite.androidList(app);
            // A usable manifest is returned as it stands, with nothing merged from downloads.
            assertEquals(1, list.length());
            assertEquals("only", list.getJSONObject(0).getString("id"));

            // Not JSON: falls through to downloads.json, which raises free android entries upward only.
            Suite.ONLINE[0] = base + "/page";
            list = Suite.androidList(app);
            // Worked case: notes at 2.2.0 replaces the fallback 2.1.0, scan's listed 1.2 is lower
            // so 1.4 stays, the ios 9.0 row is ignored, and vault stays at 3.0.
            assertEquals("2.2.0", byId(list, "notes").getString("version"));
            assertEquals("1.4", byId(list, "scan").getString("version"));
            assertEquals("3.0", byId(list, "vault").getString("version"));

            // A truncated object falls through to the next source too.
            Suite.ONLINE[0] = base + "/truncated";
            assertEquals("2.2.0", byId(Suite.androidList(app), "notes").getString("version"));

            Suite.ONLINE[0] = unreachable();
            Suite.ONLINE[1] = base + "/missing";
            // Both sources fail, one refused and one 404, so the built-in list of three entries
            // with notes at 2.1.0 is expected.
            list = Suite.androidList(app);
            assertEquals("2.1.0", byId(list, "notes").getString("version"));
            assertEquals(3, list.length());
        } finally { server.stop(0); }
    }

    @Test public void updatesKeepsOnlyOlderInstalledFreeApps() throws Exception {
        // Each entry but the first is excluded for one reason: an equal version ("2.0" versus
        // "2.0.0"), the pro tier, no installed package, a null installed versionName, or no detect
        // package.
        JSONArray list = new JSONArray("["
            + "{\"id\":\"older\",\"tier\":\"free\",\"version\":\"1.10\",\"detect\":{\"package\":\"a.older\"}},"
            + "{\"id\":\"same\",\"tier\":\"free\",\"version\":\"2.0\",\"detect\":{\"package\":\"a.same\"}},"
            + "{\"id\":\"pro\",\"tier\":\"pro\",\"version\":\"9\",\"detect\":{\"package\":\"a.pro\"}},"
            + "{\"id\":\"absent\",\"tier\":\"free\",\"version\":\"9\",\"detect\":{\"package\":\"a.absent\"}},"
            + "{\"id\":\"unnamed\",\"tier\":\"free\",\"version\":\"9\",\"detect\":{\"package\":\"a.unnamed\"}},"
            + "{\"id\":\"nodetect\",\"tier\":\"free\",\"version\":\"9\",\"detect\":{}}]");
        install("a.older", "1.9");
        install("a.same", "2.0.0");
        install("a.pro", "1");
        install("a.unnamed", null);
        List<Suite.Update> ups = Suite.updates(RuntimeEnvironment.getApplication(), list);
        assertEquals(1, ups.size());
        assertEquals("older", ups.get(0).id);
        // 1.9 is below 1.10 only under numeric comparison, and the result carries the list's
        // version.
        assertEquals("1.10", ups.get(0).version);
    }

    private static void serve(HttpServer server, String path, int code, String body) {
        server.createContext(path, x -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent as the content length, and close ends the exchange so
            // the client reads a complete body.
            x.sendResponseHeaders(code, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
    }

    private static JSONObject byId(JSONArray list, String id) throws Exception {
        for (int i = 0; i < list.length(); i++)
            if (id.equals(list.getJSONObject(i).optString("id"))) return list.getJSONObject(i);
        // Throwing AssertionError fails the test and names the missing id.
        throw new AssertionError(id);
    }
}
