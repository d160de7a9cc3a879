/*
 * String-valued classifier carrying a chain of further classifiers; toString renders name T and
 * chain X as T[X], falling back to the inherited text when the name is null.
 */
package at.jku.mevss.anttracks.classification;

public abstract class AntTracksHeapObjectTransformer extends AntTracksHeapObjectClassifier<String>
		implements HeapObjectTransformer {
	@ClassifierProperty(overviewLevel = 10)
	protected HeapObjectClassifierChain classifiers = new HeapObjectClassifierChain();

	@Override
	public HeapObjectClassifierChain getClassifiers() {
		return classifiers;
	}

	@Override
	public void setClassifiers(HeapObjectClassifierChain classifiers) {
		this.classifiers = classifiers;
	}

	@Override
	public String toString() {
		return (getName() != null ? (getName() + "[" + getClassifiers().toString() + "]") : super.toString());
	}
}
