package at.jku.mevss.eventdistributor.core.transmit;

import java.util.Comparator;

/**
 * A comparator implementation to compare instances of {@link TransmittableObject}. Currently every instance
 * that is not a {@link TransmittableEventObject} is returned as equal.
 */
public class TransmittableObjectComparator implements Comparator<TransmittableObject> {

	
	/**
	 * Only pairs of events are ordered, by timestamp. Any pair involving another type compares as
	 * 0.
	 */
	@Override
	public int compare(TransmittableObject thisObject, TransmittableObject thatObject) {
		
		if(thisObject instanceof TransmittableEventObject && thatObject instanceof TransmittableEventObject) {
			TransmittableEventObject thisOb = (TransmittableEventObject)thisObject;
			TransmittableEventObject thatOb = (TransmittableEventObject)thatObject;
			
			return thisOb.getTimestamp().compareTo(thatOb.getTimestamp());
		}
		else
			return 0;
	}

}
