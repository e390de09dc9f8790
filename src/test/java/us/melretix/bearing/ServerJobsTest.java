/*
 * Tests of the jobs that reach the network, run against a local HTTP server answering as
 * analytics.staging.example and as the location service. That server appends each record it
 * receives to target/stub-records.txt, and received() reads them back. The file is shared by all
 * tests and runs, so each test marks its data with a System.nanoTime key and looks only for that
 * key. setUp clears the static id, channel and city so each test starts without values left by
 * another.
 */
package us.melretix.bearing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.melretix.bearing.common.Constants;
import us.melretix.bearing.common.HttpClientUtility;
import us.melretix.bearing.common.IP2City;
import us.melretix.bearing.common.ResponseResult;

/** Jobs that talk to the analytics server and the IP location service, here the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * The tests expect the server to treat this application id as switched off: its active check
     * answers false and its uploads are refused.
     */
    private static final String SWITCHED_OFF_ID = "pm25app-off";
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        waitForStandIn();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("490154203237518");
        Constants.Application_Id = null;
        Constants.Channel = null;
        Constants.Location = null;
    }

    static void waitForStandIn() throws InterruptedException {
        // Tries to connect once a second with a one-second timeout. The try count goes from 0 to
        // 60, so there are 61 attempts before it gives up.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("analytics.staging.example", 80), 1000);
                return;
            } catch (Exception e) {
                if (tries == 60) {
                    throw new AssertionError("the stand-in server does not answer", e);
                }
                Thread.sleep(1000);
            }
        }
    }

    /** The stand-in's records that mention the marker. */
    static String received(String marker) throws Exception {
        // Reads the whole file on every call and joins the matching lines with newlines. The
        // result is "" when no line matches, and the method throws if the file does not exist yet.
        return Files.readAllLines(Path.of("target/stub-records.txt")).stream()
                .filter(line -> line.contains(marker)).collect(Collectors.joining("\n"));
    }

    static void fireAlarm(Context context) throws Exception {
        // Sends the alarm's PendingIntent, runs the main looper so the receiver handles it, and
        // then runs the agent's looper so the upload the receiver queued is done.
        shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        BearingAgentTest.idleAgent();
    }

    private static void switchOff() {
        // Fills the id, key, channel and UDID together, so the agent sends with the switched-off
        // id.
        Constants.Application_Id = SWITCHED_OFF_ID;
        Constants.Client_Key = "pm25key";
        Constants.Channel = "official";
        Constants.UDID = "udid";
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("bearing_pref", Context.MODE_PRIVATE);
    }

    @Test
    public void alarmUploadsCacheAndDeletesItOnlyWhenTaken() throws Exception {
        String key = "upload_" + System.nanoTime();
        Constants.Location = "CN|Beijing|Beijing";
        BearingAgent.init(activity);
        BearingAgent.onEvent(activity, key);
        BearingAgentTest.idleAgent();
        fireAlarm(activity);
        String upload = received(key);
        // The server writes each line as kind, application id, then body, so an accepted upload
        // starts "upload pm25app {".
        assertTrue(upload, upload.startsWith("upload pm25app {"));
        JSONObject body = new JSONObject(upload.substring(upload.indexOf('{')));
        assertTrue(body.getJSONArray("e").getString(0).endsWith("|" + key + "|"));
        assertEquals("CN|Beijing|Beijing", body.getString("g"));
        // The cache file is deleted once the upload is taken.
        assertFalse(BearingAgentTest.cacheFile(activity).exists());

        String refusedKey = "refused_" + System.nanoTime();
        switchOff();
        BearingAgent.onEvent(activity, refusedKey);
        BearingAgentTest.idleAgent();
        fireAlarm(activity);
        // A refused upload leaves no record, and the cache is kept for a later try.
        assertEquals("", received(refusedKey));
        assertTrue(BearingAgentTest.cacheFile(activity).exists());
        BearingAgent.stop(activity);
    }

    @Test
    public void debugModePostsAtOnceWithoutCaching() throws Exception {
        String key = "debug_" + System.nanoTime();
        BearingAgent.setDebugMode(activity, true);
        BearingAgent.onEvent(activity, key);
        BearingAgentTest.idleAgent();
        String post = received(key);
        // Debug mode posts at once to the test path, so the record starts "test pm25app". With
        // Location cleared in setUp, "g" is "||".
        assertTrue(post, post.startsWith("test pm25app {"));
        assertEquals("||", new JSONObject(post.substring(post.indexOf('{'))).getString("g"));
        assertFalse(BearingAgentTest.cacheFile(activity).exists());
    }

    @Test
    public void switchedOffServerStopsCaching() throws Exception {
        switchOff();
        BearingAgent.onResume(activity);
        BearingAgentTest.idleAgent();
        BearingAgent.onPause(activity);
        BearingAgent.onEvent(activity, "after_switch_off");
        BearingAgentTest.idleAgent();
        // The active check ran on resume and stored false, after which new events are no longer
        // cached.
        assertFalse(prefs().getBoolean("bearing_check_active", true));
        assertFalse(BearingAgentTest.cacheFile(activity).exists());
    }

    @Test
    public void activeServerGetsInstallationRecordWithCityAndWithoutKeyAtOnce() throws Exception {
        BearingAgent.init(activity);
        BearingAgent.onResume(activity);
        BearingAgentTest.idleAgent();
        // On resume the active check stores true and the city is looked up into
        // Constants.Location.
        assertTrue(prefs().getBoolean("bearing_check_active", false));
        assertEquals("CN|Beijing|Beijing", Constants.Location);
        String installation = BearingAgentTest.cache(activity).getJSONArray("i").getString(0);
        assertTrue(installation, installation.contains("|official|"));

        fireAlarm(activity);
        String upload = received(installation);
        assertTrue(upload, upload.contains("\"g\":\"CN|Beijing|Beijing\""));
        BearingAgent.onPause(activity);
        BearingAgent.stop(activity);

        // Second round: with the prefs, the city and the BEARING_BAIDU_AK meta-data removed, no
        // city is looked up, yet the installation record is still cached at once. Only one is
        // found because the alarm upload above deleted the earlier cache.
        Constants.Location = null;
        prefs().edit().clear().commit();
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("us.melretix.pm25")
                .applicationInfo.metaData.remove("BEARING_BAIDU_AK");
        BearingAgent.onResume(activity);
        BearingAgentTest.idleAgent();
        BearingAgent.onPause(activity);
        assertNull(Constants.Location);
        assertEquals(1, BearingAgentTest.cache(activity).getJSONArray("i").length());
    }

    @Test
    public void appWithoutMetaDataStillGetsInstallationRecord() throws Exception {
        // Null meta-data must not stop the active check or the installation record.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("us.melretix.pm25")
                .applicationInfo.metaData = null;
        BearingAgent.onResume(activity);
        BearingAgentTest.idleAgent();
        assertTrue(prefs().getBoolean("bearing_check_active", false));
        assertEquals(1, BearingAgentTest.cache(activity).getJSONArray("i").length());
    }

    @Test
    public void cityLookupErrorGivesEmptyCity() {
        final String[] city = new String[1];
        // With an empty key the location service answers with an error status. IP2City still calls
        // back, giving three empty parts, "||".
        Constants.Baidu_AK = "";
        new IP2City(staCity -> city[0] = staCity).run();
        assertEquals("||", city[0]);
    }

    @Test
    public void openCountReportIsTakenAndCounted() throws Exception {
        String messageId = "msg_" + System.nanoTime();
        // The same message id is sent twice. The server counts opens per id, so the second
        // answer's message is 2 and both posts are recorded.
        HttpClientUtility.update(Constants.API_MESSAGES_OPEN_COUNT, messageId, "pm25app", "pm25key", "udid");
        ResponseResult result = HttpClientUtility.update(Constants.API_MESSAGES_OPEN_COUNT, messageId,
                "pm25app", "pm25key", "udid");
        assertTrue(result.isSuccess());
        assertTrue(result.toString(), result.toString().endsWith("message: 2"));
        assertEquals("open_count pm25app message_id=" + messageId + "\nopen_count pm25app message_id=" + messageId,
                received(messageId));
    }
}
