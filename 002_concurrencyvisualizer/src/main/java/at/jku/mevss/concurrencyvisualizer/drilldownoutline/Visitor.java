/*
 * Turns each node of the drill-down outline's aggregation tree into a VisitorData holding a
 * display label, a translucent row color and an icon, as the AggregatorVisitor callbacks for
 * blockers, blocker classes, methods, call sites, threads and groups are invoked. Each node kind
 * has its own color, and its icon is drawn in the same color made opaque. Labels come from
 * DisplayUtil formatters and fall back to fixed placeholder labels for the sentinel values HIDDEN,
 * UNKNOWN, UNCONTENDED and READERS, or for an unset stack. The simple-view flag is read from
 * MainViewTopComponent on each call and decides how many entries a label lists.
 */
package at.jku.mevss.concurrencyvisualizer.drilldownoutline;

import at.jku.mevss.concurrencyvisualizer.MainViewTopComponent;
import at.jku.mevss.concurrencyvisualizer.util.DisplayUtil;

import sun.evtracing.parser.metadata.JavaClass;
import sun.evtracing.parser.metadata.JavaMethod;
import sun.evtracing.parser.metadata.JavaStack;
import sun.evtracing.parser.metadata.JavaStackFrame;
import sun.evtracing.parser.metadata.JavaThread;
import sun.evtracing.parser.metadata.MethodFilter;
import sun.evtracing.processing.statistics.aggregator.AggregatorVisitor;
import sun.evtracing.processing.statistics.metadata.Group;
import sun.evtracing.processing.statistics.metadata.JavaClassStack;
import sun.evtracing.processing.statistics.metadata.JavaObject;
import sun.evtracing.processing.statistics.metadata.JavaObjectStack;

public class Visitor implements AggregatorVisitor<VisitorData> {

    /**
     * Caps on how many entries a label lists: the _SIMPLE value applies while the simple view is
     * enabled, the _DETAILED value otherwise; blocker caps go to DisplayUtil.list, method caps
     * bound the loop in createSiteName.
     */
    private static final int MAX_NUM_OF_BLOCKERS_SIMPLE = 1;
    private static final int MAX_NUM_OF_BLOCKERS_DETAILED = Integer.MAX_VALUE;
    private static final int MAX_NUM_OF_BLOCKER_CLASSES_SIMPLE = 1;
    private static final int MAX_NUM_OF_BLOCKER_CLASSES_DETAILED = Integer.MAX_VALUE;
    private static final int MAX_NUM_OF_METHODS_SIMPLE = 1;
    private static final int MAX_NUM_OF_METHODS_DETAILED = 3;

    /**
     * Fixed labels shown instead of formatted names for sentinel values; they are never wrapped in
     * HTML tags.
     */
    private static final String LABEL_HIDDEN = "(hidden)";
    private static final String LABEL_UNKNOWN = "(unknown)";
    private static final String LABEL_MISSING = "(missing)";
    private static final String LABEL_UNCONTENDED = "(uncontended)";
    private static final String LABEL_READERS = "(readers)";

    /**
     * All row tints share alpha 50 so they stay translucent; the icons below reuse the same RGB
     * values at alpha 255.
     */
    private static final java.awt.Color COLOR_BLOCKER = new java.awt.Color(181, 230, 29, 50);
    private static final java.awt.Color COLOR_BLOCKER_CLASS = new java.awt.Color(34, 177, 76, 50);
    private static final java.awt.Color COLOR_CONTENDING_METHOD = new java.awt.Color(204, 91, 164, 50);
    private static final java.awt.Color COLOR_OWNER_METHOD = new java.awt.Color(153, 120, 234, 50);
    private static final java.awt.Color COLOR_OWNER_CURRENT_TOP_METHOD = new java.awt.Color(255, 90, 255, 50);
    private static final java.awt.Color COLOR_CONTENDING_SITE = new java.awt.Color(255, 242, 0, 50);
    private static final java.awt.Color COLOR_OWNER_SITE = new java.awt.Color(153, 217, 234, 50);
    private static final java.awt.Color COLOR_OWNER_CURRENT_CALL_CHAIN = new java.awt.Color(210, 217, 234, 50);
    private static final java.awt.Color COLOR_CONTENDING_THREAD = new java.awt.Color(255, 186, 0, 50);
    private static final java.awt.Color COLOR_OWNER_THREAD = new java.awt.Color(153, 234, 216, 50);
    private static final java.awt.Color COLOR_GROUP = new java.awt.Color(237, 28, 36, 50);

