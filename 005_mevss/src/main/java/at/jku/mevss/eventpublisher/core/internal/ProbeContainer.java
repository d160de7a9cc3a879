/*
 * Groups probe points under one container ID, routes each incoming command to the container and
 * all its probes, to one matching probe, or to the FilterService, and batches statistics from
 * probes for delayed sending. Registration, removal and command handling report to the
 * PublishService singleton so it can republish the container's state. Loading the class switches
 * the Publisher to the multi-socket mode through a static block, before any container is built.
 * The probe set and the statistics set are synchronized wrappers shared between callers and the
 * timer thread that sends statistics.
 */
package at.jku.mevss.eventpublisher.core.internal;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;
import at.jku.mevss.eventdistributor.core.DistributionException;
import at.jku.mevss.eventdistributor.core.base.UnitState;
import at.jku.mevss.eventdistributor.core.commandsocket.AbstractCommand;
import at.jku.mevss.eventdistributor.core.commandsocket.CommandSocketServer;
import at.jku.mevss.eventdistributor.core.commandsocket.KillCommand;
import at.jku.mevss.eventdistributor.core.commandsocket.PauseCommand;
import at.jku.mevss.eventdistributor.core.commandsocket.PingCommand;
import at.jku.mevss.eventdistributor.core.commandsocket.StatisticsCommand;
import at.jku.mevss.eventpublisher.core.api.IProbeContainer;
import at.jku.mevss.eventpublisher.core.api.IProbePoint;
import at.jku.mevss.eventpublisher.core.command.CommandSender;
import at.jku.mevss.eventpublisher.core.filter.FilterService;
import at.jku.mevss.eventpublisher.core.service.PublishService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Container of Probes
 */
public class ProbeContainer implements IProbeContainer {
	private static final IDoplerLogger LOGGER = LoggingProvider
			.getLogger(ProbeContainer.class);

	private final String id;
	/**
	 * Synchronized set relying on the probes' equals and hashCode, so adding an equal probe twice
	 * leaves one entry.
	 */
	private final Set<IProbePoint> probes;
	private final PublishService service = PublishService.getInstance();
	/**
	 * Moves to REGISTERED on register, to RUNNING or PAUSED on pause commands, and back to
	 * UNREGISTERED on kill or unregister.
	 */
	private UnitState state = UnitState.UNREGISTERED;
	private final CommandSocketServer commandServer;
	private final AtomicBoolean paused;
	/**
	 * Pending statistics batch; its monitor also guards sendTask, so the timer task and
	 * notifyStatistics agree on whether a send is scheduled. Equal statistics added twice are kept
	 * once.
	 */
	private final Set<Serializable> statistics = Collections
			.synchronizedSet(new HashSet<Serializable>());
	
	static {
		// Runs once when the class loads, so every container publishes through the multi-socket
		// publisher chosen here.
		Publisher.setMode(Publisher.Mode.M_SOCKET);
	}
	
	public ProbeContainer(String id){
		this.id = id;		
		this.probes = Collections.synchronizedSet(new HashSet<IProbePoint>());	
		// The command server gets this container as its handler, so commands it receives arrive at
		// handleCommand.
		this.commandServer = new CommandSocketServer(this);
		this.paused = new AtomicBoolean();
		this.paused.set(false);
	}
	
	@Override
	public boolean removeProbe(IProbePoint probePoint) {
		// The update runs even when the probe was absent and remove returned false.
		boolean success = probes.remove(probePoint);
		this.service.update();
		return success;
	}
	
	@Override
	public String getID() {
		return this.id;
	}

	@Override
	public void handleCommand(AbstractCommand command) {
		boolean handled = false;
		
		// A command addressed to the container is handled here and then forwarded to every probe,
		// so a pause pauses the container and all its probes.
		if(command.getTargetID().equals(this.id)){
			//Handle command local
			this.doHandleCommand(command);
			//Dispatch command to all local clients
			this.issueCommandToAllClients(command);
			handled = true;
		}else{
			// Otherwise each probe whose ID equals the target handles it; if two probes share that
			// ID, both receive it.
			for(IProbePoint p : this.probes){
				if(p.getID().equals(command.getTargetID())){
					p.handleCommand(command);
					handled = true;
				}
			}	
		}
		
		//not local probe / container - dispatch to client
		if(!handled){
			// No local match, so the FilterService is given the command to deliver elsewhere.
			FilterService.getInstance().handleCommand(command);
			LOGGER.error("Cant delegate command to target" + command.getTargetID());
		}
		
		//Send Update 
		PublishService.getInstance().update(this);
	}
	
