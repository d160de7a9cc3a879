package at.jku.mevss.eventpublisher.core.api;

import at.jku.mevss.eventdistributor.core.base.UnitState;
import at.jku.mevss.eventdistributor.core.commandsocket.ICommandHandler;
import at.jku.mevss.eventdistributor.core.transmit.TransmittableEventObject;

import java.util.Collection;

/**
 * A probe point is a wrapper to be registered in the system.
 *
 */
public interface IProbePoint extends ICommandHandler{
	
	/**
	 * Attribute key names for getAttribute and addAttribute.
	 */
	public static final String ATTRIBUTE_INSTRUMENTATION = "instrumentation";
	public static final String ATTRIBUTE_INITTIME = "inittime";

	// ---- behaviors the wrapper has to implement so the container can use it.

	@Override
	public String getID();

	public UnitState getProbeState();

	public void sendData(TransmittableEventObject... event);
	
	public void setContainer(IProbeContainer container);
	
	public String getAttribute(String key);

	public void addAttribute(String key, String value);
	
	public void terminate();
	
	public Collection<String> getRegisteredEventTypes();
	
	public void registerEventType(String eventType);

	public long getInitTime();

	public long getEventCount();
	
	public String getScopeID();
	
	/**
	 * The sent count is kept apart from getEventCount, which counts published events.
	 */
	public void increaseSentCount(int count);

	long getSentCount();	
}
