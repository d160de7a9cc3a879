/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics.aggregator;

import sun.evtracing.parser.metadata.JavaMethod;
import sun.evtracing.parser.metadata.JavaStack;
import sun.evtracing.parser.metadata.JavaThread;
import sun.evtracing.parser.metadata.MethodFilter;
import sun.evtracing.processing.statistics.metadata.Group;
import sun.evtracing.processing.statistics.metadata.JavaClassStack;
import sun.evtracing.processing.statistics.metadata.JavaObjectStack;

/**
 * Visits a child key of an aggregator, by the kind of drill-down the aggregator does.
 */
public interface AggregatorVisitor<T> {
    T visitBlocker(JavaObjectStack blocker);

    T visitBlockerClass(JavaClassStack blockerClass);

    T visitContendingMethod(JavaMethod method);

    T visitOwnerMethod(JavaMethod method);

    T visitOwnerCurrentTopMethod(JavaMethod method);

    T visitContendingSite(JavaStack site, MethodFilter filter);

    T visitOwnerSite(JavaStack site, MethodFilter filter);

    T visitOwnerCurrentCallChain(JavaStack site, MethodFilter filter);

    T visitContendingThread(JavaThread thread);

    T visitOwnerThread(JavaThread thread);

    T visitGroup(Group group);
}
