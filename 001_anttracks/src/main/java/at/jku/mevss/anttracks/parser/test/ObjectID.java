/*
 * Describes one test heap object by its address, its info and the address arrays for references to
 * it and from it. Equality compares all four, while hashing uses only the address, or the info
 * when the address is negative.
 */
package at.jku.mevss.anttracks.parser.test;

import at.jku.mevss.anttracks.heap.objects.ObjectInfo;

import java.util.Arrays;

public final class ObjectID{

	public long addr;
	public long[] pointedFrom;
	public long[] pointsTo;
	public final ObjectInfo info;
	public ObjectID(long addr, long[] pointedFrom, long[] pointsTo, ObjectInfo info) {
		this.addr = addr;
		this.pointedFrom = pointedFrom;
		this.pointsTo = pointsTo;
		this.info = info;
	}



	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ObjectID other = (ObjectID) obj;
		if (addr != other.addr)
			return false;
		if (info == null) {
			if (other.info != null)
				return false;
		} else if (!info.equals(other.info))
			return false;
		if (!Arrays.equals(pointsTo, other.pointsTo))
			return false;
		if (!Arrays.equals(pointedFrom, other.pointedFrom))
			return false;
		return true;
	}



	@Override
	public int hashCode(){
		// Equal objects share addr and info, so their hashes agree; for example -1 hashes as
		// info.hashCode() rather than as the number.
		return addr<0? info.hashCode() : Long.hashCode(addr);
	}

	@Override
	public String toString() {
		return Long.toHexString(addr) + " (" + info.hashCode()+")";
	}

	@Override
	protected ObjectID clone() throws CloneNotSupportedException {
		// The reference arrays are copied, but the same info is shared.
		return new ObjectID(addr, pointedFrom.clone(), pointsTo.clone(), info);
	}
}
