/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing;

public interface ProgressCallback {
    /**
     * The raw input bytes read so far.
     */
    void totalInputBytesRead(long bytesRead);

    void bufferRead();

    void eventRead();
}
