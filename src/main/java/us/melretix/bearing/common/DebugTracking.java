/*
 * Sends a single record to the test endpoint: the constructor wraps it in a fresh log object with
 * a placeholder "g" of "||", and run logs that text and posts it.
 */
package us.melretix.bearing.common;

import org.json.JSONException;
import org.json.JSONObject;

import us.melretix.bearing.analytics.BLog;
import us.melretix.bearing.analytics.LogInfo;
import us.melretix.bearing.analytics._Info;

public class DebugTracking implements Runnable {

    private static final String LogTag = DebugTracking.class.getCanonicalName();

    private String _post;

    public DebugTracking(_Info i) {
        try {
            // "||" is the same three empty fields the city lookup reports when it has no result;
            // if building fails, _post stays null.
            _post = new LogInfo(new JSONObject()).add(i).getJSONObject().put("g", "||").toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        BLog.d(LogTag, _post);
        HttpClientUtility.post(Constants.API_TEST, _post);
    }
}
