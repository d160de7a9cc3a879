/*
 * Decodes one contention record from a ByteBufferReader into an immutable event holding the
 * monitor, its owner and, for each contending thread, its id, stack id and wait duration. Two
 * static factories cover the two wire forms. parse reads a full record with any number of
 * contenders. parseReduced reads a compact record whose flag byte drops fields and which carries
 * exactly one contender. Both read bytes strictly in field order, so the reader must sit on the
 * type byte and ends up just past the record.
 */
package at.jku.mevss.lockcontention.data.output.events;

import at.jku.mevss.lockcontention.data.output.ByteBufferReader;
import at.jku.mevss.lockcontention.data.output.Constants;

public class ContentionEvent {
    /**
     * Bits of the reduced record's flag byte: a set bit means the field is absent from the stream
     * and the matching Constants.Hidden value is used instead.
     */
    public static final int FLAG_IGNORE_GROUP_ID = 0x01;
    public static final int FLAG_IGNORE_OBJECT_ID = 0x02;
    public static final int FLAG_IGNORE_OWNER_THREAD_ID = 0x04;
    public static final int FLAG_IGNORE_FULL_STACK_ID = 0x08;
    public static final int FLAG_IGNORE_OWNED_MONITOR_STACK_DEPTH = 0x10;
    public static final int FLAG_IGNORE_CONTENDING_THREAD_ID = 0x20;
    public static final int FLAG_IGNORE_CONTENDING_STACK_ID = 0x40;
    public static final int FLAG_IGNORE_TIMESTAMP = 0x80;

    public final long timestamp;
    public final int groupId;
    public final long objectId;
    public final long ownerThreadId;
    public final long fullStackId;
    public final int ownedMonitorStackDepth;
    public final long numOfThreads;
    public final long[] contendingThreadIds;
    public final long[] contendingStackIds;
    public final long[] durations;

    public static ContentionEvent parse(ByteBufferReader reader) {
        int eventType = reader.readUnsignedByte();
        // Assertions run only with -ea, so without it the type byte is simply consumed.
        assert eventType == Constants.EventType.CONTENTION_EVENT;

        long timestamp = reader.readLong();
        int groupId = reader.readUnsignedByte();
        long objectId = reader.readLong();
        long ownerThreadId = reader.readLong();
        long fullStackId = reader.readLong();
        int ownedMonitorStackDepth = reader.readInt();
        // The count is stored as an eight-byte value and narrowed to int here, and each contender
        // then takes 24 bytes, so a full record with two contenders is 1+8+1+8+8+8+4+8 = 46 header
        // bytes plus 48, 94 in all.
        int numOfThreads = (int) reader.readLong();

        // The three arrays are parallel: index i describes the same contending thread in each.
        long[] contendingThreadIds = new long[numOfThreads];
        long[] contendingStackIds = new long[numOfThreads];
        long[] durations = new long[numOfThreads];
        for (int i = 0; i < numOfThreads; i++) {
            contendingThreadIds[i] = reader.readLong();
            contendingStackIds[i] = reader.readLong();
            durations[i] = reader.readLong();
        }

        return new ContentionEvent(timestamp, groupId, objectId, ownerThreadId, fullStackId, ownedMonitorStackDepth,
                numOfThreads, contendingThreadIds, contendingStackIds, durations);
    }

    public static ContentionEvent parseReduced(ByteBufferReader reader) {
        int eventType = reader.readUnsignedByte();
        assert eventType == Constants.EventType.REDUCED_CONTENTION_EVENT;

        int flags = reader.readUnsignedByte();

        long timestamp = Constants.Hidden.TIMESTAMP;
        int groupId = Constants.Hidden.GROUP;
        long objectId = Constants.Hidden.OBJECT;
        long ownerThreadId = Constants.Hidden.THREAD;
        long fullStackId = Constants.Hidden.STACK;
        int ownedMonitorStackDepth = Constants.Hidden.STACK_DEPTH;
        long contendingThreadId = Constants.Hidden.THREAD;
        long contendingStackId = Constants.Hidden.STACK;

        // Fields are checked and read in this fixed order, which is not the bit order, and it must
        // match the byte layout. For example, flags 0x81 skip timestamp and group, leaving
        // timestamp 0 and group -1, and the rest of the record is 52 bytes.
        if ((flags & FLAG_IGNORE_TIMESTAMP) == 0) {
            timestamp = reader.readLong();
        }
        if ((flags & FLAG_IGNORE_GROUP_ID) == 0) {
            groupId = reader.readUnsignedByte();
        }
        if ((flags & FLAG_IGNORE_OBJECT_ID) == 0) {
            objectId = reader.readLong();
        }
        if ((flags & FLAG_IGNORE_OWNER_THREAD_ID) == 0) {
            ownerThreadId = reader.readLong();
        }
        if ((flags & FLAG_IGNORE_FULL_STACK_ID) == 0) {
            fullStackId = reader.readLong();
        }
        if ((flags & FLAG_IGNORE_OWNED_MONITOR_STACK_DEPTH) == 0) {
            ownedMonitorStackDepth = reader.readInt();
        }
        if ((flags & FLAG_IGNORE_CONTENDING_THREAD_ID) == 0) {
            contendingThreadId = reader.readLong();
        }
        if ((flags & FLAG_IGNORE_CONTENDING_STACK_ID) == 0) {
            contendingStackId = reader.readLong();
        }

        // The duration has no flag and is always present.
        long duration = reader.readLong();

        return new ContentionEvent(timestamp, groupId, objectId, ownerThreadId, fullStackId, ownedMonitorStackDepth,
                1, new long[] {contendingThreadId}, new long[] {contendingStackId}, new long[] {duration});
    }

    private ContentionEvent(long timestamp, int groupId, long objectId, long ownerThreadId, long fullStackId,
                            int ownedMonitorStackDepth, long numOfThreads, long[] contendingThreadIds,
                            long[] contendingStackIds, long[] durations) {
        this.timestamp = timestamp;
        this.groupId = groupId;
        this.objectId = objectId;
        this.ownerThreadId = ownerThreadId;
        this.fullStackId = fullStackId;
        this.ownedMonitorStackDepth = ownedMonitorStackDepth;
        this.numOfThreads = numOfThreads;
        this.contendingThreadIds = contendingThreadIds;
        this.contendingStackIds = contendingStackIds;
        this.durations = durations;
    }
}
