/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics.aggregator;

public class BlockerClassAggregatorFactory extends KeyedAggregatorFactory {

    public BlockerClassAggregatorFactory(AggregatorFactory<? extends Aggregator> childFactory, AggregationConfiguration configuration) {
        super(AggregatorKind.BLOCKER_CLASS, childFactory, configuration);
    }
}
