/*
 * Decodes a record that defines a stack trace under an id: a frame count, then for each frame a
 * location and three length-prefixed byte strings (name, signature, class signature). The results
 * go into parallel arrays indexed by frame. parseReduced reads one flag byte that applies to all
 * frames, leaves the marked fields out of each frame and fills them with Constants.Hidden values.
 */
package at.jku.mevss.lockcontention.data.output.events;

import at.jku.mevss.lockcontention.data.output.ByteBufferReader;
import at.jku.mevss.lockcontention.data.output.Constants;

public class NewStackEvent {
    /**
     * One flag byte covers all frames, so a set bit removes that field from every frame, not from
     * a single one.
     */
    public static final int FLAG_IGNORE_LOCATION = 0x01;
    public static final int FLAG_IGNORE_NAME = 0x02;
    public static final int FLAG_IGNORE_SIGNATURE = 0x04;
    public static final int FLAG_IGNORE_CLASS_SIGNATURE = 0x08;

    public final long stackId;
    public final int frameCount;
    /**
     * Each array has frameCount entries, and entry i of each array belongs to frame i. Each size
     * is the length prefix read for the matching byte string, or 0 when hidden.
     */
    public final long[] locations;
    public final int[] nameSizes;
    public final byte[][] names;
    public final int[] signatureSizes;
    public final byte[][] signatures;
    public final int[] classSignatureSizes;
    public final byte[][] classSignatures;

    public static NewStackEvent parse(ByteBufferReader reader) {
        int eventType = reader.readUnsignedByte();
        assert eventType == Constants.EventType.NEW_STACK_EVENT;

        long stackId = reader.readLong();
        // The count is a signed four-byte value. A negative count makes the array allocations
        // below throw NegativeArraySizeException, while zero gives empty arrays and no frame
        // reads.
        int frameCount = reader.readInt();

        long[] locations = new long[frameCount];
        int[] nameSizes = new int[frameCount];
        byte[][] names = new byte[frameCount][];
        int[] signatureSizes = new int[frameCount];
        byte[][] signatures = new byte[frameCount][];
        int[] classSignatureSizes = new int[frameCount];
        byte[][] classSignatures = new byte[frameCount][];

        // Each frame is an 8-byte location followed by three strings, each a 2-byte unsigned
        // length and that many bytes, so a frame with strings of 3, 5 and 7 bytes takes 8 + 6 + 15
        // = 29 bytes.
        for (int i = 0; i < frameCount; i++) {
            long location = reader.readLong();
            int nameSize = reader.readUnsignedShort();
            byte[] name = reader.readBytes(nameSize);
            int signatureSize = reader.readUnsignedShort();
            byte[] signature = reader.readBytes(signatureSize);
            int classSignatureSize = reader.readUnsignedShort();
            byte[] classSignature = reader.readBytes(classSignatureSize);

            locations[i] = location;
            nameSizes[i] = nameSize;
            names[i] = name;
            signatureSizes[i] = signatureSize;
            signatures[i] = signature;
            classSignatureSizes[i] = classSignatureSize;
            classSignatures[i] = classSignature;
        }

        return new NewStackEvent(stackId, frameCount, locations, nameSizes, names, signatureSizes, signatures,
                classSignatureSizes, classSignatures);
    }

    public static NewStackEvent parseReduced(ByteBufferReader reader) {
        int eventType = reader.readUnsignedByte();
        assert eventType == Constants.EventType.REDUCED_NEW_STACK_EVENT;

        int flags = reader.readUnsignedByte();

        long stackId = reader.readLong();
        // Stack id and frame count have no flag and are always present.
        int frameCount = reader.readInt();

        long[] locations = new long[frameCount];
        int[] nameSizes = new int[frameCount];
        byte[][] names = new byte[frameCount][];
        int[] signatureSizes = new int[frameCount];
        byte[][] signatures = new byte[frameCount][];
        int[] classSignatureSizes = new int[frameCount];
        byte[][] classSignatures = new byte[frameCount][];

        for (int i = 0; i < frameCount; i++) {
            // Defaults are set on each pass, and the same flags apply to every frame. For example,
            // flags 0x06 hide name and signature, so each frame reads only the location and class
            // signature (8 + 2 + n bytes) and stores size 0 with an empty array for the other two.
            long location = Constants.Hidden.LOCATION;
            int nameSize = Constants.Hidden.STRING_SIZE;
            byte[] name = Constants.Hidden.STRING;
            int signatureSize = Constants.Hidden.STRING_SIZE;
            byte[] signature = Constants.Hidden.STRING;
            int classSignatureSize = Constants.Hidden.STRING_SIZE;
            byte[] classSignature = Constants.Hidden.STRING;

            if ((flags & FLAG_IGNORE_LOCATION) == 0) {
                location = reader.readLong();
            }
            if ((flags & FLAG_IGNORE_NAME) == 0) {
                nameSize = reader.readUnsignedShort();
                name = reader.readBytes(nameSize);
            }
            if ((flags & FLAG_IGNORE_SIGNATURE) == 0) {
                signatureSize = reader.readUnsignedShort();
                signature = reader.readBytes(signatureSize);
            }
            if ((flags & FLAG_IGNORE_CLASS_SIGNATURE) == 0) {
                classSignatureSize = reader.readUnsignedShort();
                classSignature = reader.readBytes(classSignatureSize);
            }

            locations[i] = location;
            nameSizes[i] = nameSize;
            names[i] = name;
            signatureSizes[i] = signatureSize;
            signatures[i] = signature;
            classSignatureSizes[i] = classSignatureSize;
            classSignatures[i] = classSignature;
        }

        return new NewStackEvent(stackId, frameCount, locations, nameSizes, names, signatureSizes, signatures,
                classSignatureSizes, classSignatures);
    }

    private NewStackEvent(long stackId, int frameCount, long[] locations, int[] nameSizes, byte[][] names,
                          int[] signatureSizes, byte[][] signatures, int[] classSignatureSizes,
                          byte[][] classSignatures) {
        this.stackId = stackId;
        this.frameCount = frameCount;
        this.locations = locations;
        this.nameSizes = nameSizes;
        this.names = names;
        this.signatureSizes = signatureSizes;
        this.signatures = signatures;
        this.classSignatureSizes = classSignatureSizes;
        this.classSignatures = classSignatures;
    }
}
