/*
 * Command that names a record for the given target. The constructor sets only the target and the
 * name, so startTime and endTime keep the default value 0.
 */
package at.jku.mevss.eventdistributor.core.commandsocket;

public class PersistorRecordEndCommand extends AbstractCommand
{

	private static final long serialVersionUID = 4080180605237536870L;

	private String recordName;

	private long startTime;

	private long endTime;

	public PersistorRecordEndCommand( String targetID, String recordName )
	{
		super( targetID );
		this.recordName = recordName;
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
