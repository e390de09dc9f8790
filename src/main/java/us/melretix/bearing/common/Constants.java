/*
 * Holds the cache file prefix, server endpoints, preference names and the shared identity values
 * the other classes use. The identity values start null and are filled lazily by CheckActive and
 * PostInfoToServer before a request needs them.
 */
package us.melretix.bearing.common;

public class Constants {

    public static final String CacheFileNamePrefix_String = "bearing_cache_";
    public static final String API_Target = "http://analytics.staging.example/api/v2/";
    public static final String API_TEST = "http://analytics.staging.example/api/v2/test";
    public static final String API_ACTIVE = "http://analytics.staging.example/api/v2/active";
    public static final String API_MESSAGES_OPEN_COUNT = "http://analytics.staging.example/api/v2/messages/open_count";

    public static final String PreferencePrefs = "bearing_pref";
    public static final String PreferenceKeyCheckTime = "bearing_check_time";
    public static final String PreferenceKeyCheckActive = "bearing_check_active";
    public static final String PreferenceKeyCheckActiveDate = "bearing_check_active_date";
    /**
     * One hour in milliseconds: 1000 × 60 × 60 = 3,600,000.
     */
    public static final long CheckTimeDuration = 1000 * 60 * 60;

    public static String Application_Id = null;
    public static String Client_Key = null;
    public static String Channel = null;
    public static String UDID = null;
    /**
     * Read by IP2City to build its lookup request.
     */
    public static String Baidu_AK = null;
    /**
     * Written into the "g" key of each uploaded log by PostInfoToServer.
     */
    public static String Location = null;
}