    /**
     * Each icon is built once when the class loads, from a short letter code and the opaque
     * version of its row color.
     */
    private static final javax.swing.Icon ICON_OBJECT
            = new javax.swing.ImageIcon(DisplayUtil.createIcon("O", DisplayUtil.copyColorExceptAlpha(COLOR_BLOCKER, 255)));
    private static final javax.swing.Icon ICON_OBJECT_CLASS
            = new javax.swing.ImageIcon(DisplayUtil.createIcon("OC", DisplayUtil.copyColorExceptAlpha(COLOR_BLOCKER_CLASS, 255)));
    private static final javax.swing.Icon ICON_CONTENDING_METHOD
            = new javax.swing.ImageIcon(DisplayUtil.createIcon("CM", DisplayUtil.copyColorExceptAlpha(COLOR_CONTENDING_METHOD, 255)));
    private static final javax.swing.Icon ICON_OWNER_METHOD
            = new javax.swing.ImageIcon(DisplayUtil.createIcon("OM", DisplayUtil.copyColorExceptAlpha(COLOR_OWNER_METHOD, 255)));
    private static final javax.swing.Icon ICON_OWNER_CURRENT_TOP_METHOD
            = new javax.swing.ImageIcon(DisplayUtil.createIcon("OCTM", DisplayUtil.copyColorExceptAlpha(COLOR_OWNER_CURRENT_TOP_METHOD, 255)));
    private static final javax.swing.Icon ICON_CONTENDING_SITE
            = new javax.swing.ImageIcon(DisplayUtil.createIcon("CCC", DisplayUtil.copyColorExceptAlpha(COLOR_CONTENDING_SITE, 255)));
    private static final javax.swing.Icon ICON_OWNER_SITE
            = new javax.swing.ImageIcon(DisplayUtil.createIcon("OCC", DisplayUtil.copyColorExceptAlpha(COLOR_OWNER_SITE, 255)));
    private static final javax.swing.Icon ICON_OWNER_CURRENT_CALL_CHAIN
            = new javax.swing.ImageIcon(DisplayUtil.createIcon("OCCC", DisplayUtil.copyColorExceptAlpha(COLOR_OWNER_CURRENT_CALL_CHAIN, 255)));
    private static final javax.swing.Icon ICON_CONTENDING_THREAD
            = new javax.swing.ImageIcon(DisplayUtil.createIcon("CT", DisplayUtil.copyColorExceptAlpha(COLOR_CONTENDING_THREAD, 255)));
    private static final javax.swing.Icon ICON_OWNER_THREAD
            = new javax.swing.ImageIcon(DisplayUtil.createIcon("OT", DisplayUtil.copyColorExceptAlpha(COLOR_OWNER_THREAD, 255)));
    private static final javax.swing.Icon ICON_GROUP
            = new javax.swing.ImageIcon(DisplayUtil.createIcon("G", DisplayUtil.copyColorExceptAlpha(COLOR_GROUP, 255)));

    /**
     * Passed to every DisplayUtil formatter, and also decides whether thread and group names are
     * wrapped in <b> tags.
     */
    private final boolean useHtmlNames;

    public Visitor(boolean useHtmlNames) {
        this.useHtmlNames = useHtmlNames;
    }

    @Override
    public VisitorData visitBlocker(JavaObjectStack blocker) {
        String name;
        // Sentinels are compared by identity; an empty stack counts as unknown, and only the first
        // element is checked for the UNKNOWN and UNCONTENDED markers.
        if (blocker == JavaObjectStack.HIDDEN) {
            name = LABEL_HIDDEN;
        } else if ((blocker.objects().length == 0) || (blocker.objects()[0] == JavaObject.UNKNOWN)) {
            name = LABEL_UNKNOWN;
        } else if (blocker.objects()[0] == JavaObject.UNCONTENDED) {
            name = LABEL_UNCONTENDED;
        } else {
            // Simple view caps the list at one object, while detailed view passes
            // Integer.MAX_VALUE.
            name = DisplayUtil.list(
                    blocker.objects(),
                    MainViewTopComponent.isSimpleViewEnabled() ? MAX_NUM_OF_BLOCKERS_SIMPLE : MAX_NUM_OF_BLOCKERS_DETAILED,
                    o -> DisplayUtil.getObjectName(o, useHtmlNames));
        }
        return new VisitorData(name, COLOR_BLOCKER, ICON_OBJECT);
    }

