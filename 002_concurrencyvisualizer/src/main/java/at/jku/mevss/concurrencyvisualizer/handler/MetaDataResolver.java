/*
 * Translates numeric trace identifiers into thread, object-stack, class and stack metadata. Each
 * link method registers an object under an identifier and asserts that the identifier is neither
 * reserved nor already taken. The matching resolve method returns a shared UNKNOWN or HIDDEN
 * constant for reserved identifiers without touching the maps, and otherwise gives whatever was
 * linked, or null if nothing was. Identifiers must therefore be linked before they are resolved.
 * Classes work differently: they are created on first request and then reused by signature.
 */
package at.jku.mevss.concurrencyvisualizer.handler;

import at.jku.mevss.lockcontention.data.output.Constants;

import java.util.HashMap;
import java.util.Map;

import sun.evtracing.parser.metadata.JavaClass;
import sun.evtracing.parser.metadata.JavaStack;
import sun.evtracing.parser.metadata.JavaThread;
import sun.evtracing.processing.statistics.metadata.Group;
import sun.evtracing.processing.statistics.metadata.JavaObjectStack;

public class MetaDataResolver {

    private final HashMap<Long, JavaThread> threads = new HashMap<>();
    private final HashMap<Long, JavaObjectStack> objectStacks = new HashMap<>();
    private final Map<String, JavaClass> javaClasses = new HashMap<>();
    private final Map<Long, JavaStack> stacks = new HashMap<>();
    /**
     * Two-level lookup from full stack id, then depth within that stack, to the stack recorded for
     * the lock site at that depth.
     */
    private final Map<Long, Map<Integer, JavaStack>> lockSiteStacks = new HashMap<>();

    /**
     * Next id for a newly created JavaClass; it is incremented once per distinct signature, so ids
     * start at 0 and follow first-request order.
     */
    private long classIdCounter = 0;

    public Group resolveGroup(int groupId) {
        switch (groupId) {
            case Constants.Hidden.GROUP:
                return Group.Hidden;
            case Constants.Group.MONITORS:
                return Group.Monitors;
            case Constants.Group.JAVA_UTIL_CONCURRENT:
                return Group.JavaUtilConcurrent;
        }
        // An unrecognized id fails here when assertions are enabled, and otherwise falls through
        // to return null.
        assert (false) : "unknown group identifier";
        return null;
    }

    public void linkThread(long threadId, JavaThread thread) {
        assert ((threadId != Constants.Unknown.THREAD) && (threadId != Constants.Hidden.THREAD));
        assert !threads.containsKey(threadId);
        threads.put(threadId, thread);
    }

    public JavaThread resolveThread(long threadId) {
        if (threadId == Constants.Unknown.THREAD) {
            return JavaThread.UNKNOWN;
        }
        if (threadId == Constants.Hidden.THREAD) {
            return JavaThread.HIDDEN;
        }
        return threads.get(threadId);
    }

    public void linkObjectStack(long objectId, JavaObjectStack objectStack) {
        assert objectId != Constants.Hidden.OBJECT;
        assert !objectStacks.containsKey(objectId);
        objectStacks.put(objectId, objectStack);
    }

    public JavaObjectStack resolveObjectStack(long objectId) {
        if (objectId == Constants.Hidden.OBJECT) {
            return JavaObjectStack.HIDDEN;
        }
        return objectStacks.get(objectId);
    }

    /**
     * Repeated calls with one signature return the same JavaClass; e.g. signatures A, B, A yield
     * ids 0, 1, 0.
     */
    public JavaClass getOrAddJavaClass(String classSignature) {
        JavaClass javaClass = javaClasses.get(classSignature);
        if (javaClass == null) {
            javaClass = new JavaClass(classIdCounter++);
            long classLoader = 12345L; // TODO extract classloader
            javaClass.set(classLoader, classSignature);
            javaClasses.put(classSignature, javaClass);
        }
        return javaClass;
    }

    public void linkStack(long stackId, JavaStack stack) {
        assert stackId != Constants.Unknown.STACK && stackId != Constants.Hidden.STACK;
        assert !stacks.containsKey(stackId);
        stacks.put(stackId, stack);
    }

    public JavaStack resolveStack(long stackId) {
        if (stackId == Constants.Unknown.STACK) {
            return JavaStack.UNKNOWN;
        }
        if (stackId == Constants.Hidden.STACK) {
            return JavaStack.HIDDEN;
        }
        return stacks.get(stackId);
    }

    public void linkLockSiteStack(long fullStackId, int depth, JavaStack lockSiteStack) {
        assert fullStackId != Constants.Unknown.STACK && fullStackId != Constants.Hidden.STACK && depth != Constants.Hidden.STACK_DEPTH;

        // The per-stack depth map is created lazily; a second call with the same full stack id and
        // depth replaces the earlier stack rather than asserting.
        Map<Integer, JavaStack> depthStacks = lockSiteStacks.get(fullStackId);
        if (depthStacks == null) {
            depthStacks = new HashMap<>();
            lockSiteStacks.put(fullStackId, depthStacks);
        }
        depthStacks.put(depth, lockSiteStack);
    }

    public JavaStack resolveLockSiteStack(long fullStackId, int depth) {
        // Hidden is checked before unknown, so a hidden full stack id paired with an unknown depth
        // resolves to HIDDEN.
        if (fullStackId == Constants.Hidden.STACK || depth == Constants.Hidden.STACK_DEPTH) { // todo: entry & native methods?
            return JavaStack.HIDDEN;
        }
        if (fullStackId == Constants.Unknown.STACK || depth == Constants.Unknown.STACK_DEPTH) {
            return JavaStack.UNKNOWN;
        }
        // Yields null both when the full stack id was never linked and when it was linked only at
        // other depths.
        return lockSiteStacks.containsKey(fullStackId) ? lockSiteStacks.get(fullStackId).get(depth) : null;
    }
}
