/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics.aggregator;

public class ContendingThreadAggregatorFactory extends KeyedAggregatorFactory {

    public ContendingThreadAggregatorFactory(AggregatorFactory<? extends Aggregator> childFactory, AggregationConfiguration configuration) {
        super(AggregatorKind.CONTENDING_THREAD, childFactory, configuration);
    }
}
