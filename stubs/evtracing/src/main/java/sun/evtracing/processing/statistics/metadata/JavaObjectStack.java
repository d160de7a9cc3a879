/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics.metadata;

/**
 * The objects a thread was blocked on, the first being the top.
 */
public class JavaObjectStack {
    public static final JavaObjectStack HIDDEN = new JavaObjectStack(new JavaObject[0]);

    private final JavaObject[] objects;

    public JavaObjectStack(JavaObject[] objects) {
        this.objects = objects;
    }

    public JavaObject[] objects() {
        return objects.clone();
    }

    public JavaObject top() {
        return objects[0];
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(objects);
    }
}
