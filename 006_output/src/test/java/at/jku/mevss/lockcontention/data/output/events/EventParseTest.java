/*
 * Writes records of the contention format by hand into a buffer in
 * ContentionDataFormat.BYTE_ORDER, then parses them back with each event's parse and parseReduced.
 * Full records start with a type byte, followed by the fields in fixed order. Reduced records here
 * use type 100 plus the full type, then a flags byte whose set bits leave fields out of the
 * stream; parseReduced fills each left-out field with its Constants.Hidden value. Strings are a
 * two-byte length followed by UTF-8 bytes, and most tests end by checking that the reader used up
 * exactly the written bytes.
 */
package at.jku.mevss.lockcontention.data.output.events;

import static org.junit.jupiter.api.Assertions.*;

import at.jku.mevss.lockcontention.data.output.ByteBufferReader;
import at.jku.mevss.lockcontention.data.output.Constants;
import at.jku.mevss.lockcontention.data.output.ContentionDataFormat;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class EventParseTest {

    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty buffer of
     * its own.
     */
    private final ByteBuffer out = ByteBuffer.allocate(1024).order(ContentionDataFormat.BYTE_ORDER);

    /**
     * Writes a string as the format expects: a short length, then that many UTF-8 bytes.
     */
    private void string(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.putShort((short) b.length).put(b);
    }

    private ByteBufferReader reader() {
        // flip sets the limit to what was written and rewinds to 0, so the reader sees exactly the
        // bytes put so far.
        out.flip();
        return new ByteBufferReader(out);
    }

    @Test
    void fullContentionCarriesEveryContender() {
        // Full contention, type 0: timestamp 1000, group 2 as a byte, then object 7, owner 3 and
        // full stack 11. These are followed by the owned-monitor depth 2 as an int and the thread
        // count 2 as a long.
        out.put((byte) 0).putLong(1000).put((byte) 2).putLong(7).putLong(3).putLong(11).putInt(2).putLong(2);
        // One triple per contender follows, giving thread id, stack id and duration: (4,12,500)
        // and (5,13,600). parse spreads these into three parallel arrays.
        out.putLong(4).putLong(12).putLong(500).putLong(5).putLong(13).putLong(600);
        ByteBufferReader r = reader();
        ContentionEvent e = ContentionEvent.parse(r);
        assertFalse(r.hasMore());
        assertEquals(1000, e.timestamp);
        assertEquals(2, e.groupId);
        assertEquals(7, e.objectId);
        assertEquals(3, e.ownerThreadId);
        assertEquals(11, e.fullStackId);
        assertEquals(2, e.ownedMonitorStackDepth);
        assertEquals(2, e.numOfThreads);
        assertArrayEquals(new long[] {4, 5}, e.contendingThreadIds);
        assertArrayEquals(new long[] {12, 13}, e.contendingStackIds);
        assertArrayEquals(new long[] {500, 600}, e.durations);
    }

    @Test
    void reducedContentionKeepsStreamOrderAndHidesLeftOutFields() {
        // These flags leave out group, full stack, owned-monitor depth and contending stack, while
        // timestamp, object, owner, contending thread and duration stay.
        int flags = ContentionEvent.FLAG_IGNORE_GROUP_ID | ContentionEvent.FLAG_IGNORE_FULL_STACK_ID
                | ContentionEvent.FLAG_IGNORE_OWNED_MONITOR_STACK_DEPTH | ContentionEvent.FLAG_IGNORE_CONTENDING_STACK_ID;
        // After type 100 and the flags, only timestamp 2000, object 7, owner 3, contending thread
        // 4 and duration 900 follow. No thread count is written, and the result holds a single
        // contender.
        out.put((byte) 100).put((byte) flags).putLong(2000).putLong(7).putLong(3).putLong(4).putLong(900);
        ByteBufferReader r = reader();
        ContentionEvent e = ContentionEvent.parseReduced(r);
        assertFalse(r.hasMore());
        assertEquals(2000, e.timestamp);
        assertEquals(Constants.Hidden.GROUP, e.groupId);
        assertEquals(7, e.objectId);
        assertEquals(3, e.ownerThreadId);
        assertEquals(Constants.Hidden.STACK, e.fullStackId);
        assertEquals(Constants.Hidden.STACK_DEPTH, e.ownedMonitorStackDepth);
        assertArrayEquals(new long[] {4}, e.contendingThreadIds);
        assertArrayEquals(new long[] {Constants.Hidden.STACK}, e.contendingStackIds);
        assertArrayEquals(new long[] {900}, e.durations);

        // clear resets position and limit so the same buffer can take a second record.
        out.clear();
        // Flags 0xff set every bit, yet the duration 50 is still read; no flag in this byte drops
        // it.
        out.put((byte) 100).put((byte) 0xff).putLong(50);
        e = ContentionEvent.parseReduced(reader());
        assertEquals(Constants.Hidden.TIMESTAMP, e.timestamp);
        assertEquals(Constants.Hidden.THREAD, e.contendingThreadIds[0]);
        assertEquals(Constants.Hidden.OBJECT, e.objectId);
        assertEquals(50, e.durations[0]);
    }

    @Test
    void threadStartsFullAndReduced() {
        // Thread start, type 1: thread id 4, then its name.
        out.put((byte) 1).putLong(4);
        string("worker");
        // Main-thread start, type 2: thread id 1 and the name, then a timestamp after the name.
        out.put((byte) 2).putLong(1);
        string("main");
        out.putLong(123456);
        // Reduced thread start with the name left out, so only the thread id 5 follows.
        out.put((byte) 101).put((byte) ThreadStartEvent.FLAG_IGNORE_NAME).putLong(5);
        // Reduced main-thread start with no flags set, so id 6, the name m and timestamp 99 are
        // all present.
        out.put((byte) 102).put((byte) 0).putLong(6);
        string("m");
        out.putLong(99);
        ByteBufferReader r = reader();

        ThreadStartEvent t = ThreadStartEvent.parse(r);
        assertEquals(4, t.threadId);
        assertEquals("worker", new String(t.name, StandardCharsets.UTF_8));
        // peekUnsignedByte reads the next type byte without moving the position, so the following
        // parse still consumes it.
        assertEquals(r.peekUnsignedByte(), Constants.EventType.MAIN_THREAD_START_EVENT);
        MainThreadStartEvent m = MainThreadStartEvent.parse(r);
        assertEquals("main", new String(m.name, StandardCharsets.UTF_8));
        assertEquals(123456, m.timestamp);
        t = ThreadStartEvent.parseReduced(r);
        assertEquals(5, t.threadId);
        // A left-out string is the shared Constants.Hidden.STRING instance itself, so an identity
        // check detects it.
        assertSame(Constants.Hidden.STRING, t.name);
        assertEquals(Constants.Hidden.STRING_SIZE, t.nameSize);
        m = MainThreadStartEvent.parseReduced(r);
        assertEquals(6, m.threadId);
        assertEquals(1, m.nameSize);
        assertEquals(99, m.timestamp);
        assertFalse(r.hasMore());
    }

    @Test
    void monitorsFullAndReduced() {
        // New monitor, type 3: object id 7, the identity hash as an int, then the class signature
        // string.
        out.put((byte) 3).putLong(7).putInt(0xcafe);
        string("Ljava/lang/Object;");
        // With the class signature left out, only object 8 and hash 42 follow.
        out.put((byte) 103).put((byte) NewMonitorEvent.FLAG_IGNORE_CLASS_SIGNATURE).putLong(8).putInt(42);
        // With the identity hash left out, object 9 is followed directly by the signature string.
        out.put((byte) 103).put((byte) NewMonitorEvent.FLAG_IGNORE_IDENTITY_HASH).putLong(9);
        string("[I");
        ByteBufferReader r = reader();

        NewMonitorEvent n = NewMonitorEvent.parse(r);
        assertEquals(7, n.objectId);
        assertEquals(0xcafe, n.identityHash);
        assertEquals("Ljava/lang/Object;", new String(n.classSignature, StandardCharsets.UTF_8));
        n = NewMonitorEvent.parseReduced(r);
        assertEquals(42, n.identityHash);
        assertSame(Constants.Hidden.STRING, n.classSignature);
        n = NewMonitorEvent.parseReduced(r);
        assertEquals(9, n.objectId);
        assertEquals(Constants.Hidden.IDENTITY_HASH, n.identityHash);
        assertEquals("[I", new String(n.classSignature, StandardCharsets.UTF_8));
        assertFalse(r.hasMore());
    }

    @Test
    void stacksFullAndReduced() {
        // New stack, type 4: stack id 11 and the frame count 2 as an int. Each frame then gives
        // its location, method name, method signature and class signature.
        out.put((byte) 4).putLong(11).putInt(2);
        out.putLong(3);
        string("run");
        string("()V");
        string("LWorker;");
        out.putLong(0);
        string("main");
        string("([Ljava/lang/String;)V");
        string("LMain;");
        // This reduced stack leaves out location and signature, so each frame keeps only its name
        // and class signature.
        out.put((byte) 104).put((byte) (NewStackEvent.FLAG_IGNORE_LOCATION | NewStackEvent.FLAG_IGNORE_SIGNATURE))
                .putLong(12).putInt(1);
        string("lock");
        string("LFoo;");
        ByteBufferReader r = reader();

        NewStackEvent s = NewStackEvent.parse(r);
        assertEquals(11, s.stackId);
        assertEquals(2, s.frameCount);
        assertArrayEquals(new long[] {3, 0}, s.locations);
        assertEquals("main", new String(s.names[1], StandardCharsets.UTF_8));
        assertEquals("([Ljava/lang/String;)V", new String(s.signatures[1], StandardCharsets.UTF_8));
        assertEquals("LWorker;", new String(s.classSignatures[0], StandardCharsets.UTF_8));
        s = NewStackEvent.parseReduced(r);
        assertEquals(12, s.stackId);
        assertEquals(Constants.Hidden.LOCATION, s.locations[0]);
        assertEquals("lock", new String(s.names[0], StandardCharsets.UTF_8));
        assertSame(Constants.Hidden.STRING, s.signatures[0]);
        assertEquals("LFoo;", new String(s.classSignatures[0], StandardCharsets.UTF_8));
        assertFalse(r.hasMore());
    }

    @Test
    void markerWithEmptyName() {
        // A zero length must yield an empty name array, and the next marker record follows
        // straight after.
        out.put((byte) 5).putLong(77).putShort((short) 0);
        out.put((byte) 5).putLong(78);
        string("phase 2");
        ByteBufferReader r = reader();
        MarkerEvent m = MarkerEvent.parse(r);
        assertEquals(77, m.timestamp);
        assertEquals(0, m.nameSize);
        assertEquals(0, m.name.length);
        assertEquals("phase 2", new String(MarkerEvent.parse(r).name, StandardCharsets.UTF_8));
    }
}
