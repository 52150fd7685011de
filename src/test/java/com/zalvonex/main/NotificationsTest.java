package com.zalvonex.main;

import static com.zalvonex.main.BonusAppsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import com.zalvonex.collection.*;
import java.text.SimpleDateFormat;
import java.util.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import standin.AppRun;

/** Notifications: payloads, alarms, the receivers and the launch from a notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    AppRun run;
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        run = new AppRun();
        // Granted here because scheduling depends on it: the cancel test shows that denying it
        // removes every alarm.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stop() {
        run.server.stop();
    }

    QuotesActivity launchWithTime(String time) throws Exception {
        // Stored before launch so that the scheduling done during launch sees quote notifications
        // as on, at this time.
        prefs().putInt("QuotesNotificationsEnabled", 1).putString("QuotesNotificationsTime", time).commit();
        return launch(null, 2);
    }

    List<ScheduledAlarm> alarms() {
        // Copied into a new list so that the sort below works on this copy.
        List<ScheduledAlarm> alarms = new ArrayList<>(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms());
        Collections.sort(alarms); // by time
        return alarms;
    }

    long at(int days) throws Exception {
        // Local wall-clock 09:30 today plus whole 24-hour days. For example, at(1) is tomorrow
        // 09:30, and at(40) is that time plus 40 × 86,400,000 ms.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(app.getTodayDate() + " 09:30").getTime() + days * 86400000L;
    }

    @Test
    public void dailyQuotesAreScheduledPostedAndOpenTheirCategory() throws Exception {
        launchWithTime("09:30");
        JSONArray stored = new JSONArray(app.prefs.getString("ScheduledNotifications", ""));
        // Index 3 is day 4, the first generic fill, and index 7 is the day-70 monthly one, which
        // is why those two messages are checked below.
        int[] days = {1, 2, 3, 4, 5, 6, 40, 70}; // otd days 1-3, generic fill 4-6 (limit 3), otm days
        assertEquals(8, stored.length());
        assertEquals(8, alarms().size());
        for (int i = 0; i < 8; i++) {
            // The sorted alarms line up index for index with the stored payloads, so the payload
            // order is by time too.
            assertEquals(at(days[i]), alarms().get(i).triggerAtTime);
            assertEquals(i < 6 ? "Daily" : "Monthly", stored.getJSONObject(i).getString("notification_date_type"));
        }
        assertEquals("Your daily quote is here", stored.getJSONObject(3).getString("notification_message"));
        assertEquals("Quote of the month: Look up now and then.", stored.getJSONObject(7).getString("notification_message"));

        // Fires the earliest (day 1) alarm. Idling then runs the receiver on the main looper,
        // which posts exactly one notification.
        alarms().get(0).operation.send();
        idle();
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Daily Quotes", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Small steps still move you forward.", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        // Reopens the activity with the intent saved in the notification's PendingIntent, so its
        // extras drive the category choice.
        QuotesActivity opened = launch(shadowOf(posted.get(0).contentIntent).getSavedIntent(), 2);
        assertEquals("New", opened.currentCategory);
        // Same activity, payload type switched by hand: a Monthly launch opens Popular, while the
        // Daily one opened New.
        opened.launchIntent.putExtra("notification_date_type", "Monthly");
        assertTrue(opened.handleNotificationLaunch());
        assertEquals("Popular", opened.currentCategory);
    }

    @Test
    public void payloadRules() throws Exception {
        QuotesActivity main = launchWithTime("09:30");
        // Gives day 4 (now plus 4 × 86400 s) an empty entry. That day then yields no payload, and
        // the generic fill moves to days 5-7, so index 3 targets at(5).
        main.categoriesData.getJSONObject("otd").put(app.formatDate(app.currentTimeSeconds() + 4 * 86400), new JSONObject());
        JSONArray payloads = main.createNotificationPayloads("x");
        assertEquals("the empty day 4 is skipped, generic fill takes 5-7", 8, payloads.length());
        assertEquals(at(5), payloads.getJSONObject(3).getLong("notification_target_alarm_millis"));
        // The day-4 entry now has only an image, which is enough to keep the day but not to supply
        // its text.
        main.categoriesData.getJSONObject("otd").put(app.formatDate(app.currentTimeSeconds() + 4 * 86400), new JSONObject().put("notif_image", "dawn"));
        assertEquals("an image without text gets the generic message", "Your daily quote is here",
                main.createNotificationPayloads("x").getJSONObject(3).getString("notification_message"));
        app.remoteConfig.put("FEATURE.QuotesNotificationsScheduleGenericFill", 0);
        // Without fill there are 5: the 3 otd days plus the 2 monthly ones.
        assertEquals("without generic fill only the data days", 5, main.createNotificationPayloads("x").length());
        main.categoriesData.remove("otm");
        JSONArray daily = main.createNotificationPayloads("x");
        assertEquals("no monthly data: the daily ones", "Daily", daily.getJSONObject(daily.length() - 1).getString("notification_date_type"));
        // Without a stored time the quote payloads give way to the generic ones from the NOTIFY.*
        // config.
        app.prefsEditor.remove("QuotesNotificationsTime").commit();
        assertEquals("no time: the NOTIFY.* ones", "Your favourite quotes miss you.",
                main.createNotificationPayloads("x").getJSONObject(1).getString("notification_message"));
    }

    @Test
    public void genericNotificationsAndCancelWhenOff() throws Exception {
        // No quote time is enabled here, so both alarms come from the NOTIFY.* config. The second
        // is checked to within one minute of seven days ahead.
        QuotesActivity main = launch(null, 2);
        assertEquals("New quotes are waiting for you.", new JSONArray(app.prefs.getString("ScheduledNotifications", ""))
                .getJSONObject(0).getString("notification_message"));
        assertEquals(2, alarms().size());
        assertEquals(System.currentTimeMillis() + 7 * 86400000L, alarms().get(1).triggerAtTime, 60000);
        // Raising entry 0 past 21 days leaves one payload; entry 0 is then set back to 2 days.
        app.remoteConfig.put("NOTIFY.0.Days", 30);
        assertEquals("over 21 days skipped", 1, main.createNotificationPayloads("x").length());
        app.remoteConfig.put("NOTIFY.0.Days", 2);

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // lastRefreshDay is zeroed before every direct scheduleNotifications call in this test, so
        // each call reschedules on the same day.
        main.lastRefreshDay = 0;
        main.scheduleNotifications();
        assertEquals("blocked notifications cancel the alarms", 0, alarms().size());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        main.lastRefreshDay = 0;
        main.scheduleNotifications();
        assertEquals(2, alarms().size());
        // Setting the whole NOTIFY switch to 0 clears every alarm even with permission granted.
        app.remoteConfig.put("NOTIFY", 0);
        main.lastRefreshDay = 0;
        main.scheduleNotifications();
        assertEquals("turned off", 0, alarms().size());
    }

    @Test
    public void bootReschedulesOnlyFutureNotifications() throws Exception {
        long future = System.currentTimeMillis() + 3600000;
        // Two stored payloads, one an hour ahead and one an hour past. After the boot broadcast
        // only the first gets an alarm, at its stored millis.
        prefs().putString("ScheduledNotifications", new JSONArray()
                .put(new JSONObject().put("notification_message", "Later").put("notification_target_alarm_millis", future)
                        .put("notification_activity_class_name", QuotesActivity.class.getName()))
                .put(new JSONObject().put("notification_message", "Past").put("notification_target_alarm_millis", future - 7200000))
                .toString()).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(1, alarms().size());
        assertEquals(future, alarms().get(0).triggerAtTime);
        // The alarm's intent carries the payload fields as extras, here the message.
        assertEquals("Later", shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra("notification_message"));
        alarms().get(0).operation.send();
        idle();
        assertEquals("no ticker: the receiver's title", "Update!", shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
