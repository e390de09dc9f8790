/*
 * Robolectric tests that drive BearingAgent's static calls and read back the per-app JSON cache
 * file it writes. The agent does its writing on its own handler, so every check first runs that
 * handler's queue (idleAgent) before opening the file, and cache() does both steps. The cache
 * keeps arrays under "e" for event and page records shaped "time|key|seconds", "r" for error
 * objects and "i" for installation records. Agent state is static and outlives a test, so setUp
 * and the finally blocks put back what a test changes.
 */
package us.melretix.bearing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import us.melretix.bearing.analytics.BLog;
import us.melretix.bearing.common.Constants;
import us.melretix.bearing.common.FileUtility;
import us.melretix.bearing.common.Tracking;

@RunWith(RobolectricTestRunner.class)
public class BearingAgentTest {
    /**
     * A fresh Activity for every test, built through create, start and resume.
     */
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Installation records need a device id. installationRecordWithoutDeviceIdTakesTheUdid
        // clears it to reach the other branch.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("490154203237518");
        // Static, so a channel set by setChannel in one test would otherwise carry into the next
        // one.
        Constants.Channel = null;
    }

    static void idleAgent() {
        // Runs everything queued on the agent's looper, so posted cache writes are finished before
        // a test looks at the file.
        shadowOf(BearingAgent.mHandler.getLooper()).idle();
    }

    static File cacheFile(Context context) {
        // The file name ends in the package name, so each app has its own cache.
        return new File(context.getFilesDir(), "bearing_cache_us.melretix.pm25");
    }

    static JSONObject cache(Context context) throws Exception {
        idleAgent();
        // Throws if the file is missing or is not a JSON object, so a test that expects no file
        // must check exists() instead.
        return new JSONObject(FileUtility.file2string(cacheFile(context), false));
    }

    @Test
    public void onEventCachesTimeAndKey() throws Exception {
        // The key is passed with surrounding spaces, and the record holds it trimmed. An untimed
        // event leaves the last field empty.
        BearingAgent.onEvent(activity, " share ");
        String record = cache(activity).getJSONArray("e").getString(0);
        assertTrue(record, record.matches("\\d{4}-\\d\\d-\\d\\d .+\\|share\\|"));
    }

    @Test
    public void timedEventCachesWholeSecondsAndEndWithoutStartCachesNothing() throws Exception {
        // An end with no matching start must leave nothing behind, not even the file.
        BearingAgent.onEventEnd(activity, "never_started");
        idleAgent();
        assertFalse(cacheFile(activity).exists());

        BearingAgent.onEventStart(activity, "download");
        // Sleeping a little over one second makes the duration, counted in whole seconds, come out
        // as 1.
        Thread.sleep(1100);
        BearingAgent.onEventEnd(activity, "download");
        JSONArray events = cache(activity).getJSONArray("e");
        // Exactly one record, which shows that the earlier unmatched end added nothing.
        assertEquals(1, events.length());
        assertTrue(events.getString(0), events.getString(0).endsWith("|download|1"));
    }

    @Test
    public void periodEventTakesDurationFromTimestamps() throws Exception {
        // Both times use the same "yyyy-MM-dd HH:mm:ss ZZZZZ" form, and they are 90 000 ms apart,
        // so the duration read from them is 90 seconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZZ", Locale.getDefault());
        String started = format.format(new Date(1700000000000L));
        String ended = format.format(new Date(1700000090000L));
        BearingAgent.onPeriodEvent(activity, "reading", started, ended);
        String record = cache(activity).getJSONArray("e").getString(0);
        assertTrue(record, record.endsWith("|reading|90"));
    }

    @Test
    public void onErrorCachesErrorObject() throws Exception {
        BearingAgent.onError(activity, "parse failed", new IllegalStateException("bad aqi"));
        // Errors go to the "r" array as objects. "exception" holds the throwable's toString and
        // "callstack" its trace, which here includes this test method.
        JSONObject error = cache(activity).getJSONArray("r").getJSONObject(0);
        assertEquals("parse failed", error.getString("title"));
        assertEquals("java.lang.IllegalStateException: bad aqi", error.getString("exception"));
        assertTrue(error.getString("callstack").contains("onErrorCachesErrorObject"));
    }

    @Test
    public void uncaughtExceptionIsCachedThenHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] handedOn = new Throwable[1];
        final boolean[] cachedWhenHandedOn = new boolean[1];
        // Stands in for the process's last handler. It notes whether the cache file already exists
        // at the moment the agent hands the crash on.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            handedOn[0] = ex;
            cachedWhenHandedOn[0] = cacheFile(activity).exists();
        });
        CountDownLatch agentBusy = new CountDownLatch(1);
        // Blocks the agent's handler until countDown. If the crash handler only posted its write
        // to that handler, the file would not exist yet when the crash is handed on.
        BearingAgent.mHandler.post(() -> {
            try {
                agentBusy.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        try {
            BearingAgent.setReportUncaughtExceptions(activity);
            RuntimeException crash = new RuntimeException("crash on refresh");
            // Calls the installed handler directly instead of throwing, so the test thread
            // survives to check the results.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // Releases the blocked handler. cache() below can then idle the handler without
            // hanging.
            agentBusy.countDown();
            assertSame(crash, handedOn[0]);
            assertTrue("the crash must be saved before the process is handed on", cachedWhenHandedOn[0]);
            JSONObject error = cache(activity).getJSONArray("r").getJSONObject(0);
            assertEquals("crash on refresh", error.getString("title"));
            assertTrue(error.getString("callstack").contains("RuntimeException: crash on refresh"));
        } finally {
            // setReportUncaughtExceptions replaced the default handler, so the original is
            // restored for the tests that follow.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void initSetIntervalAndStopScheduleTheAlarm() {
        AlarmManager alarmManager = activity.getSystemService(AlarmManager.class);
        Intent tick = new Intent("us.melretix.pm25.action.IntervalPost");
        BearingAgent.init(activity);
        // init schedules a repeating alarm every 60 000 ms and registers a receiver for the
        // interval action.
        assertEquals(60000, shadowOf(alarmManager).peekNextScheduledAlarm().interval);
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(tick));

        BearingAgent.setInterval(activity, 30);
        // An interval of 30 seconds is not taken, and the alarm stays at 60 000 ms.
        assertEquals(60000, shadowOf(alarmManager).peekNextScheduledAlarm().interval);
        BearingAgent.setInterval(activity, 120);
        // A new interval replaces the alarm rather than adding a second one: 120 s gives one alarm
        // at 120 000 ms.
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        assertEquals(120000, shadowOf(alarmManager).peekNextScheduledAlarm().interval);

        BearingAgent.stop(activity);
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(tick));

        // With the server marked inactive, the same init, setInterval and stop sequence must run
        // without error and leave no alarm or receiver.
        activity.getSharedPreferences("bearing_pref", Context.MODE_PRIVATE).edit()
                .putBoolean("bearing_check_active", false).commit();
        BearingAgent.init(activity);
        BearingAgent.setInterval(activity, 120);
        BearingAgent.stop(activity);
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(tick));
    }

    @Test
    public void pauseCachesPageRecordWithSeconds() throws Exception {
        // A check time of now is stored before the page is resumed.
        activity.getSharedPreferences("bearing_pref", Context.MODE_PRIVATE).edit()
                .putLong("bearing_check_time", System.currentTimeMillis()).commit();
        BearingAgent.onResume(activity);
        Thread.sleep(1100);
        BearingAgent.onPause(activity);
        String record = cache(activity).getJSONArray("e").getString(0);
        // The page record is keyed by the Activity's local class name plus "_apage", and the pause
        // one second after resume gives a duration of 1.
        assertTrue(record, record.endsWith("|" + activity.getLocalClassName() + "_apage|1"));
    }

    @Test
    public void deviceTokenAndChannelComeFromTheApp() {
        // Both values come from the app itself: the token "pm25app" and the default channel
        // "official".
        assertEquals("pm25app", BearingAgent.getDeviceToken(activity));
        assertEquals("official", Tracking.getInstallation(activity).channel);
        BearingAgent.setChannel("store");
        // A channel set at runtime appears as its own "|"-separated field of the installation
        // post.
        assertTrue(Tracking.getInstallation(activity).toPost().contains("|store|"));
    }

    @Test
    public void installationRecordWithoutDeviceIdTakesTheUdid() {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId(null);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // With no device id, the imsi field falls back to the UDID worked out from ANDROID_ID.
        assertEquals(Tracking.getUDID(activity), Tracking.getInstallation(activity).imsi);
    }

    @Test
    public void logLevelOnUsesAgentTagAndOffLogsNothing() {
        try {
            BLog.LogLevel = BLog.ON;
            BearingAgent.onEvent(activity, "x");
            // At level ON, each public call logs its own name under the tag "BearingAgent".
            assertEquals("onEvent", ShadowLog.getLogsForTag("BearingAgent").get(0).msg);
            ShadowLog.clear();
            BLog.LogLevel = BLog.OFF;
            BearingAgent.onEvent(activity, "y");
            // Idles the agent's handler so that work it queued also has its chance to log before
            // the check.
            idleAgent();
            assertTrue(ShadowLog.getLogs().isEmpty());
        } finally {
            // BLog.LogLevel is static, so DEV is put back before other tests run.
            BLog.LogLevel = BLog.DEV;
        }
    }
}
