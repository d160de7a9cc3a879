/*
 * Singleton that holds every filter that has registered itself. It runs batches of events through
 * those filters in registration order, and each filter's output becomes the next filter's input.
 * Registration and update forward to the PublishService update. Commands reach each filter whose
 * ID equals the command's target ID.
 */
package at.jku.mevss.eventpublisher.core.filter;

import at.jku.mevss.eventdistributor.core.commandsocket.AbstractCommand;
import at.jku.mevss.eventdistributor.core.transmit.TransmittableEventObject;
import at.jku.mevss.eventpublisher.core.api.IProbePoint;
import at.jku.mevss.eventpublisher.core.service.PublishService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FilterService {

	private static final FilterService INSTANCE = new FilterService();
	private final List<IProbeFilter> registered = new ArrayList<>();

	/**
	 * Returns a new list of the registered filters whose event types overlap the probe point's
	 * types.
	 */
	public List<IProbeFilter> getApplicableFilter(IProbePoint pp) {
		List<IProbeFilter> result = new ArrayList<>();
		for (IProbeFilter f : registered) {
			if (f.isApplicable(pp)) {
				result.add(f);
			}
		}
		return result;
	}

	public static final FilterService getInstance() {
		return INSTANCE;
	}

    public TransmittableEventObject[] applyFilter(TransmittableEventObject[] events) {
	    List<TransmittableEventObject> result = new ArrayList<>();
	    // With no registered filters, the same array object is returned, not a copy.
	    if (registered.size() > 0) {
            List<TransmittableEventObject> all = new ArrayList<>(Arrays.asList(events));
            // A LinkedList copy is passed because doApplyFilter uses up its filters argument by
            // removing the head at each step; the registered list itself stays intact.
            doApplyFilter(all, new LinkedList<>(registered), result);
            return result.toArray(new TransmittableEventObject[0]);
        } else {
	        return events;
        }
    }

	/**
	 * Recursion depth equals the number of filters. Example: with events [a, b] and filters [F1,
	 * F2], where F1 applies only to a and drops it, result is [b]; that list is copied and
	 * cleared, F2 runs on [b], and the empty filter list finally puts the surviving events into
	 * result. The return value is the input of this call; the caller reads result.
	 */
	private List<TransmittableEventObject> doApplyFilter(List<TransmittableEventObject> events, LinkedList<IProbeFilter> filters, List<TransmittableEventObject> result) {
		if (filters.size() == 0) {
			// the output of the last filter is the final result
			result.addAll(events);
			return result;
		} else {
			IProbeFilter toApply = filters.getFirst();
			filters.removeFirst();

            for (TransmittableEventObject ob : events) {
                if (toApply.isApplicable(ob)) {
                    List<TransmittableEventObject> filterRes = toApply.process(ob);
                    result.addAll(filterRes);
                } else {
                    result.add(ob);
                }
            }

            // the output of this filter is the input of the next one
            List<TransmittableEventObject> next = new ArrayList<>(result);
            // Clearing here makes the shared result list end up holding only the final stage's
            // output.
            result.clear();
            doApplyFilter(next, filters, result);

		}
        return events;
    }

	public void register(IProbeFilter filter) {
		registered.add(filter);
		PublishService.getInstance().update();
	}

	public Collection<IProbeFilter> getRegisteredFilter() {
		return Collections.unmodifiableCollection(registered);
	}

	public void update() {
        PublishService.getInstance().update();
	}

	public void handleCommand(AbstractCommand command) {
		String id = command.getTargetID();
		for (IProbeFilter f : registered) {
			// Every filter with a matching ID gets the command, not just the first.
			if (f.getID().equals(id)) {
				f.handleCommand(command);
			}
		}
	}
}
