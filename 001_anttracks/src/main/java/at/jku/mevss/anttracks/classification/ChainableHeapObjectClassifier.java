/*
 * Lets classifiers be chained; followedBy returns a chainable so calls can be strung together.
 */
package at.jku.mevss.anttracks.classification;

public interface ChainableHeapObjectClassifier {
	public ChainableHeapObjectClassifier followedBy(HeapObjectClassifier<?> classifier);
}
