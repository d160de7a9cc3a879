/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics.aggregator;

/**
 * The innermost level: aggregators without children that only sum up.
 */
public class LeafAggregatorFactory extends AggregatorFactory<Aggregator> {
    private final AggregationConfiguration configuration;

    public LeafAggregatorFactory(AggregationConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public Aggregator create() {
        return new Aggregator(null, null, configuration);
    }
}
