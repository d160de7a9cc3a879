/*
 * Throttles events of the configured types: an event passes only if its timestamp is more than
 * time seconds, compared in thousandths, after the last event that passed. It is configured with
 * an event type string and a Double number of seconds.
 */
package at.jku.mevss.eventpublisher.core.filter.impl;

import at.jku.mevss.eventdistributor.core.transmit.TransmittableEventObject;
import at.jku.mevss.eventpublisher.core.filter.AbstractProbeFilter;
import at.jku.mevss.eventpublisher.core.filter.Configurable;
import at.jku.mevss.eventpublisher.core.filter.IProbeFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class TimespanFilter extends AbstractProbeFilter {

    @Configurable
    private Double time;

    /**
     * Starting at 0 means the first event passes once its timestamp exceeds time * 1000.
     */
    AtomicLong lastPassed = new AtomicLong(0l);

    public static IProbeFilter newInstance() {
        return new TimespanFilter();
    }

    @Override
    public void doSetParams(Object... params) {
        // params[0] must be a String and params[1] a Double; otherwise the cast throws and
        // AbstractProbeFilter.configure reports ERROR. Each call adds another type but replaces
        // the single time value.
        configure((String) params[0], (Double) params[1]);
    }

    public void configure(String eventType, Double time) {
        this.time = time;
        this.eventTypes.add(eventType);
    }

    @Override
    public List<TransmittableEventObject> doProcess(TransmittableEventObject ob) {
        // The lock keeps the read of lastPassed, the comparison and the update together. With time
        // 2.0 and lastPassed 1000, an event at 2500 gives 1500, which is not above 2000, so it is
        // dropped; an event at 3100 gives 2100, so it passes and lastPassed becomes 3100.
        synchronized (lastPassed) {
            long thisTS = ob.getTimestamp().getTimestamp();
            if (thisTS - lastPassed.get() > time * 1000) {
                lastPassed.set(thisTS);
                return Arrays.asList(ob);
            }
        }
        return Collections.emptyList();
    }
}
