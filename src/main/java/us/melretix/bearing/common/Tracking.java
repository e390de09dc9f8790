/*
 * Collects device, app and network facts for analytics and reads the app's manifest meta-data
 * keys. getInstallation is the main entry: it calls most of the other static helpers to fill one
 * InstallationInfo, and caches the manifest channel in the shared static Constants.Channel.
 * Timestamps from getTimeNow use the same pattern that getDuration parses, so two such strings
 * give elapsed seconds. Manifest lookups fall back to fixed "unknown_..." strings or null instead
 * of throwing.
 */
package us.melretix.bearing.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import us.melretix.bearing.analytics.BLog;
import us.melretix.bearing.analytics.InstallationInfo;

public final class Tracking {
    private static final String LogTag = Tracking.class.getCanonicalName();

    /**
     * imsi and eid get getUDID's name-based UUID of the device ID (or, without one, of ANDROID_ID)
     * only when the phone type is GSM or CDMA, respectively. Otherwise each is "0".
     */
    public static InstallationInfo getInstallation(Context mContext) {
        InstallationInfo mInstallation = new InstallationInfo();
        mInstallation.t = Tracking.getTimeNow();
        mInstallation.app_version_name = Tracking.getAppVersionName(mContext);
        mInstallation.app_version_code = Tracking.getAppVersionCode(mContext);
        mInstallation.os_version = android.os.Build.VERSION.RELEASE;
        mInstallation.device = android.os.Build.MODEL;
        // getScreenDesc always returns two elements, width at index 0 and height at index 1.
        String[] screenDescs = Tracking.getScreenDesc(mContext);
        mInstallation.screen_width = screenDescs[0];
        mInstallation.screen_height = screenDescs[1];
        mInstallation.carrier = Tracking.getCarrier(mContext);
        mInstallation.network_connection = Tracking.getNetworkConnection(mContext);
        mInstallation.imsi = isGSM(mContext) ? getUDID(mContext) : "0";
        mInstallation.eid = isCDMA(mContext) ? getUDID(mContext) : "0";
        // The manifest is read only while the shared static is null, so the first non-null channel
        // is reused by every later call; when the key is absent it is re-read on each call, stays
        // null and only a warning is logged.
        if (Constants.Channel == null) {
            Constants.Channel = Tracking.getChannel(mContext);
        }
        if (Constants.Channel == null) {
            BLog.w(LogTag, "发布渠道没设置,请检查..");
        }
        mInstallation.channel = Constants.Channel;
        // Only the presence of the class decides this flag, not whether push is set up.
        mInstallation.using_push_sdk = checkPushSDKClass() ? "yes" : "no";
        return mInstallation;
    }

    /**
     * Whether the push SDK class is present in the app.
     */
    public static boolean checkPushSDKClass() {
        boolean result = false;
        try {
            // Throws ClassNotFoundException when the class is absent, which leaves result false.
            Class.forName("us.melretix.bearing.BearingPush");
            result = true;
        } catch (ClassNotFoundException e) {
        }
        return result;
    }

    public static String getAppVersionCode(Context mContext) {
        // Returned only when the app's own package is not found; otherwise the code becomes a
        // decimal string, e.g. 12 gives "12".
        String result = "unknown_app_version_code";
        try {
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            result = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            BLog.e(LogTag, "getAppVersioinCode.NameNotFoundException", e);
        }
        return result;
    }

    public static String getAppVersionName(Context mContext) {
        // Fallback used only when the app's own package lookup fails.
        String result = "unknown_app_version_name";
        try {
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            result = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            BLog.e(LogTag, "getAppVersioinName.NameNotFoundException", e);
        }
        return result;
    }

