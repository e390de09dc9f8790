/*
 * Holds one error record, stamped with the current time when built, and serializes it as JSON
 * object text with t, callstack, title and exception.
 */
package us.melretix.bearing.analytics;

import org.json.JSONException;
import org.json.JSONObject;

import us.melretix.bearing.common.Tracking;

public class ErrorInfo extends _Info {

    public String callstack;
    public String exception;
    public String title;

    public ErrorInfo() {
        this.t = Tracking.getTimeNow();
    }

    @Override
    public String toPost() {
        // Stays empty when building the JSON fails, so the caller gets "" rather than an
        // exception; a null field is left out, because putting null into a JSONObject removes that
        // key.
        String str = "";
        try {
            JSONObject jobj = new JSONObject()
                    .put("t", t)
                    .put("callstack", callstack)
                    .put("title", title)
                    .put("exception", exception);
            str = jobj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return str;
    }
}
