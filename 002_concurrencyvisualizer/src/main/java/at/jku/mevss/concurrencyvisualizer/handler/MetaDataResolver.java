package at.jku.mevss.concurrencyvisualizer.handler;

import java.util.HashMap;
import java.util.Map;

import sun.evtracing.parser.metadata.JavaClass;
import sun.evtracing.parser.metadata.JavaStack;
import sun.evtracing.parser.metadata.JavaThread;
import sun.evtracing.processing.statistics.metadata.Group;
import sun.evtracing.processing.statistics.metadata.JavaObjectStack;

/**
 * Maps trace identifiers to parsed metadata. The ids 0 and -1 are reserved for UNKNOWN and HIDDEN,
 * and link methods never store them.
 */
public class MetaDataResolver {

    private final HashMap<Long, JavaThread> threads = new HashMap<>();
    private final HashMap<Long, JavaObjectStack> objectStacks = new HashMap<>();
    private final Map<String, JavaClass> javaClasses = new HashMap<>();
    private final Map<Long, JavaStack> stacks = new HashMap<>();
    private final Map<Long, Map<Integer, JavaStack>> lockSiteStacks = new HashMap<>();

    private long classIdCounter = 0;

    /**
     * Any id not listed fails the assertion when assertions are enabled, and otherwise yields
     * null.
     */
    public Group resolveGroup(int groupId) {
        switch (groupId) {
            case -1:
                return Group.Hidden;
            case 1:
                return Group.Monitors;
            case 2:
                return Group.JavaUtilConcurrent;
        }
        assert (false) : "unknown group identifier";
        return null;
    }

    public void linkThread(long threadId, JavaThread thread) {
        assert ((threadId != 0) && (threadId != -1));
        assert !threads.containsKey(threadId);
        threads.put(threadId, thread);
    }

    public JavaThread resolveThread(long threadId) {
        if (threadId == 0) {
            return JavaThread.UNKNOWN;
        }
        if (threadId == -1) {
            return JavaThread.HIDDEN;
        }
        // Returns null for an id that was never linked.
        return threads.get(threadId);
    }

    public void linkObjectStack(long objectId, JavaObjectStack objectStack) {
        assert objectId != -1;
        assert !objectStacks.containsKey(objectId);
        objectStacks.put(objectId, objectStack);
    }

    public JavaObjectStack resolveObjectStack(long objectId) {
        if (objectId == -1) {
            return JavaObjectStack.HIDDEN;
        }
        return objectStacks.get(objectId);
    }

    public JavaClass getOrAddJavaClass(String classSignature) {
        JavaClass javaClass = javaClasses.get(classSignature);
        if (javaClass == null) {
            // Ids are handed out from 0 in first-seen order, and a repeated signature reuses its
            // existing instance.
            javaClass = new JavaClass(classIdCounter++);
            long classLoader = 12345L; // TODO extract classloader
            javaClass.set(classLoader, classSignature);
            javaClasses.put(classSignature, javaClass);
        }
        return javaClass;
    }

    public void linkStack(long stackId, JavaStack stack) {
        assert stackId != 0 && stackId != -1;
        assert !stacks.containsKey(stackId);
        stacks.put(stackId, stack);
    }

    public JavaStack resolveStack(long stackId) {
        if (stackId == 0) {
            return JavaStack.UNKNOWN;
        }
        if (stackId == -1) {
            return JavaStack.HIDDEN;
        }
        return stacks.get(stackId);
    }

    public void linkLockSiteStack(long fullStackId, int depth, JavaStack lockSiteStack) {
        // Unlike linkStack, linking the same full stack and depth again silently replaces the
        // earlier stack.
        assert fullStackId != 0 && fullStackId != -1 && depth != -2;

        Map<Integer, JavaStack> depthStacks = lockSiteStacks.get(fullStackId);
        if (depthStacks == null) {
            depthStacks = new HashMap<>();
            lockSiteStacks.put(fullStackId, depthStacks);
        }
        depthStacks.put(depth, lockSiteStack);
    }

    public JavaStack resolveLockSiteStack(long fullStackId, int depth) {
        // Hidden is checked first, so an id of -1 with a depth of -1 gives HIDDEN, and an id of 0
        // with a depth of -2 also gives HIDDEN.
        if (fullStackId == -1 || depth == -2) { // todo: entry & native methods?
            return JavaStack.HIDDEN;
        }
        if (fullStackId == 0 || depth == -1) {
            return JavaStack.UNKNOWN;
        }
        // Returns null when either the full stack or that depth was never linked.
        return lockSiteStacks.containsKey(fullStackId) ? lockSiteStacks.get(fullStackId).get(depth) : null;
    }
}
