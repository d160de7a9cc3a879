/*
 * Checks two behaviours of transmit objects. A map of items is kept as JSON, and an event built
 * for a source keeps the source id apart from its own id, taking its type name from the TimeUnit.
 */
package at.jku.mevss.eventdistributor.core.transmit;

import static org.junit.jupiter.api.Assertions.*;

import at.jku.mevss.util.utils.PreciseTimestamp;
import java.io.Serializable;
import java.util.concurrent.TimeUnit;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;

class TransmittableEventDataObjectTest {

    @Test
    void mapDataIsKeptAsJson() {
        // A TreeMap iterates k before n, which is the key order the expected JSON string requires.
        TreeMap<String, Serializable> items = new TreeMap<>();
        items.put("k", "v");
        items.put("n", 7);
        assertEquals("{\"k\":\"v\",\"n\":7}", new TransmittableEventDataObject(items, "m").getData());
    }

    @Test
    void eventsMadeForASourceKeepTheirOwnId() {
        TransmittableEventObject event = TransmittableObjectFactory.createEventObject("source-1", new PreciseTimestamp(1),
                TimeUnit.SECONDS, "{}", "item");
        assertEquals("source-1", event.getSourceID());
        assertNotEquals("source-1", event.getId());
        // The type name is the TimeUnit's enum name.
        assertEquals("SECONDS", event.getTypeName());
    }
}
