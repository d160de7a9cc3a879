/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.parser.metadata;

/**
 * A class, named in internal form with slashes (java/lang/Object) or as an array descriptor ([I).
 */
public class JavaClass {
    public static final JavaClass UNKNOWN = special("(unknown)");
    public static final JavaClass UNCONTENDED = special("(uncontended)");
    public static final JavaClass NATIVE = special("(native)");

    private final long id;
    private long classLoader;
    private String name;

    public JavaClass(long id) {
        this.id = id;
    }

    private static JavaClass special(String label) {
        JavaClass c = new JavaClass(-1L);
        c.set(-1L, label);
        return c;
    }

    public void set(long classLoader, String name) {
        this.classLoader = classLoader;
        this.name = name;
    }

    public long id() {
        return id;
    }

    long classLoader() {
        return classLoader;
    }

    String name() {
        return name;
    }

    /**
     * The dotted binary name, e.g. java.lang.Object or java.util.Map$Entry; arrays as int[].
     */
    public String prettyName(boolean qualifiedArrays) {
        return pretty(name == null ? "" : name);
    }

    static String pretty(String internal) {
        int dims = 0;
        while (dims < internal.length() && internal.charAt(dims) == '[') {
            dims++;
        }
        String element = internal.substring(dims);
        if (dims > 0) {
            element = element.startsWith("L") && element.endsWith(";")
                    ? element.substring(1, element.length() - 1)
                    : primitive(element);
        }
        return element.replace('/', '.') + "[]".repeat(dims);
    }

    static String primitive(String code) {
        switch (code) {
            case "Z": return "boolean";
            case "B": return "byte";
            case "C": return "char";
            case "S": return "short";
            case "I": return "int";
            case "J": return "long";
            case "F": return "float";
            case "D": return "double";
            case "V": return "void";
            default: return code;
        }
    }

    @Override
    public String toString() {
        return prettyName(false);
    }
}
