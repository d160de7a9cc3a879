/*
 * Counts the events a probe sends, in total and grouped by source and by event type. It reports
 * them, with uptime and throughput, as one serializable map. track and count feed the counters
 * through one synchronized method, and getStatistics reads them under the same lock. A separate
 * sent counter is raised by trackSent. start sets the clock; until it runs, startTime is -1, so
 * uptime equals the current time plus one millisecond.
 */
package at.jku.mevss.eventpublisher.core.api;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;
import at.jku.mevss.eventdistributor.core.commandsocket.StatisticsCommand;
import at.jku.mevss.eventdistributor.core.transmit.TransmittableEventObject;
import at.jku.mevss.eventdistributor.core.transmit.TransmittableObject;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ProbeStatisticsProvider {

	/**
	 * Checked only by count; track counts regardless.
	 */
	private final boolean IS_ACTIVE = true;
	private static final IDoplerLogger LOGGER = LoggingProvider.getLogger(ProbeStatisticsProvider.class);

	/**
	 * Total number of events counted by track and count.
	 */
	private long eventCounter;

	/**
	 * Sum of the numbers passed to trackSent; it is independent of eventCounter.
	 */
	private long sentCounter;

	private long startTime;

	private Map<String, Long> sentEventsSourceMapping;

	private Map<String, Long> sentEventsTypeMapping;

	private String probeID;

	public ProbeStatisticsProvider(String probeID) {
		this.startTime = -1l;
		this.eventCounter = 0;
		this.sentCounter = 0;
		this.sentEventsSourceMapping = new HashMap<>();
		this.sentEventsTypeMapping = new HashMap<>();
		this.probeID = probeID;
	}

	public void start() {
		this.startTime = System.currentTimeMillis();
	}
	
	public synchronized Serializable getStatistics() {
		// Uptime in milliseconds since the last start().
		long uptime = System.currentTimeMillis() - this.startTime;		
		String elapsed = "";
		long timeInMin = TimeUnit.MILLISECONDS.toMinutes(uptime);
		long timeInSec = TimeUnit.MILLISECONDS.toSeconds(uptime);

		if (timeInMin < 1) {
			elapsed = (TimeUnit.MILLISECONDS.toSeconds(uptime) < 10 ? TimeUnit.MILLISECONDS.toSeconds(uptime)
					+ "0 sec" : TimeUnit.MILLISECONDS.toSeconds(uptime) + " sec");
		}

		// Worked example: uptime 125000 ms gives timeInMin 2, timeInSec 125 and secLeft 5, so
		// elapsed is "02min 05sec".
		long secLeft = timeInSec - timeInMin * 60;		
		elapsed = (timeInMin < 10 ? "0" + timeInMin : timeInMin) + "min " + (secLeft < 10 ? "0" + secLeft : secLeft) + "sec";

		// Prints every source count to standard output on each call.
		for (Map.Entry<String, Long> e : sentEventsSourceMapping.entrySet()) {
			System.out.println(e.getKey() + " : " + e.getValue());
		}

		// Two decimals with grouping: 1234.5 formats as "1,234.50".
		DecimalFormat formatter = new DecimalFormat("#,###,##0.00");

		// Divides by whole seconds of uptime: 300 events in 120 s give 2.50; under one second the
		// divisor is one.
		Double throughput = new Double(eventCounter) / Math.max(1, TimeUnit.MILLISECONDS.toSeconds(uptime));

		String thp = formatter.format(throughput) + " events/second";
		// A LinkedHashMap, so the keys keep the order in which they are put.
		Map<String, Serializable> statisticsData = new LinkedHashMap<>();

		statisticsData.put(StatisticsCommand.PROBE_ID, probeID);

		statisticsData.put(StatisticsCommand.UPTIME, elapsed);
		statisticsData.put(StatisticsCommand.EVENT_COUNTER, eventCounter);
		statisticsData.put(StatisticsCommand.THROUGHPUT, thp);
		// Copies are stored, so later counting does not change a result that was already returned.
		statisticsData.put(StatisticsCommand.EVENT_GROUPING_SOURCE, new HashMap<>(sentEventsSourceMapping));
		statisticsData.put(StatisticsCommand.EVENT_GROUPING_TYPE, new HashMap<>(sentEventsTypeMapping));
		// The cast succeeds because LinkedHashMap is Serializable.
		return (Serializable) statisticsData;
	}
	
	/**
	 * Only TransmittableEventObject instances are counted; other objects are logged and skipped.
	 */
	public void count(String source,TransmittableObject event) {
		if (!IS_ACTIVE)
			return;

		if (event instanceof TransmittableEventObject) {
			incrementCounter(source, ((TransmittableEventObject) event).getTypeName(), 1);
		} else {

			LOGGER.warn("Object of type " + event.getClass() + " detected");
		}
	}

	/**
	 * Adds count to the total and to both groupings; a key seen for the first time starts at
	 * count, e.g. two calls for source "s" leave "s" at 2.
	 */
	private synchronized void incrementCounter(String source, String typeName, int count) {
		eventCounter += count;

		if (sentEventsSourceMapping.containsKey(source)) {
			sentEventsSourceMapping.put(source, sentEventsSourceMapping.get(source) + count);
		} else {
			sentEventsSourceMapping.put(source, (long) count);
		}
		
		if (sentEventsTypeMapping.containsKey(typeName)) {
			sentEventsTypeMapping.put(typeName, sentEventsTypeMapping.get(typeName) + count);
		} else {
			sentEventsTypeMapping.put(typeName, (long) count);
		}
	}

	/**
	 * Counts each event once under the same source; an empty array changes nothing.
	 */
	public void track(String source,TransmittableEventObject... events) {

		for (TransmittableEventObject event : events) {		
			incrementCounter(source, event.getTypeName(), 1);
		}
	}

	public long totalCount() {
		return this.eventCounter;
	}

	public void trackSent(int count) {		
		this.sentCounter += count;
	}
	
	public long sentCount() {
		return sentCounter;
	}

}
