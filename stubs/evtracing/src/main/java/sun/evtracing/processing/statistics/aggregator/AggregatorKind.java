/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics.aggregator;

import java.util.Comparator;

import sun.evtracing.parser.metadata.JavaClassDeepComparator;
import sun.evtracing.parser.metadata.JavaMethod;
import sun.evtracing.parser.metadata.JavaMethodDeepComparator;
import sun.evtracing.parser.metadata.JavaStack;
import sun.evtracing.parser.metadata.JavaStackDeepComparator;
import sun.evtracing.parser.metadata.JavaStackFrame;
import sun.evtracing.parser.metadata.JavaThread;
import sun.evtracing.parser.metadata.MethodFilter;
import sun.evtracing.processing.statistics.metadata.Contention;
import sun.evtracing.processing.statistics.metadata.Group;
import sun.evtracing.processing.statistics.metadata.JavaClassStack;
import sun.evtracing.processing.statistics.metadata.JavaObject;
import sun.evtracing.processing.statistics.metadata.JavaObjectStack;

/**
 * What a drill-down level keys its children by: the element of a contention, how keys compare (by
 * content), the key that collects the children a duration filter hides, and the visitor method.
 */
enum AggregatorKind {
    CONTENDING_THREAD(JavaThread.HIDDEN, threads()) {
        Object key(Contention c, MethodFilter f) { return c.contendingThread; }
        <T> T accept(AggregatorVisitor<T> v, Object k, MethodFilter f) { return v.visitContendingThread((JavaThread) k); }
    },
    CONTENDING_SITE(JavaStack.HIDDEN, stacks()) {
        Object key(Contention c, MethodFilter f) { return c.contendingSite; }
        <T> T accept(AggregatorVisitor<T> v, Object k, MethodFilter f) { return v.visitContendingSite((JavaStack) k, f); }
    },
    CONTENDING_METHOD(JavaMethod.HIDDEN, methods()) {
        Object key(Contention c, MethodFilter f) { return topMethod(c.contendingSite, f); }
        <T> T accept(AggregatorVisitor<T> v, Object k, MethodFilter f) { return v.visitContendingMethod((JavaMethod) k); }
    },
    OWNER_THREAD(JavaThread.HIDDEN, threads()) {
        Object key(Contention c, MethodFilter f) { return c.ownerThread; }
        <T> T accept(AggregatorVisitor<T> v, Object k, MethodFilter f) { return v.visitOwnerThread((JavaThread) k); }
    },
    OWNER_SITE(JavaStack.HIDDEN, stacks()) {
        Object key(Contention c, MethodFilter f) { return c.ownerSite; }
        <T> T accept(AggregatorVisitor<T> v, Object k, MethodFilter f) { return v.visitOwnerSite((JavaStack) k, f); }
    },
    OWNER_CURRENT_CALL_CHAIN(JavaStack.HIDDEN, stacks()) {
        Object key(Contention c, MethodFilter f) { return c.ownerCurrentSite; }
        <T> T accept(AggregatorVisitor<T> v, Object k, MethodFilter f) { return v.visitOwnerCurrentCallChain((JavaStack) k, f); }
    },
    OWNER_METHOD(JavaMethod.HIDDEN, methods()) {
        Object key(Contention c, MethodFilter f) { return topMethod(c.ownerSite, f); }
        <T> T accept(AggregatorVisitor<T> v, Object k, MethodFilter f) { return v.visitOwnerMethod((JavaMethod) k); }
    },
    OWNER_CURRENT_TOP_METHOD(JavaMethod.HIDDEN, methods()) {
        Object key(Contention c, MethodFilter f) { return topMethod(c.ownerCurrentSite, f); }
        <T> T accept(AggregatorVisitor<T> v, Object k, MethodFilter f) { return v.visitOwnerCurrentTopMethod((JavaMethod) k); }
    },
    BLOCKER(JavaObjectStack.HIDDEN, blockers()) {
        Object key(Contention c, MethodFilter f) { return c.blocker; }
        <T> T accept(AggregatorVisitor<T> v, Object k, MethodFilter f) { return v.visitBlocker((JavaObjectStack) k); }
    },
    BLOCKER_CLASS(JavaClassStack.HIDDEN, blockerClasses()) {
        Object key(Contention c, MethodFilter f) { return JavaClassStack.of(c.blocker); }
        <T> T accept(AggregatorVisitor<T> v, Object k, MethodFilter f) { return v.visitBlockerClass((JavaClassStack) k); }
    },
    GROUP(Group.Hidden, (a, b) -> ((Group) a).compareTo((Group) b)) {
        Object key(Contention c, MethodFilter f) { return c.group; }
        <T> T accept(AggregatorVisitor<T> v, Object k, MethodFilter f) { return v.visitGroup((Group) k); }
    };

