/*
 * Holds the app and device description for an installation, stamped with the current time when
 * built, and serializes it as thirteen pipe-separated slots.
 */
package us.melretix.bearing.analytics;

import android.os.Build;

import us.melretix.bearing.common.Tracking;

public class InstallationInfo extends _Info {

    public String app_version_name;
    public String app_version_code;
    public String os_version;
    public String device;
    public String screen_height;
    public String screen_width;
    public String carrier;
    public String network_connection;//"3G/WiFi"
    /**
     * Empty by default so an unset channel posts an empty slot, whereas the other unset String
     * fields format as the text "null".
     */
    public String channel = "";
    public String imsi;
    public String eid;
    public String using_push_sdk = "no";

    public InstallationInfo() {
        t = Tracking.getTimeNow();
    }

    @Override
    public String toPost() {
        // The OS release and device model are read from Build at call time rather than from
        // fields, and screen width is written before screen height.
        return String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s",
                t,
                app_version_name,
                app_version_code,
                Build.VERSION.RELEASE,/*OS_VERSION*/
                Build.MODEL,/*device*/
                screen_width,
                screen_height,
                carrier,
                network_connection,
                channel,
                imsi,
                eid,
                using_push_sdk);
    }
}
