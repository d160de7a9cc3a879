/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics.metadata;

import sun.evtracing.parser.metadata.JavaClass;

public class JavaObject {
    public static final JavaObject UNKNOWN = new JavaObject(0, JavaClass.UNKNOWN);
    public static final JavaObject UNCONTENDED = new JavaObject(0, JavaClass.UNCONTENDED);

    private final int identityHash;
    private final JavaClass clazz;

    private JavaObject(int identityHash, JavaClass clazz) {
        this.identityHash = identityHash;
        this.clazz = clazz;
    }

    public static JavaObject get(int identityHash, JavaClass clazz) {
        return new JavaObject(identityHash, clazz);
    }

    public int identityHash() {
        return identityHash;
    }

    public JavaClass clazz() {
        return clazz;
    }

    /**
     * The class name, then " @" and the identity hash in hex, e.g. java.lang.Object @1b6d3586.
     */
    @Override
    public String toString() {
        return clazz + " @" + Integer.toHexString(identityHash);
    }
}
