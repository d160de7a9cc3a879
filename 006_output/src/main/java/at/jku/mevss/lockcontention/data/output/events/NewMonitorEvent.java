/*
 * Decodes a record that introduces a monitor object: its id, identity hash and class signature
 * bytes. parse reads all three. parseReduced reads a flag byte first and substitutes
 * Constants.Hidden values for any field whose bit is set.
 */
package at.jku.mevss.lockcontention.data.output.events;

import at.jku.mevss.lockcontention.data.output.ByteBufferReader;
import at.jku.mevss.lockcontention.data.output.Constants;

public class NewMonitorEvent {
    /**
     * A set bit means the field is absent from the stream. The object id has no flag and is always
     * read.
     */
    public static final int FLAG_IGNORE_IDENTITY_HASH = 0x01;
    public static final int FLAG_IGNORE_CLASS_SIGNATURE = 0x02;

    public final long objectId;
    public final int identityHash;
    public final int classSignatureSize;
    public final byte[] classSignature;

    public static NewMonitorEvent parse(ByteBufferReader reader) {
        int eventType = reader.readUnsignedByte();
        assert eventType == Constants.EventType.NEW_MONITOR_EVENT;

        long objectId = reader.readLong();
        int identityHash = reader.readInt();
        int classSignatureSize = reader.readUnsignedShort();
        byte[] classSignature = reader.readBytes(classSignatureSize);

        return new NewMonitorEvent(objectId, identityHash, classSignatureSize, classSignature);
    }

    public static NewMonitorEvent parseReduced(ByteBufferReader reader) {
        int eventType = reader.readUnsignedByte();
        assert eventType == Constants.EventType.REDUCED_NEW_MONITOR_EVENT;

        int flags = reader.readUnsignedByte();

        long objectId = reader.readLong();
        int identityHash = Constants.Hidden.IDENTITY_HASH;
        int classSignatureSize = Constants.Hidden.STRING_SIZE;
        // A hidden signature is size 0 with the empty Hidden.STRING array, so callers see the same
        // shape as an empty signature.
        byte[] classSignature = Constants.Hidden.STRING;

        if ((flags & FLAG_IGNORE_IDENTITY_HASH) == 0) {
            identityHash = reader.readInt();
        }
        // The length and the bytes are skipped together. For example, flags 0x01 give identity
        // hash -1 but still read the 2-byte length and the signature.
        if ((flags & FLAG_IGNORE_CLASS_SIGNATURE) == 0) {
            classSignatureSize = reader.readUnsignedShort();
            classSignature = reader.readBytes(classSignatureSize);
        }

        return new NewMonitorEvent(objectId, identityHash, classSignatureSize, classSignature);
    }

    private NewMonitorEvent(long objectId, int identityHash, int classSignatureSize, byte[] classSignature) {
        this.objectId = objectId;
        this.identityHash = identityHash;
        this.classSignatureSize = classSignatureSize;
        this.classSignature = classSignature;
    }
}
