/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing;

import sun.evtracing.parser.*;

/**
 * Ignores the metadata records, and routes every event to handle(), which does nothing unless
 * overridden; a subclass overrides the callbacks it needs.
 */
public abstract class AbstractTraceEventHandler implements TraceEventHandler {
    public void threadName(long threadId, String name) { }

    public void classInfo(long classId, long classLoader, String name) { }

    public void methodInfo(long methodId, long classId, String name, String signature) { }

    public void stackInfo(long stackId, StackFrameKind[] kinds, long[] methodIds, int[] bcis) { }

    public void objectInfo(long objectId, long classId, int identityHash) { }

    protected void handle(TraceEvent event) { }

    public void threadStart(ThreadStartEvent event) {
        handle(event);
    }

    public void threadExit(ThreadExitEvent event) {
        handle(event);
    }

    public void endVM(VMEndEvent event) {
        handle(event);
    }

    public void threadParkBegin(ThreadParkBeginEvent event) {
        handle(event);
    }

    public void threadParkEnd(ThreadParkEndEvent event) {
        handle(event);
    }

    public void threadUnpark(ThreadUnparkEvent event) {
        handle(event);
    }

    public void threadInterrupt(ThreadInterruptEvent event) {
        handle(event);
    }

    public void group(GroupEvent event) {
        handle(event);
    }

    public void monitorInflate(MonitorInflateEvent event) {
        handle(event);
    }

    public void monitorContendedEnter(MonitorContendedEnterEvent event) {
        handle(event);
    }

    public void monitorContendedEntered(MonitorContendedEnteredEvent event) {
        handle(event);
    }

    public void monitorContendedExited(MonitorContendedExitedEvent event) {
        handle(event);
    }

    public void monitorDeflate(MonitorDeflateEvent event) {
        handle(event);
    }

    public void nativeMonitorInfo(NativeMonitorInfoEvent event) {
        handle(event);
    }

    public void nativeMonitorContendedLock(NativeMonitorContendedLockEvent event) {
        handle(event);
    }

    public void nativeMonitorContendedLocked(NativeMonitorContendedLockedEvent event) {
        handle(event);
    }

    public void nativeMonitorContendedUnlocked(NativeMonitorContendedUnlockedEvent event) {
        handle(event);
    }

    public void nativeMonitorDestroy(NativeMonitorDestroyEvent event) {
        handle(event);
    }

    public void marker(MarkerEvent event) {
        handle(event);
    }
}
