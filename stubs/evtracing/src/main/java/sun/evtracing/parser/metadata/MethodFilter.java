/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.parser.metadata;

import java.util.regex.Pattern;

/**
 * A blacklist of methods: a Java method matches when a pattern matches its dotted
 * pkg.Class.method name as a whole, a native frame when one matches its name.
 */
public class MethodFilter {
    private final Pattern[] patterns;

    public MethodFilter(Pattern[] patterns) {
        this.patterns = patterns;
    }

    public boolean matches(JavaMethod method) {
        if (method.isSpecial() || method.clazz() == null) {
            return false;
        }
        String name = method.clazz() == JavaClass.NATIVE
                ? method.name()
                : method.clazz().prettyName(false) + "." + method.name();
        for (Pattern p : patterns) {
            if (p.matcher(name).matches()) {
                return true;
            }
        }
        return false;
    }
}
