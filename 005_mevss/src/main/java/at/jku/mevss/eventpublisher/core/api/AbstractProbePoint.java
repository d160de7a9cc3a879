/*
 * Base for probes that turn measurements into event objects and pass them on for publishing. The
 * constructor registers the probe with PublishService under a container id and marks it running.
 * The container field starts null and is set only through setContainer, which handleCommand,
 * doSend and terminate rely on. Data flows from publish through sendData, which drops everything
 * while paused, into doSend. doSend filters the events, stamps them with the scope id, publishes
 * them and counts them. handleCommand handles pause, ping and statistics itself, then passes every
 * command to the subclass.
 */
package at.jku.mevss.eventpublisher.core.api;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;
import at.jku.mevss.eventdistributor.core.base.UnitState;
import at.jku.mevss.eventdistributor.core.commandsocket.AbstractCommand;
import at.jku.mevss.eventdistributor.core.commandsocket.PauseCommand;
import at.jku.mevss.eventdistributor.core.commandsocket.PingCommand;
import at.jku.mevss.eventdistributor.core.commandsocket.StatisticsCommand;
import at.jku.mevss.eventdistributor.core.transmit.TransmittableEventDataObject;
import at.jku.mevss.eventdistributor.core.transmit.TransmittableEventObject;
import at.jku.mevss.eventdistributor.core.transmit.TransmittableObjectFactory;
import at.jku.mevss.eventpublisher.core.filter.FilterService;
import at.jku.mevss.eventpublisher.core.service.PublishService;
import at.jku.mevss.util.utils.PreciseTimestamp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract  class AbstractProbePoint implements IProbePoint {

	/**
	 * Read by sendData without locking; the constructor creates it as false.
	 */
	protected AtomicBoolean paused;

	// ----- instance fields -----
	private static final IDoplerLogger LOGGER = LoggingProvider.getLogger(AbstractProbePoint.class);

	protected final String ID;

	/**
	 * Starts UNKNOWN, but the constructor's start() call moves it to RUNNING; pause commands
	 * switch it between RUNNING and PAUSED.
	 */
	private UnitState probeState = UnitState.UNKNOWN;

	private IProbeContainer container;

	private ProbeStatisticsProvider statistics;
	
	/**
	 * A TreeMap, so a null key makes getAttribute and addAttribute throw.
	 */
	private Map<String, String> attributes = new TreeMap<>();
	
	protected final Object lockObj = new Object();

	private Collection<String> eventTypes;

	/**
	 * Milliseconds since the epoch at construction time.
	 */
	private final long initTime;

	/**
	 * Set as the source id on every sent event, and used as the source key in the statistics.
	 */
	private final String scopeID;

	protected AbstractProbePoint(String ID) {
		// Uses the one ID for the probe, its container and its scope.
		this(ID, ID, ID);
	}

	/**
	 * assign and start run before any subclass constructor body, so an overriding start or
	 * doHandleCommand sees subclass fields still unset.
	 */
	protected AbstractProbePoint(String ID, String containerID, String scopeID) {
		synchronized (lockObj) {
			this.ID = ID;
			this.paused = new AtomicBoolean();
			this.paused.set(false);
			this.initTime = System.currentTimeMillis();
			// Must exist before start(), which calls statistics.start().
			this.statistics = new ProbeStatisticsProvider(ID);
			// Created here so the four-argument constructor can add to it after this constructor
			// returns.
			this.eventTypes = new HashSet<>();
			this.scopeID = scopeID;
			PublishService.getInstance().assign(containerID,this);
			start();
		}		
	}
	
	/**
	 * The third argument becomes the scope id; the event types are added only after registration
	 * and start.
	 */
	protected AbstractProbePoint(String ID, String containerID, final String instrumentation, final String... eventTypes) {
		this(ID, containerID, instrumentation);
		this.eventTypes.addAll(Arrays.asList(eventTypes));
	}



/*********************************************************************************************************************
 * implementation of interfaces that all probes have *
 *********************************************************************************************************************/

	@Override
	public String getID() {
		return ID;
	}

	/*
	 * pause, ping and statistics commands are handled here first; afterwards every command is passed to
	 * doHandleCommand. It is up to the implementer to check if the command is of any interest to the probe
	 */
	@Override
	public final void handleCommand(AbstractCommand command) {
		//check if command is pause/unpause and handle those states uniformly
		if (command instanceof PauseCommand) {
			
			// Any state value other than PAUSE, including a missing one, counts as unpause.
			boolean setToPause = PauseCommand.PAUSE.equals(command.getAttribute(PauseCommand.ATTRIBUTE_STATE));
			// compareAndSet makes unpause act only if the probe was paused. A repeated unpause
			// therefore leaves the state unchanged, while pause is applied even when already
			// paused.
			if (!setToPause && paused.compareAndSet(true, false)) {
				probeState = UnitState.RUNNING;
				System.out.println("UNPAUSE");
			}
			else if (setToPause) {
				paused.compareAndSet(false, true);
				probeState = UnitState.PAUSED;
				System.out.println("PAUSE");
			}
			
			// The container is told about the state even when an unpause changed nothing.
			container.update();
		
		} else if (command instanceof PingCommand){
			container.update();
			
		} else if (command instanceof StatisticsCommand) {
			Serializable stat = statistics.getStatistics();
			container.notifyStatistics(stat);
		}

		//pass all commands to the implementer anyway
		doHandleCommand(command);

	}
	
	/**
	 * Skips the container update while no container is set, and restarts the statistics clock, so
	 * uptime is measured from the latest call.
	 */
	protected void start() {
		this.probeState = UnitState.RUNNING;
		if (this.container != null) {
			this.container.update();
		}
		statistics.start();
	}

	@Override
	public UnitState getProbeState() {
		return probeState;
	}

	@Override
	public final  void sendData(TransmittableEventObject... toSend) {
		// Events sent while paused are discarded, not buffered.
		if (this.paused.get()) {
			return;
		}

		try {			
			this.doSend(toSend);
		} catch (Exception e) {
			LOGGER.error(e);
		}

	}

	public void publish(TransmittableEventObject event) {
		sendData(event);
	}
	
	@Override
	public String getScopeID() {
		return this.scopeID;
	}
	
	/**
	 * Each item is turned into one data object; an item that fails is logged and left out, and the
	 * remaining items still form one event.
	 */
	public void publish(PreciseTimestamp timestamp, String typeName, ProbeData data) {
		try {
			ArrayList<TransmittableEventDataObject> list = new ArrayList<TransmittableEventDataObject>();
			for (ProbeData.ProbeDataItem item : data.getItems()) {
				try {
					TransmittableEventDataObject eventdata = TransmittableObjectFactory.createEventData(item.getData(),
							item.getName());

					list.add(eventdata);

				} catch (Exception e) {
					LOGGER.error(e);
				}
			}
			TransmittableEventObject obj = TransmittableObjectFactory.createEventObject(timestamp, typeName, list);
			this.sendData(obj);
		} catch (Exception e) {
			LOGGER.error("Error when trying to send data", e);
		}
	}

	/**
	 * Builds the event the same way as publish but returns it unsent; returns null if building
	 * fails.
	 */
	public TransmittableEventObject createEventObject(PreciseTimestamp timestamp, String typeName, ProbeData data) {
		try {
			ArrayList<TransmittableEventDataObject> list = new ArrayList<TransmittableEventDataObject>();
			for (ProbeData.ProbeDataItem item : data.getItems()) {
				try {
					TransmittableEventDataObject eventdata = TransmittableObjectFactory.createEventData(item.getData(),
							item.getName());

					list.add(eventdata);

				} catch (Exception e) {
					LOGGER.error(e);
				}
			}
			TransmittableEventObject obj = TransmittableObjectFactory.createEventObject(timestamp, typeName, list);
			return obj;
		} catch (Exception e) {
			LOGGER.error("Error when trying to send data", e);
		}
		return null;
	}
	
	public void publish(List<TransmittableEventObject> events) {
		// An empty list still goes through sendData as an empty array.
		this.sendData(events.toArray(new TransmittableEventObject[0]));
	}

	/**
	 * The filter runs first, so only the events it keeps get the scope id, are published and are
	 * counted.
	 */
	private void doSend(TransmittableEventObject... events) {
		try {
			events = FilterService.getInstance().applyFilter(events);
			for (TransmittableEventObject ob:events){
				ob.setSourceId(this.scopeID);
			}
			// Without a container, getID throws here; the exception is logged, and nothing is
			// published or counted.
			PublishService.getInstance().publish(scopeID, ID, container.getID(), events);
			// Counting happens only after publish returns, so a failed publish leaves the counts
			// unchanged.
			statistics.track(this.scopeID, events);
		} catch (Exception e) {
			LOGGER.error(e);
		}
	}

	protected abstract void doHandleCommand(AbstractCommand command);

	/*********************************************************************************************************************
	 * minor get/set/add methods *
	 *********************************************************************************************************************/

	@Override
	public void registerEventType(String eventType) {
		// A HashSet, so registering the same type twice has no effect.
		this.eventTypes.add(eventType);
	}

	/**
	 * @param container the container to set
	 */
	public void setContainer(IProbeContainer container) {
		this.container = container;
	}

	@Override
	public long getInitTime() {
		return initTime;
	}
	
	@Override
	public String getAttribute(String key) {
		if (attributes.containsKey(key)) {
			return attributes.get(key);
		}
		return null;
	}
	
	@Override
	public void terminate() {
		// The probe is removed before the update, so the update no longer lists it.
		container.removeProbe(this);
		container.update();
	}
	
	public void addAttribute(String key, String value) {
		this.attributes.put(key, value);
	}

	@Override
	public Collection<String> getRegisteredEventTypes() {
		// A read-only view; types registered later still show through it.
		return Collections.unmodifiableCollection(this.eventTypes);
	}

	@Override
	public long getEventCount() {
		// Counts events passed to the statistics by doSend; the sent count is separate and is
		// raised only through increaseSentCount.
		return this.statistics.totalCount();
	}
	
	@Override	
	public void increaseSentCount(int count) {
		this.statistics.trackSent(count);
	}
	
	@Override
	public long getSentCount() {
		return this.statistics.sentCount();
	}
	
	/*********************************************************************************************************************
	 * nonfunctional methods *
	 *********************************************************************************************************************/

	@Override
	public boolean equals(Object thatObject) {
		// Equality depends on ID alone, so two probes of different subclasses with the same ID are
		// equal.
		if (this == thatObject) {
			return true;
		}
		if (!(thatObject instanceof AbstractProbePoint)) {
			return false;
		}
		return ID.equals(((AbstractProbePoint) thatObject).ID);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Yields 31 + ID.hashCode(), matching equals, which also compares only ID.
		result = prime * result + (ID == null ? 0 : ID.hashCode());
		return result;
	}



}
