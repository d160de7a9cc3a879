/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics;

import sun.evtracing.parser.GroupEvent;
import sun.evtracing.parser.ThreadInterruptEvent;
import sun.evtracing.parser.ThreadParkBeginEvent;
import sun.evtracing.parser.ThreadParkEndEvent;
import sun.evtracing.parser.ThreadUnparkEvent;
import sun.evtracing.parser.metadata.JavaStack;
import sun.evtracing.parser.metadata.JavaThread;
import sun.evtracing.processing.Sanity;
import sun.evtracing.processing.statistics.metadata.Contention;
import sun.evtracing.processing.statistics.metadata.Group;
import sun.evtracing.processing.statistics.metadata.JavaImmutableSingleObjectStack;
import sun.evtracing.processing.statistics.metadata.JavaObject;

/**
 * The parks of one thread. A park lasts from its begin to its end; the owner is the thread that
 * unparked (or interrupted) it, or unknown for a park that timed out. It is a java.util.concurrent
 * contention unless a group event put it into another group.
 */
public class ParkAnalyser {
    private final ParkBlockerAnalyser blockerAnalyser;
    private ThreadParkBeginEvent begin;
    private JavaThread owner;
    private JavaStack ownerSite;
    private Group group;

    public ParkAnalyser(ParkBlockerAnalyser blockerAnalyser) {
        this.blockerAnalyser = blockerAnalyser;
    }

    public void begin(ThreadParkBeginEvent event) {
        if (begin != null) {
            Sanity.warn("park of " + event.thread() + " began while another was open");
        }
        begin = event;
        owner = JavaThread.UNKNOWN;
        ownerSite = JavaStack.UNKNOWN;
        group = Group.JavaUtilConcurrent;
    }

    public void unpark(ThreadUnparkEvent event) {
        owner = event.thread();
        ownerSite = event.stack() != null ? event.stack() : JavaStack.UNKNOWN;
    }

    public void interrupt(ThreadInterruptEvent event) {
        owner = event.thread();
        ownerSite = JavaStack.UNKNOWN;
    }

    public void group(GroupEvent event) {
        group = Group.valueOf(event.group());
    }

    public void end(ThreadParkEndEvent event) {
        if (begin == null) {
            Sanity.warn("park of " + event.thread() + " ended without having begun");
            return;
        }
        JavaObject blocker = begin.blocker() != null ? begin.blocker() : JavaObject.UNKNOWN;
        JavaStack site = begin.stack() != null ? begin.stack() : JavaStack.UNKNOWN;
        blockerAnalyser.parked(new Contention(group, begin.thread(), owner, site, ownerSite, new JavaStack(),
                new JavaImmutableSingleObjectStack(blocker), begin.timestamp(), event.timestamp() - begin.timestamp()));
        begin = null;
    }
}
