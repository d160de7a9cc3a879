/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.parser.metadata;

public class JavaThread {
    public static final JavaThread UNKNOWN = special(0L, "(unknown)");
    public static final JavaThread HIDDEN = special(-1L, "(hidden)");
    public static final JavaThread READERS = special(0L, "(readers)");
    public static final JavaThread UNCONTENDED = special(0L, "(uncontended)");

    private final long threadId;
    private String name = "";

    public JavaThread(long threadId) {
        this.threadId = threadId;
    }

    private static JavaThread special(long id, String label) {
        JavaThread t = new JavaThread(id);
        t.name = label;
        return t;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String name() {
        return name;
    }

    public long threadId() {
        return threadId;
    }

    /**
     * The id the trace events name the thread by.
     */
    public long identifier() {
        return threadId;
    }

    @Override
    public String toString() {
        return name + " (ID " + threadId + ")";
    }
}
