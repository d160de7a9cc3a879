/*
 * Keeps one factory per classifier name, filled at construction from service-provider entries on
 * the context class loader. Lookups by name build instances from the factories in list order and
 * compare their names.
 */
package at.jku.mevss.anttracks.classification;

import java.util.ArrayList;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.logging.Logger;

public class HeapObjectClassifierFactoryList extends ArrayList<HeapObjectClassifierFactory> {
	private static final long serialVersionUID = 3157139101821000231L;
	protected final Logger LOGGER = Logger.getLogger(this.getClass().getSimpleName());

	public HeapObjectClassifierFactoryList() {
		ServiceLoader<HeapObjectClassifier> classifierLoader = ServiceLoader.load(HeapObjectClassifier.class);

		try {
			for (HeapObjectClassifier<?> oc : classifierLoader) {
				// Goes through the overridable add, so a subclass decides how each found
				// classifier is wrapped.
				this.add(oc);
			}
		} catch (ServiceConfigurationError sce) {
			LOGGER.warning("Loading object classifiers failed!\n" + sce);
		}
	}

	public void add(HeapObjectClassifier<?> oc) {
		// Walks backwards so removing index i does not shift entries not yet checked; every
		// factory with the same name is dropped before the new one is appended.
		for (int i = this.size() - 1; i >= 0; i--) {
			if (get(i).getName().equals(oc.getName())) {
				remove(i);
			}
		}
		add(new HeapObjectClassifierFactory(oc));
	}

	public HeapObjectClassifier<?> getClassifier(String name) {
		for (HeapObjectClassifierFactory oc : this) {
			// Each probe creates a new instance, so a lookup instantiates every factory up to the
			// first whose classifier name matches; with no match it returns null.
			HeapObjectClassifier<?> classifier = oc.create();
			if (classifier.getName().equals(name)) {
				return classifier;
			}
		}
		return null;
	}

	public boolean containsClassifier(String name) {
		return getClassifier(name) != null;
	}

	public void remove(HeapObjectClassifier<?> filter) {
		HeapObjectClassifierFactory factory = this.stream().filter(f -> f.getName().equals(filter.getName()))
				.findFirst().orElse(null);

		if (factory != null) {
			this.remove(factory);
		}
	}
}
