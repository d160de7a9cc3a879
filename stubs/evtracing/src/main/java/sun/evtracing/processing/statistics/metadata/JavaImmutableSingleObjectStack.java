/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics.metadata;

public class JavaImmutableSingleObjectStack extends JavaObjectStack {

    public JavaImmutableSingleObjectStack(JavaObject object) {
        super(new JavaObject[] {object});
    }
}
