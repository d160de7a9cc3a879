/*
 * Receives parsed trace events and routes each one to an analyser. Thread lifecycle events go to
 * one ThreadAnalyser; park, unpark, interrupt and group events go to a per-thread ParkAnalyser;
 * monitor and native monitor events go to analysers keyed by monitor id. A monitor analyser exists
 * from its inflate or info event until the matching deflate or destroy removes it, so any event in
 * between must name a monitor that is currently registered. All analysers share the ThreadAnalyser
 * and ContentionProcessor given at construction, and the VM end event merges the processor. Marker
 * events are collected and timed relative to the first thread start.
 */
package at.jku.mevss.concurrencyvisualizer.handler;

import at.jku.mevss.concurrencyvisualizer.marker.Marker;
import at.jku.mevss.concurrencyvisualizer.marker.MarkerSupport;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import sun.evtracing.parser.GroupEvent;
import sun.evtracing.parser.MarkerEvent;
import sun.evtracing.parser.MonitorContendedEnterEvent;
import sun.evtracing.parser.MonitorContendedEnteredEvent;
import sun.evtracing.parser.MonitorContendedExitedEvent;
import sun.evtracing.parser.MonitorDeflateEvent;
import sun.evtracing.parser.MonitorInflateEvent;
import sun.evtracing.parser.NativeMonitorContendedLockEvent;
import sun.evtracing.parser.NativeMonitorContendedLockedEvent;
import sun.evtracing.parser.NativeMonitorContendedUnlockedEvent;
import sun.evtracing.parser.NativeMonitorDestroyEvent;
import sun.evtracing.parser.NativeMonitorInfoEvent;
import sun.evtracing.parser.ThreadExitEvent;
import sun.evtracing.parser.ThreadInterruptEvent;
import sun.evtracing.parser.ThreadParkBeginEvent;
import sun.evtracing.parser.ThreadParkEndEvent;
import sun.evtracing.parser.ThreadStartEvent;
import sun.evtracing.parser.ThreadUnparkEvent;
import sun.evtracing.parser.VMEndEvent;
import sun.evtracing.processing.AbstractTraceEventHandler;
import sun.evtracing.processing.Sanity;
import sun.evtracing.processing.statistics.MonitorAnalyser;
import sun.evtracing.processing.statistics.NativeMonitorAnalyser;
import sun.evtracing.processing.statistics.ParkAnalyser;
import sun.evtracing.processing.statistics.ParkBlockerAnalyser;
import sun.evtracing.processing.statistics.ParkBlockerDispatcher;
import sun.evtracing.processing.statistics.ThreadAnalyser;
import sun.evtracing.processing.statistics.aggregator.ContentionProcessor;

public class TraceEventVisualizeHandler extends AbstractTraceEventHandler implements MarkerSupport {

    /**
     * Keyed by thread id, with one ParkAnalyser per thread, created on the first event for that
     * thread.
     */
    private final Map<Long,ParkAnalyser> parkAnalysers = new HashMap<>();
    /**
     * A single dispatcher passed to every ParkAnalyser, so park blocker handling is shared across
     * threads.
     */
    private final ParkBlockerAnalyser parkBlockerDispatcher;
    private final Map<Long, MonitorAnalyser> monitorAnalysers = new HashMap<>();
    private final Map<Long, NativeMonitorAnalyser> nativeMonitorAnalysers = new HashMap<>();

    private final ThreadAnalyser threadAnalyser;
    private final ContentionProcessor processor;

    /**
     * A TreeSet ordered by Marker.compareTo, which compares only timestamps, so a marker whose
     * timestamp equals one already present is not added.
     */
    private final Set<Marker> markers = new TreeSet<>();
    /**
     * -1 means no thread has started yet; it is set once from the first ThreadStartEvent and then
     * left unchanged.
     */
    private long firstThreadStartTime = -1;

    public TraceEventVisualizeHandler(ContentionProcessor processor, Pattern[] condWaitPatterns) {
        this.processor = processor;
        this.threadAnalyser = new ThreadAnalyser(processor);
        this.parkBlockerDispatcher = new ParkBlockerDispatcher(threadAnalyser, condWaitPatterns);
        // NO_MARKER has timestamp -1, so it sorts ahead of any marker with a larger timestamp.
        markers.add(Marker.NO_MARKER); // this adds a default marker "no restriction"
    }

    public void threadStart(ThreadStartEvent event) {
        threadAnalyser.start(event);
        if(firstThreadStartTime == -1) {
            firstThreadStartTime = event.timestamp();
        }
    }

    public void threadExit(ThreadExitEvent event) {
        threadAnalyser.exit(event);
    }

    public void endVM(VMEndEvent event) {
        threadAnalyser.endVM(event);
        processor.merge();
        Sanity.printCollectedWarnings();
    }

