/*
 * Keeps a set of heap addresses as an ordered list of fixed-capacity parts. Each part is a sorted
 * long array with a live element count and a cached first address, so a lookup picks a part by
 * start address and then binary-searches inside it. Inserts go through put, which splits a full
 * part in half. without, unionWith and intersectWith walk this collection and another one in step,
 * like a merge, rewrite this collection in place and then drop empty parts. classify and getBytes
 * rebuild the partsStartAddresses snapshot that containsWithoutSyncFullBinary searches, then
 * filter the objects of lastHeap by membership, so setLastHeap must come first. The parts list is
 * kept non-empty, with a single empty part standing for an empty set.
 */
package at.jku.mevss.anttracks.diff;

import at.jku.mevss.anttracks.classification.ClassifierChain;
import at.jku.mevss.anttracks.classification.ConditionalClassifierList;
import at.jku.mevss.anttracks.classification.Filter;
import at.jku.mevss.anttracks.classification.nodes.MapGroupingNode;
import at.jku.mevss.anttracks.heap.DetailedHeap;
import at.jku.mevss.anttracks.heap.ObjectStream;
import at.jku.mevss.anttracks.heap.ObjectVisitor;
import at.jku.mevss.anttracks.heap.objects.ObjectInfo;
import at.jku.mevss.anttracks.heap.roots.RootPtr;
import at.jku.mevss.anttracks.heap.space.SpaceInfo;
import at.jku.mevss.anttracks.heap.symbols.AllocatedType;
import at.jku.mevss.anttracks.heap.symbols.AllocationSite;
import at.jku.mevss.anttracks.parser.EventType;
import at.jku.mevss.anttracks.util.ApplicationStatistics;
import at.jku.mevss.anttracks.util.Counter;
import at.jku.mevss.anttracks.util.MutableInt;
import at.jku.mevss.anttracks.util.MutableLong;
import at.jku.mevss.anttracks.util.ParallelizationUtil;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;
import java.util.stream.LongStream;

import javax.naming.OperationNotSupportedException;

/**
 * Memory efficient set of addresses<br>
 * Difference: 2-dimensional array -> higher efficiency especially in
 * setoperations
 *
 */
public class ComplexAddressCollection implements AddressCollection {

	private static final Logger LOGGER = Logger.getLogger(ComplexAddressCollection.class.getSimpleName());
	/**
	 * Filler for the unused slots of parts created empty. Parts made by splitting, by from or by
	 * unionWith are padded with zeros instead; lookups here stop at each part's size.
	 */
	private static final long NO_ELEMENT = -1;
	/**
	 * With false, without runs its merge on a single thread that covers all parts.
	 */
	private static final boolean MULTI_THREADED = false;
	/**
	 * Capacity of each part's array; put and putInPart split a part once it would exceed this many
	 * elements.
	 */
	private int objectsPerPart = 30000;

	/**
	 * collection with default name
	 */
	public ComplexAddressCollection() {
		this("Default");
	}

	/**
	 * collection with specific name
	 *
	 * @param name
	 */
	public ComplexAddressCollection(String name) {
		this(name, 30000);
	}

	/**
	 * collection with specific name and #elements per part
	 *
	 * @param name
	 * @param objectsPerPart
	 */
	public ComplexAddressCollection(String name, int objectsPerPart) {
		this.name = name;
		this.objectsPerPart = objectsPerPart;
		// Starting with one empty part keeps parts non-empty, which findPart and the set
		// operations rely on when they read parts.get(0).
		parts.add(new Part());
	}

	/*
	 * (non-Javadoc)
	 * @see at.jku.mevss.anttracks.diff.AddressCollection#clear()
	 */
	@Override
	public void clear() {
		parts.clear();
		// Re-adds an empty part for the same reason the constructor does.
		parts.add(new Part());
	}

