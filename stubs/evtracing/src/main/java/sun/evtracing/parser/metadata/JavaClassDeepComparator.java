/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.parser.metadata;

import java.util.Comparator;

/**
 * Orders classes by content (name, then class loader), so separately created classes of the same
 * name compare equal.
 */
public class JavaClassDeepComparator implements Comparator<JavaClass> {
    public static final JavaClassDeepComparator INSTANCE = new JavaClassDeepComparator();

    @Override
    public int compare(JavaClass a, JavaClass b) {
        if (a == b) {
            return 0;
        }
        if (a == null || b == null) {
            return a == null ? -1 : 1;
        }
        int c = Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(a.name(), b.name());
        return c != 0 ? c : Long.compare(a.classLoader(), b.classLoader());
    }
}
