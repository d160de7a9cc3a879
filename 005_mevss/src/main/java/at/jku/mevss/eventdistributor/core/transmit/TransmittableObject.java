/*
 * Base class for transferable objects. It holds an id, either given or a random UUID, and keeps
 * COUNTER as a live instance count. The count rises on construction and deserialisation and falls
 * on finalisation.
 */
package at.jku.mevss.eventdistributor.core.transmit;

import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Baseclass for all objects which can be transferred. A TransmittableObject has an unique identifier.
 *
 */
public abstract class TransmittableObject implements Serializable {
	private String id;
	public static AtomicInteger COUNTER = new AtomicInteger(0);
	private static final long serialVersionUID = -4456751305622391532L;
	
	protected TransmittableObject() {
		COUNTER.addAndGet(1);
		this.id = UUID.randomUUID().toString();
	}
	
	protected TransmittableObject(String id) {
		COUNTER.addAndGet(1);
		this.id = id;
	}
	
	public String getId() {
		return this.id;
	}
	
	@Override
	protected void finalize() throws Throwable{
		try {
				COUNTER.addAndGet(-1);
		}
		finally {
				super.finalize();
		}
	}
	
	/**
	 * Deserialisation skips constructors, so this raises COUNTER to balance the later finalize
	 * call, then returns the object unchanged.
	 */
	public Object readResolve() {
		
		COUNTER.addAndGet(1);
		return this;
	}
}