	private void doHandleCommand(AbstractCommand command){
		if(command instanceof PauseCommand){
			// Pause toggles: if paused, the first compare-and-set clears the flag and resumes;
			// otherwise the flag is set. Two pause commands in a row leave the container RUNNING
			// again.
			if(this.paused.compareAndSet(true, false)){
				this.state = UnitState.RUNNING;
				LOGGER.info(this.toString() + " resumed");
			}else{
				this.paused.compareAndSet(false, true);
				this.state = UnitState.PAUSED;
				LOGGER.info(this.toString() + " paused");
			}
		}else if (command instanceof PingCommand){
			LOGGER.info(this.toString() + " pinged");
		}else if(command instanceof KillCommand){
			// Kill sets state to UNREGISTERED through unregister, and handleCommand still forwards
			// the command to every probe afterwards.
			this.unregister();
			LOGGER.info(this.toString() + " terminated");
		}
	}
	
	private void issueCommandToAllClients(AbstractCommand command){
		for(IProbePoint p : this.probes){
			p.handleCommand(command);
		}
	}

	@Override
	public UnitState getState() {
		return this.state;
	}

	@Override
	public String getCommandPort() {
		return this.commandServer.getPort();
	}
	
	public void addProbes(Collection<IProbePoint> toAdd){
		this.probes.addAll(toAdd);
	}
	
	@Override
	public void unregister(){
		PublishService.getInstance().unregister(this);
		this.state = UnitState.UNREGISTERED;
	}
	
	@Override
	public void register(){
		PublishService.getInstance().register(this);
		this.state = UnitState.REGISTERED;
	}
	
	@Override
	public Set<IProbePoint> getRegisteredProbes(){
		// Copies the set before wrapping it, so callers get a snapshot that later adds or removes
		// don't change.
		return Collections.unmodifiableSet(new HashSet<IProbePoint>(this.probes));
	}
	
	/**
	 * trigger an update of transmitted content. 
	 * used to update state variables, etc..
	 */
	@Override
	public void update(){
		PublishService.getInstance().update(this);
	}
	
	/**
	 * add a probe to this list of substituents.	
	 */
	@Override
	public boolean addProbe(IProbePoint probePoint){
		return this.probes.add(probePoint);
	}

	@Override
	public boolean equals(Object thatObject) {
		if (this == thatObject)
			return true;
		if (!(thatObject instanceof ProbeContainer))
			return false;
		// Equality and hashCode rest on the ID alone, so two containers with the same ID count as
		// one in sets or maps.
		return this.id.equals(((ProbeContainer) thatObject).id);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
		return result;
	}
	
	@Override
	public void notifyStatistics(Serializable stat){
		synchronized(statistics){
			statistics.add(stat);
		}
		// Every notification tries to start a timer, but createSendTimer returns early while a
		// batch is pending.
		this.createSendTimer();
	}
	
	private TimerTask sendTask;
	
	private void createSendTimer(){
		// Checked and set under the lock that the task resets it under, so one batch is pending at
		// a time.
		synchronized(statistics){
			if(this.sendTask != null){
				return;
			}
			// Assigned inside the lock so a later caller sees it non-null until the task resets it
			// to null when draining the set.
			this.sendTask = new StatisticsTask();
		}
		
		// A daemon timer, so a pending batch does not keep the program from exiting.
		Timer timer = new Timer(true);
		// Fires once after 5000 ms; statistics added in that window join the same batch. Each
		// batch gets its own Timer thread.
		timer.schedule(this.sendTask, 5000);
	}
	
	class StatisticsTask extends TimerTask{
		@Override
		public void run(){
			LOGGER.info("Sending statistics from " + statistics.size() + " probes");
			ArrayList<Serializable> stats = null;
			synchronized(statistics){
				// Copy, clear and reset happen under one lock, so a statistic added concurrently
				// lands either in this batch or in a set that the next notifyStatistics call
				// schedules anew.
				stats = new ArrayList<>(statistics);
				statistics.clear();
				sendTask = null;
			}
			try {
				// Sent outside the lock so a slow send does not block notifyStatistics; on failure
				// the error is logged and the already-cleared batch is not resent.
				CommandSender.sendCommand(new StatisticsCommand(id, stats));
			} catch (DistributionException e) {
				ProbeContainer.LOGGER.error(e);
			}
		}
	}
	
	@Override
	public IProbePoint getProbe(String probeID){
		// Linear search returning the first probe with the ID, or null when none matches.
		for(IProbePoint p : this.probes){
			if(p.getID().equals(probeID)){
				return p;
			}
		}
		return null;
	}
}
