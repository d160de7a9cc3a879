/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics.aggregator;

public class OwnerMethodAggregatorFactory extends KeyedAggregatorFactory {

    public OwnerMethodAggregatorFactory(AggregatorFactory<? extends Aggregator> childFactory, AggregationConfiguration configuration) {
        super(AggregatorKind.OWNER_METHOD, childFactory, configuration);
    }
}
