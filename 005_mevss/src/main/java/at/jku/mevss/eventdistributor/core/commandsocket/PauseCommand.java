/*
 * Command that carries only its target ID. The two string constants are declared here but are not
 * read inside this class.
 */
package at.jku.mevss.eventdistributor.core.commandsocket;

public class PauseCommand extends AbstractCommand
{

	public static final String ATTRIBUTE_STATE = "state";
	public static final String PAUSE = "pause";

	private static final long serialVersionUID = -2940916084636191418L;

	public PauseCommand( String targetID )
	{
		super( targetID );
	}

}