    @Override
    public VisitorData visitBlockerClass(JavaClassStack blockerClass) {
        String name;
        if (blockerClass == JavaClassStack.HIDDEN) {
            name = LABEL_HIDDEN;
        } else if ((blockerClass.classes().length == 0) || (blockerClass.classes()[0] == JavaClass.UNKNOWN)) {
            name = LABEL_UNKNOWN;
        } else if (blockerClass.classes()[0] == JavaClass.UNCONTENDED) {
            name = LABEL_UNCONTENDED;
        } else if (MainViewTopComponent.isSimpleViewEnabled()) {
            JavaClass[] classes = new JavaClass[blockerClass.classes().length];
            for (int i = 0; i < classes.length; ++i) {
                classes[i] = blockerClass.classes()[classes.length - 1 - i];
            }
            name = DisplayUtil.list(
                    classes,
                    MAX_NUM_OF_BLOCKER_CLASSES_SIMPLE,
                    c -> DisplayUtil.getAbbreviatedFullClassName(c, useHtmlNames));
        } else {
            name = DisplayUtil.list(
                    blockerClass.classes(),
                    MAX_NUM_OF_BLOCKER_CLASSES_DETAILED,
                    c -> DisplayUtil.getFullClassName(c, useHtmlNames));
        }
        return new VisitorData(name, COLOR_BLOCKER_CLASS, ICON_OBJECT_CLASS);
    }

    @Override
    public VisitorData visitContendingMethod(JavaMethod method) {
        return new VisitorData(
                createMethodName(method),
                COLOR_CONTENDING_METHOD,
                ICON_CONTENDING_METHOD);
    }

    @Override
    public VisitorData visitOwnerMethod(JavaMethod method) {
        return new VisitorData(
                createMethodName(method),
                COLOR_OWNER_METHOD,
                ICON_OWNER_METHOD);
    }

    @Override
    public VisitorData visitOwnerCurrentTopMethod(JavaMethod method) {
        return new VisitorData(
                createMethodName(method),
                COLOR_OWNER_CURRENT_TOP_METHOD,
                ICON_OWNER_CURRENT_TOP_METHOD);
    }

    /**
     * Shared by all three method visits, so contending, owner and current-top method nodes differ
     * only in color and icon.
     */
    private String createMethodName(JavaMethod method) {
        return DisplayUtil.getAbbreviatedFullMethodNameWithoutParams(method, useHtmlNames);
    }

    @Override
    public VisitorData visitContendingSite(JavaStack site, MethodFilter filter) {

        return new VisitorData(
                createSiteName(site, filter),
                COLOR_CONTENDING_SITE,
                ICON_CONTENDING_SITE);
    }

    @Override
    public VisitorData visitOwnerSite(JavaStack site, MethodFilter filter) {
        return new VisitorData(
                createSiteName(site, filter),
                COLOR_OWNER_SITE,
                ICON_OWNER_SITE);
    }

    @Override
    public VisitorData visitOwnerCurrentCallChain(JavaStack site, MethodFilter filter) {
        return new VisitorData(
                createSiteName(site, filter),
                COLOR_OWNER_CURRENT_CALL_CHAIN,
                ICON_OWNER_CURRENT_CALL_CHAIN);
    }

