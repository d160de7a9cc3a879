/*
 * Fixes the stream's identity: a magic number, format version 3, a compression flag bit and
 * little-endian byte order.
 */
package at.jku.mevss.lockcontention.data.output;

import java.nio.ByteOrder;

public class ContentionDataFormat {
    public static final int MAGIC = 0xcdfc0de;
    public static final int VERSION = 3;

    public static final int FLAG_COMPRESSED = 0x1;

    public static final ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;
}
