/*
 * Base class for filters that pick events by type and turn each event into zero or more events.
 * Each new instance registers itself with the FilterService singleton in its constructor.
 * Subclasses fill eventTypes in doSetParams, and configure wraps that call and records a
 * UnitState. A PauseCommand toggles the paused flag. While paused, process passes events through
 * unchanged; otherwise it delegates to doProcess, and any exception drops the event.
 */
package at.jku.mevss.eventpublisher.core.filter;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;
import at.jku.mevss.eventdistributor.core.base.UnitState;
import at.jku.mevss.eventdistributor.core.commandsocket.AbstractCommand;
import at.jku.mevss.eventdistributor.core.commandsocket.ICommandHandler;
import at.jku.mevss.eventdistributor.core.commandsocket.PauseCommand;
import at.jku.mevss.eventdistributor.core.transmit.TransmittableEventObject;
import at.jku.mevss.eventpublisher.core.api.IProbePoint;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.CollectionUtils;

public abstract class AbstractProbeFilter implements IProbeFilter, ICommandHandler {

    private static final IDoplerLogger LOGGER = LoggingProvider.getLogger(AbstractProbeFilter.class);

    protected AtomicBoolean paused;
    protected Set<String> eventTypes = new HashSet<>();
    private UnitState filterState = UnitState.UNKNOWN;

    protected AbstractProbeFilter() {
        this.paused = new AtomicBoolean();
        paused.set(false);
        // Registration happens before configure runs, so eventTypes is still empty and
        // isApplicable returns false for every probe point and every event until the subclass adds
        // a type.
        FilterService.getInstance().register(this);
    }

    @Override
    public boolean isApplicable(IProbePoint pp) {
        // True when the probe point's registered types share at least one type with eventTypes;
        // for example, {A, B} and {B} overlap.
        return CollectionUtils.intersection(pp.getRegisteredEventTypes(), eventTypes).size() > 0;
    }

    @Override
    public boolean isApplicable(TransmittableEventObject ob) {
        return eventTypes.contains(ob.getTypeName());
    }

    /**
     * Calls the internal configuration method and sets the filter to running
     *
     * @param params
     */
    @Override
    public final void configure(Object... params) {
        try {
            doSetParams(params);
            // The state becomes RUNNING only if doSetParams returns normally. A wrong parameter
            // type, such as a ClassCastException from a cast, sets ERROR and is rethrown as
            // IllegalArgumentException.
            filterState = UnitState.RUNNING;
        } catch (Exception e) {
            LOGGER.error("Error when configuring filter ", e);
            this.filterState = UnitState.ERROR;
            throw new IllegalArgumentException("Error when configuring filter ", e);
        }
    }

    @Override
    public final void handleCommand(AbstractCommand command) {
        if (command instanceof PauseCommand) {
            // Any state attribute other than PAUSE, including a missing one, counts as a request
            // to resume.
            boolean setToPause = PauseCommand.PAUSE.equals(command.getAttribute(PauseCommand.ATTRIBUTE_STATE));
            // compareAndSet makes a resume on a filter that is not paused a no-op that leaves its
            // state untouched.
            if (!setToPause && paused.compareAndSet(true, false)) {
                filterState = UnitState.RUNNING;
                System.out.println("UNPAUSE");
            } else if (setToPause) {
                // A pause always sets PAUSED, even if the filter is already paused.
                paused.compareAndSet(false, true);
                filterState = UnitState.PAUSED;
                System.out.println("PAUSE");
            }
        }

        // This runs for every command, including ones that are not a PauseCommand, and it ends in
        // the PublishService update.
        FilterService.getInstance().update();
    }

    @Override
    public final List<TransmittableEventObject> process(TransmittableEventObject ob) {
        if (paused.get()) {
            return Arrays.asList(ob);
        }
        else {
            try {
                return doProcess(ob);
            } catch (Exception e) {
                LOGGER.error(e);
                // When doProcess throws, an empty list is returned, so the event is removed from
                // the rest of the filter chain.
                return Collections.emptyList();
            }
        }
    }

    @Override
    public UnitState getFilterState() {
        return filterState;
    }

    @Override
    public String getID() {
        // The ID is the simple class name, so two instances of the same class share an ID and
        // FilterService.handleCommand delivers to both.
        return getClass().getSimpleName();
    }

    protected abstract void doSetParams(Object... params);

    protected abstract List<TransmittableEventObject> doProcess(TransmittableEventObject ob);
}
