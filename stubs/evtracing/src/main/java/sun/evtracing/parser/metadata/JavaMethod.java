/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.parser.metadata;

/**
 * A method of a class, with its JVM descriptor. The special methods stand for stacks that are not
 * set, unknown, uncontended, held by readers or hidden by a duration filter.
 */
public class JavaMethod {
    public static final JavaMethod MISSING = special("(missing)");
    public static final JavaMethod UNKNOWN = special("(unknown)");
    public static final JavaMethod UNCONTENDED = special("(uncontended)");
    public static final JavaMethod READERS = special("(readers)");
    public static final JavaMethod HIDDEN = special("(hidden)");

    private final long id;
    private JavaClass clazz;
    private String name;
    private String signature;
    private boolean special;

    public JavaMethod(long id) {
        this.id = id;
    }

    private static JavaMethod special(String label) {
        JavaMethod m = new JavaMethod(-1L);
        m.name = label;
        m.special = true;
        return m;
    }

    public void set(JavaClass clazz, String name, String signature) {
        this.clazz = clazz;
        this.name = name;
        this.signature = signature;
    }

    public long id() {
        return id;
    }

    public boolean isSpecial() {
        return special;
    }

    public String name() {
        return name;
    }

    String signature() {
        return signature;
    }

    public JavaClass clazz() {
        return clazz;
    }

    /**
     * pkg.Class.method(ParamType, ...); a native frame is its name alone.
     */
    public String prettyDescriptor(boolean withReturnType) {
        if (special || clazz == null || clazz == JavaClass.NATIVE) {
            return String.valueOf(name);
        }
        return clazz.prettyName(false) + "." + name + "(" + String.join(", ", parameters()) + ")";
    }

    private java.util.List<String> parameters() {
        java.util.List<String> params = new java.util.ArrayList<>();
        String s = signature == null ? "" : signature;
        int end = s.indexOf(')');
        int i = s.startsWith("(") ? 1 : end;
        while (i >= 0 && i < end) {
            int start = i;
            while (s.charAt(i) == '[') {
                i++;
            }
            if (s.charAt(i) == 'L') {
                int semicolon = s.indexOf(';', i);
                i = semicolon < 0 ? end : semicolon + 1;
            } else {
                i++;
            }
            params.add(JavaClass.pretty(s.substring(start, Math.min(i, end))));
        }
        return params;
    }

    @Override
    public String toString() {
        return prettyDescriptor(false);
    }
}
