/*
 * Passes an event only when a value inside one of its data items differs from the value of the
 * last event that passed. It is configured with an event type, a data item name and a path.
 * doProcess finds the data item with that name, extracts the value at the path with
 * JsonHelper.traverseJson, and compares it with lastPassed.
 */
package at.jku.mevss.eventpublisher.core.filter.impl;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;
import at.jku.mevss.eventdistributor.core.transmit.TransmittableEventDataObject;
import at.jku.mevss.eventdistributor.core.transmit.TransmittableEventObject;
import at.jku.mevss.eventpublisher.core.filter.AbstractProbeFilter;
import at.jku.mevss.eventpublisher.core.filter.Configurable;
import at.jku.mevss.eventpublisher.core.filter.IProbeFilter;
import at.jku.mevss.eventpublisher.core.util.JsonHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UniqueValueFilter extends AbstractProbeFilter {

    private static final IDoplerLogger LOGGER = LoggingProvider.getLogger(UniqueValueFilter.class);

    /**
     * Null until the first comparison, so the first event that has the named item always passes.
     */
    String lastPassed = null;

    @Configurable
    private String itemName;

    @Configurable
    private String itemPath;

    public static IProbeFilter newInstance() {
        return new UniqueValueFilter();
    }

    @Override
    public void doSetParams(Object... params) {
        // Expects exactly three String parameters: event type, item name and path. A shorter array
        // or another type throws, which AbstractProbeFilter.configure turns into ERROR.
        configure((String) params[0], (String) params[1], (String) params[2]);
    }

    public void configure(String eventType, String itemName, String itemPath) {
        this.itemName = itemName;
        this.itemPath = itemPath;
        this.eventTypes.add(eventType);
    }

    /**
     * Executed by the parent abstract class to process the currently received event.
     *
     * @param ob
     */
    @Override
    public List<TransmittableEventObject> doProcess(TransmittableEventObject ob) {
        // Only the first data item whose name matches is examined; the method returns on it either
        // way.
        for (TransmittableEventDataObject d : ob.getEventData()) {
            if (d.getObjectName().equals(itemName)) {
                if (isDifferent(d)) {
                    return Arrays.asList(ob);
                } else {
                    return Collections.emptyList();
                }
            }
        }
        // An event with no item of that name is logged and dropped.
        LOGGER.error("Error object does not contain a data item '" + itemName + "'");
        return Collections.emptyList();
    }

    private boolean isDifferent(TransmittableEventDataObject d) {
        String json = d.getData();
        String result = JsonHelper.traverseJson(json, itemPath, 0);
        return isDifferent(result);
    }

    /**
     * Synchronized so the check and the replacement of lastPassed happen together. For values "a",
     * "a", "b", "a", the results are pass, drop, pass, pass. A null result always passes, because
     * lastPassed then stays null or differs from it.
     */
    private synchronized boolean isDifferent(String result) {
        if (lastPassed == null) {
            lastPassed = result;
            return true;
        } else if (lastPassed.equals(result) == false) {
            lastPassed = result;
            return true;
        }
        return false;
    }
}
