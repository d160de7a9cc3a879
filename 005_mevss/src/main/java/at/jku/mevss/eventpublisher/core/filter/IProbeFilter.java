/*
 * Contract for filters that select probe points and events by type, turn one event into zero or
 * more events, accept configuration parameters and commands, and report their UnitState.
 */
package at.jku.mevss.eventpublisher.core.filter;

import at.jku.mevss.eventdistributor.core.base.UnitState;
import at.jku.mevss.eventdistributor.core.commandsocket.ICommandHandler;
import at.jku.mevss.eventdistributor.core.transmit.TransmittableEventObject;
import at.jku.mevss.eventpublisher.core.api.IProbePoint;

import java.util.List;

public interface IProbeFilter extends ICommandHandler {

	public boolean isApplicable(IProbePoint pp);

	public void configure(Object... params);

    List<TransmittableEventObject> process(TransmittableEventObject ob);

    boolean isApplicable(TransmittableEventObject ob);

    UnitState getFilterState();

}
