/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics.aggregator;

public class OwnerCurrentCallChainAggregatorFactory extends KeyedAggregatorFactory {

    public OwnerCurrentCallChainAggregatorFactory(AggregatorFactory<? extends Aggregator> childFactory, AggregationConfiguration configuration) {
        super(AggregatorKind.OWNER_CURRENT_CALL_CHAIN, childFactory, configuration);
    }
}
