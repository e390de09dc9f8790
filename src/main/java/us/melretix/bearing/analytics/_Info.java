/*
 * Base for every record: t holds its time stamp and toPost gives its serialized form.
 */
package us.melretix.bearing.analytics;

public abstract class _Info {

    public String t;

    public abstract String toPost();

}
