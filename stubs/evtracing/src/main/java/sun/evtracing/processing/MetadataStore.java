/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing;

import java.util.HashMap;
import java.util.Map;

import sun.evtracing.parser.metadata.JavaMethod;

/**
 * Methods by id, each created on first request and filled in later with JavaMethod.set.
 */
public class MetadataStore {
    private final Map<Long, JavaMethod> methods = new HashMap<>();

    public JavaMethod getOrAddMethod(long id) {
        return methods.computeIfAbsent(id, JavaMethod::new);
    }
}