    public static boolean checkPermissions(Context mContext, String permission) {
        final PackageManager mPackageManager = mContext.getPackageManager();
        // The permission is checked for this app's own package name.
        return mPackageManager.checkPermission(permission, mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getTime(long input) {
        // Converts milliseconds to whole seconds by integer division, e.g. 1500 gives "1" and 999
        // gives "0".
        return String.valueOf(input / 1000);
    }

    public static String getTimeNow() {
        // This pattern must match the one in getDuration, or its strings will not parse there; the
        // default locale is used.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZZ", Locale.getDefault());
        Date curDate = new Date(System.currentTimeMillis());
        return formatter.format(curDate);
    }

    public static String getAndroidId(Context mContext) {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getApplicationId(Context mContext) {
        try {
            ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // A manifest with no meta-data leaves bundle null and getString throws; a missing key
            // returns null and is thrown as well, so both cases end in the same catch and the
            // "unknown_app_id" fallback.
            String app_id = bundle.getString("BEARING_APPLICATION_ID");
            if (app_id == null) {
                throw new NullPointerException();
            } else {
                return app_id;
            }
        } catch (NullPointerException e) {
            BLog.e(LogTag, "哟.需要设置BEARING_APPLICATION_ID的说~");
        } catch (PackageManager.NameNotFoundException e) {
            BLog.e(LogTag, "getApplicationId.NameNotFoundException", e);
        }
        return "unknown_app_id";
    }

    public static String getClientKey(Context mContext) {
        try {
            ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // Same pattern as getApplicationId: a missing bundle or key ends in the
            // NullPointerException catch and "unknown_client_key".
            String client_key = bundle.getString("BEARING_CLIENT_KEY");
            if (client_key == null) {
                throw new NullPointerException();
            } else {
                return client_key;
            }
        } catch (NullPointerException e) {
            BLog.e(LogTag, "哟.需要设置BEARING_CLIENT_KEY的说~");
        } catch (PackageManager.NameNotFoundException e) {
            BLog.e(LogTag, "getClientKey.NameNotFoundException", e);
        }
        return "unknown_client_key";
    }

    public static String getChannel(Context mContext) {
        try {
            ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // Unlike the two lookups above, a missing key returns null directly; only a missing
            // meta-data bundle reaches the catch, which also ends in null.
            return bundle.getString("BEARING_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            BLog.e(LogTag, "getClientKey.NameNotFoundException", e);
        } catch (NullPointerException e) {
            BLog.e(LogTag, "哟.需要设置BEARING_CHANNEL的说~");
        }
        return null;
    }

    public static boolean isNetworkAvailable(Context context) {
        boolean result = false;

        // Without the INTERNET permission no connectivity lookup is made and the result stays
        // false; with it, an active network must exist and report itself available.
        if (checkPermissions(context, "android.permission.INTERNET")) {
            ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNet = cManager.getActiveNetworkInfo();
            if (activeNet != null && activeNet.isAvailable()) {
                result = true;
            }

        } else {
            BLog.e(LogTag, "需要设置android.permission.INTERNET以提供数据统计");
        }
        return result;
    }

    public static String getActivityName(Context mContext) {
        // mContext must be an Activity or the cast throws ClassCastException; the class name
        // relative to the package gets "_apage" appended, e.g. "MainActivity_apage".
        return ((Activity) mContext).getLocalClassName() + "_apage";
    }

    /**
     * Whether the phone is using GSM.
     *
     * @return true if the phone is using GSM
     */
    public static boolean isGSM(Context mContext) {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM;
    }

    /**
     * Whether the phone is using CDMA.
     *
     * @return true if the phone is using CDMA
     */
    public static boolean isCDMA(Context mContext) {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
    }

    public static String getDeviceID(Context mContext) {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    public static String[] getScreenDesc(Context mContext) {
        DisplayMetrics displaymetrics = mContext.getResources().getDisplayMetrics();
        return new String[] { Integer.toString(displaymetrics.widthPixels), Integer.toString(displaymetrics.heightPixels) };
    }

    public static String getCarrier(Context mContext) {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns the network operator code string as reported by TelephonyManager.
        return telephonyManager.getNetworkOperator();
    }

    public static String getNetworkConnection(Context mContext) {
        // Stays "Disconnected" unless an active network is connected or connecting; mobile
        // networks report their subtype name, all others their type name.
        String result = "Disconnected";
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            int type = networkInfo.getType();
            if (type == ConnectivityManager.TYPE_MOBILE) {
                result = networkInfo.getSubtypeName();
            } else {
                result = networkInfo.getTypeName();
            }
        }
        return result;
    }

    public static String getDeviceToken(Context mContext) {
        // Same value and fallback as getApplicationId.
        return getApplicationId(mContext);
    }

    public static String getUDID(Context mContext) {
        String uuid = getDeviceID(mContext);
        // A null or empty device ID falls back to ANDROID_ID.
        if (uuid == null || uuid.length() == 0) {
            uuid = getAndroidId(mContext);
        }
        // nameUUIDFromBytes hashes the bytes, in the platform default charset, into a type-3 UUID,
        // so the same ID always yields the same UUID string.
        uuid = UUID.nameUUIDFromBytes(uuid.getBytes()).toString();
        return uuid;
    }

    public static long getDuration(String started_at, String ended_at) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZZ", Locale.getDefault());
        long duration = 0;
        try {
            Date d1 = format.parse(started_at);
            Date d2 = format.parse(ended_at);
            // Both strings must be in the getTimeNow format; for example 10:00:00 to 10:01:30 with
            // the same day and offset is 90000 ms, giving 90, and an end earlier than the start
            // gives a negative value.
            duration = (d2.getTime() - d1.getTime()) / 1000;

        } catch (ParseException e) {
            // A string that fails to parse leaves duration at 0, which is returned.
            e.printStackTrace();
        }
        return duration;
    }
}
