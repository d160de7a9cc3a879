/*
 * Maps grouping keys to counters and exposes them as grouping data. entries() is the number of
 * keys, and count() sums every counter as a double, giving 0.0 when the map is empty.
 */
package at.jku.mevss.anttracks.classification;

import java.util.HashMap;

public class HeapObjectMapGroupingMap extends HashMap<HeapObjectMapGrouping.HeapObjectGroupingKey, GroupingCounter> implements HeapObjectGroupingNode.GroupingDataCollection {

	private static final long serialVersionUID = 8792062703249862984L;

	@Override
	public int entries() {
		return size();
	}

	@Override
	public double count() {
		return this.values().stream().mapToDouble(x -> x.get()).sum();
	}

}
