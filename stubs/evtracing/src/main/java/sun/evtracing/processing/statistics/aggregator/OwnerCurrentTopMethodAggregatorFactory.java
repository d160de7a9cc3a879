/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics.aggregator;

public class OwnerCurrentTopMethodAggregatorFactory extends KeyedAggregatorFactory {

    public OwnerCurrentTopMethodAggregatorFactory(AggregatorFactory<? extends Aggregator> childFactory, AggregationConfiguration configuration) {
        super(AggregatorKind.OWNER_CURRENT_TOP_METHOD, childFactory, configuration);
    }
}
