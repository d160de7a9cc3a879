package at.jku.mevss.eventdistributor.core.transmit;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Serializable;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;

class TransmittableEventDataObjectTest {

    @Test
    void mapDataIsKeptAsJson() {
        TreeMap<String, Serializable> items = new TreeMap<>();
        items.put("k", "v");
        items.put("n", 7);
        assertEquals("{\"k\":\"v\",\"n\":7}", new TransmittableEventDataObject(items, "m").getData());
    }
}
