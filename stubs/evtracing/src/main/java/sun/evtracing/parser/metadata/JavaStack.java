/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.parser.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import sun.evtracing.parser.StackFrameKind;
import sun.evtracing.processing.MetadataStore;

/**
 * A call stack, frame 0 being the top (the executing method) and the last frame the entry method.
 * A stack is set once its frames are filled or assigned; the sentinels count as set.
 */
public class JavaStack implements Iterable<JavaStackFrame> {
    public static final JavaStack UNKNOWN = special("(unknown)");
    public static final JavaStack HIDDEN = special("(hidden)");
    public static final JavaStack UNCONTENDED = special("(uncontended)");
    public static final JavaStack READERS = special("(readers)");

    private List<JavaStackFrame> frames = Collections.emptyList();
    private boolean set;
    private final int ownedMonitorStackDepth;
    private String label;

    public JavaStack() {
        this(0);
    }

    /**
     * A lock-site stack: assign() keeps the frames from the one that locked the monitor, which lies
     * ownedMonitorStackDepth frames below the top, down to the entry method.
     */
    public JavaStack(int ownedMonitorStackDepth) {
        this.ownedMonitorStackDepth = ownedMonitorStackDepth;
    }

    private static JavaStack special(String label) {
        JavaStack s = new JavaStack();
        s.set = true;
        s.label = label;
        return s;
    }

    public void fill(StackFrameKind[] kinds, long[] methodIds, int[] bcis, MetadataStore store) {
        List<JavaStackFrame> list = new ArrayList<>(methodIds.length);
        for (int i = 0; i < methodIds.length; i++) {
            list.add(new JavaStackFrame(kinds[i], store.getOrAddMethod(methodIds[i]), bcis[i]));
        }
        frames = Collections.unmodifiableList(list);
        set = true;
    }

    public void assign(JavaStack fullStack) {
        int from = Math.min(Math.max(ownedMonitorStackDepth, 0), fullStack.frames.size());
        frames = fullStack.frames.subList(from, fullStack.frames.size());
        set = fullStack.set;
    }

    public boolean isSet() {
        return set;
    }

    public int frameCount() {
        return frames.size();
    }

    String label() {
        return label;
    }

    JavaStackFrame frame(int i) {
        return frames.get(i);
    }

    @Override
    public ListIterator<JavaStackFrame> iterator() {
        return frames.listIterator();
    }

    public ListIterator<JavaStackFrame> lastIterator() {
        return frames.listIterator(frames.size());
    }

    @Override
    public String toString() {
        return label != null ? label : frames.toString();
    }
}
