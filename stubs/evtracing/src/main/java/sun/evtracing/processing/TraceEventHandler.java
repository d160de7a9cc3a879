/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing;

import sun.evtracing.parser.*;

/**
 * Receives the records of a trace: the metadata records that name threads, classes, methods,
 * stacks and objects by id, then one callback per event.
 */
public interface TraceEventHandler {
    void threadName(long threadId, String name);

    void classInfo(long classId, long classLoader, String name);

    void methodInfo(long methodId, long classId, String name, String signature);

    void stackInfo(long stackId, StackFrameKind[] kinds, long[] methodIds, int[] bcis);

    void objectInfo(long objectId, long classId, int identityHash);

    void threadStart(ThreadStartEvent event);

    void threadExit(ThreadExitEvent event);

    void endVM(VMEndEvent event);

    void threadParkBegin(ThreadParkBeginEvent event);

    void threadParkEnd(ThreadParkEndEvent event);

    void threadUnpark(ThreadUnparkEvent event);

    void threadInterrupt(ThreadInterruptEvent event);

    void group(GroupEvent event);

    void monitorInflate(MonitorInflateEvent event);

    void monitorContendedEnter(MonitorContendedEnterEvent event);

    void monitorContendedEntered(MonitorContendedEnteredEvent event);

    void monitorContendedExited(MonitorContendedExitedEvent event);

    void monitorDeflate(MonitorDeflateEvent event);

    void nativeMonitorInfo(NativeMonitorInfoEvent event);

    void nativeMonitorContendedLock(NativeMonitorContendedLockEvent event);

    void nativeMonitorContendedLocked(NativeMonitorContendedLockedEvent event);

    void nativeMonitorContendedUnlocked(NativeMonitorContendedUnlockedEvent event);

    void nativeMonitorDestroy(NativeMonitorDestroyEvent event);

    void marker(MarkerEvent event);
}
