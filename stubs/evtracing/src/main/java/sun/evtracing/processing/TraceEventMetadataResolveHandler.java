/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing;

import java.util.HashMap;
import java.util.Map;

import sun.evtracing.parser.StackFrameKind;
import sun.evtracing.parser.TraceEvent;
import sun.evtracing.parser.metadata.JavaClass;
import sun.evtracing.parser.metadata.JavaStack;
import sun.evtracing.parser.metadata.JavaThread;
import sun.evtracing.processing.statistics.metadata.JavaObject;

/**
 * Takes the metadata records and resolves the ids in each event into JavaThread, JavaStack and
 * JavaObject before handing it on. A thread is created on its first mention; a stack, object,
 * class or method must be named before an event uses it, or the trace is malformed.
 */
public class TraceEventMetadataResolveHandler extends AbstractTraceEventHandler implements TraceEvent.Resolver {
    private final TraceEventHandler next;
    private final Map<Long, JavaThread> threads = new HashMap<>();
    private final Map<Long, JavaClass> classes = new HashMap<>();
    private final Map<Long, JavaStack> stacks = new HashMap<>();
    private final Map<Long, JavaObject> objects = new HashMap<>();
    private final MetadataStore methods = new MetadataStore();

    public TraceEventMetadataResolveHandler(TraceEventHandler next) {
        this.next = next;
    }

    @Override
    public void threadName(long threadId, String name) {
        thread(threadId).setName(name);
    }

    @Override
    public void classInfo(long classId, long classLoader, String name) {
        JavaClass clazz = new JavaClass(classId);
        clazz.set(classLoader, name);
        classes.put(classId, clazz);
    }

    @Override
    public void methodInfo(long methodId, long classId, String name, String signature) {
        methods.getOrAddMethod(methodId).set(classId == 0 ? JavaClass.NATIVE : clazz(classId), name, signature);
    }

    @Override
    public void stackInfo(long stackId, StackFrameKind[] kinds, long[] methodIds, int[] bcis) {
        for (long id : methodIds) {
            if (methods.getOrAddMethod(id).clazz() == null) {
                throw new IllegalArgumentException("stack " + stackId + " names unknown method " + id);
            }
        }
        JavaStack stack = new JavaStack();
        stack.fill(kinds, methodIds, bcis, methods);
        stacks.put(stackId, stack);
    }

    @Override
    public void objectInfo(long objectId, long classId, int identityHash) {
        objects.put(objectId, JavaObject.get(identityHash, clazz(classId)));
    }

    @Override
    protected void handle(TraceEvent event) {
        event.resolve(this);
        event.dispatch(next);
    }

    @Override
    public JavaThread thread(long id) {
        return threads.computeIfAbsent(id, JavaThread::new);
    }

    @Override
    public JavaObject object(long id) {
        return known(objects.get(id), "object", id);
    }

    @Override
    public JavaStack stack(long id) {
        return known(stacks.get(id), "stack", id);
    }

    private JavaClass clazz(long id) {
        return known(classes.get(id), "class", id);
    }

    private static <T> T known(T value, String what, long id) {
        if (value == null) {
            throw new IllegalArgumentException("unknown " + what + " id " + id);
        }
        return value;
    }
}
