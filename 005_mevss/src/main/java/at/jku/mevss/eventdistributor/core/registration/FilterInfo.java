/*
 * Describes one filter unit: the set of event types it handles and an optional link to the probe
 * container that holds it. Event types can only be added, never removed, and readers get a
 * read-only view of the set.
 */
package at.jku.mevss.eventdistributor.core.registration;

import at.jku.mevss.eventdistributor.core.base.AbstractRegisterableUnit;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// Aggregates information about an installed filter
public class FilterInfo extends AbstractRegisterableUnit {
    private static final long serialVersionUID = 6111136893491514340L;

    public static String CONFIGURABLE;

    private Set<String> eventTypes = new HashSet<String>();
    private ProbeContainerInfo parent;

    /**
     * This constructor leaves the container null until setContainer is called.
     */
    protected FilterInfo(final String id, final String hostname) {
        super(id, hostname);
    }

    protected FilterInfo(final String id, final String hostname, final ProbeContainerInfo container) {
        super(id, hostname);
        this.parent = container;
    }

    public Set<String> getEventTypes() {
        // Returns a read-only view backed by the live set, so later addEventType calls are visible
        // through it. Duplicates collapse because the backing collection is a set.
        return Collections.unmodifiableSet(eventTypes);
    }

    @Override
    public String toString() {
        return "FILTER  [id: " + ID + " | hostname: " + hostname + "]";
    }

    public void addEventType(final String type) {
        eventTypes.add(type);
    }

    @Override
    public String getUnitType() {
        return "Filter";
    }

    public void addEventTypes(final Collection<String> eventTypes) {
        this.eventTypes.addAll(eventTypes);
    }

    public ProbeContainerInfo getContainer() {
        return parent;
    }

    public void setContainer(final ProbeContainerInfo parent) {
        this.parent = parent;
    }

}
