/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects what the analysers found inconsistent in a trace, to be printed once at its end.
 */
public class Sanity {
    private static final List<String> warnings = new ArrayList<>();

    public static synchronized void warn(String warning) {
        warnings.add(warning);
    }

    public static synchronized void printCollectedWarnings() {
        for (String w : warnings) {
            System.err.println("trace warning: " + w);
        }
        warnings.clear();
    }
}
