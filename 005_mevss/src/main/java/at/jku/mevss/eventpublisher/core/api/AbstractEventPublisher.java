/*
 * Base for publishers that collect outgoing objects in a bounded queue for a subclass to drain.
 * publish and queue add without blocking. deQueue waits for the next item, while deQueueAll takes
 * whatever is waiting. start stores the client id before calling the subclass's doStart, so the id
 * is already set when the subclass starts.
 */
package at.jku.mevss.eventpublisher.core.api;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;
import at.jku.mevss.eventdistributor.core.DistributionException;
import at.jku.mevss.eventdistributor.core.transmit.TransmittableObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class AbstractEventPublisher implements ITransmitablePublisher {

	private static final IDoplerLogger LOGGER = LoggingProvider.getLogger(AbstractEventPublisher.class);

	/**
	 * Capacity of the queue; once 2000 entries wait, further adds fail and are dropped.
	 */
	private static final int BUFFER_SIZE = 2000;

	private BlockingQueue<Serializable> buffer = new LinkedBlockingQueue<>(BUFFER_SIZE);

	private final String id;

	/**
	 * Stays null until start is called.
	 */
	private String clientid;

	public AbstractEventPublisher(String id) {
		this.id = id;
	}

	/**
	 * When the buffer is full the object is dropped without any log entry, unlike publish.
	 */
	protected void queue(TransmittableObject object) {
		buffer.offer(object);
	}

	/**
	 * Blocks until an item is available; an interrupt while waiting is rethrown as
	 * DistributionException.
	 */
	protected Serializable deQueue() throws DistributionException {
		try {
			return buffer.take();
		} catch (InterruptedException e) {
			throw new DistributionException(e);
		}
	}

	/**
	 * Never blocks, and returns an empty list when nothing is queued.
	 */
	protected Collection<Serializable> deQueueAll() throws DistributionException {
		Collection<Serializable> list = new ArrayList<Serializable>();
		buffer.drainTo(list);
		return list;
	}

	@Override
	public final String getID() {
		return id;
	}

	@Override
	public void start(String clientid) {
		this.clientid = clientid;
		doStart();
	}

	protected abstract void doStart();

	@Override
	public final void publish(String sourceID, TransmittableObject... event) {
		if (!buffer.offer(event)) {
			LOGGER.warn("Buffer full - item dropped");
		}
	}

	@Override
	public String getClientID() {
		return this.clientid;
	}

	@Override
	public ITransmitablePublisher newInstance() {
		try {
			// Reflection needs an accessible no-argument constructor on the concrete class; on
			// failure the error is logged and null is returned.
			return (ITransmitablePublisher)this.getClass().newInstance();
		} catch (InstantiationException e) {
			LOGGER.error(e);
		} catch (IllegalAccessException e) {
			LOGGER.error(e);
		}
		return null;
	}

}
