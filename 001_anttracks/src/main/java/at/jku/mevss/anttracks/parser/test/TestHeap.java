/*
 * Serves a set of ObjectID entries as an ObjectStream for tests. Heaps form a chain through last:
 * a current heap visits its own objects, while a heap that is not current hands the visit to last.
 * A chain of non-current heaps therefore replays the nearest current heap below it. Objects sit in
 * a HashSet keyed by ObjectID hashes, so changing an address means taking the object out and
 * putting it back, as updateAddress does.
 */
package at.jku.mevss.anttracks.parser.test;

import at.jku.mevss.anttracks.classification.ConditionalHeapObjectClassifierList;
import at.jku.mevss.anttracks.classification.HeapObjectClassifier;
import at.jku.mevss.anttracks.classification.HeapObjectClassifierChain;
import at.jku.mevss.anttracks.classification.HeapObjectFileGrouping;
import at.jku.mevss.anttracks.classification.HeapObjectListGrouping;
import at.jku.mevss.anttracks.classification.HeapObjectMapGrouping;
import at.jku.mevss.anttracks.filter.HeapObjectFilter;
import at.jku.mevss.anttracks.heap.ObjectStream;
import at.jku.mevss.anttracks.heap.ObjectVisitor;
import at.jku.mevss.anttracks.heap.objects.ArrayObjectInfo;
import at.jku.mevss.anttracks.heap.space.SpaceInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class TestHeap implements ObjectStream {

    /**
     * Every object is reported in this one space, whatever its address.
     */
    private final SpaceInfo singleSpace = new SpaceInfo("Default space");
    /**
     * Objects equal by ObjectID.equals collapse into one entry, and visits follow HashSet order,
     * not insertion order.
     */
    private final Set<ObjectID> objects = new HashSet<>();
    private final TestHeap last;
    /**
     * Decides in forEach whether this heap's own objects are visited or the call goes on to last.
     */
    private final boolean current;

    public TestHeap(TestHeap last, boolean current) {
        this.last = last;
        this.current = current;
    }

    public TestHeap(TestHeap last, boolean current, ObjectID... objects) {
        this(last, current);
        Arrays.stream(objects).forEach(this::add);
    }

    public TestHeap(TestHeap last, boolean current, ObjectID[]... objects) {
        this(last, current);
        // Each inner array is added in turn, which flattens all groups into the one set.
        Arrays.stream(objects).forEach(objs -> Arrays.stream(objs).forEach(this::add));
    }

    public void add(ObjectID obj) {
        objects.add(obj);
    }

    @Override
    public void forEach(ObjectVisitor visitor) {
        if (current) {
            // Type, size, site and event type are read from the info. Arrays report their length
            // and every other object reports -1, so a TestObjectInfo always gives -1.
            objects.stream().forEach(obj -> visitor.visit(obj.info, obj.addr, singleSpace, obj.info.type, obj.info.size, obj.info.isArray(), obj.info.isArray() ? ((ArrayObjectInfo) obj.info).getLength() : -1, obj.info.allocationSite, obj.pointedFrom, obj.pointsTo, obj.info.eventType));
        } else if (last != null) {
            // A heap that is not current and has no last visits nothing. Otherwise the call walks
            // back along the chain until a current heap answers.
            last.forEach(visitor);
        }
    }

    /**
     * Throws NoSuchElementException when no object has address `from`. Only the first match is
     * changed. The object leaves the set while addr, and with it its hash, changes.
     */
    public void updateAddress(int from, int to) {
        // from is widened to long for the comparison, so only addresses that fit in an int can be
        // found.
        ObjectID obj = objects.stream().filter(x -> x.addr == from).findFirst().get();
        objects.remove(obj);
        obj.addr = to;
        // Re-adding files the object under the hash of its new address. If another entry already
        // equals it, the set keeps that entry instead.
        objects.add(obj);
    }

    @Override
    public <I extends ObjectVisitor> List<I> forEachParallel(ThreadVisitorGenerator<I> threadLocalDataGenerator) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TestHeap clone() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ObjectStream filter(HeapObjectFilter... filter) {
        return null;
    }

    @Override
    public HeapObjectMapGrouping groupMap(HeapObjectClassifierChain classifier, ConditionalHeapObjectClassifierList conditionalClassifier) {
        return null;
    }

    @Override
    public HeapObjectMapGrouping groupMapParallel(HeapObjectClassifierChain classifier, ConditionalHeapObjectClassifierList conditionalClassifier) {
        return null;
    }

    @Override
    public HeapObjectListGrouping groupList(HeapObjectClassifierChain classifier, ConditionalHeapObjectClassifierList conditionalClassifier) {
        return null;
    }

    @Override
    public HeapObjectListGrouping groupListParallel(HeapObjectClassifierChain classifier, ConditionalHeapObjectClassifierList conditionalClassifier) {
        return null;
    }

    @Override
    public HeapObjectFileGrouping groupFile(HeapObjectClassifierChain classifier, ConditionalHeapObjectClassifierList conditionalClassifier) {
        return null;
    }

    @Override
    public HeapObjectFileGrouping groupFileParallel(HeapObjectClassifierChain classifier, ConditionalHeapObjectClassifierList conditionalClassifier) {
        return null;
    }

    @Override
    public Collection<HeapObjectFilter> getFilter() {
        return null;
    }

    @Override
    public <A> Stream<A> map(HeapObjectClassifier<A> classifier) {
        return null;
    }

    @Override
    public void addLabListener(IterationListener ll) {
    }

    @Override
    public void removeLabListener(IterationListener ll) {
    }

    @Override
    public ObjectStream sorted() {
        return null;
    }
}
