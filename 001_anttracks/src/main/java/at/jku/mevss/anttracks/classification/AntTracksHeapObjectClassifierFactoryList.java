/*
 * Builds the classifier factory list from service-provider entries found either in a given
 * directory or through the thread's context class loader. AntTracks classifiers are wrapped so
 * each instance they create is bound to the heap supplier.
 */
package at.jku.mevss.anttracks.classification;

import at.jku.mevss.anttracks.heap.Heap;
import at.jku.mevss.anttracks.util.DirectoryClassLoader;

import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.function.Supplier;

public class AntTracksHeapObjectClassifierFactoryList extends HeapObjectClassifierFactoryList {
	private static final long serialVersionUID = -2204753460449790031L;
	private final Supplier<Heap> heap;

	public AntTracksHeapObjectClassifierFactoryList(Supplier<Heap> heap, String directory) {
		this.heap = heap;

		if (directory != null) {
			load(new DirectoryClassLoader(directory));
		} else {
			load(Thread.currentThread().getContextClassLoader());
		}
	}

	@SuppressWarnings("rawtypes")
	private void load(ClassLoader cl) {
		ServiceLoader<AntTracksHeapObjectClassifier> serviceLoader = ServiceLoader
				.load(AntTracksHeapObjectClassifier.class, cl);

		try {
			// A ServiceConfigurationError ends the scan; classifiers added before it stay in the
			// list and only a warning is logged.
			for (AntTracksHeapObjectClassifier<?> oc : serviceLoader) {
				this.add(oc);
			}
		} catch (ServiceConfigurationError sce) {
			LOGGER.warning("Loading object classifiers failed!\n" + sce);
		}
	}

	@Override
	public void add(HeapObjectClassifier<?> oc) {
		if (oc instanceof AntTracksHeapObjectClassifier<?>) {
			// Appended directly, so unlike the base add no earlier factory with the same name is
			// removed.
			add(new AntTracksHeapObjectClassifierFactory(heap, (AntTracksHeapObjectClassifier<?>) oc));
		} else {
			super.add(oc);
		}
	}
}
