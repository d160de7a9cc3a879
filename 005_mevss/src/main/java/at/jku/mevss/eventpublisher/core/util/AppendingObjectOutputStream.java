package at.jku.mevss.eventpublisher.core.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * An object stream that writes no stream header, for writing on after another ObjectOutputStream
 * has already written one to the same connection.
 */
public class AppendingObjectOutputStream extends ObjectOutputStream {

    public AppendingObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }

    @Override
    protected void writeStreamHeader() throws IOException {
        // the peer has read the header already; a reset marker keeps its handle table in step
        reset();
    }
}