	/*
	 * (non-Javadoc)
	 * @see at.jku.mevss.anttracks.diff.AddressCollection#sort()
	 */
	@Override
	public AddressCollection sort() {
		// are always sorted
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see at.jku.mevss.anttracks.diff.AddressCollection#isSorted()
	 */
	@Override
	public boolean isSorted() {
		// always sorted
		return true;
	}

	/**
	 * finds valid part index for given addr<br>
	 * addr >= parts.get(p).startAddr
	 *
	 * @param addr
	 * @return valid part index
	 */
	private int findPart(long addr) {
		// Addresses below the first start address go to part 0, so a new minimum becomes that
		// part's first element.
		if (addr < parts.get(0).getStartAddress()) {
			return 0;
		} else {
			// Linear scan over the parts. For start addresses [100, 500, 900], addr 50 gives 0,
			// addr 600 gives 1 and addr 1000 falls through to the last index, 2.
			for (int i = 0; i < parts.size() - 1; i++) {
				if (parts.get(i).getStartAddress() <= addr && parts.get(i + 1).getStartAddress() > addr) {
					return i;
				}
			}

			return parts.size() - 1;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see at.jku.mevss.anttracks.diff.AddressCollection#put(long)
	 */
	@Override
	public void put(long addr) {
		Part part = null;
		int idx = 0;

		idx = findPart(addr);
		part = parts.get(idx);

		// A full part is split in half before inserting. With objectsPerPart 4 and part
		// [10,20,30,40], the part keeps [10,20] with size 2. The new part gets [30,40,0,0] with
		// size 2, because copyOfRange pads past the array end with zeros. Inserting 35 then goes
		// to the new part, since 35 > 30.
		if (part.hasToBeResized()) {
			long[] next = Arrays.copyOfRange(parts.get(idx).getAddresses(), objectsPerPart / 2,
					objectsPerPart + objectsPerPart / 2);
			// The old part keeps its first half, so its cached start address stays valid; its
			// upper slots still hold the moved values but lie beyond size.
			part.size.set(objectsPerPart / 2);
			Part newPart = new Part(next, objectsPerPart / 2);
			parts.add(idx + 1, newPart);

			if (addr > newPart.getStartAddress()) {
				part = newPart;
			}
		}

		// Insertion-sort step: the address is written at the first free slot and swapped down
		// while it is smaller than its left neighbour, so 15 put into [10,20,30] ends at index 1
		// after two swaps. A duplicate stops at the equal neighbour and is stored a second time.
		int curEle = part.getSize();

		part.getAddresses()[curEle] = addr;
		while (curEle > 0 && part.getAddresses()[curEle] < part.getAddresses()[curEle - 1]) {
			long temp = part.getAddresses()[curEle];
			part.getAddresses()[curEle] = part.getAddresses()[curEle - 1];
			part.getAddresses()[curEle - 1] = temp;
			curEle--;
		}
		part.size.inc();
		// The cached start address changes only when the address landed at index 0.
		if (curEle == 0) {
			part.resetStartAddress();
		}
	}

	/**
	 * Removes one address. It holds the parts monitor only while picking the part, then holds that
	 * part's own lock for the edit. Returns false when the part is empty or the address is absent.
	 * Only this method takes a part's lock.
	 */
	public boolean removeSync(long addr) {
		int idx = 0;
		Part part = null;
		synchronized (parts) {
			idx = findPart(addr);
			part = parts.get(idx);
			part.lock();
		}

		if (part.getSize() > 0) {
			int elePos = binarySearch(part.getAddresses(), 0, part.getSize(), addr);

			if (elePos < 0) {
				part.unlock();
				return false;
			}

			// Shifts the tail left over the removed slot unless the removed element was the last
			// one.
			if (elePos + 1 != part.getSize()) {
				System.arraycopy(part.getAddresses(), elePos + 1, part.getAddresses(), elePos,
						part.getSize() - elePos - 1);
			}

			part.size.dec();

			// When the part becomes empty, its cached start address keeps the removed value until
			// removeEmptyParts discards the part.
			if (elePos == 0 && part.getSize() > 0) {
				part.resetStartAddress();
			}
			part.unlock();
			return true;
		}
		part.unlock();
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see at.jku.mevss.anttracks.diff.AddressCollection#contains(long)
	 */
	@Override
	public boolean contains(long addr) {
		Part part = null;
		int idx = 0;
		idx = findPart(addr);
		part = parts.get(idx);
		// Searches only within the part that findPart selected by start address.
		boolean res = binarySearch(part.getAddresses(), 0, part.getSize(), addr) >= 0;
		return res;
	}

	/**
	 * like contains(addr), but finds the part by a binary search over
	 * partsStartAddresses, which has to be initialized beforehand <br>
	 * NOTE: does NOT synchronize results
	 *
	 * @param addr
	 * @return whether addr is contained
	 */

	public boolean containsWithoutSyncFullBinary(long addr) {
		Part part = null;
		int idx = 0;
		// Precondition: partsStartAddresses must have been built from the current parts, as
		// classify and getBytes do. A hit means addr is some part's start address, and that part
		// is used directly.
		idx = binarySearch(partsStartAddresses, 0, partsStartAddresses.length, addr);

		if (idx < 0) {
			// -1 means addr is below the first start address, so no part can hold it. Otherwise
			// the insertion point is -idx-1 and the part to search is the one before it, -idx-2.
			// For starts [100, 500, 900] and addr 600 the search returns -3, and idx becomes 1,
			// the part starting at 500.
			if (idx == -1) {
				return false;
			} else {
				idx = -idx - 2;
			}
		}
		part = parts.get(idx);
		boolean res = binarySearch(part.getAddresses(), 0, part.getSize(), addr) >= 0;
		return res;
	}

	/*
	 * (non-Javadoc)
	 * @see at.jku.mevss.anttracks.diff.AddressCollection#getObjectCount()
	 */
	@Override
	public int getObjectCount() {
		synchronized (parts) {
			// Sums the live sizes, not the array capacities, while holding the parts monitor.
			return parts.stream().mapToInt(x -> x.getSize()).sum();
		}
	}

	/**
	 * stream of address values (conflates parts)
	 *
	 * @return stream of all addresses
	 */
	@Override
	public LongStream stream() {
		// Each part contributes only its first size slots, so padding never shows. Parts are
		// concatenated in list order, which gives ascending addresses when the parts are ordered.
		List<LongStream> streams = new ArrayList<>();
		for (int i = 0; i < parts.size(); i++) {
			streams.add(Arrays.stream(parts.get(i).getAddresses()).limit(parts.get(i).getSize()));
		}

		// Boxing and then unboxing flattens the per-part LongStreams into one stream.
		return streams.stream().flatMap(stream -> stream.boxed()).mapToLong(x -> x);
	}

	/*
	 * clone all parts from <other> into <this>; the parts are cloned, so <this>
	 * does not share them with <other>. NOTE: this function is only used from clone()
	 */
	protected void cloneFrom(ComplexAddressCollection other) {
		// Drops the empty part that the constructor added. The heap reference is assigned, not
		// copied, so both collections share it.
		parts.clear();
		setLastHeap(other.lastHeap);
		for (int i = 0; i < other.parts.size(); i++) {
			parts.add(other.parts.get(i).clone());
		}
	}

	/** visitor interface - called for each visited address */
	public static interface AddressVisitor {
		/**
		 * @param address
		 */
		public void visit(long address);
	}

	/** visitor call of all addresses (conflates parts and threads) */
	public void visit(AddressVisitor visitor) {
		// Parts are striped over thread ids: id t visits parts t, t + threadCount and so on, so
		// each part is visited under exactly one id. Addresses arrive in ascending order only
		// within a part. If the ids run on separate threads, the visitor has to accept concurrent
		// calls.
		ParallelizationUtil.temporaryExecutorServiceBlocking((threadId, threadCount) -> {
			for (int partId = threadId; partId < parts.size(); partId += threadCount) {
				long[] arr = parts.get(partId).getAddresses();
				int size = parts.get(partId).getSize();

				for (int elementId = 0; elementId < size; elementId++) {
					visitor.visit(arr[elementId]);
				}
			}
		});

	}

	/*
	 * (non-Javadoc)
	 * @see at.jku.mevss.anttracks.diff.AddressCollection#without(at.jku.mevss.
	 * anttracks.diff.AddressCollection)
	 */
	@Override
	public AddressCollection without(AddressCollection other) {
		// Subtracts other from this in place and returns this. other is changed too: its empty
		// parts are removed first, so the stale start addresses of empty parts cannot mislead
		// findPart.
		ApplicationStatistics.Measurement m = ApplicationStatistics.getInstance()
				.createMeasurement("AddressCollection: without", Thread.currentThread().getName());

		assert other instanceof ComplexAddressCollection : "ComplexAddressCollections can only be set-operated with other ComplexAddressCollections";
		ComplexAddressCollection otherComplexAddressCollection = (ComplexAddressCollection) other;
		otherComplexAddressCollection.removeEmptyParts();

		ArrayList<Thread> threads = new ArrayList<>();

		int nThreads = MULTI_THREADED ? Runtime.getRuntime().availableProcessors() : 1;

		// Splits the part range into contiguous slices and carries the fractional remainder
		// forward. 10 parts on 4 threads gives 2.5 per thread and the slices [0,2), [2,5), [5,7)
		// and [7,10). With MULTI_THREADED false there is one slice covering every part.
		float partsPerThread = 1f * parts.size() / nThreads;
		float currentIncrement = 0;
		int to = 0;

		for (int threadNr = 0; threadNr < (nThreads); threadNr++) {
			currentIncrement += partsPerThread;
			int threadFrom = to; // INCLUDING from
			int threadTo = threadFrom + (int) currentIncrement; // EXCLUDING to
			to = threadTo;
			currentIncrement -= (int) currentIncrement;

			Thread t = new Thread(() -> {
				final int upperBound = threadTo;

				int iPartNr = threadFrom;
				Part iPart = parts.get(iPartNr); // own part
				// An empty slice ends the thread at once.
				if (iPartNr == upperBound) {
					return;
				}
				// The walk over other starts at the part that could hold this slice's first
				// address, so earlier parts of other are skipped.
				int jPartNr = otherComplexAddressCollection.findPart(iPart.getStartAddress());// other part (dynamic)
				Part jPart = otherComplexAddressCollection.parts.get(jPartNr);

				int i = 0; // own index
				int j = 0; // other index

				// i++ => i is a valuable index for our own array
				// j++ => j is a valuable index for other's array
				while (true) {
					if (i >= iPart.getSize()) {
						// Leaving the last part of the slice ends this thread's walk; later parts
						// belong to other slices.
						if (iPartNr + 1 == upperBound) {
							break;
						}
						iPartNr++;
						iPart = parts.get(iPartNr);
						i = 0;
					} else if (j == jPart.getSize()) {
						// Once other is exhausted nothing more can be removed, so the rest of this
						// slice stays as it is.
						if (jPartNr + 1 == otherComplexAddressCollection.parts.size()) {
							break;
						}
						jPartNr++;
						jPart = otherComplexAddressCollection.parts.get(jPartNr);
						j = 0;
					} else {
						// Counts a run of equal elements at the current positions so the whole run
						// is removed with a single removeAt. For this [3,5,7,9] and other [5,7,8]
						// at i=1 and j=0, equals becomes 2 and this is left as [3,9].
						int equals = 0;
						while (i < iPart.getSize() && j < jPart.getSize()) {
							if (jPart.addresses[j] == iPart.addresses[i]) {
								i++;
								j++;
								equals++;
							} else {
								break;
							}
						}
						if (equals > 0) {
							// After the removal, the next unchecked element has shifted into
							// position i, so i steps back by the run length and stays there.
							i -= equals;
							removeAt(iPart, i, equals);
						}
						// i points to next possible remove index
						else if (jPart.addresses[j] < iPart.addresses[i]) {
							// As in a sorted merge, the side with the smaller element advances.
							j++;
						} else if (jPart.addresses[j] > iPart.addresses[i]) {
							i++;
						}
					}
				}
			}, "Without Thread #" + threadNr);

			threads.add(t);
			t.start();
		}
		threads.forEach(x -> {
			try {
				x.join();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		});

		// Drops parts emptied by the removals, leaving one empty part if nothing remains.
		removeEmptyParts();

		m.end();
		LOGGER.finest(m.toString());
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see at.jku.mevss.anttracks.diff.AddressCollection#without(at.jku.mevss.
	 * anttracks.diff.AddressCollection[])
	 */
	@Override
	public AddressCollection without(AddressCollection[] other) {
		ApplicationStatistics.Measurement m = ApplicationStatistics.getInstance()
				.createMeasurement("ComplexAddressCollection - without - " + other.length);

		if (other.length == 1) {
			without(other[0]);
		} else {
			without(other[0].unionWith(Arrays.copyOfRange(other, 1, other.length)));
		}
		m.end();
		return this;
	}

	/**
	 * Deletes n consecutive elements starting at pos by shifting the tail left. With size 6, pos 1
	 * and n 2, slots 3 to 5 move to 1 to 3 and size becomes 4. The start address is refreshed only
	 * when the first element changed and the part is not left empty.
	 */
	private void removeAt(Part part, int pos, int n) {
		assert n > 0 : "At least one element has to be removed";
		assert pos + n <= part.getSize() : "Cannot exceed array length -> "
				+ String.format("pos: %d, n: %d, from: %d, to: %d, length: %d, size: %d", pos, n, pos + n, pos,
						part.getSize() - pos - n, part.getSize());

		if (pos + n != part.getSize()) {
			System.arraycopy(part.getAddresses(), pos + n, part.getAddresses(), pos, part.getSize() - pos - n);
		}

		part.size.sub(n);
		if (pos == 0 && part.getSize() > 0) {
			part.resetStartAddress();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see at.jku.mevss.anttracks.diff.AddressCollection#unionWith(at.jku.mevss
	 * .anttracks.diff.AddressCollection)
	 */
	@Override
	public AddressCollection unionWith(AddressCollection other) {
		// Merges other into this in place and returns this; other loses its empty parts first.
		// Runs of other's elements that are smaller than the current element of this are inserted
		// before it through putInPart. Equal elements are skipped, and whatever of other is left
		// after the end of this is appended as new parts.
		ApplicationStatistics.Measurement m = ApplicationStatistics.getInstance()
				.createMeasurement("AddressCollection: UNION", Thread.currentThread().getName());

		assert other instanceof ComplexAddressCollection : "ComplexAddressCollections can only be set-operated with other ComplexAddressCollections";
		ComplexAddressCollection otherComplexAddressCollection = (ComplexAddressCollection) other;
		otherComplexAddressCollection.removeEmptyParts();

		int iPartNr = 0;
		int jPartNr = 0;
		Part iPart = parts.get(iPartNr);
		Part jPart = otherComplexAddressCollection.parts.get(jPartNr);
		// Set once every part of this has been passed. The remaining elements of other are then
		// larger than every element of this, so they can be appended without merging.
		boolean fixAdd = false;

		int i = 0;
		int j = 0;
		while (true) {
			if (i >= iPart.getSize()) {
				if (iPartNr + 1 == parts.size()) {
					fixAdd = true;
				} else {
					iPartNr++;
					iPart = parts.get(iPartNr);
					i = 0;
					continue;
				}
			}

			// Checked before the append step, so appending never starts on an exhausted part of
			// other. The loop also ends here when other runs out first.
			if (j >= jPart.getSize()) {
				if (jPartNr + 1 == otherComplexAddressCollection.parts.size()) {
					break;
				}
				jPartNr++;
				jPart = otherComplexAddressCollection.parts.get(jPartNr);
				j = 0;
				continue;
			}

			if (fixAdd) {
				// just add missing other addresses to this
				while (jPartNr < otherComplexAddressCollection.parts.size()) {
					jPart = otherComplexAddressCollection.parts.get(jPartNr);
					assert jPart.getSize() - j > 0 : "At least one object has to be cloned! Part should also not be empty - is it: "
							+ (jPart.getSize() == 0 ? "YES!" : "No, has size " + jPart.getSize());

					// Copies each remaining part of other, from j on, into a new part at the end;
					// copyOfRange pads the copy to objectsPerPart slots with zeros.
					long[] next = Arrays.copyOfRange(jPart.getAddresses(), j, objectsPerPart + j);
					Part newPart = new Part(next, jPart.getSize() - j);
					parts.add(newPart);

					jPartNr++;
					j = 0;
				}
				break;
			}

			// Counts the run of other's elements that are smaller than the current element of
			// this. It stops at either part's end or once the run would overfill this part. That
			// run belongs directly before position i.
			int smaller = 0;
			while (true) {
				if (i + smaller >= iPart.getSize() || j + smaller >= jPart.getSize()) {
					break;
				}
				if (iPart.getSize() + smaller > objectsPerPart) {
					break;
				}
				if (!(jPart.addresses[j + smaller] < iPart.addresses[i]))
					break; // final condition

				// iPartPointer is bigger than jPartPointer => shift is
				// possible (does NOT verify that no other shift is possible)

				smaller++;
			}

			if (smaller > 0) {
				// [18, 22, 30, _, _, _] -> shift two=iPartshiftLength to the right
				// [, , 10 , 15, 17, _ ] <- jPartshiftLength to right

				boolean previousPartUsed = putInPart(iPart, i, iPartNr, jPart, j, smaller);

				// putInPart returns false, so i moves one step past the first inserted element.
				// The loop then keeps advancing past anything smaller than other's next element.
				if (previousPartUsed == false) {
					i++;
				}
				j += smaller;
			} else {
				// An equal address is kept once by advancing both sides; a larger element of other
				// only moves i.
				if (jPart.addresses[j] == iPart.addresses[i]) {
					i++;
					j++;
				} else if (jPart.addresses[j] > iPart.addresses[i]) {
					i++;
				} else {
					// Reaching this would mean smaller stayed 0 although other's element is
					// smaller, which the run count above rules out.
					assert false : "At least one index has to be moved";
				}
			}
		} // end while

		removeEmptyParts();
		m.end();
		LOGGER.finest(m.toString());
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see at.jku.mevss.anttracks.diff.AddressCollection#unionWith(at.jku.mevss
	 * .anttracks.diff.AddressCollection[])
	 */
	@Override
	public AddressCollection unionWith(AddressCollection[] other) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	/** remove parts with no elements */
	private void removeEmptyParts() {
		// Builds a new list instead of removing in place. If every part is empty, one fresh empty
		// part is kept so parts is never empty.
		ArrayList<Part> cleaned = new ArrayList<>();
		for (Part p : parts) {
			if (p.getSize() > 0) {
				cleaned.add(p);
			}
		}
		if (cleaned.size() == 0) {
			cleaned.add(new Part());
		}

		parts = cleaned;
	}

	/**
	 * Put elements from 'fromPart' into 'toPart'
	 *
	 * @param toPart $iPart
	 * @param toPos i
	 * @param toPartNr iPartNr
	 * @param fromPart $jPart
	 * @param fromPos j
	 * @param n smaller
	 *
	 * @return always false
	 */
	private boolean putInPart(Part toPart, int toPos, int toPartNr, Part fromPart, int fromPos, int n) {
		// Inserts n elements of fromPart, starting at fromPos, into toPart at toPos, keeping
		// toPart sorted. With capacity 6, toPart [18,22,30] and n 2 taken from [10,15] at toPos 0,
		// the result is [10,15,18,22,30] and the start address becomes 10.
		boolean previousPartUsed = false;
		assert toPos < objectsPerPart : "Cannot write after array";

		// split off the elements from toPos onwards into a new part if n elements do not fit
		if (toPart.hasToBeResized(n)) {
			long[] next = Arrays.copyOfRange(toPart.getAddresses(), toPos, objectsPerPart + toPos);
			// The split-off part starts with the old element at toPos, which is larger than the
			// inserted run, so start addresses stay ascending. toPart then keeps only toPos
			// elements, and the assertion below requires that the run now fits.
			Part newPart = new Part(next, toPart.getSize() - toPos);
			parts.add(toPartNr + 1, newPart);

			toPart.size.set(toPos);
		}

		assert !toPart.hasToBeResized(n) : "At least after resizing data has to fit into array";

		// Shifts the existing elements from toPos on to the right by n to open the gap, unless
		// toPos is already at the end.
		if (toPart.getSize() != toPos) {
			System.arraycopy(toPart.addresses, toPos, toPart.addresses, toPos + n, toPart.getSize() - toPos);
		}
		for (int copyIdx = 0; copyIdx < n; copyIdx++) {
			toPart.addresses[toPos + copyIdx] = fromPart.addresses[fromPos + copyIdx];
		}
		toPart.size.add(n);
		if (toPos == 0) {
			toPart.resetStartAddress();
		}
		return previousPartUsed;
	}

	/*
	 * (non-Javadoc)
	 * @see at.jku.mevss.anttracks.diff.AddressCollection#intersectWith(at.jku.
	 * mevss.anttracks.diff.AddressCollection)
	 */
	@Override
	public AddressCollection intersectWith(AddressCollection other) {
		// Keeps in this only the addresses that are also in other, in place, and returns this;
		// other loses its empty parts first.
		ApplicationStatistics.Measurement m = ApplicationStatistics.getInstance()
				.createMeasurement("AddressCollection: INTERSECT", Thread.currentThread().getName());

		assert other instanceof ComplexAddressCollection : "ComplexAddressCollections can only be set-operated with other ComplexAddressCollections";
		ComplexAddressCollection otherComplexAddressCollection = (ComplexAddressCollection) other;
		otherComplexAddressCollection.removeEmptyParts();

		int iPartNr = 0;
		int jPartNr = 0;
		Part iPart = parts.get(iPartNr);
		Part jPart = otherComplexAddressCollection.parts.get(jPartNr);

		int i = 0;
		int j = 0;
		while (true) {
			if (i >= iPart.getSize()) {
				if (iPartNr + 1 == parts.size()) {
					break;
				}
				iPartNr++;
				iPart = parts.get(iPartNr);
				i = 0;
				continue;
			}
			if (j == jPart.getSize()) {
				if (jPartNr + 1 == otherComplexAddressCollection.parts.size()) {
					// Once other is exhausted, nothing from position i on can be in it, so this
					// part is cut to i elements and every later part is dropped. With i 3 in part
					// 2 of 5, part 2 keeps 3 elements and parts 3 and 4 are removed.
					iPart.size.set(i);
					// quick remove all coming parts and therefore not remove them one at the time
					int partsAfterClear = iPartNr + 1;
					while (parts.size() > partsAfterClear) {
						parts.remove(partsAfterClear);
					}
					break;
				}
				jPartNr++;
				jPart = otherComplexAddressCollection.parts.get(jPartNr);
				j = 0;
				continue;
			}

			// Counts a run of elements of this that are smaller than other's current element. As
			// in a sorted merge, they have no match left in other, so the whole run is removed at
			// once with removeAt.
			int greater = 0;
			while (true) {
				if (i >= iPart.getSize()) {
					break;
				}
				if (j >= jPart.getSize()) {
					break;
				}

				if (jPart.addresses[j] > iPart.addresses[i]) {
					i++;
					greater++;
				} else {
					break;
				}
			}

			if (greater > 0) {
				i -= greater;
				removeAt(iPart, i, greater);
			} else if (jPart.addresses[j] < iPart.addresses[i]) {
				// Other's smaller element has no match in this and is skipped.
				j++;
			} else if (jPart.addresses[j] == iPart.addresses[i]) {
				i++;
				j++;
			}
		}

		removeEmptyParts();
		m.end();
		LOGGER.finest(m.toString());
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see at.jku.mevss.anttracks.diff.AddressCollection#cloneWithout(at.jku.mevss.
	 * anttracks.diff.AddressCollection)
	 */
	@Override
	public ComplexAddressCollection cloneWithout(AddressCollection other) {
		// Works on a copy, so this stays unchanged, although without still removes other's empty
		// parts.
		ComplexAddressCollection cloned = clone();
		cloned.without(other);
		return cloned;
	}

	/*
	 * (non-Javadoc)
	 * @see at.jku.mevss.anttracks.diff.AddressCollection#cloneAndIntersectWith(at.
	 * jku.mevss.anttracks.diff.AddressCollection)
	 */
	@Override
	public ComplexAddressCollection cloneAndIntersectWith(AddressCollection other) {
		// Works on a copy, so this stays unchanged, although intersectWith still removes other's
		// empty parts.
		ComplexAddressCollection cloned = clone();
		cloned.intersectWith(other);
		return cloned;
	}

	/*
	 * (non-Javadoc)
	 * @see at.jku.mevss.anttracks.diff.AddressCollection#classify(at.jku.mevss.
	 * anttracks.classification.ClassifierChain,
	 * at.jku.mevss.anttracks.classification.ConditionalClassifierList,
	 * java.util.List)
	 */
	@Override
	public MapGroupingNode classify(ClassifierChain classifier, ConditionalClassifierList conditionalClassifier,
			List<Filter> filters) {
		// Rebuilt on every call, because put, removals and the set operations change the parts
		// without updating this snapshot.
		partsStartAddresses = new long[parts.size()];
		initPartsStartAddresses();

		ApplicationStatistics.Measurement m = ApplicationStatistics.getInstance()
				.createMeasurement("AddressCollection: Classify", Thread.currentThread().getName());

		Filter addressFilter = new Filter() {
			@Override
			protected Boolean classify() throws Exception {
				return ComplexAddressCollection.this.containsWithoutSyncFullBinary(this.address());
			}
		};
		// Keeps each object of lastHeap whose address is in this collection and that passes the
		// given filters (none when filters is null), then groups the kept objects. lastHeap must
		// have been set.
		MapGroupingNode group = lastHeap.toObjectStream().filter(addressFilter)
				.filter(filters == null ? new Filter[] {} : filters.toArray(new Filter[] {}))
				.groupMapParallel(classifier, conditionalClassifier);
		m.end();
		return group;
	}
	
	@Override
	public long getBytes() {
		// Same snapshot as in classify, needed by the address filter below.
		partsStartAddresses = new long[parts.size()];
		initPartsStartAddresses();
		
		// Visitor that adds each visited object's size to its own counter.
		class CounterVisitor extends Counter implements ObjectVisitor {
			@Override
			public void visit(long address, ObjectInfo objectInfo, SpaceInfo space, AllocatedType type, int size,
					boolean isArray, int totalArrayElements, AllocationSite allocationSite, long[] objCallerAddrs,
					long[] secondaryCallerAddrs, EventType endTrigger, List<RootPtr> rootPtrs) {
				this.add(size);
			}
		}
		
		// Each requested visitor gets a fresh counter, so each one counts separately; the counters
		// come back from the stream and are added into sum.
		ObjectStream.ThreadVisitorGenerator<CounterVisitor> gen = () -> {
			return new CounterVisitor();
		};
		
		
		ApplicationStatistics.Measurement m = ApplicationStatistics.getInstance()
				.createMeasurement("AddressCollection: Classify", Thread.currentThread().getName());

		Counter sum = new Counter();
		
		Filter addressFilter = new Filter() {
			@Override
			protected Boolean classify() throws Exception {
				return ComplexAddressCollection.this.containsWithoutSyncFullBinary(this.address());
			}
		};
		lastHeap.toObjectStream().filter(addressFilter)
			.forEachParallel(gen, ObjectVisitor.Settings.NO_INFOS).forEach(sum::add);
		m.end();
		return sum.get();
	}
	
	/**
	 * Copies each part's cached start address; the array must already have parts.size() slots.
	 */
	private void initPartsStartAddresses() {
		for (int i = 0; i < parts.size(); i++) {
			partsStartAddresses[i] = parts.get(i).getStartAddress();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see at.jku.mevss.anttracks.diff.AddressCollection#setLastHeap(at.jku.
	 * mevss.anttracks.heap.DetailedHeap)
	 */
	@Override
	public void setLastHeap(DetailedHeap lastHeap) {
		this.lastHeap = lastHeap;
	}

	/**
	 * Checks with assertions only, so it has no effect unless assertions are enabled. Because last
	 * carries over between parts, elements must strictly increase across the whole collection.
	 * Each non-empty part's cached start must equal its first element, and start addresses must
	 * strictly increase.
	 */
	private void verifyArrays() {
		synchronized (parts) {
			long last = -1;
			for (int i = 0; i < parts.size(); i++) {
				long[] arr = parts.get(i).getAddresses();
				int size = parts.get(i).getSize();
				long startAddr = parts.get(i).getStartAddress();

				for (int ele = 0; ele < size; ele++) {
					assert last < arr[ele] : "Elements must be sorted ascending";
					last = arr[ele];
				}
				if (size > 0 && startAddr != arr[0]) {
					assert startAddr == arr[0] : "Start address must be up to date";
				}
			}

			last = -1;
			for (int i = 0; i < parts.size(); i++) {
				assert last < parts.get(i).getStartAddress() : "Start addresses must be sorted ascending! Problem @ "
						+ i + " in " + "["
						+ parts.stream().map(part -> part.startAddress.toString()).reduce((a, b) -> a + ", " + b).get()
						+ "]";

				last = parts.get(i).getStartAddress();
			}
		}
	}

	private void printAverageFillRate() {

		// Integer average of elements per part; 70000 elements over 3 parts prints 23333.
		System.out.println(parts.stream().mapToInt(part -> part.getSize()).sum() / parts.size());
	}

	// LIST FUNCTIONS

	protected ArrayList<Part> parts = new ArrayList<>();
	/**
	 * Snapshot of the parts' start addresses for containsWithoutSyncFullBinary, valid only until
	 * the parts change.
	 */
	protected long[] partsStartAddresses;
	protected String name = null;
	/**
	 * Heap whose objects classify and getBytes iterate; set through setLastHeap and shared with
	 * clones.
	 */
	protected DetailedHeap lastHeap;

	/** private part - set of addresses */
	private class Part {
		/**
		 * Sorted addresses in slots 0 to size-1; slots at and beyond size hold padding or
		 * left-over values.
		 */
		private long[] addresses;
		/**
		 * Cache of addresses[0]. It is not updated by itself, so every change to the first slot
		 * must be followed by resetStartAddress.
		 */
		private MutableLong startAddress;
		private MutableInt size;
		/**
		 * Only removeSync takes this lock; clones get a new one.
		 */
		private final Lock lock;

		/** empty part */
		public Part() {
			long[] arr = new long[objectsPerPart];
			Arrays.fill(arr, NO_ELEMENT);
			addresses = arr;
			size = new MutableInt(0);
			startAddress = new MutableLong(0);
			lock = new ReentrantLock();
		}

		/** init with addresses in array <code>arr</code> and size <code>size</code> */
		public Part(long[] arr, int size) {
			// Stores the given array itself, so callers pass a fresh copy; it needs at least
			// objectsPerPart slots for later inserts to fit.
			addresses = arr;
			this.size = new MutableInt(size);
			// An empty part gets start address 0.
			startAddress = new MutableLong(size > 0 ? addresses[0] : 0);
			lock = new ReentrantLock();
		}

		/**
		 * @return addresses
		 */
		public long[] getAddresses() {
			return addresses;
		}

		/** address addresses[0] cached */
		public long getStartAddress() {
			return startAddress.get();
		}
		
		public int getSize() {
			return size.get();
		}

		/** acquire lock */
		public void lock() {
			lock.lock();
		}

		/** release lock */
		public void unlock() {
			lock.unlock();
		}

		/** update startAddress (cache) addresses[0] */
		public void resetStartAddress() {
			startAddress.set(addresses[0]);
		}

		public boolean hasToBeResized() {
			return hasToBeResized(1);
		}
		
		public boolean hasToBeResized(int n) {
			// True when n more elements would exceed capacity: with objectsPerPart 30000 and size
			// 29999, n 1 fits but n 2 does not.
			return this.getSize() + n > objectsPerPart;
		}
		
		@Override
		protected Part clone() {
			Part cloned = new Part();
			// Replaces the array filled by new Part() with a copy of this part's array, so clone
			// and original share no array; the clone also has its own lock.
			cloned.addresses = addresses.clone();
			cloned.size = new MutableInt(getSize());
			cloned.startAddress = new MutableLong(getStartAddress());
			return cloned;
		}
	}

	/**
	 * Binary search over [fromIndex, toIndex) of a sorted array. Returns the index on a hit, else
	 * -(insertion point + 1): key 25 in [10,20,30] returns -3. An empty range returns -(fromIndex
	 * + 1).
	 */
	private static int binarySearch(long[] a, int fromIndex, int toIndex, long key) {
		int low = fromIndex;
		int high = toIndex - 1;

		while (low <= high) {
			int mid = (low + high) / 2;
			long midVal = a[mid];

			if (midVal < key) {
				low = mid + 1;
			}

			else if (midVal > key) {
				high = mid - 1;
			}

			else {
				return mid; // key found
			}
		}
		return -(low + 1); // key not found.
	}

	/*
	 * (non-Javadoc)
	 * @see at.jku.mevss.anttracks.diff.AddressCollection#writeToMetaData(java.
	 * io.DataOutputStream)
	 */
	@Override
	public void writeToMetaData(DataOutputStream dos) throws OperationNotSupportedException {
		throw new OperationNotSupportedException("Not yet implemented");
	}

	// ITERATOR

	public class ComplexAddressCollectionIterator implements AddressCollectionIterator {
		private Part part;
		private int p;
		private int i;

		public ComplexAddressCollectionIterator() {
			// Creating the iterator removes empty parts from the collection. hasNext relies on
			// this, since every part after the current one then holds at least one element.
			removeEmptyParts();
			if (parts.size() > 0) {
				part = parts.get(0);
			} else {
				part = null;
			}
			p = 0;
			// i starts before the first slot because next advances before reading.
			i = -1;
		}

		@Override
		public boolean hasNext() {
			// Another element exists when the current part has one more or a later part exists.
			return part != null && (i + 1 < part.getSize() || p + 1 < parts.size());
		}

		@Override
		public long next() {
			// Precondition: hasNext must be true, since moving past the last part makes parts.get
			// fail. When the current part is used up, next moves to the first slot of the next
			// part.
			i++;
			if (i == part.getSize()) {
				p++;
				part = parts.get(p);
				i = 0;
			}

			return part.addresses[i];
		}

	}

	/*
	 * (non-Javadoc)
	 * @see at.jku.mevss.anttracks.diff.AddressCollection#getIterator()
	 */
	@Override
	public AddressCollectionIterator getIterator() {
		return new ComplexAddressCollectionIterator();
	}

	public DetailedHeap getLastHeap() {
		return lastHeap;
	}

	@Override
	public ComplexAddressCollection clone() {
		synchronized (parts) {
			// Same name and capacity. cloneFrom replaces the constructor's empty part with copies
			// of this collection's parts while the parts monitor is held.
			ComplexAddressCollection dolly = new ComplexAddressCollection(name, objectsPerPart);
			dolly.cloneFrom(this);
			return dolly;
		}
	}

	public static ComplexAddressCollection from(long[] addresses, String name) {
		// Uses the default capacity of 30000 addresses per part.
		return from(addresses, name, 30000);
	}

	public static ComplexAddressCollection from(long[] addresses, String name, int objectsPerPart) {
		// The new collection already holds the constructor's empty part, and the chunks are
		// appended after it; an empty input leaves just that part.
		ComplexAddressCollection collection = new ComplexAddressCollection(name, objectsPerPart);

		// For example, 70000 addresses with 30000 per part gives three iterations with sizes
		// 30000, 30000 and 10000. The last array is still of length 30000, zero-filled past the
		// input. A length that is a multiple of objectsPerPart gets no empty part at the end.
		for (int i = 0; i < ((addresses.length + objectsPerPart - 1) / (objectsPerPart)); i++) {
			int partSize = Math.min(addresses.length - i * objectsPerPart, objectsPerPart);
			// Each chunk is a copy made by copyOfRange, so the input array is not shared with the
			// parts.
			Part p = collection.new Part(Arrays.copyOfRange(addresses, i * objectsPerPart, (i + 1) * objectsPerPart),
					partSize);
			collection.parts.add(p);
		}

		return collection;
	}

}
