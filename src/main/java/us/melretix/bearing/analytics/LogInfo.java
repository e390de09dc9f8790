/*
 * Collects records into one JSON object by kind: installation records go into array "i", activity
 * and event records into "e", and error records into "r". Installation, activity and event entries
 * are stored as their pipe strings, error entries as JSON objects. add returns the same instance
 * so calls can be chained, and it changes the JSONObject passed to the constructor, which
 * getJSONObject hands back itself.
 */
package us.melretix.bearing.analytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LogInfo {
    private JSONObject logJSON;

    public LogInfo(JSONObject j) {
        logJSON = j;
    }

    /**
     * Scratch list shared by every instance, cleared and refilled from the target array on each
     * check.
     */
    private static ArrayList<String> mCheck = new ArrayList<String>();

    /**
     * A record that fits none of the three kinds changes nothing; a JSON error is printed and
     * swallowed, keeping whatever was added before it.
     */
    public synchronized LogInfo add(_Info info) {
        try {
            if (info instanceof InstallationInfo) {
                if (logJSON.has("i")) {
                    JSONArray iArray = logJSON.getJSONArray("i");
                    String toPost = info.toPost();
                    // Skips a string already present, so if "e" holds "x|y|z" and another record
                    // also posts "x|y|z", the array still has one entry.
                    if (check(iArray, toPost))
                        iArray.put(toPost);
                } else {
                    // The first record of a kind creates its array, so there is nothing to compare
                    // against yet.
                    logJSON.put("i", new JSONArray().put(info.toPost()));
                }
            }

            if (info instanceof ActivityInfo || info instanceof EventInfo) {
                if (logJSON.has("e")) {
                    JSONArray eArray = logJSON.getJSONArray("e");
                    String toPost = info.toPost();
                    if (check(eArray, toPost))
                        eArray.put(toPost);
                } else {
                    logJSON.put("e", new JSONArray().put(info.toPost()));
                }
            }

            if (info instanceof ErrorInfo) {
                if (logJSON.has("r")) {
                    // Error entries are compared by their toPost string but stored as objects
                    // parsed back from that string.
                    JSONArray rArray = logJSON.getJSONArray("r");
                    String toPost = info.toPost();
                    if (check(rArray, toPost))
                        rArray.put(new JSONObject(toPost));
                } else {
                    logJSON.put("r", new JSONArray().put(new JSONObject(info.toPost())));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    // true when the entry is not yet in the array
    private boolean check(JSONArray mJsonArray, String post) throws JSONException {
        mCheck.clear();
        for (int i = 0; i < mJsonArray.length(); i++) {
            mCheck.add(mJsonArray.getString(i));
        }
        if (mCheck.contains(post)) {
            return false;
        }
        return true;
    }

    public JSONObject getJSONObject() {
        return logJSON;
    }
}
