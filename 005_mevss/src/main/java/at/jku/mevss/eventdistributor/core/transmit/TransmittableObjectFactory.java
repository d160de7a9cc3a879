package at.jku.mevss.eventdistributor.core.transmit;

import at.jku.mevss.util.utils.PreciseTimestamp;

import java.util.List;

/**
 * The main intent for this class is to be able to create specific {@link TransmittableObject}s without
 * relying on constructors of the objects. Please use the static <code>create</code> methods of this
 * class to create those objects.
 */
public class TransmittableObjectFactory {
	
	/**
	 * Creates a {@link TransmittableEventObject} with a given timestamp and type.
	 * 
	 * @param timestamp timestamp for the new event
	 * @param type type of the new event (its <code>toString()</code> value is used as type name)
	 * @return The newly created {@link TransmittableEventObject} with the given details.
	 */
	public static TransmittableEventObject createEventObject(PreciseTimestamp timestamp, Enum<?> type) {
		// The enum's toString value becomes the type name, normally the constant name. A null type
		// throws NullPointerException before the constructor's own check.
		return new TransmittableEventObject(timestamp, type.toString());
	}
	
	public static TransmittableEventObject createEventObject(String sourceId, PreciseTimestamp timestamp, 
			Enum<?> type, String dataItem, String itemName) {	
		TransmittableEventObject event = new TransmittableEventObject(timestamp, type.toString());
		event.setSourceId(sourceId);
		// dataItem must be non-null, while itemName is not checked.
		event.addData(new TransmittableEventDataObject(dataItem, itemName));	
		return event;
	}
	
	public static TransmittableEventObject createEventObject(PreciseTimestamp timestamp, String type, List<TransmittableEventDataObject> data) {
		// Each item is rebuilt as a new data object, so the event shares no data objects with the
		// caller's list. A null list throws; an empty one gives an event without data.
		TransmittableEventObject event = new TransmittableEventObject(timestamp, type.toString());
		
		for(TransmittableEventDataObject object : data) {
			// getData calls toString on the stored data, so every source item needs non-null data
			// or this throws.
			event.addData(new TransmittableEventDataObject(object.getData(), object.getObjectName()));
		}
		
		return event;
	}
	
	public static TransmittableEventObject createEventObject(PreciseTimestamp timestamp, String type, TransmittableEventDataObject object) {
		TransmittableEventObject event = new TransmittableEventObject(timestamp, type.toString());
		// Same copy as for lists: one fresh data object holding the given object's data and name.
		event.addData(new TransmittableEventDataObject(object.getData(), object.getObjectName()));
		return event;
	}
	
	/**
	 * Creates a {@link TransmittableEventDataObject} with the given data and an empty name.
	 * 
	 * @param data data of the event, must not be <code>null</code>
	 * @return The newly created {@link TransmittableEventDataObject} with the given details.
	 */
	public static TransmittableEventDataObject createEventData(String data) throws IllegalArgumentException {
		return new TransmittableEventDataObject(data);
	}
	
	/**
	 * Creates a {@link TransmittableEventDataObject} with the given data and name.
	 * 
	 * @param data data of the event, must not be <code>null</code>
	 * @param dataName name of the data
	 * @return The newly created {@link TransmittableEventDataObject} with the given details.
	 */
	public static TransmittableEventDataObject createEventData(String data, String dataName) 
			throws IllegalArgumentException {
		return new TransmittableEventDataObject(data, dataName);
	}
	
	/**
	 * Creates a {@link TransmittableEventObject} with the given details.
	 * 
	 * @param eventid eventid of the event
	 * @param sourceid specific id of the event source
	 * @param timestamp timestamp for the new event
	 * @param type event type of the new event
	 * @param data data items of the event; each item is copied into the new event
	 * @return the newly created {@link TransmittableEventObject} with the given details
	 */
	public static TransmittableEventObject createEventObject(String eventid, String sourceid, PreciseTimestamp timestamp, 
			String type, List<TransmittableEventDataObject> data) {
		// The event id is taken as given; unlike the shorter overloads, no UUID is generated.
		TransmittableEventObject event = new TransmittableEventObject(eventid, timestamp, type.toString());
		// The source id is set separately because no constructor stores it.
		event.setSourceId(sourceid);
		
		for(TransmittableEventDataObject object : data) {
			event.addData(new TransmittableEventDataObject(object.getData(), object.getObjectName()));
		}
		
		return event;
	}
	
	public static TransmittableEventObject createEventObject(String eventid, String sourceid, PreciseTimestamp timestamp, 
			String type, TransmittableEventDataObject object) {
		TransmittableEventObject event = new TransmittableEventObject(eventid, timestamp, type.toString());
		event.setSourceId(sourceid);
		event.addData(new TransmittableEventDataObject(object.getData(), object.getObjectName()));
		return event;
	}
	
	/**
	 * Creates a {@link TransmittableEventObject} with the given details.
	 * 
	 * @param eventId event id of the event
	 * @param sourceid specific id of the event source
	 * @param timestamp timestamp for the new event
	 * @param typeName event type of the new event
	 * @return the newly created {@link TransmittableEventObject} with the given details
	 */
	public static TransmittableEventObject createEventObject(String eventId, String sourceid, PreciseTimestamp timestamp, 
			String typeName) {
		TransmittableEventObject event = new TransmittableEventObject(eventId, timestamp, typeName);
		event.setSourceId(sourceid);
		return event;
	}
	
	public static TransmittableEventObject createEventObject(PreciseTimestamp timestamp, String typeName) {
		// The event id is a random UUID, and the source id stays null until setSourceId is called.
		TransmittableEventObject event = new TransmittableEventObject(timestamp, typeName);
		return event;
	}
}
