package at.jku.mevss.concurrencyvisualizer.util;

import at.jku.mevss.concurrencyvisualizer.DrillDown;
import at.jku.mevss.concurrencyvisualizer.options.ClassNamesPanel;
import at.jku.mevss.concurrencyvisualizer.options.DurationFilterPanel;
import at.jku.mevss.concurrencyvisualizer.options.MethodBlacklistPanel;
import at.jku.mevss.concurrencyvisualizer.shared.TimeStringUtil;

import java.util.List;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import sun.evtracing.parser.metadata.MethodFilter;
import sun.evtracing.processing.statistics.aggregator.AggregationConfiguration;
import sun.evtracing.processing.statistics.aggregator.Aggregator;
import sun.evtracing.processing.statistics.aggregator.AggregatorFactory;
import sun.evtracing.processing.statistics.aggregator.LeafAggregatorFactory;

/**
 * Provides utility methods for working with {@link Aggregator Aggregators}, {@link AggregatorFactory Aggregator factories} and
 * {@link AggregationConfiguration Aggregation configurations}.
 */
public class AggregatorUtil {
	
	private AggregatorUtil() {
		// privatized constructor
	}
	
	/**
	 * Creates a list of {@link Pattern regular expression patterns} from the specified input text.
	 * <p>
	 * Each line of the input text should be a representation of one regular expression pattern.
	 * The marker parameters can be used to specify literal patterns, instead of having to
	 * manually escape every regex character.
	 * This is accomplished by surrounding a whole line with the start and end marker Strings.
	 * E.g., if the start and end markers are square brackets ('[' and ']'), a line [PATTERN] in the
	 * input text is turned into a quoted literal pattern of PATTERN via {@link Pattern#quote(String)}.
	 * <p>
	 * To summarize, for each line in the input text a pattern is created
	 * (if possible, i.e. input text is assumed to be a valid regular expression):
	 * <ol>
	 * <li>Split the input text line by line.</li>
	 * <li>If a line starts with the start marker and ends with the end marker, turn the text between the markers
	 * into a quoted literal pattern.</li>
	 * <li>Compile the pattern from the line and add it to the list of patterns.</li>
	 * </ol>
	 * @param text the input textual representation of one or more regular expression patterns.
	 * Note that invalid regular expressions may throw {@link java.util.regex.PatternSyntaxException}.
	 * @param markerStartLiteral the start marker. Must not be null or empty.
	 * @param markerEndLiteral the end marker. Must not be null or empty.
	 * @return an array of the specified regex patterns.
	 */
	public static Pattern[] createPatterns(String text, String markerStartLiteral, String markerEndLiteral) {
		String regex = text.replaceAll("\\\\", "\\\\");
		
		// Lines are split on the platform separator only. An empty text gives one empty pattern,
		// which matches the empty string.
		String[] lines = regex.split(System.lineSeparator());
		Pattern[] patterns = new Pattern[lines.length];
		for (int i = 0; i < lines.length; i++) {
			// quote text-only patterns that are enclosed by markerStartLiteral and markerEndLiteral
			if (lines[i].startsWith(markerStartLiteral) && lines[i].endsWith(markerEndLiteral)) {
				// The line starts with the marker, so indexOf is 0 and the pattern text begins
				// right after the marker.
				int startIndex = lines[i].indexOf(markerStartLiteral) + markerStartLiteral.length();
				int endIndex = lines[i].lastIndexOf(markerEndLiteral);
				lines[i] = Pattern.quote(lines[i].substring(startIndex, endIndex));
			}
			patterns[i] = Pattern.compile(lines[i]);
		}
		return patterns;
	}
	
	/**
	 * Creates an {@link AggregationConfiguration} from the specified preferences.
	 * @param options the options preferences.
	 * @return an aggregation configuration.
	 */
	public static AggregationConfiguration getAggregationConfiguration(Preferences options) {
		String blacklist = options.get(MethodBlacklistPanel.METHOD_BLACKLIST_PREF,
				MethodBlacklistPanel.METHOD_BLACKLIST_DEFAULT);
		String markerStartLiteral = options.get(
				ClassNamesPanel.START_LITERAL_PATTERN_MARKER_PREF,
				ClassNamesPanel.START_LITERAL_PATTERN_MARKER_DEFAULT);
		String markerEndLiteral = options.get(
				ClassNamesPanel.END_LITERAL_PATTERN_MARKER_PREF,
				ClassNamesPanel.END_LITERAL_PATTERN_MARKER_DEFAULT);
		MethodFilter filter = new MethodFilter(createPatterns(blacklist,markerStartLiteral,markerEndLiteral));
		
		boolean absoluteDurationFilterEnabled = options.getBoolean(
				DurationFilterPanel.ABSOLUTE_DURATION_FILTER_ENABLED_PREF, DurationFilterPanel.ABSOLUTE_DURATION_FILTER_ENABLED_DEFAULT);
		boolean relativeDurationFilterEnabled = options.getBoolean(
				DurationFilterPanel.RELATIVE_DURATION_FILTER_ENABLED_PREF, DurationFilterPanel.RELATIVE_DURATION_FILTER_ENABLED_DEFAULT);
		// Both duration filters default to disabled, so these default thresholds only take effect
		// once a filter is enabled.
		long absoluteDurationFilterThreshold = options.getLong(
				DurationFilterPanel.ABSOLUTE_DURATION_FILTER_THRESHOLD_PREF, DurationFilterPanel.ABSOLUTE_DURATION_FILTER_THRESHOLD_DEFAULT);
		double relativeDurationFilterThreshold = options.getDouble(
				DurationFilterPanel.RELATIVE_DURATION_FILTER_THRESHOLD_PREF, 1.0d);
		TimeStringUtil.Unit unit = TimeStringUtil.Unit.parse(options.get(DurationFilterPanel.ABSOLUTE_DURATION_FILTER_THRESHOLD_UNIT_PREF,
				DurationFilterPanel.ABSOLUTE_DURATION_FILTER_THRESHOLD_UNIT_DEFAULT));
		// The threshold is stored in the selected unit and is always converted to nanoseconds
		// before the configuration is built.
		absoluteDurationFilterThreshold = unit.toNanos(absoluteDurationFilterThreshold);
		
		return new AggregationConfiguration(filter, absoluteDurationFilterEnabled, relativeDurationFilterEnabled, absoluteDurationFilterThreshold, relativeDurationFilterThreshold);
	}
	
	/**
	 * Creates a {@link Aggregator root aggregator} with the specified settings in {@link AggregationConfiguration aggregation configuration} and
	 * all specified drill-downs in the specified list, starting at the root node with index 0.
	 * @param drillDownSelection the list of selected drill-downs.
	 * @param configuration the aggregation configuration.
	 * @return a fully-hierarchical tree of aggregators, or null if the selection list is empty.
	 */
	public static Aggregator createAggregator(List<DrillDown> drillDownSelection, AggregationConfiguration configuration) {
		if (drillDownSelection.isEmpty()) {
			return null;
		}
		AggregatorFactory factory = new LeafAggregatorFactory(configuration);
		// The factories are built from the last drill-down to the first, so each one wraps the
		// deeper one and the first element becomes the root.
		for (int i = drillDownSelection.size() - 1; i >= 0; i--) {
			// NONE entries are skipped. A list holding only NONE yields a single leaf aggregator,
			// not null.
			if (drillDownSelection.get(i) != DrillDown.NONE)
				factory = drillDownSelection.get(i).createAggregatorFactory(factory, configuration);
		}
		return factory.create();
	}

}
