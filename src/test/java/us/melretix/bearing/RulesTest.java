/*
 * Checks three small rules. LogInfo keeps one copy of a record added twice. A cache file that does
 * not parse as JSON is left exactly as it was when a new event arrives. A timestamp that cannot be
 * parsed gives a duration of 0.
 */
package us.melretix.bearing;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.melretix.bearing.analytics.EventInfo;
import us.melretix.bearing.analytics.LogInfo;
import us.melretix.bearing.common.FileUtility;
import us.melretix.bearing.common.Tracking;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void logInfoKeepsOneCopyOfARecordAddedTwice() {
        EventInfo event = new EventInfo();
        event.event_key = "share";
        // The same EventInfo object is added twice but yields one entry under "e".
        JSONObject log = new LogInfo(new JSONObject()).add(event).add(event).getJSONObject();
        assertEquals(1, log.optJSONArray("e").length());
    }

    @Test
    public void cacheFileThatIsNotJsonStaysAsItWas() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File cache = BearingAgentTest.cacheFile(activity);
        // Writes text that is not JSON as the cache. After the agent's queue is run, the file must
        // still hold that text, not a fresh cache.
        FileUtility.string2file("not json", cache, false);
        BearingAgent.onEvent(activity, "share");
        BearingAgentTest.idleAgent();
        assertEquals("not json", FileUtility.file2string(cache, false));
    }

    @Test
    public void durationIsZeroWhenATimestampDoesNotParse() {
        // "yesterday" does not fit the timestamp form, so the duration is 0 rather than an error.
        assertEquals(0, Tracking.getDuration("yesterday", Tracking.getTimeNow()));
    }
}
