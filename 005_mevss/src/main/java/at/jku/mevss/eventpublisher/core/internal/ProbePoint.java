/*
 * Concrete probe point that passes its ID, container ID and scope ID to AbstractProbePoint and
 * ignores any command routed to it.
 */
package at.jku.mevss.eventpublisher.core.internal;

import at.jku.mevss.eventdistributor.core.commandsocket.AbstractCommand;
import at.jku.mevss.eventpublisher.core.api.AbstractProbePoint;

public class ProbePoint extends AbstractProbePoint {
	public ProbePoint(String ID, String containerID, String scopeID){
		super(ID, containerID, scopeID);
	}

	@Override
	protected void doHandleCommand(AbstractCommand command) {
		//not used in regular probe points
	}	
}
