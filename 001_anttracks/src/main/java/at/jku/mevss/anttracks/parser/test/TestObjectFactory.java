/*
 * Hands out ObjectIDs with sequential addresses taken from a private counter, each with empty
 * reference arrays.
 */
package at.jku.mevss.anttracks.parser.test;

import at.jku.mevss.anttracks.heap.objects.ObjectInfo;
import at.jku.mevss.anttracks.util.Counter;

public class TestObjectFactory {
	private final Counter c = new Counter(0);

	public ObjectID generateKey(ObjectInfo info) {
		return generateKey(info, true);
	}
	public ObjectID generateKey(ObjectInfo info, boolean checkOverflow) {
		long key;
		// Reading and advancing the counter under one lock stops concurrent callers from getting
		// the same key.
		synchronized (c) {
			key = c.get();
			// With the check on, a key of -1 throws instead of being handed out.
			if (checkOverflow && key == -1) {
				throw new RuntimeException("ID overflow detected for " + info + "!");
			}
			c.inc();
		}
		return new ObjectID(key, new long[0], new long[0], info);
	}

}
