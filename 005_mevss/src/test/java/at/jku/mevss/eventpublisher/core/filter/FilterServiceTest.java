/*
 * Registers a TimespanFilter on tick events and a UniqueValueFilter on value events, then runs a
 * mixed batch through FilterService. The test checks which events survive; events of any other
 * type pass untouched.
 */
package at.jku.mevss.eventpublisher.core.filter;

import static org.junit.jupiter.api.Assertions.*;

import at.jku.mevss.eventdistributor.core.transmit.TransmittableEventObject;
import at.jku.mevss.eventdistributor.core.transmit.TransmittableObjectFactory;
import at.jku.mevss.eventpublisher.core.filter.impl.TimespanFilter;
import at.jku.mevss.eventpublisher.core.filter.impl.UniqueValueFilter;
import at.jku.mevss.util.utils.PreciseTimestamp;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class FilterServiceTest {

    /**
     * Each event carries one data item named item holding the given JSON, which is where the value
     * filter reads field v.
     */
    private static TransmittableEventObject event(long ts, String type, String json) {
        return TransmittableObjectFactory.createEventObject(new PreciseTimestamp(ts), type,
                TransmittableObjectFactory.createEventData(json, "item"));
    }

    @Test
    void registeredFiltersPassExactlyWhatTheirRulesKeep() {
        ((TimespanFilter) FilterFactory.create(TimespanFilter.class)).configure("tick", 2.0);
        ((UniqueValueFilter) FilterFactory.create(UniqueValueFilter.class)).configure("value", "item", "v");

        // 6500 is only 1500 after the kept 5000 and is dropped. 7100 is kept though it is only 600
        // after 6500, so the gap counts from the last kept tick. Among the values, the second a is
        // a duplicate and is dropped.
        TransmittableEventObject[] in = {
                event(5000, "tick", "{}"), event(6500, "tick", "{}"), event(7100, "tick", "{}"),
                event(1, "value", "{\"v\":\"a\"}"), event(2, "value", "{\"v\":\"a\"}"),
                event(3, "value", "{\"v\":\"b\"}"), event(4, "value", "{\"w\":\"c\"}"),
                event(8000, "other", "{}") };

        List<TransmittableEventObject> out = Arrays.asList(FilterService.getInstance().applyFilter(in));

        // an event without the value yields the not-found marker, which differs from "b"
        assertEquals(Arrays.asList(in[0], in[2], in[3], in[5], in[6], in[7]), out);
    }
}
