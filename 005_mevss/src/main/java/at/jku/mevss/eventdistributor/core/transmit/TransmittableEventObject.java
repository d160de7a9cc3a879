/*
 * An event holding a type name, a timestamp, an optional source id and an ordered list of data
 * objects. Its id comes from TransmittableObject and is either given or a random UUID. The
 * constructors chain so that every path runs the typeName null check and starts with an empty data
 * list.
 */
package at.jku.mevss.eventdistributor.core.transmit;

import at.jku.mevss.util.utils.PreciseTimestamp;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Represents an event object. A TransmittableEventObject has a type, a timestamp and data
 * which is represented by {@link TransmittableEventDataObject}s.<br><br>To instantiate an event object use the appropriate 
 * <code>createEventObject</code> method from {@link TransmittableObjectFactory}.
 */
public class TransmittableEventObject extends TransmittableObject {
	private static final long serialVersionUID = 7985584010034626249L;
	private String sourceId;
	private final PreciseTimestamp timestamp;
	private final String typeName;
	/**
	 * getEventData returns this live list, so changes made through it affect the event directly.
	 */
	private List<TransmittableEventDataObject> data;
	
	
	/**
	 * Uses a random UUID as the event id. sourceId stays null until it is set.
	 */
	TransmittableEventObject(PreciseTimestamp timestamp, String typeName) {
		this(UUID.randomUUID().toString(), timestamp, typeName);
	}
	
	public TransmittableEventObject(String eventId, PreciseTimestamp timestamp, String typeName) {
		super(eventId);
		if(typeName == null)
			throw new IllegalArgumentException("Parameter must not be null!");
		this.timestamp = timestamp;
		this.typeName = typeName;
		this.data = new ArrayList<TransmittableEventDataObject>();
	}
	
	/**
	 * Replaces the empty list with a shallow copy. Later changes to the caller's list do not reach
	 * the event, but the data objects themselves are shared. A null list throws
	 * NullPointerException.
	 */
	TransmittableEventObject(String sourceID, PreciseTimestamp timestamp, String typeName, List<TransmittableEventDataObject> data) {
		this(timestamp, typeName);
		this.sourceId = sourceID;
		this.data = new ArrayList<TransmittableEventDataObject>(data);
	}
	
	public String getSourceID() {
		return this.sourceId;
	}
	
	public PreciseTimestamp getTimestamp() {
		return this.timestamp;
	}
	
	public String getTypeName() {
		return this.typeName;
	}
	
	public List<TransmittableEventDataObject> getEventData() {
		return this.data;
	}
	
	public void setSourceId(String sourceId){
		this.sourceId = sourceId;
	}
	
	public void addData(TransmittableEventDataObject dataObject) {
		if(dataObject == null)
			throw new IllegalArgumentException("Parameter must not be null!");
		this.data.add(dataObject);
	}
	
	/**
	 * The index must be in 0..size. For example, with 2 items, index 2 appends and index 3 throws.
	 * The null check runs first, so a null object with a bad index reports
	 * IllegalArgumentException.
	 */
	public void addData(int index, TransmittableEventDataObject dataObject) throws IndexOutOfBoundsException {
		if(dataObject == null)
			throw new IllegalArgumentException("Parameter must not be null!");
		this.data.add(index, dataObject);
	}
	
}
