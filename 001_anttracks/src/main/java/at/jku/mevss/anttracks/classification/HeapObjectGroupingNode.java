/*
 * Builds a tree that groups heap objects. At each node, the first classifier of a chain produces a
 * key for the object; the node finds or creates the child for that key and passes the rest of the
 * chain to it. When the chain is empty, the object is recorded as a leaf. A conditional classifier
 * whose conditions equal a node's full key swaps in its own chain at that node. Transformers build
 * a separate subtree one subtree level deeper, which is merged in before classification continues
 * at its leaves. Exceptions thrown during classification are recorded on the root node.
 */
package at.jku.mevss.anttracks.classification;

import at.jku.mevss.anttracks.heap.Heap;
import at.jku.mevss.anttracks.heap.HeapObject;
import at.jku.mevss.anttracks.heap.space.SpaceInfo;
import at.jku.mevss.anttracks.heap.symbols.AllocatedType;
import at.jku.mevss.anttracks.heap.symbols.AllocationSite;
import at.jku.mevss.anttracks.parser.EventType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public interface HeapObjectGroupingNode {

	/**
	 * Aggregated data of a node. In HeapObjectMapGroupingMap, entries() is the number of map keys
	 * and count() is the sum of all counters as a double.
	 */
	public interface GroupingDataCollection {
		public int entries();
		public double count();
	}
	
	public Object getKey();
	public List<? extends HeapObjectGroupingNode> getChildren();
	
	public int getSubTreeLevel();
	
	public GroupingDataCollection getData();
	
	public GroupingDataCollection getData(int subTreeLevel);
	
	public HeapObjectGroupingNode getParent();
	
	public HeapObjectClassifier<?> getClassifier();
	
	public boolean isCalculatedOnSampling();

	public long getObjectCount();
	
	public long getByteCount();
	
	public List<HeapObjectGroupingException> getExceptions();
	
	public void addLeaf(long address, SpaceInfo space, AllocatedType type, int size, boolean isArray, int arrayLength, 
			AllocationSite allocationSite, long[] pointedFrom, long[] pointsTo, EventType eventType, long count);
	
	public Object[] getFullKey();
	
	public void setClassifier(HeapObjectClassifier<?> classifier);
	
	public HeapObjectGroupingNode merge(HeapObjectGroupingNode other, int subTreeLevel);
	
	public boolean containsChild(Object key);
	
	public int getLevel();
	
	public void clear();
	
	public void setCalculatedOnSampling(boolean value);
	
	public void addException(long address, SpaceInfo space, AllocatedType type, int size, boolean isArray, int arrayLength, 
			AllocationSite allocationSite, long[] pointedFrom, long[] pointsTo, EventType eventType, Exception ex);
	
	public HeapObjectGroupingNode sampleTopDown();
	
	public HeapObjectGroupingNode getChild(Object key);
	
	public void setSubTreeLevel(int subTreeLevel);
	
	public void setHeap(Heap heap);
	
	/**
	 * Classifies a single occurrence, so count is 1.
	 */
	public default HeapObjectGroupingNode classify(HeapObject heapObject, HeapObjectClassifierChain classifiers, ConditionalHeapObjectClassifierList conditionalClassifier) {
		return classify(heapObject, classifiers, conditionalClassifier, 1);
	}
	
	/**
	 * Unpacks the heap object's fields into the field-wise overload.
	 */
	public default HeapObjectGroupingNode classify(HeapObject heapObject, HeapObjectClassifierChain classifiers, ConditionalHeapObjectClassifierList conditionalClassifier, long count) {
		return classify(heapObject.address, heapObject.space, heapObject.type, heapObject.size, heapObject.isArray, heapObject.arrayLength,
				heapObject.allocationSite, heapObject.pointedFrom, heapObject.pointsTo, heapObject.eventType, classifiers, conditionalClassifier, count);
	}
	
	public default HeapObjectGroupingNode classify(long address, SpaceInfo space, AllocatedType type, int size, boolean isArray, int arrayLength, 
			AllocationSite allocationSite, long[] pointedFrom, long[] pointsTo, EventType eventType, HeapObjectClassifierChain classifiers, ConditionalHeapObjectClassifierList conditionalClassifier) {
		return this.classify(address, space, type, size, isArray, arrayLength, allocationSite, pointedFrom, pointsTo, eventType, classifiers, conditionalClassifier, 1);
	}
	
	public default HeapObjectGroupingNode classify(long address, SpaceInfo space, AllocatedType type, int size, boolean isArray, int arrayLength, 
			AllocationSite allocationSite, long[] pointedFrom, long[] pointsTo, EventType eventType, HeapObjectClassifierChain classifiers, ConditionalHeapObjectClassifierList conditionalClassifier, long count) {
		// Passes subtree level 0. Children created by this call, and by every recursive call that
		// goes through this overload, are placed at subtree level 0.
		return this.classify(address, space, type, size, isArray, arrayLength, allocationSite, pointedFrom, pointsTo, eventType, classifiers, conditionalClassifier, count, 0);
	}
	
	public default HeapObjectGroupingNode classify(long address, SpaceInfo space, AllocatedType type, int size, boolean isArray, int arrayLength, 
			AllocationSite allocationSite, long[] pointedFrom, long[] pointsTo, EventType eventType, HeapObjectClassifierChain classifiers, ConditionalHeapObjectClassifierList conditionalClassifiers, long count, int continueWithSubTreeLevel) {
		// The list is cloned before removing the matching entry, so the caller and sibling
		// branches still see it, while the recursion below this node no longer applies it.
		ConditionalHeapObjectClassifier conditionalClassifierToUse = this.findApplicableConditionalClassifier(conditionalClassifiers); 
		if (conditionalClassifierToUse != null) {
			//remove the current conditional Classifier
			conditionalClassifiers = (ConditionalHeapObjectClassifierList) conditionalClassifiers.clone();
			conditionalClassifiers.remove(conditionalClassifierToUse);
			//set the conditional classifier
			classifiers = conditionalClassifierToUse.getClassifiers();
		}
		// An empty chain ends the descent: the object is added here as a leaf with its count.
		if (classifiers.length() == 0) {
			this.addLeaf(address, space, type, size, isArray, arrayLength, allocationSite, 
					pointedFrom, pointsTo, eventType, count);
			return this;
		} 
		// The first classifier decides the child at this node; the remaining chain is handed down
		// to that child.
		HeapObjectClassifier<?> classifierToUse = classifiers.get(0);
		HeapObjectClassifierChain remainingClassifiers = classifiers.dropFirst();
		try {
			switch (classifierToUse.getType()) {
			case ONE:
				Object key = classifierToUse.classify(address, space, type, size, isArray, arrayLength, allocationSite, 
						pointedFrom, pointsTo, eventType);
				// A null key stops classification: the object is neither added as a leaf here nor
				// passed to any child.
				if (key == null) {
					return this;
				}
				// The transformed tree is merged into a child created one subtree level deeper.
				// The default merge offset is the difference of subtree levels; for example,
				// levels 1 and 0 give an offset of 1. With no classifiers left, the call with the
				// empty chain adds the object as a leaf of this node.
				if (classifierToUse instanceof HeapObjectTransformer) {
					HeapObjectTransformer transformer = (HeapObjectTransformer) classifierToUse;
					HeapObjectGroupingNode transformed = transformer.transform(address, space, type, size, isArray, arrayLength, allocationSite, pointedFrom, pointsTo, eventType);
					HeapObjectGroupingNode mergedTransformer = this.addSubTreeChildIfNeeded(classifierToUse, key);
					mergedTransformer.merge(transformed);
					if (remainingClassifiers.length() > 0) {
						ArrayList<HeapObjectGroupingNode> toProcess = new ArrayList<>();
						toProcess.add(transformed);
						this.continueClassificationAfterTransformer(this, toProcess, address, space, type, size, isArray, arrayLength, allocationSite, pointedFrom, pointsTo, eventType, remainingClassifiers, conditionalClassifiers, count, new AtomicBoolean(true));
						return this;
					} else {
						this.classify(address, space, type, size, isArray, arrayLength, allocationSite, pointedFrom, pointsTo, eventType, remainingClassifiers, conditionalClassifiers, count);
						return this;
					}
				} else {
					// Plain single-key case: the child is created at continueWithSubTreeLevel, and
					// classification continues there.
					HeapObjectGroupingNode group = this.addChildIfNeeded(classifierToUse, key, continueWithSubTreeLevel);
					group.classify(address, space, type, size, isArray, arrayLength, allocationSite, pointedFrom, pointsTo, eventType, remainingClassifiers, conditionalClassifiers, count);
					return this;
				}
			// Each key gets its own child. Every key after the first also records a duplicate on
			// this node; for example, keys [a, b, c] classify the object into three children and
			// record two duplicates. A null or empty array records nothing.
			case MANY:
				Object[] keys = (Object[])classifierToUse.classify(address, space, type, size, isArray, arrayLength, allocationSite, 
						pointedFrom, pointsTo, eventType);
				if (keys != null && keys.length != 0) {
					for (int i = 0; i < keys.length; i++) {
						if (i > 0) {
							this.addDuplicate(address, space, type, size, isArray, arrayLength, allocationSite, 
								pointedFrom, pointsTo, eventType, count);
						}
						HeapObjectGroupingNode group = this.addChildIfNeeded(classifierToUse, keys[i], continueWithSubTreeLevel);
						group.classify(address, space, type, size, isArray, arrayLength, allocationSite, pointedFrom, pointsTo, eventType, remainingClassifiers, conditionalClassifiers, count);
					}
				}
				return this;
			// Keys form a nested path. For example, [p, q, r] walks or creates this→p→q→r, and the
			// remaining chain continues at r. If an intermediate node's full key equals a
			// conditional's conditions, classification continues from that node instead, and the
			// deeper keys are skipped.
			case HIERARCHY:
				HeapObjectGroupingNode currentGrouping = this;
				keys = (Object[])classifierToUse.classify(address, space, type, size, isArray, arrayLength, allocationSite, 
						pointedFrom, pointsTo, eventType);
				if (keys != null && keys.length != 0) {
					for (int i = 0; i < keys.length; i++) {
						currentGrouping = currentGrouping.addChildIfNeeded(classifierToUse, keys[i], continueWithSubTreeLevel);
						//if the current children correspond to a conditionalClassifierList, set them
						if (conditionalClassifiers != null) {
							for (int y = 0; y < conditionalClassifiers.size(); y++) {
								if (Arrays.equals(currentGrouping.getFullKey(), conditionalClassifiers.get(y).getConditions())) {
									currentGrouping.classify(address, space, type, size, isArray, arrayLength, allocationSite, pointedFrom, pointsTo, eventType, remainingClassifiers, conditionalClassifiers, count);
									return this;
								}
							}
						}
					}
					currentGrouping.classify(address, space, type, size, isArray, arrayLength, allocationSite, pointedFrom, pointsTo, eventType, remainingClassifiers, conditionalClassifiers, count); 
				}
				return this;
			// Other classifier types return without recording the object.
			default:
				return this;
			}
		} catch (Exception ex) {
			HeapObjectGroupingNode root = this;
			while (root.getParent() != null) {
				root = root.getParent();
			}
			root.addException(address, space, type, size, isArray, arrayLength, allocationSite, 
					pointedFrom, pointsTo, eventType, ex);
			return this;
		}
	}

	void addDuplicate(long address, SpaceInfo space, AllocatedType type, int size, boolean isArray, int arrayLength, AllocationSite allocationSite,
			long[] pointedFrom, long[] pointsTo, EventType eventType, long count);
	
	/**
	 * Returns the first conditional classifier whose conditions array equals this node's full key
	 * element by element. A null list or no match gives null.
	 */
	public default ConditionalHeapObjectClassifier findApplicableConditionalClassifier(ConditionalHeapObjectClassifierList conditionalClassifier) {
		if (conditionalClassifier == null) {
			return null;
		}
		for (int i = 0; i < conditionalClassifier.size(); i++) {
			if (Arrays.equals(this.getFullKey(), conditionalClassifier.get(i).getConditions())) {
				return conditionalClassifier.get(i);
			}
		}
		return null;
	}

	/**
	 * Walks the transformed tree and the matching children of this node side by side, looking up
	 * children by the transformed nodes' keys. At each transformed leaf, the object continues with
	 * the remaining chain at the transformer parent's subtree level. The shared AtomicBoolean lets
	 * only the first leaf skip recording a duplicate, so a transformed tree with three leaves adds
	 * two duplicates on transformerParent.
	 */
	public default void continueClassificationAfterTransformer(HeapObjectGroupingNode transformerParent, List<? extends HeapObjectGroupingNode> toProcess, long address, SpaceInfo space, AllocatedType type, int size, boolean isArray, int arrayLength, AllocationSite allocationSite,
			long[] pointedFrom, long[] pointsTo, EventType eventType, HeapObjectClassifierChain classifiers, ConditionalHeapObjectClassifierList conditionalClassifiers, long count, AtomicBoolean firstClassification) {
		for (HeapObjectGroupingNode processGrouping : toProcess) {
			HeapObjectGroupingNode child = this.getChild(processGrouping.getKey());
			if (processGrouping.getChildren().size() == 0) {
				if (!firstClassification.get()) {
					transformerParent.addDuplicate(address, space, type, size, isArray, arrayLength, allocationSite, 
							pointedFrom, pointsTo, eventType, count);
				}
				child.classify(address, space, type, size, isArray, arrayLength, allocationSite, pointedFrom, pointsTo, eventType, classifiers, conditionalClassifiers, count, transformerParent.getSubTreeLevel());
				firstClassification.set(false);
			} else {
				child.continueClassificationAfterTransformer(transformerParent, processGrouping.getChildren(), address, space, type, size, isArray, arrayLength, allocationSite, pointedFrom, pointsTo, eventType, classifiers, conditionalClassifiers, count, firstClassification);
			}
		}
	}
	
	/**
	 * Places the new child one subtree level deeper than this node, which is used for transformer
	 * results.
	 */
	public default HeapObjectGroupingNode addSubTreeChildIfNeeded(HeapObjectClassifier<?> classifier, Object key) {
		return addChildIfNeeded(classifier, key, getSubTreeLevel() + 1);
	}
	
	public default HeapObjectGroupingNode addChildIfNeeded(HeapObjectClassifier<?> classifier, Object key) {
		return addChildIfNeeded(classifier, key, getSubTreeLevel());
	}
	
	/**
	 * Get-or-create: a new child gets this node's level plus one. An existing child is returned as
	 * found; only when assertions are enabled is it checked against the classifier name, the level
	 * and the subtree level.
	 */
	public default HeapObjectGroupingNode addChildIfNeeded(HeapObjectClassifier<?> classifier, Object key, int subTreeLevel) {
		HeapObjectGroupingNode child = this.getChild(key);
		if (child == null) {
			child = this.addChild(classifier, this.getLevel() + 1, subTreeLevel, key);
		} else {
			assert (child.getClassifier().getName().equals(classifier.getName()) && child.getLevel() == this.getLevel() + 1 && child.getSubTreeLevel() == subTreeLevel) :
				String.format("Found child must match the classifier (%s <-> %s) and level (%d <-> %d) and subtreelevel (%d <-> %d", child.getClassifier(), 
						classifier, child.getLevel(), this.getLevel() + 1, child.getSubTreeLevel(), subTreeLevel);
		}
		return child;
	}
	
	HeapObjectGroupingNode addChild(HeapObjectClassifier<?> classifier, int level, int subTreeLevel, Object key);
	
	/**
	 * The offset is this node's subtree level minus the other's; for example, 3 and 1 give 2.
	 */
	public default HeapObjectGroupingNode merge(HeapObjectGroupingNode other) {
		return this.merge(other, this.getSubTreeLevel() - other.getSubTreeLevel());
	}
	
	/**
	 * Breadth-first search for the nearest descendants back at this node's subtree level. Nodes at
	 * other levels are not returned, but their children are searched, and the children of a
	 * matched node are not searched further.
	 */
	public default List<HeapObjectGroupingNode> getFirstChildrenOnSameSubtreeLevel() {
		ArrayList<HeapObjectGroupingNode> children = new ArrayList<>();
		ArrayDeque<HeapObjectGroupingNode> toCheck = new ArrayDeque<>(this.getChildren());
		while (!toCheck.isEmpty()) {
			HeapObjectGroupingNode x = toCheck.poll();
			if (x.getSubTreeLevel() == this.getSubTreeLevel()) {
				children.add(x);
			} else {
				toCheck.addAll(x.getChildren());
			}
		}
		return children;
	}

	/**
	 * True asks for data down to this node's own subtree level; false returns the node's plain
	 * data.
	 */
	public default GroupingDataCollection getData(boolean recursive) {
		if (recursive) {
			return getData(getSubTreeLevel());
		}
		return getData();
	}
}
