/*
 * Appends one _Info record to a per-app JSON cache file when run. It reads the file named by the
 * cache prefix plus the package name and parses it into a JSONObject, or starts an empty one when
 * the file is missing or empty. LogInfo then adds the record, the result is logged, and the whole
 * object is written back over the file's previous content.
 */
package us.melretix.bearing.common;

import android.content.Context;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import us.melretix.bearing.analytics.BLog;
import us.melretix.bearing.analytics.LogInfo;
import us.melretix.bearing.analytics._Info;

/**
 * 插入信息到文本中
 * Info File Save
 */
public class SaveInfoToFile implements Runnable {
    private final String LogTag = SaveInfoToFile.class.getCanonicalName();
    private Context mContext;
    private _Info mInfo;
    private JSONObject mJSON;

    public SaveInfoToFile(Context context, _Info info) {
        mContext = context;
        mInfo = info;
    }

    @Override
    public void run() {
        try {
            File logFile = FileUtility.build(mContext, Constants.CacheFileNamePrefix_String + mContext.getPackageName());
            String logContent = "";
            if (logFile.exists()) {
                logContent = FileUtility.file2string(logFile, false);
            }
            if (logContent.length() != 0) {
                mJSON = new JSONObject(logContent);
            } else {
                mJSON = new JSONObject();
            }
            // The merged object replaces mJSON, so the write below stores old entries plus the new
            // one.
            mJSON = new LogInfo(mJSON).add(mInfo).getJSONObject();
            BLog.d(LogTag, "begin start log:");
            BLog.d(LogTag, mJSON.toString());
            BLog.d(LogTag, "end start log!");

            FileUtility.string2file(mJSON.toString(), logFile, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
