/*
 * Asks the server, once per calendar day, whether the agent is active, and stores the answer in
 * shared preferences. run compares the stored date with today's month and day, fills the shared
 * Constants identity values if any is missing so the request header can be built, sends a GET to
 * the active endpoint, saves the boolean together with today's date, and then reports it through
 * OnResult. On a day already checked, run returns without a request and without calling OnResult.
 */
package us.melretix.bearing.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

import us.melretix.bearing.analytics.BLog;

public class CheckActive implements Runnable {

    private static final String LogTag = CheckActive.class.getCanonicalName();
    private SharedPreferences mSharedPreferences;
    private Context mContext;
    private OnResult mOnResult;

    public CheckActive(Context context, OnResult result) {
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(Constants.PreferencePrefs, Context.MODE_PRIVATE);

        mOnResult = result;
    }

    @Override
    public void run() {
        // checked at most once per day
        String date = mSharedPreferences.getString(Constants.PreferenceKeyCheckActiveDate, "");
        // With no stored date the empty default never matches, so the first run always checks; a
        // stored "03-07" skips every later run on that day.
        if (!date.equalsIgnoreCase(getShortDate())) {
            if (Constants.Application_Id == null
                    || Constants.Client_Key == null
                    || Constants.Channel == null
                    || Constants.UDID == null
                ) {
                Constants.Application_Id = Tracking.getApplicationId(mContext);
                Constants.Client_Key = Tracking.getClientKey(mContext);
                Constants.Channel = Tracking.getChannel(mContext);
                Constants.UDID = Tracking.getUDID(mContext);
            }

            String active = HttpClientUtility.get(Constants.API_ACTIVE);

            // Boolean.valueOf is true only for the text "true" in any case, so a null reply from a
            // failed request, or any other body, gives false.
            boolean activeBoolean = Boolean.valueOf(active);
            BLog.d(LogTag, "boolean . value of > " + activeBoolean);
            // commit writes synchronously, so the flag and the date are stored before the callback
            // runs.
            mSharedPreferences.edit()
                    .putBoolean(Constants.PreferenceKeyCheckActive, activeBoolean)
                    .putString(Constants.PreferenceKeyCheckActiveDate, getShortDate())
                    .commit();
            mOnResult.result(activeBoolean);
        }
    }

    public interface OnResult {
        void result(boolean active);
    }

    /**
     * Month and day only, for example "03-07", the form the stored date is compared against.
     */
    private String getShortDate() {
        return new SimpleDateFormat("MM-dd").format(new Date());
    }
}
