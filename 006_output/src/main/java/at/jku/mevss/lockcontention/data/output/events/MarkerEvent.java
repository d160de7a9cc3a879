/*
 * Reads a marker record: type byte, eight-byte timestamp, then a name given as an unsigned 16-bit
 * length and that many bytes. There is no reduced form.
 */
package at.jku.mevss.lockcontention.data.output.events;

import at.jku.mevss.lockcontention.data.output.ByteBufferReader;
import at.jku.mevss.lockcontention.data.output.Constants;

public class MarkerEvent {
    public final long timestamp;
    public final int nameSize;
    public final byte[] name;

    public static MarkerEvent parse(ByteBufferReader reader) {
        int eventType = reader.readUnsignedByte();
        assert eventType == Constants.EventType.MARKER_EVENT;

        long timestamp = reader.readLong();
        // The length is unsigned, so a name is 0 to 65535 bytes long.
        int nameSize = reader.readUnsignedShort();
        byte[] name = reader.readBytes(nameSize);

        return new MarkerEvent(timestamp, nameSize, name);
    }

    private MarkerEvent(long timestamp, int nameSize, byte[] name) {
        this.timestamp = timestamp;
        this.nameSize = nameSize;
        this.name = name;
    }
}
