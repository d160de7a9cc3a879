package at.jku.mevss.util.utils;

import java.io.Serializable;

/**
 * A point in time in milliseconds since the epoch, ordered by that value.
 */
public class PreciseTimestamp implements Serializable, Comparable<PreciseTimestamp> {
	private static final long serialVersionUID = 1L;

	private final long timestamp;

	public PreciseTimestamp() {
		this(System.currentTimeMillis());
	}

	public PreciseTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public int compareTo(PreciseTimestamp other) {
		return Long.compare(timestamp, other.timestamp);
	}

	@Override
	public String toString() {
		return Long.toString(timestamp);
	}
}
