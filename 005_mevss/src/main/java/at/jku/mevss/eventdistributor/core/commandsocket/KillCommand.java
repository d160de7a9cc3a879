/*
 * Command that carries only the ID of its target; the server logs it as KILL.
 */
package at.jku.mevss.eventdistributor.core.commandsocket;

public class KillCommand extends AbstractCommand
{

	private static final long serialVersionUID = -4316406856744117935L;

	public KillCommand( String targetID )
	{
		super( targetID );
	}

}
