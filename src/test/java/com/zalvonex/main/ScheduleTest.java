/*
 * Robolectric tests for QuotesScheduleActivity, the screen that picks the daily quote time.
 * QuotesActivity opens it either automatically through scheduleNotificationsIfNeeded, bounded by
 * the QuotesNotificationsTries count, install age and remote-config switches, or by hand through
 * openQuotesSchedule. The keep and disable buttons write QuotesNotificationsTime and
 * QuotesNotificationsEnabled to prefs. Keep finishes the screen only when notifications are
 * allowed; otherwise it offers the system settings.
 */
package com.zalvonex.main;

import static com.zalvonex.main.BonusAppsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.*;
import com.zalvonex.collection.QuotesActivity;
import com.zalvonex.quotes.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.*;

/** The daily schedule screen and its first-run prompt (after 1 s here instead of 10). */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    AppRun run;
    StandInServer server;
    QuotesActivity main;
    MainApplication app;

    @Before
    public void start() throws Exception {
        run = new AppRun();
        // The two strings change the served start delay from 10 to 1, the shorter wait the class
        // comment mentions.
        server = serve(run, "\"FEATURE.QuotesNotificationsStartDelay\": 10", "\"FEATURE.QuotesNotificationsStartDelay\": 1");
    }

    @After
    public void stop() {
        server.stop();
        run.server.stop();
    }

    void launchWithTries(int tries) throws Exception {
        main = launch(null, tries);
        app = main.application;
    }

    QuotesScheduleActivity schedule() throws Exception {
        Intent[] intent = new Intent[1];
        // Idles the main looper for up to 10 s until the schedule activity's start intent shows
        // up. The one-slot array carries that intent out of the lambda, and building from it gives
        // the screen the same extras.
        assertTrue(AppRun.waitFor(() -> (intent[0] = started(QuotesScheduleActivity.class)) != null, 10000));
        return Robolectric.buildActivity(QuotesScheduleActivity.class, intent[0]).setup().get();
    }

    String text(QuotesScheduleActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void firstRunPromptStoresTheChosenTime() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With 0 tries the prompt opens on its own and counts one try. Permission is granted, so
        // keep can finish the screen.
        launchWithTries(0);
        QuotesScheduleActivity screen = schedule();
        assertEquals(1, app.prefs.getInt("QuotesNotificationsTries", 0));
        assertEquals("Enable Daily Quote", text(screen, R.id.schedule_button_keep));
        assertEquals("No Thanks", text(screen, R.id.schedule_button_disable));
        TimePicker picker = screen.findViewById(R.id.schedule_time_picker);
        // With no stored time the picker starts at hour 8.
        assertEquals(8, (int) picker.getCurrentHour());
        picker.setCurrentHour(21);
        picker.setCurrentMinute(5);
        screen.findViewById(R.id.schedule_button_keep).performClick();
        // Stored as zero-padded HH:mm, so hour 21 and minute 5 give "21:05".
        assertEquals("21:05", app.prefs.getString("QuotesNotificationsTime", ""));
        assertEquals(1, app.prefs.getInt("QuotesNotificationsEnabled", 0));
        assertTrue(screen.isFinishing());
        main.openQuotesSchedule();
        screen = schedule();
        // Once a time is stored, the labels switch from the first-run wording, and the picker
        // shows the stored minute.
        assertEquals("Keep Daily Quote", text(screen, R.id.schedule_button_keep));
        assertEquals("Disable Daily Quote", text(screen, R.id.schedule_button_disable));
        assertEquals(5, (int) ((TimePicker) screen.findViewById(R.id.schedule_time_picker)).getCurrentMinute());
    }

    @Test
    public void withoutPermissionKeepOffersSettingsAndDisableTurnsOff() throws Exception {
        // Two tries means no automatic prompt, and POST_NOTIFICATIONS is not granted in this test.
        launchWithTries(2);
        main.openQuotesSchedule();
        QuotesScheduleActivity screen = schedule();
        // Keep still marks notifications enabled, but with permission missing it shows a dialog
        // and leaves the screen open.
        screen.findViewById(R.id.schedule_button_keep).performClick();
        assertEquals(1, app.prefs.getInt("QuotesNotificationsEnabled", 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enable Notifications", shadowOf(dialog).getTitle());
        assertFalse(screen.isFinishing());
        // The positive button starts the app notification settings screen for this package.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = started("android.settings.APP_NOTIFICATION_SETTINGS");
        assertEquals("com.zalvonex.quotes", settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
        // Disable stores 0 and closes the screen.
        screen.findViewById(R.id.schedule_button_disable).performClick();
        assertEquals(0, app.prefs.getInt("QuotesNotificationsEnabled", 1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void promptShowsAtMostTwiceAndNotOnceATimeIsSet() throws Exception {
        launchWithTries(2);
        assertFalse(main.scheduleNotificationsIfNeeded());
        // One try is used, but the install is too recent for a second.
        app.prefsEditor.putInt("QuotesNotificationsTries", 1).commit();
        assertFalse("second try waits a day after install", main.scheduleNotificationsIfNeeded());
        // Moves the install 90000 back, enough to pass the one-day wait, so that only the TryAgain
        // switch decides.
        app.installTime -= 90000;
        app.remoteConfig.put("FEATURE.QuotesNotificationsScheduleTryAgain", 0);
        assertFalse("second try only with TryAgain", main.scheduleNotificationsIfNeeded());
        app.remoteConfig.put("FEATURE.QuotesNotificationsScheduleTryAgain", 1);
        // All conditions hold: the prompt opens and the try count reaches 2.
        assertTrue(main.scheduleNotificationsIfNeeded());
        schedule();
        assertEquals(2, app.prefs.getInt("QuotesNotificationsTries", 0));
        // Even with the tries reset to 0, a stored time keeps the prompt from showing.
        app.prefsEditor.putInt("QuotesNotificationsTries", 0).putString("QuotesNotificationsTime", "07:15").commit();
        assertFalse("a time is set", main.scheduleNotificationsIfNeeded());
        app.prefsEditor.remove("QuotesNotificationsTime").commit();
        // The main schedule switch off blocks the prompt on its own.
        app.remoteConfig.put("FEATURE.QuotesNotificationsSchedule", 0);
        assertFalse(main.scheduleNotificationsIfNeeded());
    }
}
