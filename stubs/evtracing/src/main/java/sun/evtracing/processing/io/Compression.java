/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.io;

import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import net.jpountz.lz4.LZ4FrameInputStream;

/**
 * LZ4 frame format (as the lz4 tool writes it), handed on to lz4-java.
 */
public class Compression {

    public static boolean isSupported() {
        try {
            Class.forName("net.jpountz.lz4.LZ4FrameInputStream");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    public static ReadableByteChannel createDecompressingChannel(ReadableByteChannel channel) throws IOException {
        return Channels.newChannel(new LZ4FrameInputStream(Channels.newInputStream(channel)));
    }
}
