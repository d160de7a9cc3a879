/*
 * Command that carries a target ID and an optional serializable statistics payload. The
 * one-argument constructor leaves the payload null. The string constants are not read within this
 * class.
 */
package at.jku.mevss.eventdistributor.core.commandsocket;

import java.io.Serializable;

public class StatisticsCommand extends AbstractCommand
{

	public static final String EVENT_COUNTER = "eventcounter";
	public static final String PROBE_ID = "probeID";
	public static final String EVENT_GROUPING_SOURCE = "eventGroupingSource";
	public static final String EVENT_GROUPING_TYPE = "eventGroupingType";
	public static final String UPTIME = "uptime";
	public static String THROUGHPUT = "throughput";

	private Serializable statisticsData;

	private static final long serialVersionUID = -4316406856744117935L;

	public StatisticsCommand( String targetID )
	{
		super( targetID );
	}

	public StatisticsCommand( String targetID, Serializable statisticsData )
	{
		super( targetID );
		this.statisticsData = statisticsData;
	}

	public Serializable getStatisticsData()
	{
		return statisticsData;
	}

}
