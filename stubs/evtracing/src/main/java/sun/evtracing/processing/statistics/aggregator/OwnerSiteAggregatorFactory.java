/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics.aggregator;

public class OwnerSiteAggregatorFactory extends KeyedAggregatorFactory {

    public OwnerSiteAggregatorFactory(AggregatorFactory<? extends Aggregator> childFactory, AggregationConfiguration configuration) {
        super(AggregatorKind.OWNER_SITE, childFactory, configuration);
    }
}
