/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.parser.metadata;

import java.util.Comparator;

/**
 * Orders methods by content: class, name and descriptor. The special methods differ by their
 * labels.
 */
public class JavaMethodDeepComparator implements Comparator<JavaMethod> {
    public static final JavaMethodDeepComparator INSTANCE = new JavaMethodDeepComparator();

    private static final Comparator<String> STRINGS = Comparator.nullsFirst(Comparator.naturalOrder());

    @Override
    public int compare(JavaMethod a, JavaMethod b) {
        if (a == b) {
            return 0;
        }
        if (a == null || b == null) {
            return a == null ? -1 : 1;
        }
        int c = Boolean.compare(a.isSpecial(), b.isSpecial());
        if (c == 0) {
            c = JavaClassDeepComparator.INSTANCE.compare(a.clazz(), b.clazz());
        }
        if (c == 0) {
            c = STRINGS.compare(a.name(), b.name());
        }
        return c != 0 ? c : STRINGS.compare(a.signature(), b.signature());
    }
}
