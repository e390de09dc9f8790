/*
 * One end-to-end test. Robolectric builds MainActivity, then setup runs onCreate, onStart and
 * onResume, and pause runs onPause, which exercises the agent as the app does. It checks that the
 * alarm is scheduled and that the page record is cached. It then fires the alarm and finds, among
 * the records the server at analytics.staging.example received, the upload carrying the
 * installation record, the page and the looked-up city.
 */
package us.melretix.bearing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import us.melretix.bearing.common.Constants;
import us.melretix.pm25.MainActivity;

/** The start: Android (here Robolectric) launches MainActivity, which sets the agent going. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchSetsTheAgentGoing() throws Exception {
        // Waits until the server accepts connections, because the upload below goes to it.
        ServerJobsTest.waitForStandIn();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // Statics left by other tests are cleared so the app id and city are worked out again
        // during this launch.
        Constants.Application_Id = null;
        Constants.Location = null;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.get();
        // The device id must be set before setup, because onCreate starts the agent.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("490154203237518");
        try {
            controller.setup().pause();
            assertEquals(60000, shadowOf(activity.getSystemService(AlarmManager.class))
                    .peekNextScheduledAlarm().interval);
            JSONObject cache = BearingAgentTest.cache(activity);
            assertTrue(cache.toString(), cache.getJSONArray("e").getString(0).contains("|MainActivity_apage|"));
            // The installation record is used as a marker to find this launch's upload among all
            // the records received.
            String installation = cache.getJSONArray("i").getString(0);

            // Firing the alarm runs the receiver and then the agent's queued upload.
            ServerJobsTest.fireAlarm(activity);
            String upload = ServerJobsTest.received(installation);
            assertTrue(upload, upload.contains("MainActivity_apage"));
            assertTrue(upload, upload.contains("\"g\":\"CN|Beijing|Beijing\""));
        } finally {
            // onCreate installed the agent's crash handler, so the earlier default handler is
            // restored.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
