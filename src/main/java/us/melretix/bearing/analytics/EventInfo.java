/*
 * Holds one event record stamped with the current time when built; toPost joins t, event key and
 * duration with pipes, writing an empty duration instead of the text "null" when it is unset.
 */
package us.melretix.bearing.analytics;

import us.melretix.bearing.common.Tracking;

public class EventInfo extends _Info {

    public String event_key;
    public long started_at;
    public String duration;

    public EventInfo() {
        this.t = Tracking.getTimeNow();
    }

    @Override
    public String toPost() {
        return String.format("%s|%s|%s", t, event_key, (duration == null ? "" : duration));
    }

}
