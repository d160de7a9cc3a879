/*
 * Receives the commands that the socket server has read and dispatched.
 */
package at.jku.mevss.eventdistributor.core.commandsocket;

public interface ICommandHandler
{

	public void handleCommand( AbstractCommand command );

	public String getID();

}
