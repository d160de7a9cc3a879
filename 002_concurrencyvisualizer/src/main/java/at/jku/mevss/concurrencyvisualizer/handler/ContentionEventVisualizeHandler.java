/*
 * Consumes a stream of trace events, records thread, monitor and stack definitions in a
 * MetaDataResolver keyed by trace ids, and turns each contention event into one Contention per
 * contending thread that it submits to the ContentionProcessor. Contentions that reference ids not
 * yet defined are buffered as IncompleteContention and resolved again in end(), which then merges
 * the processor's results. Marker events are stored with their offset from the main thread's
 * start, so mainThreadStart must come before any marker. Through MarkerSupport the collected
 * markers and that start time are exposed to the rest of the viewer.
 */
package at.jku.mevss.concurrencyvisualizer.handler;

import at.jku.mevss.concurrencyvisualizer.marker.Marker;
import at.jku.mevss.concurrencyvisualizer.marker.MarkerSupport;
import at.jku.mevss.lockcontention.data.output.Constants;
import at.jku.mevss.lockcontention.data.output.events.ContentionEvent;
import at.jku.mevss.lockcontention.data.output.events.MainThreadStartEvent;
import at.jku.mevss.lockcontention.data.output.events.MarkerEvent;
import at.jku.mevss.lockcontention.data.output.events.NewMonitorEvent;
import at.jku.mevss.lockcontention.data.output.events.NewStackEvent;
import at.jku.mevss.lockcontention.data.output.events.ThreadStartEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sun.evtracing.parser.StackFrameKind;
import sun.evtracing.parser.metadata.JavaClass;
import sun.evtracing.parser.metadata.JavaMethod;
import sun.evtracing.parser.metadata.JavaStack;
import sun.evtracing.parser.metadata.JavaThread;
import sun.evtracing.processing.MetadataStore;
import sun.evtracing.processing.statistics.aggregator.ContentionProcessor;
import sun.evtracing.processing.statistics.metadata.Contention;
import sun.evtracing.processing.statistics.metadata.Group;
import sun.evtracing.processing.statistics.metadata.JavaImmutableSingleObjectStack;
import sun.evtracing.processing.statistics.metadata.JavaObject;
import sun.evtracing.processing.statistics.metadata.JavaObjectStack;

public class ContentionEventVisualizeHandler implements ContentionEventHandler, MarkerSupport {
    private final ContentionProcessor processor;
    private final Pattern[] condWaitPatterns;
    /**
     * Maps trace ids to threads, stacks, lock-site stacks and object stacks as the definition
     * events arrive.
     */
    private final MetaDataResolver metaData = new MetaDataResolver();
    /**
     * Sorted by Marker's natural order and seeded with NO_MARKER, so the set is never empty.
     */
    private final Set<Marker> markers = new TreeSet<>();
    /**
     * Per-thread parts of contention events whose ids were not yet linked; they are resubmitted in
     * end().
     */
    private final List<IncompleteContention> incompleteContentions = new ArrayList<>();
    /**
     * Gives every stack frame a fresh method id, even when the same method occurs in several
     * stacks, because each stack is built with its own MetadataStore.
     */
    private long methodIdCounter = 1L;
    /**
     * Stays -1 until mainThreadStart runs; marker offsets and getFirstThreadStartTime depend on
     * it.
     */
    private long mainThreadStartTime = -1L;

    public ContentionEventVisualizeHandler(ContentionProcessor processor, Pattern[] condWaitPatterns) {
        this.processor = processor;
        this.condWaitPatterns = condWaitPatterns;
        markers.add(Marker.NO_MARKER);
    }

