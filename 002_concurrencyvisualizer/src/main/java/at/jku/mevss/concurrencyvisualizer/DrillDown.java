/*
 * Lists the ways aggregated contention statistics can be split into one more level, each paired
 * with a display label and a function that builds the matching aggregator factory from a parent
 * factory and an aggregation configuration. Callers pick a value, for example from the list that
 * getAllExcept returns, and call createAggregatorFactory to stack the new level under the parent.
 * toString returns the label, so the values can be shown directly wherever toString is used for
 * display.
 */
package at.jku.mevss.concurrencyvisualizer;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import sun.evtracing.processing.statistics.aggregator.AggregationConfiguration;
import sun.evtracing.processing.statistics.aggregator.Aggregator;
import sun.evtracing.processing.statistics.aggregator.AggregatorFactory;
import sun.evtracing.processing.statistics.aggregator.BlockerAggregatorFactory;
import sun.evtracing.processing.statistics.aggregator.BlockerClassAggregatorFactory;
import sun.evtracing.processing.statistics.aggregator.ContendingMethodAggregatorFactory;
import sun.evtracing.processing.statistics.aggregator.ContendingSiteAggregatorFactory;
import sun.evtracing.processing.statistics.aggregator.ContendingThreadAggregatorFactory;
import sun.evtracing.processing.statistics.aggregator.GroupAggregatorFactory;
import sun.evtracing.processing.statistics.aggregator.OwnerCurrentCallChainAggregatorFactory;
import sun.evtracing.processing.statistics.aggregator.OwnerCurrentTopMethodAggregatorFactory;
import sun.evtracing.processing.statistics.aggregator.OwnerMethodAggregatorFactory;
import sun.evtracing.processing.statistics.aggregator.OwnerSiteAggregatorFactory;
import sun.evtracing.processing.statistics.aggregator.OwnerThreadAggregatorFactory;

public enum DrillDown {

    /**
     * NONE builds no factory: createAggregatorFactory returns null for it, so callers have to
     * treat null as "no further drill-down".
     */
    NONE("None",(parent, configuration) -> null),
    CONTENDING_THREAD("Contending thread",(parent, configuration) -> new ContendingThreadAggregatorFactory(parent, configuration)),
    CONTENDING_SITE("Contending call chain",(parent, configuration) -> new ContendingSiteAggregatorFactory(parent, configuration)),
    CONTENDING_METHOD("Contending method",(parent, configuration) -> new ContendingMethodAggregatorFactory(parent, configuration)),
    OWNER_THREAD("Owner thread",(parent, configuration) -> new OwnerThreadAggregatorFactory(parent, configuration)),
    OWNER_SITE("Owner call chain",(parent, configuration) -> new OwnerSiteAggregatorFactory(parent, configuration)),
    OWNER_CURRENT_CALL_CHAIN("Owner current call chain", (parent, configuration) -> new OwnerCurrentCallChainAggregatorFactory(parent, configuration)),
    OWNER_METHOD("Owner method",(parent, configuration) -> new OwnerMethodAggregatorFactory(parent, configuration)),
    OWNER_CURRENT_TOP_METHOD("Owner current top method",(parent, configuration) -> new OwnerCurrentTopMethodAggregatorFactory(parent, configuration)),
    BLOCKER("Object",(parent, configuration) -> new BlockerAggregatorFactory(parent, configuration)),
    BLOCKER_CLASS("Object class",(parent, configuration) -> new BlockerClassAggregatorFactory(parent, configuration)),
    GROUP("Group",(parent, configuration) -> new GroupAggregatorFactory(parent, configuration));

    private final String name;
    /**
     * Takes the parent factory and the configuration, in that order, and returns the child
     * factory; each constant's lambda passes both straight to its factory's constructor.
     */
    private final BiFunction<AggregatorFactory<? extends Aggregator>, AggregationConfiguration, AggregatorFactory<? extends Aggregator>> aggregatorFactory;

    private DrillDown(String name, BiFunction<AggregatorFactory<? extends Aggregator>, AggregationConfiguration, AggregatorFactory<? extends Aggregator>> aggregatorFactory) {
        this.name = name;
        this.aggregatorFactory = aggregatorFactory;
    }

    /**
     * Delegates to the constant's lambda, so each call yields a new factory, or null for NONE.
     */
    public AggregatorFactory<? extends Aggregator> createAggregatorFactory(AggregatorFactory<? extends Aggregator> parent, AggregationConfiguration configuration) {
        return this.aggregatorFactory.apply(parent, configuration);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Returns the constants in declaration order, leaving out those in exclusions except NONE,
     * which is always kept; e.g. excluding [OWNER_THREAD, NONE] still yields NONE first and then
     * the other ten. exclusions must not be null, since contains is called on it for every
     * constant other than NONE.
     */
    public static List<DrillDown> getAllExcept(List<DrillDown> exclusions) {
        return Arrays.stream(DrillDown.values())
            .filter(d -> d == NONE || !exclusions.contains(d))
            .collect(Collectors.toList());
    }
}
