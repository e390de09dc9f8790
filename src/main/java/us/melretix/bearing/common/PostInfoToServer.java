/*
 * Uploads one cached log file to the analytics endpoint and deletes it once the server accepts it.
 * run first fills the shared Constants identity values if any is missing, since the request header
 * is built from them, then reads the file as plain text, adds the location under "g", and posts
 * only when the log holds at least one of the "i", "e" or "r" arrays. A failed post, an empty or
 * unreadable file, or a parse error leaves the file in place.
 */
package us.melretix.bearing.common;

import android.content.Context;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import us.melretix.bearing.analytics.BLog;

public class PostInfoToServer implements Runnable {

    private final String LogTag = PostInfoToServer.class.getCanonicalName();

    private File mFile = null;
    private Context mContext;

    public PostInfoToServer(Context mContext, File file, String url) {
        this.mContext = mContext;
        this.mFile = file;
    }

    @Override
    public void run() {
        if (Constants.Application_Id == null
                || Constants.Client_Key == null
                || Constants.Channel == null
                || Constants.UDID == null) {
            Constants.Application_Id = Tracking.getApplicationId(mContext);
            Constants.Client_Key = Tracking.getClientKey(mContext);
            Constants.Channel = Tracking.getChannel(mContext);
            Constants.UDID = Tracking.getUDID(mContext);
        }
        // Read as plain text, so the file must have been written with gz false.
        String mData = FileUtility.file2string(this.mFile, false);
        JSONObject data;
        if (mData != null && mData.length() > 0) {
            try {
                data = new JSONObject(mData);
                // A null Location removes "g" rather than storing null.
                data.put("g", Constants.Location);
                BLog.d(LogTag, data.toString());
                mData = data.toString();
                // A log with no entries, such as "{}", is not posted and its file is kept.
                if (!data.has("i") && !data.has("e") && !data.has("r")) {
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            BLog.d(LogTag, mData);
            BLog.d(LogTag, Constants.API_Target + " http update ing");
            ResponseResult message = HttpClientUtility.post(Constants.API_Target, mData);
            BLog.d(LogTag, message.toString());

            if (message.isSuccess()) {
                BLog.d(LogTag, Constants.API_Target + " http return ok");
                // The file is removed only after a 200 answer, so entries are deleted only once
                // the server has them.
                boolean delete = mFile.delete();
                BLog.d(LogTag, "[file is deleted]:" + mFile.getAbsolutePath() + "> " + delete);
                mFile = null;
            } else {
                BLog.e(LogTag, Constants.API_Target + " http return error!");
                BLog.e(LogTag, message.toString());
            }
        }

    }

}