    private ParkAnalyser getOrCreateParkAnalyser(long thread) {
        // computeIfAbsent creates the analyser only once per thread id, so begin, end, unpark,
        // interrupt and group events for a thread all reach the same instance.
        return parkAnalysers.computeIfAbsent(thread, t -> new ParkAnalyser(parkBlockerDispatcher));
    }

    public void threadParkBegin(ThreadParkBeginEvent event) {
        ParkAnalyser pa = getOrCreateParkAnalyser(event.thread().identifier());
        pa.begin(event);
    }

    public void threadParkEnd(ThreadParkEndEvent event) {
        ParkAnalyser pa = getOrCreateParkAnalyser(event.thread().identifier());
        pa.end(event);
    }

    public void threadUnpark(ThreadUnparkEvent event) {
        // Keyed by the unparked thread, not the thread issuing the unpark, so the event lands in
        // the analyser of the thread that was parked; interrupts below are routed the same way.
        ParkAnalyser pa = getOrCreateParkAnalyser(event.unparkedThread().identifier());
        pa.unpark(event);
    }

    public void threadInterrupt(ThreadInterruptEvent event) {
        ParkAnalyser pa = getOrCreateParkAnalyser(event.affectedThread().identifier());
        pa.interrupt(event);
    }

    public void group(GroupEvent event) {
        ParkAnalyser pa = getOrCreateParkAnalyser(event.thread().identifier());
        pa.group(event);
    }

    public void monitorInflate(MonitorInflateEvent event) {
        // A monitor id must not be registered twice; a later deflate removes the entry, so the
        // same id can be inflated again.
        assert !monitorAnalysers.containsKey(event.monitor());
        MonitorAnalyser ma = MonitorAnalyser.forInflate(event, threadAnalyser);
        monitorAnalysers.put(event.monitor(), ma);
    }

    public void monitorContendedEnter(MonitorContendedEnterEvent event) {
        // Requires a prior inflate for this monitor id; otherwise get returns null and the call on
        // ma fails.
        MonitorAnalyser ma = monitorAnalysers.get(event.monitor());
        ma.enter(event);
    }

    public void monitorContendedEntered(MonitorContendedEnteredEvent event) {
        MonitorAnalyser ma = monitorAnalysers.get(event.monitor());
        ma.entered(event);
    }

    public void monitorContendedExited(MonitorContendedExitedEvent event) {
        MonitorAnalyser ma = monitorAnalysers.get(event.monitor());
        ma.exited(event);
    }

    public void monitorDeflate(MonitorDeflateEvent event) {
        // remove both fetches and unregisters the analyser, ending this monitor's lifetime here.
        MonitorAnalyser ma = monitorAnalysers.remove(event.monitor());
        ma.deflate(event);
    }

    public void nativeMonitorInfo(NativeMonitorInfoEvent event) {
        assert !nativeMonitorAnalysers.containsKey(event.monitor());
        NativeMonitorAnalyser ma = NativeMonitorAnalyser.forInfo(event, threadAnalyser);
        nativeMonitorAnalysers.put(event.monitor(), ma);
    }

    public void nativeMonitorContendedLock(NativeMonitorContendedLockEvent event) {
        // Native monitors follow the same lifecycle: a prior info event for this id is required,
        // and destroy removes it.
        NativeMonitorAnalyser ma = nativeMonitorAnalysers.get(event.monitor());
        ma.lock(event);
    }

    public void nativeMonitorContendedLocked(NativeMonitorContendedLockedEvent event) {
        NativeMonitorAnalyser ma = nativeMonitorAnalysers.get(event.monitor());
        ma.locked(event);
    }

    public void nativeMonitorContendedUnlocked(NativeMonitorContendedUnlockedEvent event) {
        NativeMonitorAnalyser ma = nativeMonitorAnalysers.get(event.monitor());
        ma.unlocked(event);
    }

    public void nativeMonitorDestroy(NativeMonitorDestroyEvent event) {
        NativeMonitorAnalyser ma = nativeMonitorAnalysers.remove(event.monitor());
        ma.destroy(event);
    }

    public void marker(MarkerEvent event) {
        // A marker is valid only after some thread has started, because its relative time
        // subtracts firstThreadStartTime.
        assert firstThreadStartTime != -1;
        // Relative time is the marker timestamp minus the first thread start; e.g. a start of 1000
        // and a marker at 4500 give 3500, which Marker.toString treats as nanoseconds and shows in
        // milliseconds.
        this.markers.add(new Marker(event.label(), event.timestamp(), event.timestamp() - firstThreadStartTime)); // ts(m) - ts(s) = tum
    }

    @Override
    public Set<Marker> getMarkers() {
        // A read-only view backed by the live set, so markers added later remain visible through
        // it.
        return Collections.unmodifiableSet(markers);
    }

    @Override
    public long getFirstThreadStartTime() {
        return firstThreadStartTime;
    }

}
