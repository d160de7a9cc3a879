/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics;

import sun.evtracing.parser.NativeMonitorContendedLockEvent;
import sun.evtracing.parser.NativeMonitorContendedLockedEvent;
import sun.evtracing.parser.NativeMonitorContendedUnlockedEvent;
import sun.evtracing.parser.NativeMonitorDestroyEvent;
import sun.evtracing.parser.NativeMonitorInfoEvent;
import sun.evtracing.parser.metadata.JavaClass;
import sun.evtracing.processing.statistics.metadata.Group;
import sun.evtracing.processing.statistics.metadata.JavaObject;

/**
 * One VM-internal monitor, from its info to its destroy event: lock, locked and unlocked count as
 * a Java monitor's enter, entered and exited. Its blocker is an object of a class named after the
 * monitor.
 */
public class NativeMonitorAnalyser {
    private final MonitorAnalyser monitor;

    private NativeMonitorAnalyser(MonitorAnalyser monitor) {
        this.monitor = monitor;
    }

    public static NativeMonitorAnalyser forInfo(NativeMonitorInfoEvent event, ThreadAnalyser threadAnalyser) {
        JavaClass clazz = new JavaClass(event.monitor());
        clazz.set(0L, event.name());
        return new NativeMonitorAnalyser(new MonitorAnalyser(threadAnalyser, JavaObject.get((int) event.monitor(), clazz),
                Group.NativeMonitors));
    }

    public void lock(NativeMonitorContendedLockEvent event) {
        monitor.enter(event.thread(), event.stack(), event.timestamp());
    }

    public void locked(NativeMonitorContendedLockedEvent event) {
        monitor.entered(event.thread(), event.timestamp());
    }

    public void unlocked(NativeMonitorContendedUnlockedEvent event) {
        monitor.exited(event.thread(), event.stack());
    }

    public void destroy(NativeMonitorDestroyEvent event) {
        monitor.end("destroyed");
    }
}
