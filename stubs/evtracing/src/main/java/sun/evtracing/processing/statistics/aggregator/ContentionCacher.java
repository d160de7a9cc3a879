/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics.aggregator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sun.evtracing.processing.statistics.metadata.Contention;

/**
 * Passes contentions on and records them, so a later analysis can replay them without reading the
 * input again.
 */
public class ContentionCacher implements ContentionProcessor {
    private final ContentionProcessor next;
    private final List<Contention> contentions = new ArrayList<>();

    public ContentionCacher(ContentionProcessor next) {
        this.next = next;
    }

    @Override
    public void submit(Contention contention) {
        contentions.add(contention);
        next.submit(contention);
    }

    @Override
    public void merge() {
        next.merge();
    }

    /**
     * The recorded contentions, as a list that no one changes any more.
     */
    public List<Contention> complete() {
        return Collections.unmodifiableList(new ArrayList<>(contentions));
    }

    /**
     * Submits every cached contention to target, then merges it; progress is reported about a
     * hundred times.
     */
    public static void replay(List<Contention> cached, ContentionProcessor target, ProgressCallback callback) {
        int size = cached.size();
        int step = Math.max(1, size / 100);
        for (int i = 0; i < size; i++) {
            target.submit(cached.get(i));
            if (callback != null && ((i + 1) % step == 0 || i + 1 == size)) {
                callback.progress(i + 1, size);
            }
        }
        target.merge();
    }

    @FunctionalInterface
    public interface ProgressCallback {
        void progress(int progress, int outOf);
    }
}
