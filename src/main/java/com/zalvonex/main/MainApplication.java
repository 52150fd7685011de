/*
 * Holds app-wide state and helpers shared by the activities: preferences, screen metrics, ad unit
 * IDs, config objects, and country and time buckets. getSetting resolves a setting by trying
 * variant keys in remoteConfig and then localConfig, and getIntSetting, the activities and the ad
 * callbacks build on it. logAction appends to an in-memory log while adding up active time, and
 * logFirebaseEvent can limit an event to one send. fetchJson downloads plain or gzipped JSON with
 * retries, and scheduleNotifications turns a JSON list into alarm broadcasts.
 */
package com.zalvonex.main;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.TypedValue;
import android.widget.TextView;

import app.collection.ui.EventTracker;
import app.gallery.net.AdManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainApplication extends Application
{
    public SharedPreferences prefs = null;
    public SharedPreferences.Editor prefsEditor = null;

    /**
     * startTime is the base for getSecondsSinceStart; lastTime holds the epoch seconds of the
     * previous logAction call and drives totalTimeSpent.
     */
    public int startTime;
    public int lastTime;
    public int screenHeight;
    public int screenWidth;

    public String bannerAdUnitId;
    /**
     * Install time in epoch seconds; the age methods and the install-date variant in getSetting
     * all derive from it.
     */
    public int installTime;

    public boolean firstPopupLogged;
    public String localeCountry;
    public String simCountry;
    public String networkCountry;
    public String monthBucket;
    public String weekBucket;
    public String gdprCountries;
    public int versionCode;
    public int actionBarColor;
    public boolean viewedPopupOnLaunch;
    public boolean interstitialAppOpenRun;
    public String screenSize;
    public AdManager adManager;
    public JSONObject remoteConfig;
    public JSONObject localConfig;
    public boolean inGdprCountry;
    public boolean adTrackingAllowed;
    public String appBase = "";
    public Map bitmapCache;
    public String configHost;
    public boolean loggingEnabled;
    public String interstitialAdUnitId;
    public String appOpenAdUnitId;
    public int localAdLastTime;
    /**
     * Entries joined by the separator "~.~", each starting with "/"; logAction clears it once it
     * grows past 200000 characters.
     */
    public String actionLog;
    public String configName;

    public FirebaseAnalytics firebaseAnalytics;
    public float density;
    public float aspectRatio;
    public float fontScale;
    public int actionCount;
    public int totalTimeSpent;

    public static String md5Hex(String message)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Signum 1 makes BigInteger read the digest bytes as unsigned, and %032x left-pads
            // with zeros, so a digest starting with a zero byte still gives 32 hex digits.
            return String.format("%032x",new BigInteger(1, md.digest(message.getBytes("UTF-8"))));

        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        }
        catch(UnsupportedEncodingException e)
        {
            throw new RuntimeException("Huh, UTF-8 should be supported?",e);
        }
    }


    /**
     * Requests urls[0] with a 3 s connect and 5 s read timeout and reads the body line by line;
     * any failure is only printed as a stack trace.
     */
    public class UrlFetchTask extends AsyncTask<String, Void, Void> {
        @Override
        public Void doInBackground(String... urls) {
            String response = "";
            try {
                String urlString = urls[0]; // URL to call

                URL url = new URL(urlString);

                URLConnection urlConnection = url.openConnection();
                urlConnection.setConnectTimeout(3000);
                urlConnection.setReadTimeout(5000);


                int BUFFER_SIZE = 16384;
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()),BUFFER_SIZE);


                String line;
                while ((line = in.readLine()) != null) {
                    response += line + "\n";
                }
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                // something went wrong
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {

        }
    }

    public void logAction(String action)
    {
        if(action == null)
          return;

        // Any "~.~" inside the action becomes "__", so splitting actionLog on the separator yields
        // exactly the logged entries.
        action = "/" + action;
        action = action.replace("~.~", "__");

        // Bounds memory: once the log exceeds 200000 characters it is discarded and starts again
        // with this entry.
        if(actionLog.length() > 200000)
          actionLog = "";

        actionLog +=  "~.~" + action;

        // Only gaps of at most 180 s count as time spent. With lastTime 1000, a call at 1150 adds
        // 150, but a call at 1400 resets lastTime and adds 0. A clock that moved backwards also
        // adds 0.
        int currentTime = currentTimeSeconds();
        if(currentTime < lastTime)
          lastTime = currentTime;
        
        if(currentTime > lastTime + 180)
          lastTime = currentTime;
          
        totalTimeSpent += (currentTime - lastTime);
        lastTime = currentTime;

        actionCount++;
    }

    public String formatDate(int time)
    {
        // Multiplying by a long keeps seconds above about 2.15 million from overflowing int during
        // the conversion to milliseconds; the date is formatted in the device's default time zone.
        Date date = new Date(time * (long)1000);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return format.format(date);
    }

    public String getTodayDate()
    {
        return formatDate(currentTimeSeconds());
    }

    public String getUuid()
    {
        // Null both when preferences are not set up and when no non-empty UUID is stored, so
        // callers check only for null.
        if(prefs == null)
          return null;
        
        String uuid = prefs.getString("UUID", "");

        if(uuid.length() == 0)
          return null;
        else
          return uuid;
    }


    public int getIntSetting(String key)
    {
        // A key missing from every config gives 0; a value that is not an integer string makes
        // parseInt throw NumberFormatException, which reaches the caller.
        String value = getSetting(key);

        if(value != null)
        {
            return Integer.parseInt(value);
        }
        else
        {
            return 0;
        }
    }

    public int getPositiveAge()
    {
        // Clamped at 0, so a device clock set before the install time never yields a negative age.
        int age = currentTimeSeconds() - installTime;

        if(age < 0) age = 0;

        return age;
    }

    public JSONObject fetchJson(String urlString, int retryTimes, int retryWait)
    {
        // A retryTimes below 1 still makes one attempt. retryWait is in seconds, any value below 1
        // means no pause, and it is converted to milliseconds for Thread.sleep.
        if(retryTimes < 1) retryTimes = 1;
        if(retryWait < 1) retryWait = 0;

        retryWait = retryWait * 1000;

        JSONObject returnObject = null;

        for(int retry = 0; retry < retryTimes; retry++)
        {
        	BufferedReader in = null;
            HttpURLConnection urlConnection = null;
            try
            {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);

                // A URL ending in ".gz" is treated as a gzip file: the whole stream is inflated
                // into memory and decoded as UTF-8 before parsing.
                if(urlString.matches("^.*\\.gz$"))
                {
                    InputStream fileStream = urlConnection.getInputStream();
                    InputStream gzipStream = new GZIPInputStream(fileStream);

                    byte[] buffer = new byte[1024];

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    while(true)
                    {
                        int bytesRead = gzipStream.read(buffer);
                        if(bytesRead != -1)
                        {
                           out.write(buffer, 0, bytesRead);
                        }
                        else
                        {
                            break;
                        }
                    }

                    byte[] fileBytes = out.toByteArray();

                    gzipStream.close();

                    String responseString = new String(fileBytes, StandardCharsets.UTF_8);

                    // A body whose top-level value is not an object, such as an array, throws
                    // ClassCastException here; like network and parse errors, it is caught below
                    // and counts as a failed attempt.
                    returnObject = (JSONObject) new JSONTokener(responseString).nextValue();
                }
                else
                {
                    // make normal call
                    int BUFFER_SIZE = 16384;
                    in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()),BUFFER_SIZE);

                    String line;
                    String response = "";

                    while ((line = in.readLine()) != null) {
                        response += line + "\n";
                    }

                    returnObject = (JSONObject) new JSONTokener(response).nextValue();
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                returnObject = null;
            }
            finally
            {
                // Closes the reader and disconnects on every path, so a failed attempt's
                // connection is released before the next retry.
                if(in != null)
                  try{in.close();}catch(IOException exc){}
                if(urlConnection != null)
                  urlConnection.disconnect();
            }

            // Stops at the first non-null object; otherwise it sleeps retryWait ms. With
            // retryTimes 3 and retryWait 2, two failures and then a success spend about 4 s
            // sleeping.
            if(returnObject != null)
            {
                break;
            }
            else if(retryWait > 0)
            {
                try
                {
                    Thread.sleep(retryWait);
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }
        }

        return returnObject;
    }

    public String getVisitParams()
    {
        String visits = "";
        String params = "";

        // getRoundedAge coarsens the age after the first day, so the reported value changes in
        // steps.
        int visitAge = getRoundedAge();

        params += "&age=" + visitAge;

        int currentTimeSeconds;

        try
        {
            // NewStatus moves one step per call from "" to New to NewReturn to Old, adding &new=1,
            // then &new=0&new-return=1, then &new=0; at Old nothing is added. The first step
            // happens only while the install is under 30 s old. The new values are only staged on
            // prefsEditor here, not committed.
            String newStatus = prefs.getString("NewStatus", "");

            if(newStatus != null)
            {
                if(newStatus.length()==0 && visitAge < 30)
                {
                    // first visit
                    params += "&new=1";
                    prefsEditor.putString("NewStatus", "New");
                }
                else if(newStatus.equals("New"))
                {
                    // first new return
                    params += "&new=0&new-return=1";
                    prefsEditor.putString("NewStatus", "NewReturn");
                }
                else if(newStatus.equals("NewReturn"))
                {
                    // every additional visit
                    params += "&new=0";
                    prefsEditor.putString("NewStatus", "Old");
                }
            }

            // &last is the seconds since the previously stored visit and is sent only when that
            // gap is positive and under one year; the current time is then stored as the next
            // visit's reference.
            int lastVisit = prefs.getInt("LastVisitTimeStatus", 0);

            if(lastVisit != 0)
            {
                currentTimeSeconds = currentTimeSeconds();

                int lastVisitAge = currentTimeSeconds - lastVisit;

                int secondsInYear = 365 * 24 * 60 * 60;

                if(lastVisitAge > 0 && lastVisitAge < secondsInYear)
                  params += "&last=" + lastVisitAge;
            }


            prefsEditor.putInt("LastVisitTimeStatus", currentTimeSeconds());

            currentTimeSeconds = currentTimeSeconds();

            // The lookup below matches only dates stored with a comma on each side, as
            // ",yyyy-MM-dd,".
            String daysVisitedList = prefs.getString("DaysVisited", "");

            // Walks back over the past 89 days. Days 1 to 7 appear as Nd, days 8 to 30 as week
            // i/7, and days 31 to 89 as month i/30, with each week or month listed once. Visits 1,
            // 3, 10 and 40 days ago give "1d,3d,1w,1m,".
            for(int i = 1; i < 90; i++)
            {
                currentTimeSeconds = currentTimeSeconds - (24 * 60 * 60);

                if(daysVisitedList.contains("," + formatDate(currentTimeSeconds) + ","))
                {
                    if(i <= 7)
                      visits += i + "d,";
                    else if(i <= 30)
                    {
                        int week = i / 7;
                        if(!visits.contains(week + "w,"))
                          visits += week + "w,";
                    }
                    else
                    {
                        int month = i / 30;
                        if(!visits.contains(month + "m,"))
                          visits += month + "m,";
                    }
                }
            }

            if(visits.length() > 0)
              params += "&visits=" + visits;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }


        return params;
    }

    public String getSetting(String key)
    {
        // Each variant key is the base key plus "--" and a suffix: the install date as yyyy-MM-dd,
        // the country, the version code (KEY--42 for versionCode 42), or W- or M- plus the bucket.
        String installDateSettingKey = key + "--" + getInstallDate();

        // Uses the first of localeCountry, simCountry and networkCountry that is neither null nor
        // the text "null". If none qualifies, the literal "null" is used, so that variant covers
        // every unidentified user.
        String countrySettingKey = key + "--" + ((localeCountry != null && !localeCountry.equals("null")) ? localeCountry : (simCountry != null && !simCountry.equals("null")) ? simCountry : (networkCountry != null && !networkCountry.equals("null")) ? networkCountry : "null");

        String versionCodeSettingKey = key + "--" + versionCode;

        String weekSetting = null;

        if(weekBucket != null && weekBucket.length() > 0)
        {
            weekSetting = key + "--W-" + weekBucket;
        }

        String monthSetting = null;

        if(monthBucket != null && monthBucket.length() > 0)
        {
            monthSetting = key + "--M-" + monthBucket;
        }

        boolean hasValue = false;

        String value = null;

        // The first match wins, in this order: the install-date, week and month variants from
        // remoteConfig only, then the country, version-code and plain keys, each in remoteConfig
        // before localConfig. A null config is skipped, and null is returned when nothing matches.
        if(remoteConfig != null)
        {
            String potentialValue = getJsonString(remoteConfig, installDateSettingKey);

            if(potentialValue != null)
            {
                hasValue = true;
                value = potentialValue;
            }
        }

        if(weekSetting != null && remoteConfig != null && !hasValue)
        {
            String potentialValue = getJsonString(remoteConfig, weekSetting);

            if(potentialValue != null)
            {
                value = potentialValue;
                hasValue = true;
            }
        }

        if(monthSetting != null && remoteConfig != null && !hasValue)
        {
            String potentialValue = getJsonString(remoteConfig, monthSetting);

            if(potentialValue != null)
            {
                hasValue = true;
                value = potentialValue;
            }
        }

        if(remoteConfig != null && !hasValue)
        {
            String potentialValue = getJsonString(remoteConfig, countrySettingKey);

            if(potentialValue != null)
            {
                hasValue = true;
                value = potentialValue;
            }
        }

        if(localConfig != null && !hasValue)
        {
            String potentialValue = getJsonString(localConfig, countrySettingKey);

            if(potentialValue != null)
            {
                hasValue = true;
                value = potentialValue;
            }
        }

        if(remoteConfig != null && !hasValue)
        {
            String potentialValue = getJsonString(remoteConfig, versionCodeSettingKey);

            if(potentialValue != null)
            {
                hasValue = true;
                value = potentialValue;
            }
        }

        if(localConfig != null && !hasValue)
        {
            String potentialValue = getJsonString(localConfig, versionCodeSettingKey);

            if(potentialValue != null)
            {
                hasValue = true;
                value = potentialValue;
            }
        }

        if(remoteConfig != null && !hasValue)
        {
            String potentialValue = getJsonString(remoteConfig, key);

            if(potentialValue != null)
            {
                hasValue = true;
                value = potentialValue;
            }
        }


        if(localConfig != null && !hasValue)
        {
            String potentialValue = getJsonString(localConfig, key);

            if(potentialValue != null)
            {
                hasValue = true;
                value = potentialValue;
            }
        }

        return value;
    }

    public int getRoundedAge()
    {
        int visitAge = getPositiveAge();
        if(visitAge > 7 * 24 * 60 * 60)
        {
            // Past 7 days the age is floored to whole hours; between 1 and 7 days it is floored to
            // 5-minute steps; within the first day it stays exact. For 90061 s (1 d 1 h 1 min 1
            // s), 90061 / 300 * 300 gives 90000.
            visitAge = (visitAge / (60 * 60)) * (60 * 60);
        }
        else if(visitAge > 24 * 60 * 60)
        {
            visitAge = (visitAge / (5 * 60)) * (5 * 60);
        }

        return visitAge;
    }

    public String getInstallDate()
    {
        Date date = new Date(installTime * (long)1000);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return format.format(date);
    }

    public int getSecondsSinceInstall()
    {
        // Unlike getPositiveAge, this is not clamped and turns negative if the clock is behind
        // installTime.
        return currentTimeSeconds() - installTime;
    }

    public boolean isInstallDateBefore(String dateString)
    {
        String installDate = getInstallDate();

        if(installDate == null)
          installDate = "";

        // Compares the install date with the value of setting dateString as strings; for
        // yyyy-MM-dd values this order is chronological. A missing or empty setting yields false.
        String dateSetting = getSetting(dateString);

        if(dateSetting == null)
          dateSetting = "";

        boolean isDateBefore = false;

        if(dateSetting.length() > 0)
        {
            if(installDate.compareTo(dateSetting) < 0)
              isDateBefore = true;
        }


        return isDateBefore;
    }

    public boolean isAdLoaded()
    {
        if(adManager != null && adManager.isUpgraded())
          return true;
        else
          return false;
    }

    public boolean isLargeScreen()
    {
        // Only the strings "large" and "xlarge" count; null or any other value gives false.
        if(screenSize == null)
        {
            return false;
        }
        else if(screenSize.equals("large") || screenSize.equals("xlarge"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    public void logFirebaseEvent(String eventName, Boolean isFirst)
    {
        if(firebaseAnalytics == null)
          return;

        // With isFirst, the event is sent only once while the flag FIRE.FIRST.<event> stays in
        // preferences. The flag is committed before logging, and later calls return early once it
        // is 1.
        if(isFirst)
        {
            String firebaseKey = "FIRE.FIRST." + eventName;

            if(prefs.getInt(firebaseKey, 0) == 1)
            {
                return;
            }
            else
            {
                prefsEditor.putInt(firebaseKey, 1);
                prefsEditor.commit();
            }
        }

        firebaseAnalytics.logEvent(eventName, null);
        EventTracker.trackEvent("ACTION/FirebaseLogEvent/", eventName, this);
    }

    /**
     * The size is read and set in pixels, so each call multiplies again;
     * scaling one view twice enlarges it twice.
     */
    public void scaleTextSize(TextView textView)
    {
        // Only large and xlarge screens are scaled; other screens keep their size.
        if(isLargeScreen() && textView != null)
        {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * fontScale);
        }
    }

    public int incrementCounter(String key)
    {
        // Returns the value before the increment, so the first call for a key returns 0 and stores
        // 1; commit writes synchronously.
        int value = prefs.getInt(key, 0);

        prefsEditor.putInt(key, value + 1);
        prefsEditor.commit();

        return value;
    }

    /**
     * A missing key, or any other JSONException, yields null, which getSetting treats as no value
     * for that variant.
     */
    public String getJsonString(JSONObject object, String key)
    {
        String valueString = null;

        try
        {
            valueString = object.getString(key);
        }
        catch(JSONException jsonException)
        {

        }

        return valueString;

    }

    public int dpToPx(int dp) {
       // Uses the display density and truncates toward zero; at density 1.5, 15 dp is 22.5 and
       // comes back as 22.
       return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
   }

    public void scheduleNotifications(String eventsListString)
    {
        // Starts as an empty array, so text that fails to parse or is not an array schedules
        // nothing.
        JSONArray eventsList = new JSONArray();

        try
        {
            eventsList = (JSONArray) new JSONTokener(eventsListString).nextValue();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }



        for(int i = 0; i < eventsList.length(); i++)
        {
            JSONObject eventJSON = eventsList.optJSONObject(i);

            if(eventJSON == null)
              continue;

            // Missing string fields become empty strings, except the ticker, which stays null and
            // is then left off the intent; a missing target becomes 0.
            String notificationMessage = eventJSON.optString("notification_message");
            String notificationTitle = eventJSON.optString("notification_title");
            String notificationTicker = eventJSON.optString("notification_ticker", null);
            String notificationActivityClassName = eventJSON.optString("notification_activity_class_name");
            String notificationChannelId = eventJSON.optString("notification_channel_id");
            Long target = eventJSON.optLong("notification_target_alarm_millis");
            String notificationDateType = eventJSON.optString("notification_date_type");

            Long currentTime = System.currentTimeMillis();

            // Only targets not yet past are scheduled, so an entry with no target (0) is skipped.
            if (currentTime <= target)
            {
                Intent alarmIntent = new Intent(getApplicationContext(), AlarmNotificationReceiver.class);
                alarmIntent.putExtra("notification_message",notificationMessage);

                alarmIntent.putExtra("notification_title",notificationTitle);
                if(notificationTicker != null)
                {
                    alarmIntent.putExtra("notification_ticker",notificationTicker);
                }

                alarmIntent.putExtra("notification_activity_class_name",notificationActivityClassName);
                alarmIntent.putExtra("notification_channel_id", notificationChannelId);
                alarmIntent.putExtra("notification_type","local");

                if(notificationDateType != null) alarmIntent.putExtra("notification_date_type", notificationDateType);

                int flags = 0;

                // From API S onward a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
                // is added there. Earlier versions cancel any existing intent with the same
                // request code and create a fresh one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags =  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
                }
                else
                {
                    flags = PendingIntent.FLAG_CANCEL_CURRENT;
                }

                // The array index is the request code, so each entry gets its own alarm. A later
                // call with an entry at the same index replaces that alarm instead of adding
                // another.
                PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(this, i, alarmIntent, flags);
                AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC_WAKEUP, target, alarmPendingIntent);
            }
        }

    }

    public int getSecondsSinceStart()
    {
        return currentTimeSeconds() - startTime;
    }

    public int currentTimeSeconds()
    {
      return (int) (System.currentTimeMillis() / 1000);
    }
}
