/*
 * Builds ObjectInfo values for tests that never report themselves as arrays.
 */
package at.jku.mevss.anttracks.parser.test;

import at.jku.mevss.anttracks.heap.objects.ObjectInfo;
import at.jku.mevss.anttracks.heap.symbols.AllocatedType;
import at.jku.mevss.anttracks.heap.symbols.AllocationSite;
import at.jku.mevss.anttracks.parser.EventType;

public class TestObjectInfo extends ObjectInfo {

	public TestObjectInfo(EventType eventType, AllocationSite site, AllocatedType type, int size, int heapWordSize) {
		super(eventType, site, type, size, heapWordSize);
	}

	@Override
	public boolean isArray() {
		// Returning false makes TestHeap.forEach pass a length of -1 and skip the ArrayObjectInfo
		// cast.
		return false;
	}

}
