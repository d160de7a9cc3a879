/*
 * Command that carries only its target ID; the server logs it as PING.
 */
package at.jku.mevss.eventdistributor.core.commandsocket;

public class PingCommand extends AbstractCommand
{

	private static final long serialVersionUID = 2869747757728870289L;

	public PingCommand( String targetID )
	{
		super( targetID );
	}

}
