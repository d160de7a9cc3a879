/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics.aggregator;

/**
 * A drill-down level: its aggregators key their children, made by the next-deeper factory, by one
 * element of the contention.
 */
abstract class KeyedAggregatorFactory extends AggregatorFactory<Aggregator> {
    private final AggregatorKind kind;
    private final AggregatorFactory<? extends Aggregator> childFactory;
    private final AggregationConfiguration configuration;

    KeyedAggregatorFactory(AggregatorKind kind, AggregatorFactory<? extends Aggregator> childFactory,
                           AggregationConfiguration configuration) {
        this.kind = kind;
        this.childFactory = childFactory;
        this.configuration = configuration;
    }

    @Override
    public Aggregator create() {
        return new Aggregator(kind, childFactory, configuration);
    }
}
