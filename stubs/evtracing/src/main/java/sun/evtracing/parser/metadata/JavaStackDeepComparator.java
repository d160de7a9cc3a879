/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.parser.metadata;

import java.util.Comparator;

/**
 * Orders stacks by content, frame by frame with the method comparator; the sentinels differ by
 * their labels.
 */
public class JavaStackDeepComparator implements Comparator<JavaStack> {
    public static final JavaStackDeepComparator INSTANCE = new JavaStackDeepComparator();

    @Override
    public int compare(JavaStack a, JavaStack b) {
        if (a == b) {
            return 0;
        }
        if (a == null || b == null) {
            return a == null ? -1 : 1;
        }
        int c = Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(a.label(), b.label());
        if (c == 0) {
            c = Boolean.compare(a.isSet(), b.isSet());
        }
        if (c == 0) {
            c = Integer.compare(a.frameCount(), b.frameCount());
        }
        for (int i = 0; c == 0 && i < a.frameCount(); i++) {
            c = JavaMethodDeepComparator.INSTANCE.compare(a.frame(i).method(), b.frame(i).method());
        }
        return c;
    }
}
