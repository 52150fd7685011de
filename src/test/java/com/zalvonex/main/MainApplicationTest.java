/*
 * Tests of MainApplication helpers, called directly on the Robolectric application with no
 * activity. They cover the order in which getSetting searches keys, the visit parameters,
 * fetchJson against a local file server, and logAction's log format and time counting. Setup
 * points prefs and prefsEditor at the default shared preferences so the helpers can read and write
 * them.
 */
package com.zalvonex.main;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Rules of MainApplication that the launch, prompts and stats upload rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    MainApplication app;

    @Before
    public void start() {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        app.prefs = PreferenceManager.getDefaultSharedPreferences(app);
        app.prefsEditor = app.prefs.edit();
    }

    @Test
    public void getSettingTriesDateWeekMonthIdentifierSessionThenPlainKeyRemoteBeforeLocal() throws Exception {
        app.installTime = 1700000000;
        app.weekBucket = "2023-11-12";
        app.monthBucket = "2023-11";
        // A locale country of the text "null" is not used; the identifier key tried is K--de, from
        // the SIM country.
        app.localeCountry = "null";
        app.simCountry = "de";
        app.networkCountry = "fr";
        app.versionCode = 7;
        // Date keys are "K--" plus the install date.
        String date = "K--" + app.getInstallDate();
        JSONObject remote = app.remoteConfig = new JSONObject();
        JSONObject local = app.localConfig = new JSONObject().put(date, "localDate").put("K--W-2023-11-12", "localWeek");
        // Rows run from highest priority down: all are written, then each removal exposes the
        // next. The local date and week values written above are never returned, so date, week and
        // month keys are looked up only in remote.
        Object[][] order = {{remote, date, "date"}, {remote, "K--W-2023-11-12", "week"}, {remote, "K--M-2023-11", "month"},
                {remote, "K--de", "id"}, {local, "K--de", "localId"}, {remote, "K--7", "session"}, {local, "K--7", "localSession"},
                {remote, "K", "plain"}, {local, "K", 5}};
        for (Object[] step : order) ((JSONObject) step[0]).put((String) step[1], step[2]);
        for (Object[] step : order) {
            // getSetting returns text, so the local 5 reads as "5".
            assertEquals(step[2].toString(), app.getSetting("K"));
            ((JSONObject) step[0]).remove((String) step[1]);
        }
        // Only the local date and week keys remain, so nothing is found and the int form falls
        // back to 0.
        assertNull(app.getSetting("K"));
        assertEquals(0, app.getIntSetting("K"));
    }

    @Test
    public void visitParamsStepNewStatusAndBucketVisitDays() {
        int now = app.currentTimeSeconds();
        // Installed 10 s ago, so age matches 1\d, and visit days 2, 9, 13, 40 and 100 days back
        // are expected as visits=2d,1w,1m,.
        app.installTime = now - 10;
        String days = ",";
        for (int i : new int[] {2, 9, 13, 40, 100}) days += app.formatDate(now - i * 86400) + ",";
        app.prefsEditor.putString("DaysVisited", days).commit();
        visit("&age=1\\d&new=1&visits=2d,1w,1m,");
        // A visit 100 s ago makes the status returning, with last between 100 and 109.
        app.prefsEditor.putInt("LastVisitTimeStatus", now - 100).commit();
        visit("&age=1\\d&new=0&new-return=1&last=10\\d&visits=2d,1w,1m,");
        // A last visit 400 days back gives new=0 with no new-return and marks the status Old.
        app.prefsEditor.putInt("LastVisitTimeStatus", now - 400 * 86400).commit();
        visit("&age=1\\d&new=0&visits=.*");
        visit("&age=1\\d(&last=\\d)?&visits=.*"); // a second may pass since the last call
        assertEquals("Old", app.prefs.getString("NewStatus", ""));

        // With prefs cleared and the install 200000 s ago, the whole string is expected to be just
        // the age part.
        app.prefsEditor.clear().commit();
        app.installTime = now - 200000;
        visit("&age=199800");
    }

    void visit(String expected) {
        String params = app.getVisitParams();
        // getVisitParams writes through the shared editor, and committing makes its updates
        // visible to the next call.
        app.prefsEditor.commit();
        assertTrue(params, params.matches(expected));
    }

    @Test
    public void fetchJsonRetriesGunzipsAndRejectsNonObjects() throws Exception {
        File dir = tmp.newFolder();
        Files.writeString(new File(dir, "ok.js").toPath(), "{\"a\": 1}");
        Files.writeString(new File(dir, "list.js").toPath(), "[1]");
        StandInServer server = StandInServer.start(dir);
        try {
            String url = server.url();
            // A good object is fetched in one request, and the .gz path is gunzipped to the same
            // object.
            assertEquals(1, app.fetchJson(url + "/ok.js", 3, 0).getInt("a"));
            assertEquals(1, app.fetchJson(url + "/ok.js.gz", 3, 0).getInt("a"));
            // A JSON array is rejected as null after three requests, one per try, while a missing
            // file with 0 tries still makes one request.
            assertNull(app.fetchJson(url + "/list.js", 3, 0));
            assertNull(app.fetchJson(url + "/none.js", 0, 0));
            assertEquals(Arrays.asList("/ok.js", "/ok.js.gz", "/list.js", "/list.js", "/list.js", "/none.js"), server.requests);
        } finally {
            server.stop();
        }
    }

    @Test
    public void logActionCountsActiveTimeButNotIdleGaps() {
        app.actionLog = "";
        app.lastTime = app.currentTimeSeconds() - 60;
        // "~.~" inside the text becomes "__" and the entry is prefixed "~.~/". The 60 s since
        // lastTime are added to the total, or 61 if a second ticks.
        app.logAction("a~.~b");
        assertEquals("~.~/a__b", app.actionLog);
        assertTrue(app.totalTimeSpent >= 60 && app.totalTimeSpent <= 61);
        int spent = app.totalTimeSpent;
        // A 181 s gap and a lastTime in the future add nothing to the time spent, though each call
        // still counts as an action.
        app.lastTime = app.currentTimeSeconds() - 181;
        app.logAction("c");
        app.lastTime = app.currentTimeSeconds() + 500;
        app.logAction("d");
        assertEquals(spent, app.totalTimeSpent);
        assertEquals(3, app.actionCount);
        // A log over 200000 characters is dropped and restarts with the new entry alone.
        app.actionLog = new String(new char[200001]);
        app.logAction("e");
        assertEquals("~.~/e", app.actionLog);
    }
}
