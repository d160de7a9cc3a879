/*
 * Holds the group, the raw ids and the timing for one contending thread, so that
 * ContentionEventVisualizeHandler.end() can look the ids up again and submit the Contention; every
 * field is final and set only by the constructor.
 */
package at.jku.mevss.concurrencyvisualizer.handler;

import sun.evtracing.processing.statistics.metadata.Group;

/**
 * Raw ids for one contending thread of an event whose metadata could not be resolved when the
 * event arrived.
 */
class IncompleteContention {
    final Group group;
    final long contendingThreadId;
    final long ownerThreadId;
    final long contendingStackId;
    final int ownedMonitorStackDepth;
    final long fullStackId;
    final long objectId;
    /**
     * The event's timestamp, shared by all threads of that event, while duration is this thread's
     * own entry.
     */
    final long startTime;
    final long duration;

    IncompleteContention(Group group, long contendingThreadId, long ownerThreadId, long contendingStackId, int ownedMonitorStackDepth, long fullStackId, long objectId, long startTime, long duration) {
        this.group = group;
        this.contendingThreadId = contendingThreadId;
        this.ownerThreadId = ownerThreadId;
        this.contendingStackId = contendingStackId;
        this.ownedMonitorStackDepth = ownedMonitorStackDepth;
        this.fullStackId = fullStackId;
        this.objectId = objectId;
        this.startTime = startTime;
        this.duration = duration;
    }
}
