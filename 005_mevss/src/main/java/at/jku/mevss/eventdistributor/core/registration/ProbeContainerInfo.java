package at.jku.mevss.eventdistributor.core.registration;

import at.jku.mevss.eventdistributor.core.base.AbstractUnitContainer;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A ProbeContainerInfo aggregates information about a container deployed on some host, holding its
 * probes and filters.
 */
public class ProbeContainerInfo extends AbstractUnitContainer<ProbeInfo> {
    private static final long serialVersionUID = -2701433166507904643L;

    protected Set<FilterInfo> filter = new HashSet<FilterInfo>();

    protected ProbeContainerInfo(final String id, final String hostname) {
        super(id, hostname);
    }

    @Override
    public String toString() {
        return "PROBE-GROUP [id: " + ID + " | host: " + hostname + "]";
    }

    /**
     * The container aggregates the source info of all its probes. Therefore, a source is mapped to
     * the probe with the given id
     *
     * @param source the source to add
     * @param probeID the id of the probe receiving the source
     */
    public void addSourceToProbe(final String source, final String probeID) {

        // Children are keyed by probe id. An unknown probeID is silently ignored, and a null
        // source is dropped by ProbeInfo.addSource.
        for (final ProbeInfo pi : children.values()) {
            if (pi.getID().equals(probeID)) {
                pi.addSource(source);
            }
        }
    }

    /**
     * Union of all probe sources, rebuilt on every call, so it reflects the current children at
     * call time.
     */
    public Set<String> getSources() {
        final Set<String> sources = new HashSet<String>();
        for (final ProbeInfo pi : children.values()) {
            sources.addAll(pi.getSources());
        }
        return Collections.unmodifiableSet(sources);
    }

    @Override
    public String getUnitType() {
        return "Probe-Container";
    }

    public void addFilter(final List<FilterInfo> filter) {
        this.filter.addAll(filter);
    }

    /**
     * Returns a read-only copy, so filters added later are not visible through an earlier result.
     */
    public Set<FilterInfo> getFilter() {
        return Collections.unmodifiableSet(new HashSet<FilterInfo>(filter));
    }

    /**
     * Removes by id key and returns true only if a child was present. The probe's container
     * back-reference is left unchanged.
     */
    public boolean remove(final ProbeInfo probe) {
        return children.remove(probe.getID()) != null;

    }
}
