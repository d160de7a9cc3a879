/*
 * Exception recording one object's details when grouping it failed, with the failure kept as its
 * cause. The message is tab-separated: address, space, type, size, array or non-array, array
 * length, first call site and event type, followed by the wrapped exception's own cause.
 */
package at.jku.mevss.anttracks.classification;

import at.jku.mevss.anttracks.heap.space.SpaceInfo;
import at.jku.mevss.anttracks.heap.symbols.AllocatedType;
import at.jku.mevss.anttracks.heap.symbols.AllocationSite;
import at.jku.mevss.anttracks.parser.EventType;

public class HeapObjectGroupingException extends Exception {
	private static final long serialVersionUID = 8795850048980974276L;
	private final long address;
	private final SpaceInfo space;
	private final AllocatedType type;
	private final int size;
	private final boolean isArray;
	/**
	 * Holds the int argument boxed, so the getter returns Object.
	 */
	private final Object arrayLength;
	private final AllocationSite allocationSite;
	private final long[] pointedFrom;
	private final long[] pointsTo;
	private final EventType eventType;

	public HeapObjectGroupingException(long address, SpaceInfo space, AllocatedType type, int size, boolean isArray,
			int arrayLength, AllocationSite allocationSite, long[] pointedFrom, long[] pointsTo, EventType eventType,
			Exception ex) {
		// toString is called on space, type, eventType and the first entry of
		// allocationSite.callSites, so these must be non-null and callSites non-empty; pointedFrom
		// and pointsTo are stored but not shown in the message.
		super(String.format("%d\t%s\t%s\t%d\t%s\t%d\t%s\t%s - Cause: %s", address, space.toString(), type.toString(),
				size, isArray ? "array" : "non-array", arrayLength, allocationSite.callSites[0].toString(),
				eventType.toString(), ex.getCause()), ex);

		this.address = address;
		this.space = space;
		this.type = type;
		this.size = size;
		this.isArray = isArray;
		this.arrayLength = arrayLength;
		this.allocationSite = allocationSite;
		this.pointedFrom = pointedFrom;
		this.pointsTo = pointsTo;
		this.eventType = eventType;
	}

	public long getAddress() {
		return address;
	}

	public SpaceInfo getSpace() {
		return space;
	}

	public AllocatedType getType() {
		return type;
	}

	public int getSize() {
		return size;
	}

	public boolean isArray() {
		return isArray;
	}

	public Object getArrayLength() {
		return arrayLength;
	}

	public AllocationSite getAllocationSite() {
		return allocationSite;
	}

	public long[] getPointedFrom() {
		return pointedFrom;
	}

	public long[] getPointsTo() {
		return pointsTo;
	}

	public EventType getEventType() {
		return eventType;
	}

}
