/*
 * Declares what a probe container offers: its id and state, adding, removing and looking up
 * probes, registering and unregistering, a command port, and pushing updates and statistics.
 */
package at.jku.mevss.eventpublisher.core.api;

import at.jku.mevss.eventdistributor.core.base.UnitState;
import at.jku.mevss.eventdistributor.core.commandsocket.ICommandHandler;

import java.io.Serializable;
import java.util.Set;

public interface IProbeContainer extends ICommandHandler {

	@Override
	public String getID();
	
	public UnitState getState();

	public Set<IProbePoint> getRegisteredProbes();
	
	public boolean addProbe(IProbePoint probe);
	
	public String getCommandPort();
	
	public void register();
	
	public void unregister();

	public void update();

	public void notifyStatistics(Serializable statistics);

	public boolean removeProbe(IProbePoint probe);
	
	public IProbePoint getProbe(String id);
	
}
