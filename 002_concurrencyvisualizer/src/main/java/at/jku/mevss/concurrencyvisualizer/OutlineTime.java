/*
 * Pairs a duration in nanoseconds with a display color; instances are ordered by duration alone,
 * and color plays no part.
 */
package at.jku.mevss.concurrencyvisualizer;

import java.awt.Color;

public class OutlineTime implements Comparable<OutlineTime> {

    private final long nanos;
    private final Color color;

    public OutlineTime(long nanos, Color color) {
        this.nanos = nanos;
        this.color = color;
    }

    public long getNanos() {
        return nanos;
    }

    public Color getColor() {
        return color;
    }

    @Override
    public int compareTo(OutlineTime o) {
        return Long.compare(nanos, o.nanos);
    }
}
