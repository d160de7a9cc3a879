/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics.aggregator;

public class ContendingSiteAggregatorFactory extends KeyedAggregatorFactory {

    public ContendingSiteAggregatorFactory(AggregatorFactory<? extends Aggregator> childFactory, AggregationConfiguration configuration) {
        super(AggregatorKind.CONTENDING_SITE, childFactory, configuration);
    }
}
