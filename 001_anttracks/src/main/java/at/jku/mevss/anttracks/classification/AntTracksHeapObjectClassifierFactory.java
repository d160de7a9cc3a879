/*
 * Wraps a loaded classifier as a factory whose create returns a fresh instance of the same class,
 * set up with the heap supplier and given the prototype's custom flag and source code. The compile
 * flag, custom flag, source code and icon that the getters report are read from the prototype
 * once, at construction.
 */
package at.jku.mevss.anttracks.classification;

import at.jku.mevss.anttracks.heap.Heap;

import java.util.function.Supplier;

public class AntTracksHeapObjectClassifierFactory extends HeapObjectClassifierFactory {
	private final Supplier<AntTracksHeapObjectClassifier<?>> supplier;
	private final String sourceCode;
	private final boolean isOnTheFlyCompilable;
	private final boolean isCustom;

	public AntTracksHeapObjectClassifierFactory(Supplier<Heap> heap, AntTracksHeapObjectClassifier<?> oc) {
		super(oc);
		this.isOnTheFlyCompilable = oc.isOnTheFlyCompilable();
		this.sourceCode = oc.getSourceCode();
		this.isCustom = oc.isCustom();

		// Replaces the base supplier so each new instance also gets setup with the heap, which the
		// base factory's reflective copy does not do; null is returned if the no-arg constructor
		// fails.
		this.supplier = () -> {
			AntTracksHeapObjectClassifier<?> classifier = null;
			try {
				classifier = oc.getClass().newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
				return null;
			}
			classifier.setup(heap);
			classifier.setIsCustom(oc.isCustom());
			classifier.setSourceCode(oc.getSourceCode());
			return classifier;
		};
		this.icon = oc.getIcon();
	}

	@Override
	public AntTracksHeapObjectClassifier<?> create() {
		return this.supplier.get();
	};

	public boolean isCustom() {
		return this.isCustom;
	}

	public boolean isOnTheFlyCompilable() {
		return isOnTheFlyCompilable;
	}

	public String getSourceCode() {
		return sourceCode;
	}
}
