/*
 * An immutable label carrying an absolute trace timestamp and a time relative to the first thread
 * start, ordered by absolute timestamp only.
 */
package at.jku.mevss.concurrencyvisualizer.marker;

import at.jku.mevss.concurrencyvisualizer.shared.TimeStringUtil;

public class Marker implements Comparable<Marker> {

    /**
     * A sentinel with timestamp -1 that prints only its label, without a time suffix.
     */
    public static final Marker NO_MARKER = new Marker("No restriction", -1, 0) {
        @Override
        public String toString() {
            return label;
        }
    };

    public final String label;
    public final long timestamp;
    public final long timeUntilMarker;

    public Marker(String label, long timestamp, long timeUntilMarker) {
        this.label = label;
        this.timestamp = timestamp;
        this.timeUntilMarker = timeUntilMarker;
    }

    @Override
    public String toString() {
        return label + " @ " + TimeStringUtil.asString(timeUntilMarker, TimeStringUtil.Unit.NANOSECONDS, TimeStringUtil.Unit.MILLISECONDS);
    }

    @Override
    public int compareTo(Marker o) {
        // Equal timestamps compare as equal, so sorted sets keep only one of those markers.
        return Long.compare(timestamp, o.timestamp);
    }

}
