/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics;

import java.util.regex.Pattern;

import sun.evtracing.processing.statistics.metadata.Contention;
import sun.evtracing.processing.statistics.metadata.Group;

/**
 * Classifies a java.util.concurrent park by its blocker: a blocker whose class name matches a
 * cond-wait pattern as a whole means waiting for an event, not for a lock.
 */
public class ParkBlockerDispatcher implements ParkBlockerAnalyser {
    private final ThreadAnalyser threadAnalyser;
    private final Pattern[] condWaitPatterns;

    public ParkBlockerDispatcher(ThreadAnalyser threadAnalyser, Pattern[] condWaitPatterns) {
        this.threadAnalyser = threadAnalyser;
        this.condWaitPatterns = condWaitPatterns;
    }

    @Override
    public void parked(Contention c) {
        if (c.group == Group.JavaUtilConcurrent && condWaitPatterns != null) {
            String blockerClass = c.blocker.top().clazz().toString();
            for (Pattern p : condWaitPatterns) {
                if (p.matcher(blockerClass).matches()) {
                    c = new Contention(Group.JavaUtilConcurrentConditionalWaiting, c.contendingThread, c.ownerThread,
                            c.contendingSite, c.ownerSite, c.ownerCurrentSite, c.blocker, c.startTime, c.duration);
                    break;
                }
            }
        }
        threadAnalyser.submit(c);
    }
}
