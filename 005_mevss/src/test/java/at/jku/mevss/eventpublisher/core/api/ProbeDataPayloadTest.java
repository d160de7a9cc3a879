/*
 * Builds a ProbeData with two key-value items and a raw JSON item, then turns it into an event
 * through a ProbePoint. The test checks each item's JSON payload, then reads values back by
 * slash-separated path with JsonHelper.traverseJson.
 */
package at.jku.mevss.eventpublisher.core.api;

import static org.junit.jupiter.api.Assertions.*;

import at.jku.mevss.eventdistributor.core.transmit.TransmittableEventDataObject;
import at.jku.mevss.eventdistributor.core.transmit.TransmittableEventObject;
import at.jku.mevss.eventpublisher.core.internal.ProbePoint;
import at.jku.mevss.eventpublisher.core.util.JsonHelper;
import at.jku.mevss.util.utils.PreciseTimestamp;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ProbeDataPayloadTest {

    @Test
    void keyValueItemsWithAChildAndAJsonItemBecomeJsonPayloads() {
        ProbeData data = new ProbeData("request");
        data.addKeyValue("user", "alice");
        data.addKeyValue("count", 3);
        // addChild starts a second object inside the same item, so count and user land in one
        // array element and size in the next.
        data.addChild("detail");
        data.addKeyValue("size", 42L);
        data.newKeyValueItem("flat");
        data.addNullCheckedKeyValue("missing", null);
        data.newJsonItem("raw", "{\"a\":{\"b\":\"deep\"}}");

        ProbePoint probe = new ProbePoint("payload-probe", "payload-container", "payload-scope");
        TransmittableEventObject event = probe.createEventObject(new PreciseTimestamp(10), "request", data);

        List<TransmittableEventDataObject> items = event.getEventData();
        assertEquals(3, items.size());
        assertEquals("request", items.get(0).getObjectName());
        // Keys come out sorted within each object, so count precedes user.
        assertEquals("[{\"count\":3,\"user\":\"alice\"},{\"size\":42}]", items.get(0).getData());
        List<String> sizes = new ArrayList<>();
        // Wrapping the array under r lets the list overload collect size from every element; only
        // the second element has one, giving 42.
        JsonHelper.traverseJson("{\"r\":" + items.get(0).getData() + "}", sizes, "r/size");
        assertEquals(List.of("42"), sizes);
        // A null passed to addNullCheckedKeyValue is stored as the string "null".
        assertEquals("{\"missing\":\"null\"}", items.get(1).getData());
        assertEquals("deep", JsonHelper.traverseJson(items.get(2).getData(), "a/b", 0));
        // A missing path yields this marker string instead of throwing.
        assertEquals("ERROR-element not found", JsonHelper.traverseJson(items.get(2).getData(), "a/c", 0));
        // Index 1 selects the second element of array a, whose b is y.
        assertEquals("y", JsonHelper.traverseJson("{\"a\":[{\"b\":null},{\"b\":\"y\"}]}", "a/b", 1));
    }
}