    @Override
    public void contention(ContentionEvent event) {
        Group group = metaData.resolveGroup(event.groupId);
        JavaObjectStack objectStack = metaData.resolveObjectStack(event.objectId);
        JavaThread ownerThread = metaData.resolveThread(event.ownerThreadId);
        JavaStack fullStack = metaData.resolveStack(event.fullStackId);
        // Lock-site stacks are cached per (fullStackId, ownedMonitorStackDepth) pair; on a miss
        // one is built from the full stack with that depth and linked, so later events with the
        // same pair reuse it.
        JavaStack lockSiteStack = metaData.resolveLockSiteStack(event.fullStackId, event.ownedMonitorStackDepth);
        if (lockSiteStack == null && fullStack != null) {
            lockSiteStack = new JavaStack(event.ownedMonitorStackDepth);
            lockSiteStack.assign(fullStack);
            metaData.linkLockSiteStack(event.fullStackId, event.ownedMonitorStackDepth, lockSiteStack);
        }
        // One Contention per contending thread: contendingThreadIds, contendingStackIds and
        // durations share the index i, while the object, owner, stacks and timestamp are common to
        // the whole event.
        for (int i = 0; i < event.numOfThreads; i++) {
            final JavaThread contendingThread = metaData.resolveThread(event.contendingThreadIds[i]);
            final JavaStack contendingStack = metaData.resolveStack(event.contendingStackIds[i]);
            // If any lookup is still null the raw ids are kept, because the defining event may
            // arrive later; the group is not part of this check.
            if (objectStack == null || ownerThread == null || fullStack == null || lockSiteStack == null || contendingThread == null || contendingStack == null) {
                incompleteContentions.add(new IncompleteContention(group, event.contendingThreadIds[i], event.ownerThreadId, event.contendingStackIds[i], event.ownedMonitorStackDepth, event.fullStackId, event.objectId, event.timestamp, event.durations[i]));
            } else {
                // filterGroupJUC may relabel the group before submission.
                processor.submit(new Contention(filterGroupJUC(group, objectStack, condWaitPatterns), contendingThread, ownerThread, contendingStack, lockSiteStack, fullStack, objectStack, event.timestamp, event.durations[i]));
            }
        }
    }

    @Override
    public void threadStart(ThreadStartEvent event) {
        JavaThread thread = new JavaThread(event.threadId);
        thread.setName(new String(event.name));
        metaData.linkThread(event.threadId, thread);
    }

    @Override
    public void mainThreadStart(MainThreadStartEvent event) {
        // The assert fires only with assertions enabled; otherwise a second main-thread event
        // overwrites the start time.
        assert mainThreadStartTime == -1L : "expected only one main thread";
        mainThreadStartTime = event.timestamp;
        // The main thread is also registered like any other thread.
        threadStart(event);
    }
    @Override
    public void newMonitor(NewMonitorEvent event) {
        // resolve class and object info
        String classSignature = new String(event.classSignature);
        // Strips the leading L and the trailing semicolon of a type descriptor, e.g.
        // Ljava/util/ArrayList; becomes java/util/ArrayList; array descriptors starting with [ are
        // kept as they are.
        if (classSignature.startsWith("L")) {
            classSignature = classSignature.substring(1, classSignature.length() - 1);
        }
        JavaClass javaClass = metaData.getOrAddJavaClass(classSignature);
        JavaObject javaObject = JavaObject.get(event.identityHash, javaClass);
        JavaObjectStack objectStack = new JavaImmutableSingleObjectStack(javaObject);
        metaData.linkObjectStack(event.objectId, objectStack);
    }

