/*
 * Checks TimeStringUtil in both directions. parse turns a number and a unit into nanoseconds, and
 * asString prints a nanosecond count in a readable unit with locale digit grouping.
 */
package at.jku.mevss.concurrencyvisualizer.shared;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;
import org.junit.jupiter.api.Test;

class TimeStringUtilTest {

    @Test
    void parsesNumberAndUnit() {
        assertEquals(250_000_000L, TimeStringUtil.parse("250ms"));
        assertEquals(250_000_000L, TimeStringUtil.parse(" 250 ms "));
        assertEquals(3L * 60 * 1_000_000_000L, TimeStringUtil.parse("3min"));
        // A count whose nanoseconds overflow a long clamps to Long.MAX_VALUE rather than wrapping.
        assertEquals(Long.MAX_VALUE, TimeStringUtil.parse("9999999999999 days"));
    }

    @Test
    void rejectsMalformedStrings() {
        assertThrows(IllegalArgumentException.class, () -> TimeStringUtil.parse("10 parsecs"));
        // A minus sign must fail with the narrower NumberFormatException. An unknown unit or blank
        // text may throw any IllegalArgumentException.
        assertThrows(NumberFormatException.class, () -> TimeStringUtil.parse("-5ms"));
        assertThrows(IllegalArgumentException.class, () -> TimeStringUtil.parse("  "));
    }

    @Test
    void printsInTheSmallestUnitUpTo9999() {
        Locale previous = Locale.getDefault();
        // Pins the locale so that grouping uses commas, and restores it in finally so other tests
        // keep their own.
        Locale.setDefault(Locale.US);
        try {
            assertEquals("9,999 ns", TimeStringUtil.asString(9_999));
            // The unit steps up once the number would exceed 9999. So 10_000 ns prints as 10 us,
            // and 12_345_678 ns prints as 12 ms, with no fraction shown.
            assertEquals("10 us", TimeStringUtil.asString(10_000));
            assertEquals("12 ms", TimeStringUtil.asString(12_345_678));
            assertEquals("10 s", TimeStringUtil.asString(10, TimeStringUtil.Unit.SECONDS));
            // The second argument is the input unit and the third the smallest unit to print, so 2
            // s prints as 2,000 ms.
            assertEquals("2,000 ms", TimeStringUtil.asString(2, TimeStringUtil.Unit.SECONDS, TimeStringUtil.Unit.MILLISECONDS));
        } finally {
            Locale.setDefault(previous);
        }
    }
}
