/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics.metadata;

import sun.evtracing.parser.metadata.JavaClass;

/**
 * The classes of a blocker's objects, in the same order.
 */
public class JavaClassStack {
    public static final JavaClassStack HIDDEN = new JavaClassStack(new JavaClass[0]);

    private final JavaClass[] classes;

    public JavaClassStack(JavaClass[] classes) {
        this.classes = classes;
    }

    public static JavaClassStack of(JavaObjectStack blocker) {
        if (blocker == JavaObjectStack.HIDDEN) {
            return HIDDEN;
        }
        JavaObject[] objects = blocker.objects();
        JavaClass[] classes = new JavaClass[objects.length];
        for (int i = 0; i < objects.length; i++) {
            classes[i] = objects[i].clazz();
        }
        return new JavaClassStack(classes);
    }

    public JavaClass[] classes() {
        return classes.clone();
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(classes);
    }
}
