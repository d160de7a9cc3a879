/*
 * Formats nanosecond durations as text with a readable unit, and parses such text back to
 * nanoseconds. Unit ties each abbreviation to a TimeUnit, and its ascending declaration order
 * drives the unit choice.
 */
package at.jku.mevss.concurrencyvisualizer.shared;

import java.util.concurrent.TimeUnit;

public class TimeStringUtil {

    public static enum Unit {

        NANOSECONDS( TimeUnit.NANOSECONDS, "ns"),
        MICROSECONDS(TimeUnit.MICROSECONDS,"us"),
        MILLISECONDS(TimeUnit.MILLISECONDS,"ms"),
        SECONDS(     TimeUnit.SECONDS,     "s"),
        MINUTES(     TimeUnit.MINUTES,     "min"),
        HOURS(       TimeUnit.HOURS,       "h"),
        DAYS(        TimeUnit.DAYS,        "days");

        private static final Unit[] VALUES = Unit.values();

        public static Unit parse(String s) {
            for (Unit u : VALUES) {
                if (u.abbrev.equals(s))
                    return u;
            }
            throw new IllegalArgumentException("unsupported unit");
        }

        private final TimeUnit unit;

        private final String abbrev;

        private Unit(TimeUnit unit, String abbrev) {
            this.unit = unit;
            this.abbrev = abbrev;
        }

        public long toNanos(long value) {
            return unit.toNanos(value);
        }

        @Override
        public String toString() {
            return abbrev;
        }

    }

    public static String asString(long nanos) {
        final long maxNum = 9_999;

        // pick the smallest unit that keeps the number at most maxNum, falling back to the largest unit
        int u = 0;
        // For example, 12,345,678 ns is 12,345,678 in nanoseconds and 12,345 in microseconds, both
        // over 9,999, so milliseconds win with 12.
        while (u < Unit.VALUES.length - 1 && Unit.VALUES[u].unit.convert(nanos, TimeUnit.NANOSECONDS) > maxNum)
            u++;

        return asString(nanos, Unit.NANOSECONDS, Unit.VALUES[u]);
    }

    public static String asString(long value, Unit valueUnit) {
        return asString(valueUnit.unit.toNanos(value));
    }

    public static String asString(long value, Unit valueUnit, Unit stringUnit) {
        // TimeUnit.convert truncates, so 1,999 us shown in ms reads 1.
        return String.format("%,d %s", stringUnit.unit.convert(value, valueUnit.unit), stringUnit.toString());
    }

    public static long parse(String timeString) {
        String s = timeString.trim();
        if (s.isEmpty())
            throw new IllegalArgumentException("string must not be null or empty");

        int i = 0;
        // Only leading digits form the number, so "1.5 s" leaves ".5 s" as the unit and is
        // rejected.
        while (i < s.length() && Character.isDigit(s.charAt(i)))
            i++;

        // With no leading digits, the substring is empty and this throws NumberFormatException.
        long number = Long.parseLong(s.substring(0, i));

        // Spaces between the number and the unit are allowed: "5 min" gives 300,000,000,000 ns.
        Unit unit = Unit.parse(s.substring(i).trim());

        return unit.toNanos(number);
    }

}
