package at.jku.mevss.eventdistributor.core.transmit;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents a data object which can be used within a {@link TransmittableEventObject}. A data object
 * has a name and some data. The name is optional.<br><br>
 * To instantiate a data object use the {@link TransmittableObjectFactory#createEventData(String)} method
 * from {@link TransmittableObjectFactory}.
 */
public class TransmittableEventDataObject extends TransmittableObject {
	private static final long serialVersionUID = 7985584010034626249L;
	private String dataElement; 
	private String objectName = "";
	/**
	 * Counts live data objects. It goes up on construction and on deserialization, and down on
	 * finalization.
	 */
	public static AtomicInteger DATA_COUNTER = new AtomicInteger(0);
	
	TransmittableEventDataObject() {
		this("");
	}
	
	TransmittableEventDataObject(String data) throws IllegalArgumentException {
		this(data, "");
	}
	
	TransmittableEventDataObject(Map<String,Serializable> items) {
		this(items, "");
	}
	
	TransmittableEventDataObject(Map<String,Serializable> items, String objectName) {
		this.objectName = objectName;
		// Only null is rejected; an empty map or an empty name is accepted.
		if(items == null || objectName == null) {
			throw new IllegalArgumentException("Parameter must not be null!");
		}
		this.dataElement = new Gson().toJson(items);
		DATA_COUNTER.addAndGet(1);
	}
	
	TransmittableEventDataObject(String data, String objectName) throws IllegalArgumentException {
		// The name is stored before the null check and is not checked itself.
		this.objectName = objectName;
		if(data == null) {
			throw new IllegalArgumentException("Parameter must not be null!");
		}
		this.dataElement = data;
		DATA_COUNTER.addAndGet(1);
	}

	public String getData() {
		return dataElement.toString();
	}

	public String getObjectName() {
		return this.objectName;
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			// a constructor that threw stored no data and counted nothing
			if (dataElement != null)
				DATA_COUNTER.addAndGet(-1);
		}
		finally {
			super.finalize();
		}
	}
	
	/**
	 * Deserialization runs no constructor of this class, so the counter is raised here to balance
	 * the decrement in finalize.
	 */
	@Override
	public Object readResolve() {
		DATA_COUNTER.addAndGet(1);
		return this;
	}
	
}
