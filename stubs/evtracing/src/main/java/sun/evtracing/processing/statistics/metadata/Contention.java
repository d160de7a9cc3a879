/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics.metadata;

import sun.evtracing.parser.metadata.JavaStack;
import sun.evtracing.parser.metadata.JavaThread;

/**
 * One thread waiting for a lock held by another: immutable, as contentions are cached and replayed.
 * Times are in nanoseconds.
 */
public class Contention {
    public final Group group;
    public final JavaThread contendingThread;
    public final JavaThread ownerThread;
    public final JavaStack contendingSite;
    /** where the owner locked the monitor */
    public final JavaStack ownerSite;
    /** the owner's full stack while the contention lasted */
    public final JavaStack ownerCurrentSite;
    public final JavaObjectStack blocker;
    public final long startTime;
    public final long duration;

    public Contention(Group group, JavaThread contendingThread, JavaThread ownerThread, JavaStack contendingSite,
                      JavaStack ownerSite, JavaStack ownerCurrentSite, JavaObjectStack blocker, long startTime, long duration) {
        this.group = group;
        this.contendingThread = contendingThread;
        this.ownerThread = ownerThread;
        this.contendingSite = contendingSite;
        this.ownerSite = ownerSite;
        this.ownerCurrentSite = ownerCurrentSite;
        this.blocker = blocker;
        this.startTime = startTime;
        this.duration = duration;
    }
}
