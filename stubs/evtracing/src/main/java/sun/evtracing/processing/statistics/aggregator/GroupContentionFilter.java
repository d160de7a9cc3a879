/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics.aggregator;

import java.util.EnumSet;

import sun.evtracing.processing.statistics.metadata.Contention;
import sun.evtracing.processing.statistics.metadata.Group;

/**
 * Passes contentions of the selected groups on; the time of the others, but for uncontended ones,
 * is counted as unaccounted.
 */
public class GroupContentionFilter implements ContentionProcessor {
    private final ContentionProcessor target;
    private final EnumSet<Group> selectedGroups;
    private long unaccountedContentionTime;

    public GroupContentionFilter(ContentionProcessor target, EnumSet<Group> selectedGroups) {
        this.target = target;
        this.selectedGroups = selectedGroups;
    }

    @Override
    public void submit(Contention contention) {
        if (selectedGroups.contains(contention.group)) {
            target.submit(contention);
        } else if (contention.group != Group.Uncontended) {
            unaccountedContentionTime += contention.duration;
        }
    }

    @Override
    public void merge() {
        target.merge();
    }

    public long unaccountedContentionTime() {
        return unaccountedContentionTime;
    }
}
