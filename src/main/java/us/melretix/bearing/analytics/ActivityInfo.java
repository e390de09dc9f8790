/*
 * Holds one activity record, stamped with the current time when built, and serializes it as t,
 * event key and duration joined by pipes.
 */
package us.melretix.bearing.analytics;

import us.melretix.bearing.common.Tracking;

public class ActivityInfo extends _Info {

    public String duration;
    public String event_key;

    public ActivityInfo() {
        this.t = Tracking.getTimeNow();
    }

    @Override
    public String toPost() {
        return String.format("%s|%s|%s", t, event_key, duration);
    }

}
