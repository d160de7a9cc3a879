/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics;

import java.util.HashMap;
import java.util.Map;

import sun.evtracing.parser.MonitorContendedEnterEvent;
import sun.evtracing.parser.MonitorContendedEnteredEvent;
import sun.evtracing.parser.MonitorContendedExitedEvent;
import sun.evtracing.parser.MonitorDeflateEvent;
import sun.evtracing.parser.MonitorInflateEvent;
import sun.evtracing.parser.metadata.JavaStack;
import sun.evtracing.parser.metadata.JavaThread;
import sun.evtracing.processing.Sanity;
import sun.evtracing.processing.statistics.metadata.Contention;
import sun.evtracing.processing.statistics.metadata.Group;
import sun.evtracing.processing.statistics.metadata.JavaImmutableSingleObjectStack;
import sun.evtracing.processing.statistics.metadata.JavaObject;
import sun.evtracing.processing.statistics.metadata.JavaObjectStack;

/**
 * One inflated Java monitor, from inflate to deflate. A thread contends from its enter to its
 * entered event; the owner is the thread whose exit released the monitor last before that, with
 * the stack where it had locked it.
 */
public class MonitorAnalyser {
    private final ThreadAnalyser threadAnalyser;
    private final JavaObjectStack blocker;
    private final Group group;
    private final Map<JavaThread, Waiting> waiting = new HashMap<>();
    private JavaThread owner = JavaThread.UNKNOWN;
    private JavaStack ownerSite = JavaStack.UNKNOWN;

    MonitorAnalyser(ThreadAnalyser threadAnalyser, JavaObject object, Group group) {
        this.threadAnalyser = threadAnalyser;
        this.blocker = new JavaImmutableSingleObjectStack(object != null ? object : JavaObject.UNKNOWN);
        this.group = group;
    }

    public static MonitorAnalyser forInflate(MonitorInflateEvent event, ThreadAnalyser threadAnalyser) {
        return new MonitorAnalyser(threadAnalyser, event.object(), Group.Monitors);
    }

    public void enter(MonitorContendedEnterEvent event) {
        enter(event.thread(), event.stack(), event.timestamp());
    }

    public void entered(MonitorContendedEnteredEvent event) {
        entered(event.thread(), event.timestamp());
    }

    public void exited(MonitorContendedExitedEvent event) {
        exited(event.thread(), event.stack());
    }

    public void deflate(MonitorDeflateEvent event) {
        end("deflated");
    }

    void enter(JavaThread thread, JavaStack stack, long timestamp) {
        waiting.put(thread, new Waiting(stack != null ? stack : JavaStack.UNKNOWN, timestamp));
    }

    void entered(JavaThread thread, long timestamp) {
        Waiting w = waiting.remove(thread);
        if (w == null) {
            Sanity.warn(thread + " acquired " + blocker + " without having waited for it");
            return;
        }
        threadAnalyser.submit(new Contention(group, thread, owner, w.site, ownerSite, new JavaStack(), blocker,
                w.start, timestamp - w.start));
    }

    void exited(JavaThread thread, JavaStack stack) {
        owner = thread;
        ownerSite = stack != null ? stack : JavaStack.UNKNOWN;
    }

    void end(String how) {
        if (!waiting.isEmpty()) {
            Sanity.warn(blocker + " " + how + " while " + waiting.size() + " thread(s) waited for it");
        }
    }

    private static class Waiting {
        final JavaStack site;
        final long start;

        Waiting(JavaStack site, long start) {
            this.site = site;
            this.start = start;
        }
    }
}
