/*
 * Describes one probe point: the sources and event types it reports, a link to its probe
 * container, and attribute keys for counters, init time, announcement and error reason. Identity
 * is the probe id combined with its container. Two probes with the same id in different containers
 * are therefore distinct, and reassigning the container can change both equality and hash code.
 * Sources and event types are add-only sets exposed as read-only views.
 */
package at.jku.mevss.eventdistributor.core.registration;

import at.jku.mevss.eventdistributor.core.base.AbstractRegisterableUnit;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Represents meta data about a probe point, which is a part of a probe container. <br/>
 * The event count attribute is initialized to 0 when created with id and hostname only.
 **/
public class ProbeInfo extends AbstractRegisterableUnit {
    private static final long serialVersionUID = -2701433166507904643L;

    public static final String ATTRIBUTE_INITTIME = "inittime";

    public static final String EVENTCOUNT = "eventcount";
    public static final String SENTCOUNT = "sentcount";

    public static final String INSTANCE_IDENTIFIER = "@";

    public static final String ATTRIBUTE_ANNOUNCED = "announced";

    public static final String ATTRIBUTE_ERROR_REASON = "errorreason";

    public static String INSTRUMENTATION = "instrumentation";

    private Set<String> sources = new HashSet<String>();
    private Set<String> eventTypes = new HashSet<String>();

    private ProbeContainerInfo container;

    /**
     * Only this constructor seeds the event count attribute to "0". The constructor that takes a
     * container leaves it unset.
     */
    protected ProbeInfo(final String id, final String hostname) {
        super(id, hostname);
        addAttribute(EVENTCOUNT, Integer.toString(0));
    }

    protected ProbeInfo(final String id, final String hostname, final ProbeContainerInfo container) {
        super(id, hostname);
        this.container = container;
    }

    public Set<String> getSources() {
        return Collections.unmodifiableSet(sources);
    }

    public Set<String> getEventTypes() {
        return Collections.unmodifiableSet(eventTypes);
    }

    @Override
    public String toString() {
        return "PROBE  [id: " + ID + " | hostname: " + hostname + "]";
    }

    public void addSources(final Collection<String> sources) {
        this.sources.addAll(sources);
    }

    /**
     * Null sources are dropped here, whereas addSources adds the whole collection exactly as
     * given.
     */
    public void addSource(final String source) {
        if (source != null) {
            this.sources.add(source);
        }
    }

    public void addEventType(final String type) {
        eventTypes.add(type);
    }

    public ProbeContainerInfo getContainer() {
        return container;
    }

    public void setContainer(final ProbeContainerInfo container) {
        this.container = container;
    }

    @Override
    public String getUnitType() {
        return "Probe";
    }

    public void addEventTypes(final Collection<String> eventTypes) {
        this.eventTypes.addAll(eventTypes);
    }

    /**
     * Adds the id hash and the container hash into the 31-based result, matching the two fields
     * that equals compares. With no container the container part is 0, giving for example result =
     * 31 + ID.hashCode().
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ID.hashCode() + (container !=
                null ? container.hashCode() :
                0);
        return result;
    }

    @Override
    public boolean equals(final Object thatObject) {
        if (this == thatObject) {
            return true;
        }
        if (thatObject == null) {
            return false;
        }
        // Requires an exact class match, so a subclass instance never equals a ProbeInfo even when
        // it has the same id and container.
        if (getClass() != thatObject.getClass()) {
            return false;
        }
        final ProbeInfo other = (ProbeInfo) thatObject;
        if (other.ID.equals(ID) && Objects.equals(other.getContainer(), container)) {
            return true;
        }
        return false;

    }

}
