/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics.metadata;

/**
 * What a thread waited for. The declaration order is the order of the group check boxes.
 */
public enum Group {
    Monitors("Monitors"),
    MonitorWaitReentry("Monitor wait re-entry"),
    NativeMonitors("Native monitors"),
    NativeMonitorsWaitReentry("Native monitor wait re-entry"),
    JavaUtilConcurrent("java.util.concurrent"),
    JavaUtilConcurrentConditionalWaiting("java.util.concurrent conditional waiting"),
    Uncontended("Uncontended"),
    Hidden("(hidden)");

    private final String label;

    Group(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