    final Object hiddenKey;
    final Comparator<Object> keyOrder;

    AggregatorKind(Object hiddenKey, Comparator<Object> keyOrder) {
        this.hiddenKey = hiddenKey;
        this.keyOrder = keyOrder;
    }

    abstract Object key(Contention c, MethodFilter filter);

    abstract <T> T accept(AggregatorVisitor<T> visitor, Object key, MethodFilter filter);

    /**
     * The first frame the blacklist lets through, else the top frame; the sentinel stacks give the
     * matching sentinel methods.
     */
    static JavaMethod topMethod(JavaStack site, MethodFilter filter) {
        if (!site.isSet()) {
            return JavaMethod.MISSING;
        } else if (site == JavaStack.HIDDEN) {
            return JavaMethod.HIDDEN;
        } else if (site == JavaStack.UNCONTENDED) {
            return JavaMethod.UNCONTENDED;
        } else if (site == JavaStack.READERS) {
            return JavaMethod.READERS;
        }
        JavaMethod top = null;
        for (JavaStackFrame frame : site) {
            if (top == null) {
                top = frame.method();
            }
            if (filter == null || !filter.matches(frame.method())) {
                return frame.method();
            }
        }
        return top != null ? top : JavaMethod.UNKNOWN;
    }

    private static Comparator<Object> threads() {
        return (a, b) -> {
            int c = Long.compare(((JavaThread) a).threadId(), ((JavaThread) b).threadId());
            return c != 0 ? c : ((JavaThread) a).name().compareTo(((JavaThread) b).name());
        };
    }

    private static Comparator<Object> stacks() {
        return (a, b) -> JavaStackDeepComparator.INSTANCE.compare((JavaStack) a, (JavaStack) b);
    }

    private static Comparator<Object> methods() {
        return (a, b) -> JavaMethodDeepComparator.INSTANCE.compare((JavaMethod) a, (JavaMethod) b);
    }

    private static Comparator<Object> blockers() {
        return (a, b) -> {
            if (a == b) {
                return 0;
            }
            int c = Boolean.compare(a != JavaObjectStack.HIDDEN, b != JavaObjectStack.HIDDEN);
            JavaObject[] x = ((JavaObjectStack) a).objects(), y = ((JavaObjectStack) b).objects();
            c = c != 0 ? c : Integer.compare(x.length, y.length);
            for (int i = 0; c == 0 && i < x.length; i++) {
                c = Integer.compare(x[i].identityHash(), y[i].identityHash());
                c = c != 0 ? c : JavaClassDeepComparator.INSTANCE.compare(x[i].clazz(), y[i].clazz());
            }
            return c;
        };
    }

    private static Comparator<Object> blockerClasses() {
        return (a, b) -> {
            if (a == b) {
                return 0;
            }
            int c = Boolean.compare(a != JavaClassStack.HIDDEN, b != JavaClassStack.HIDDEN);
            var x = ((JavaClassStack) a).classes();
            var y = ((JavaClassStack) b).classes();
            c = c != 0 ? c : Integer.compare(x.length, y.length);
            for (int i = 0; c == 0 && i < x.length; i++) {
                c = JavaClassDeepComparator.INSTANCE.compare(x[i], y[i]);
            }
            return c;
        };
    }
}