    @Override
    public void newStack(NewStackEvent event) {
        // read stack trace info
        StackFrameKind[] kinds = new StackFrameKind[event.frameCount];
        long[] methods = new long[event.frameCount];
        int[] bcis = new int[event.frameCount];
        MetadataStore metadataStore = new MetadataStore();
        for (int i = 0; i < event.frameCount; i++) {
            String name = new String(event.names[i]);
            String signature;
            // An identity comparison with the Constants.Hidden.STRING instance marks a hidden
            // signature, which is replaced by a placeholder descriptor.
            if (event.signatures[i] == Constants.Hidden.STRING) {
                signature = "()L;";
            } else {
                signature = new String(event.signatures[i]);
            }
            String classSignature = new String(event.classSignatures[i]);
            if (classSignature.startsWith("L")) {
                classSignature = classSignature.substring(1, classSignature.length() - 1);
            }

            // Every frame is recorded as a Java frame, with its location truncated to an int
            // bytecode index.
            kinds[i] = StackFrameKind.Java;
            bcis[i] = (int) event.locations[i];
            methods[i] = methodIdCounter++;

            JavaMethod method = metadataStore.getOrAddMethod(methods[i]);
            JavaClass javaClass = new JavaClass(methodIdCounter);
            long classLoader = 12345L;
            javaClass.set(classLoader, classSignature);
            method.set(javaClass, name, signature);
        }
        // The kinds, methods and bcis arrays are aligned by frame index and are handed to fill
        // together with this stack's MetadataStore.
        JavaStack javaStack = new JavaStack();
        javaStack.fill(kinds, methods, bcis, metadataStore);
        metaData.linkStack(event.stackId, javaStack);
    }

    @Override
    public void marker(MarkerEvent event) {
        assert mainThreadStartTime != -1;
        // Stores both the absolute timestamp and its offset from main-thread start, e.g. a start
        // at 1000 and a marker at 1500 give 500.
        markers.add(new Marker(new String(event.name), event.timestamp, event.timestamp - mainThreadStartTime));
    }

    @Override
    public void end() {
        // By now every definition event has been seen, so each buffered contention is resolved
        // again, with the same lock-site caching as in contention(), and submitted.
        incompleteContentions.stream().forEach((c) -> {
            JavaObjectStack objectStack = metaData.resolveObjectStack(c.objectId);
            JavaThread ownerThread = metaData.resolveThread(c.ownerThreadId);
            JavaStack fullStack = metaData.resolveStack(c.fullStackId);
            JavaStack lockSiteStack = metaData.resolveLockSiteStack(c.fullStackId, c.ownedMonitorStackDepth);
            if (lockSiteStack == null && fullStack != null) {
                lockSiteStack = new JavaStack(c.ownedMonitorStackDepth);
                lockSiteStack.assign(fullStack);
                metaData.linkLockSiteStack(c.fullStackId, c.ownedMonitorStackDepth, lockSiteStack);
            }
            final JavaThread contendingThread = metaData.resolveThread(c.contendingThreadId);
            final JavaStack contendingStack = metaData.resolveStack(c.contendingStackId);
            assert contendingThread != null && ownerThread != null && contendingStack != null && fullStack != null && lockSiteStack != null && objectStack != null;
            processor.submit(new Contention(filterGroupJUC(c.group, objectStack, condWaitPatterns), contendingThread, ownerThread, contendingStack, lockSiteStack, fullStack, objectStack, c.startTime, c.duration));
        });
        // merge runs only after every buffered contention has been submitted.
        processor.merge();
    }

    @Override
    public Set<Marker> getMarkers() {
        // A read-only view backed by the set, so markers added later show through it.
        return Collections.unmodifiableSet(markers);
    }

    @Override
    public long getFirstThreadStartTime() {
        return mainThreadStartTime;
    }

    /**
     * Relabels JavaUtilConcurrent contentions as conditional waiting when the top object's class
     * string matches any pattern in full, since Matcher.matches anchors both ends; e.g. Foo.*
     * accepts FooBar but not XFoo. Other groups pass through unchanged, as do a null pattern array
     * and the hidden object stack.
     */
    private static Group filterGroupJUC(Group group, JavaObjectStack objectStack, Pattern[] condWaitPatterns) {
        if (group == Group.JavaUtilConcurrent && condWaitPatterns != null && objectStack != JavaObjectStack.HIDDEN) {
            for (Pattern p : condWaitPatterns) {
                Matcher m = p.matcher(objectStack.top().clazz().toString());
                if (m.matches()) {
                    return Group.JavaUtilConcurrentConditionalWaiting;
                }
            }
        }
        return group;
    }

}
