/*
 * Groups heap objects into a tree keyed by classifier results, keeping each node's object
 * addresses as decimal lines in temporary files rather than in memory. addLeaf appends to the
 * node's first file, getData reads all its files back into an AddressCollection, and getData with
 * a subtree level unions a node with its descendants. merge folds another tree into this one,
 * taking over its file paths and recursing child by child.
 */
package at.jku.mevss.anttracks.classification;

import at.jku.mevss.anttracks.diff.AddressCollection;
import at.jku.mevss.anttracks.heap.Heap;
import at.jku.mevss.anttracks.heap.space.SpaceInfo;
import at.jku.mevss.anttracks.heap.symbols.AllocatedType;
import at.jku.mevss.anttracks.heap.symbols.AllocationSite;
import at.jku.mevss.anttracks.parser.EventType;
import at.jku.mevss.anttracks.util.Counter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class HeapObjectFileGrouping implements HeapObjectGroupingNode {
	protected final Logger LOGGER = Logger.getLogger(getClass().getSimpleName());

	private final Map<Object, HeapObjectGroupingNode> children;
	/**
	 * Files holding this node's addresses, one per line; usually one, more after merge appends
	 * another node's files.
	 */
	private ArrayList<Path> data = new ArrayList<>();
	private Heap lastHeap;
	private HeapObjectFileGrouping parent;
	/**
	 * Keys from the root down: slot i holds the key of the ancestor at level i, and the last slot
	 * this node's own key.
	 */
	private final Object[] key;
	private final int level;
	private int subTreeLevel;

	/**
	 * The value -1 means not yet computed. Merge and every change of the leaves reset these
	 * caches.
	 */
	private double summedObjects = -1;
	private boolean calculatedOnSampling = false;
	private static long time = 0;

	protected HeapObjectClassifier<?> classifier;

	private long summedBytes = -1;

	private final ArrayList<HeapObjectGroupingException> exceptions;

	public HeapObjectFileGrouping() {
		this(null, 0, 0, null, "Overall");
	}

	public HeapObjectFileGrouping(HeapObjectClassifier<?> classifier, int level, int subTreeLevel,
			HeapObjectFileGrouping parent, Object key) {
		this.children = new HashMap<>();
		this.parent = parent;
		// Example: a level 1 child of the root gets a two-slot array, copies the root's key
		// Overall into slot 0 and puts its own key into slot 1.
		this.key = new Object[level + 1];
		if (this.parent != null) {
			System.arraycopy(parent.getFullKey(), 0, this.key, 0, level);
		}
		this.key[level] = key;
		this.level = level;
		this.subTreeLevel = subTreeLevel;
		exceptions = new ArrayList<>();
		this.classifier = classifier;
	}

	private void removeLeaves() {
		if (data == null) {
			return;
		}
		summedObjects = -1;
		summedBytes = -1;
		try {
			// The paths stay in the list after truncation, so a later addLeaf reuses the first
			// emptied file.
			for (Path p : data) {
				Files.write(p, new String().getBytes(), StandardOpenOption.TRUNCATE_EXISTING);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void clear() {
		for (HeapObjectGroupingNode g : children.values()) {
			g.clear();
		}
		children.clear();
		removeLeaves();
		parent = null;
	}

	@Override
	public void setCalculatedOnSampling(boolean b) {
		this.calculatedOnSampling = b;
	}

	@Override
	public void addException(long address, SpaceInfo space, AllocatedType type, int size, boolean isArray,
			int arrayLength, AllocationSite allocationSite, long[] pointedFrom, long[] pointsTo, EventType eventType,
			Exception ex) {
		exceptions.add(new HeapObjectGroupingException(address, space, type, size, isArray, arrayLength, allocationSite,
				pointedFrom, pointsTo, eventType, ex));
	}

	@Override
	public boolean containsChild(Object key) {
		return children.containsKey(key);
	}

	@Override
	public HeapObjectGroupingNode addChild(HeapObjectClassifier<?> classifier, int level, int subTreeLevel,
			Object key) {
		// HashMap.put replaces any existing child under the same key; the new node is returned.
		children.put(key, new HeapObjectFileGrouping(classifier, level, subTreeLevel, this, key));
		return children.get(key);
	}

	@Override
	public HeapObjectGroupingNode merge(HeapObjectGroupingNode other, int refSubTreeLevel) {
		// Only file-backed nodes can be merged, because their file lists are combined directly.
		if (!(other instanceof HeapObjectFileGrouping)) {
			throw new Error("Only can merge tree nodes of same type");
		}
		summedObjects = -1;
		summedBytes = -1;
		// A node without a classifier takes the other's; when both have one, an assertion checks
		// that the names match.
		if (classifier == null && other.getClassifier() != null) {
			classifier = other.getClassifier();
		} else if (other.getClassifier() != null) {
			assert classifier.getName().equals(other.getClassifier().getName()) : String.format(
					"Classifier must match on merge if set on both HeapObjectGroupings (%s <-> %s)", classifier,
					other.getClassifier());
		}
		// Copies the path references, so both nodes then list the same files.
		data.addAll(((HeapObjectFileGrouping) other).data);

		for (HeapObjectGroupingNode otherChild : other.getChildren()) {
			// Example: refSubTreeLevel 1 and an other child at subtree level 2 give 3, handed to
			// addChildIfNeeded with that child's classifier and key; the recursive merge still
			// receives refSubTreeLevel 1.
			int relSubTreeLevel = refSubTreeLevel + otherChild.getSubTreeLevel();
			HeapObjectGroupingNode child = addChildIfNeeded(otherChild.getClassifier(), otherChild.getKey(),
					relSubTreeLevel);
			child.merge(otherChild, refSubTreeLevel);
		}

		return this;
	}

	@Override
	public List<HeapObjectGroupingNode> getChildren() {
		return new ArrayList<HeapObjectGroupingNode>(children.values());
	}

	@Override
	public Object[] getFullKey() {
		return key;
	}

	@Override
	public Object getKey() {
		return key[level];
	}

	protected void setKey(Object newKey) {
		key[level] = newKey;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		sb.append(getSubTreeLevel());
		sb.append(") ");
		// Prefix of level dashes, made from level NUL characters. Example: level 2, subtree level
		// 0, key K with 3 objects prints (0) -- K -> 3 (0 duplicates subtracted), and each child
		// follows on its own line.
		sb.append(new String(new char[level]).replace("\0", "-"));

		if (level > 0) {
			sb.append(" ");
		}
		sb.append(getKey());
		sb.append(" -> ");
		sb.append(getObjectCount());
		sb.append(" (");
		sb.append("0");
		sb.append(" duplicates subtracted)");

		for (HeapObjectGroupingNode child : children.values()) {
			sb.append("\n");
			sb.append(child.toString());
		}

		return sb.toString();
	}

	@Override
	public int getLevel() {
		return level;
	}

	@Override
	public long getObjectCount() {
		// The count is computed on first use and cached until addLeaf, setData or merge changes
		// the leaves.
		if (summedObjects < 0) {
			summedObjects = getData(true).count();
		}

		return (long) summedObjects;
	}

	@Override
	public HeapObjectGroupingNode getChild(Object key) {
		return children.get(key);
	}

	@Override
	public void setSubTreeLevel(int subTreeLevel) {
		this.subTreeLevel = subTreeLevel;
	}

	@Override
	public int getSubTreeLevel() {
		return subTreeLevel;
	}

	@Override
	public AddressCollection getData() {
		// Parses every line of every file as a long; on an IOException the stack trace is printed
		// and the addresses read so far are returned.
		AddressCollection ret = new AddressCollection();

		try {
			for (Path p : data) {
				for (String addr : Files.readAllLines(p)) {
					ret.putWithoutSync(Long.parseLong(addr));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	public AddressCollection getData(int refSubTreeLevel) {
		AddressCollection dataSum;
		// This node's own addresses count only when its subtree level equals the reference, but
		// descendants are always visited and unioned in; children that are not file-backed are
		// skipped.
		if (getSubTreeLevel() == refSubTreeLevel) {
			dataSum = getData();
		} else {
			dataSum = new AddressCollection();
		}

		for (HeapObjectGroupingNode child : children.values()) {
			if (!(child instanceof HeapObjectFileGrouping))
				continue;
			dataSum.unionWith((AddressCollection) child.getData(refSubTreeLevel));
		}

		return dataSum;
	}

	public void setData(AddressCollection data) {
		// Truncates the files first, then writes each address as a single leaf, so the node ends
		// up holding just the given addresses.
		removeLeaves();
		AddressCollection.AddressCollectionIterator it = data.getIterator();
		while (it.hasNext()) {
			addLeaf(it.next(), null, null, -1, false, -1, null, null, null, null, 1);
		}
	}

	@Override
	public HeapObjectFileGrouping getParent() {
		return parent;
	}

	@Override
	public HeapObjectFileGrouping sampleTopDown() {
		// A node without children returns at once; otherwise every child is sampled recursively
		// and this node is returned.
		if (this.children.size() == 0) {
			return this;
		}

		if (getObjectCount() > 0) {
			Counter sum = new Counter();

			List<? extends HeapObjectGroupingNode> children = getFirstChildrenOnSameSubtreeLevel();
			for (HeapObjectGroupingNode child : children) {
				sum.add(child.getObjectCount());
			}
		}

		for (HeapObjectGroupingNode child : getChildren()) {
			child.sampleTopDown();
		}

		return this;
	}

	@Override
	public boolean isCalculatedOnSampling() {
		return calculatedOnSampling;
	}

	@Override
	public HeapObjectClassifier<?> getClassifier() {
		// Only the root may lack a classifier; checked only when assertions are enabled.
		assert (getParent() == null
				|| classifier != null) : "If we are not root, the HeapObjectGrouping must have an assigned classifier";
		return classifier;
	}

	@Override
	public long getByteCount() {
		if (summedBytes < 0) {
			// Derived from the same address collection as the object count and cached the same
			// way.
			summedBytes = ((AddressCollection) getData(true)).getBytes();
		}

		return summedBytes;
	}

	@Override
	public void setClassifier(HeapObjectClassifier<?> classifier) {
		this.classifier = classifier;
	}

	@Override
	public ArrayList<HeapObjectGroupingException> getExceptions() {
		return exceptions;
	}

	@Override
	public void addLeaf(long address, SpaceInfo space, AllocatedType type, int size, boolean isArray, int arrayLength,
			AllocationSite allocationSite, long[] pointedFrom, long[] pointsTo, EventType eventType, long n) {
		// Each address may appear at most once per node, so a count above one is rejected with an
		// Error.
		if (n > 1) {
			throw new Error("HeapObjectFileGrouping assumes that no address appears more than one time in one node");
		}
		summedObjects = -1;
		summedBytes = -1;

		// The first leaf creates the backing temp file, marked for deletion when the JVM exits.
		if (data.isEmpty()) {
			try {
				Path leaf = Files.createTempFile("AntTracks-HeapObjectGroupingNode-", null);
				leaf.toFile().deleteOnExit();
				data.add(leaf);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			// Always appends to the first file, even when merge has added more.
			Files.write(data.get(0), (Long.toString(address) + '\n').getBytes(), StandardOpenOption.APPEND);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void addDuplicate(long address, SpaceInfo space, AllocatedType type, int size, boolean isArray,
			int arrayLength, AllocationSite allocationSite, long[] pointedFrom, long[] pointsTo, EventType eventType,
			long n) {
	}

	@Override
	public void setHeap(Heap heap) {
		// Stored here and passed on to every child, which forwards it further down.
		lastHeap = heap;
		getChildren().stream().forEach((child) -> child.setHeap(heap));
	}
}
