/*
 * Command that carries only its target ID; the server logs it as RESTART before dispatching it.
 */
package at.jku.mevss.eventdistributor.core.commandsocket;

public class RestartCommand extends AbstractCommand
{

	private static final long serialVersionUID = -4316406856744117935L;

	public RestartCommand( String targetID )
	{
		super( targetID );
	}

}
