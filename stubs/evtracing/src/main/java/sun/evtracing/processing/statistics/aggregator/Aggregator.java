/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics.aggregator;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import sun.evtracing.processing.statistics.metadata.Contention;

/**
 * A node of the drill-down tree: it sums the durations of the contentions it receives and, unless
 * it is a leaf, hands each on to the child for the contention's key (keys grouped by content).
 * submit, clone and merge are synchronized, so a live snapshot can be cloned while input arrives.
 */
public class Aggregator implements ContentionProcessor, Cloneable {
    private final AggregatorKind kind;
    private final AggregatorFactory<? extends Aggregator> childFactory;
    private final AggregationConfiguration configuration;
    private Statistic statistic = new Statistic();
    private TreeMap<Object, Aggregator> children;

    Aggregator(AggregatorKind kind, AggregatorFactory<? extends Aggregator> childFactory,
               AggregationConfiguration configuration) {
        this.kind = kind;
        this.childFactory = childFactory;
        this.configuration = configuration;
        this.children = kind == null ? new TreeMap<>() : new TreeMap<>(kind.keyOrder);
    }

    @Override
    public synchronized void submit(Contention contention) {
        statistic.add(contention.duration, 1);
        if (kind != null) {
            Object key = kind.key(contention, configuration.methodFilter);
            children.computeIfAbsent(key, k -> childFactory.create()).submit(contention);
        }
    }

    /**
     * Applies the duration filters: children below the threshold move into the hidden child, then
     * each remaining child is merged in turn.
     */
    @Override
    public synchronized void merge() {
        if (kind == null) {
            return;
        }
        long threshold = configuration.threshold(statistic.getSum());
        Aggregator hidden = null;
        for (Iterator<Map.Entry<Object, Aggregator>> it = children.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Object, Aggregator> e = it.next();
            // read before it.remove(), which may reuse the entry for the next key
            Aggregator child = e.getValue();
            if (e.getKey() != kind.hiddenKey && child.statistic.getSum() < threshold) {
                it.remove();
                if (hidden == null) {
                    hidden = children.containsKey(kind.hiddenKey) ? children.get(kind.hiddenKey) : childFactory.create();
                }
                hidden.statistic.add(child.statistic.getSum(), child.statistic.getCount());
            } else {
                child.merge();
            }
        }
        if (hidden != null) {
            children.put(kind.hiddenKey, hidden);
        }
    }

    public Map<Object, Aggregator> children() {
        return Collections.unmodifiableMap(children);
    }

    public Statistic statistic() {
        return statistic;
    }

    public <T> T accept(AggregatorVisitor<T> visitor, Object element) {
        if (kind == null) {
            throw new IllegalStateException("a leaf aggregator has no children");
        }
        return kind.accept(visitor, element, configuration.methodFilter);
    }

    /**
     * A deep copy: later input to either one leaves the other unchanged.
     */
    @Override
    public synchronized Aggregator clone() {
        try {
            Aggregator copy = (Aggregator) super.clone();
            copy.statistic = new Statistic();
            copy.statistic.add(statistic.getSum(), statistic.getCount());
            copy.children = new TreeMap<>(children.comparator());
            children.forEach((key, child) -> copy.children.put(key, child.clone()));
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
