/*
 * Typed list of conditional classifiers, with an empty constructor and one that copies the
 * elements of a given collection in its iteration order.
 */
package at.jku.mevss.anttracks.classification;

import java.util.ArrayList;
import java.util.Collection;

public class ConditionalHeapObjectClassifierList extends ArrayList<ConditionalHeapObjectClassifier> {
	private static final long serialVersionUID = 8044146151339601225L;

	public ConditionalHeapObjectClassifierList() {
		super();
	}

	public ConditionalHeapObjectClassifierList(Collection<ConditionalHeapObjectClassifier> init) {
		super(init);
	}
}
