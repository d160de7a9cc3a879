/*
 * Command that carries a target ID, a record name and a start and end time. All of them are fixed
 * at construction and read only through the getters.
 */
package at.jku.mevss.eventdistributor.core.commandsocket;

public class PersistorRecordStartCommand extends AbstractCommand
{

	private static final long serialVersionUID = 4080180605237536870L;

	private String recordName;

	private long startTime;

	private long endTime;

	public PersistorRecordStartCommand( String targetID, String recordName, long startTime, long endTime )
	{
		super( targetID );
		this.recordName = recordName;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public String getRecordName()
	{
		return recordName;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

}
