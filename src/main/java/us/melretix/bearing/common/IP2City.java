/*
 * Looks up the device's location from its IP through the Baidu location API and reports it to a
 * CityListener as a three-part pipe-separated string. checkBaiduKey and getBaiduKey read the API
 * key from the app manifest's meta-data, while run takes it from Constants.Baidu_AK, so that value
 * must be set before run. run reports the first three address parts, or "||" when the lookup
 * fails.
 */
package us.melretix.bearing.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import us.melretix.bearing.analytics.BLog;

public class IP2City implements Runnable {
    private static final String LogTag = IP2City.class.getCanonicalName();
    private static final String BAIDU_AK = "BEARING_BAIDU_AK";
    /**
     * Static, so constructing another IP2City replaces the listener that a still-pending run will
     * call.
     */
    private static CityListener mCityListener;
    private static String API = "http://api.map.baidu.com/location/ip?ak=%s";

    public interface CityListener {
        void onCityResult(String city);
    }

    public IP2City(CityListener cityListener) {
        mCityListener = cityListener;
    }

    /**
     * False when the package lookup fails or the app has no meta-data at all, since the resulting
     * NullPointerException is caught here.
     */
    public static boolean checkBaiduKey(Context context) {
        boolean hasKey = false;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            hasKey = applicationInfo.metaData.containsKey(BAIDU_AK);
        } catch (NullPointerException nullPointer) {
        } catch (PackageManager.NameNotFoundException nameNotFound) {
        }
        return hasKey;
    }

    /**
     * Returns "" when the lookup fails and null when meta-data exists but lacks the key.
     */
    public static String getBaiduKey(Context context) {
        String ak = "";
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            ak = applicationInfo.metaData.getString(BAIDU_AK);
        } catch (NullPointerException nullPointer) {
            BLog.e(LogTag, "哟.亲,需要设置BEARING_BAIDU_AK的说~");
        } catch (PackageManager.NameNotFoundException nameNotFound) {
            BLog.e(LogTag, "getBaiduAK.NameNotFoundException", nameNotFound);
        }
        return ak;
    }

    @Override
    public void run() {
        // An unset key formats as the text "null" inside the URL.
        String json = HttpClientUtility.get(String.format(API, Constants.Baidu_AK));
        // null on a non-200 answer or an IO error: the same empty city as an API error
        if (json == null) {
            mCityListener.onCityResult("||");
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(json);
            // A status of 0 marks a successful answer; any other status is logged and reported as
            // "||".
            if (jsonObj.getInt("status") == 0) {
                // The pipe is escaped because split takes a regular expression, in which a bare
                // pipe means alternation.
                String[] ss = jsonObj.getString("address").split("\\|");
                BLog.w(LogTag, Arrays.toString(ss));
                // Keeps only the first three parts, so an address "a|b|c|d" is reported as
                // "a|b|c".
                String city = String.format("%s|%s|%s", ss[0], ss[1], ss[2]);
                mCityListener.onCityResult(city);
            } else {
                BLog.w(LogTag, "baidu api error:" + jsonObj.toString());
                mCityListener.onCityResult("||");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mCityListener.onCityResult("||");
        }
    }
}
