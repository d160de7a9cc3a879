/*
 * Holds one heap object's classification inputs: its space, its address, the addresses it points
 * to and is pointed from, and its object info. Only pointedFrom can be reassigned after
 * construction.
 */
package at.jku.mevss.anttracks.classification;

import at.jku.mevss.anttracks.heap.objects.ObjectInfo;
import at.jku.mevss.anttracks.heap.space.SpaceInfo;

public class HeapObjectInfoSet {
	public final SpaceInfo space;
	public final long address;
	public long[] pointedFrom;
	public final long[] pointsTo;
	public final ObjectInfo obj;
	
	public HeapObjectInfoSet(final SpaceInfo space, final long addr, final long[] pointedFrom, final long[] pointsTo, final ObjectInfo obj) {
		this.space = space;
		this.address = addr;
		this.pointedFrom = pointedFrom;
		this.pointsTo = pointsTo;
		this.obj = obj;
	}
}