    /**
     * Builds a comma-separated list of at most MAX_NUM_OF_METHODS_* method names, taken from the
     * frames in iteration order, and replaces runs of frames matched by the filter, as well as
     * frames past the cap, with (+n) counters.
     */
    private String createSiteName(JavaStack site, MethodFilter filter) {

        // The unset check runs before the sentinel checks, so any unset stack shows (missing)
        // whatever instance it is.
        if (!site.isSet()) {
            return LABEL_MISSING;
        }

        if (site == JavaStack.UNKNOWN) {
            return LABEL_UNKNOWN;
        } else if (site == JavaStack.READERS) {
            return LABEL_READERS;
        } else if (site == JavaStack.UNCONTENDED) {
            return LABEL_UNCONTENDED;
        } else if (site == JavaStack.HIDDEN) {
            return LABEL_HIDDEN;
        }

        // skipped counts hidden frames since the last printed counter; totalSkipped counts every
        // hidden frame and feeds the separator test and the all-filtered check.
        StringBuilder s = new StringBuilder();
        int methodCount = 0;
        int skipped = 0;
        int totalSkipped = 0;
        for (JavaStackFrame f : site) {
            // The cap is evaluated per frame, and filtered frames do not count toward it, so
            // detailed view can print up to three unfiltered names however many filtered frames
            // lie between them.
            if (methodCount < (MainViewTopComponent.isSimpleViewEnabled() ? MAX_NUM_OF_METHODS_SIMPLE : MAX_NUM_OF_METHODS_DETAILED)) {
                if (filter.matches(f.method())) {
                    ++skipped;
                    ++totalSkipped;
                    continue;
                }
                // A run of filtered frames before a shown frame is summarised as (+n) in front of
                // it, and then the run counter restarts.
                if (skipped > 0) {
                    s.append("(+");
                    s.append(skipped);
                    s.append("), ");
                    skipped = 0;
                }

                s.append(DisplayUtil.getMethodNameWithoutParams(f.method(), true, useHtmlNames));
                // Adds a separator unless no later frame could still be printed, judged by the
                // frames skipped so far. Example, detailed view, frames a, b (filtered), c, d, e:
                // a gives "a, ", b is counted, c gives "(+1), c, ", d gives "d, ", e exceeds the
                // cap, and the tail adds "(+1)", giving "a, (+1), c, d, (+1)".
                if (methodCount < site.frameCount() - 1 - totalSkipped) {
                    s.append(", ");
                }
                methodCount++;
            } else {
                // method limit reached, count the remaining frames as skipped
                ++skipped;
                ++totalSkipped;
            }
        }

        // all frames were filtered out: show the first frame anyway
        // and count it as not skipped
        if ((site.frameCount() != 0) && (totalSkipped == site.frameCount())) {
            s.append(DisplayUtil.getMethodNameWithoutParams(site.iterator().next().method(), true, useHtmlNames));
            --skipped;
        }

        // Trailing counter for filtered frames after the last shown name and for frames beyond the
        // cap; e.g. simple view with unfiltered frames a, b, c gives "a, (+2)".
        if (skipped > 0) {
            s.append("(+");
            s.append(skipped);
            s.append(')');
        }
        return s.toString();
    }

    @Override
    public VisitorData visitContendingThread(JavaThread thread) {
        return new VisitorData(
                createThreadName(thread),
                COLOR_CONTENDING_THREAD,
                ICON_CONTENDING_THREAD);
    }

    @Override
    public VisitorData visitOwnerThread(JavaThread thread) {
        return new VisitorData(
                createThreadName(thread),
                COLOR_OWNER_THREAD,
                ICON_OWNER_THREAD);
    }

    private String createThreadName(JavaThread thread) {
        // Sentinel threads get a placeholder label and no ID suffix.
        if (thread == JavaThread.UNKNOWN) {
            return LABEL_UNKNOWN;
        } else if (thread == JavaThread.READERS) {
            return LABEL_READERS;
        } else if (thread == JavaThread.UNCONTENDED) {
            return LABEL_UNCONTENDED;
        } else if (thread == JavaThread.HIDDEN) {
            return LABEL_HIDDEN;
        }
        // Blank or whitespace-only names show as a pair of double quotes and are never bolded.
        // Example: thread "worker" with id 7 in HTML mode gives "<b>worker</b> (ID 7)".
        final String name
                = thread.name().trim().isEmpty()
                        ? "\"\""
                        : useHtmlNames
                                ? "<b>" + thread.name() + "</b>"
                                : thread.name();
        return String.format("%s (ID %d)", name, thread.threadId());
    }

    @Override
    public VisitorData visitGroup(Group group) {
        // do never mark hidden group
        final String name
                = useHtmlNames && group != Group.Hidden ? "<b>" + group.toString() + "</b>" : group.toString();
        return new VisitorData(
                name,
                COLOR_GROUP,
                ICON_GROUP);
    }

}
