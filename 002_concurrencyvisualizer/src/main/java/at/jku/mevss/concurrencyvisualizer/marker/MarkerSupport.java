/*
 * Exposes the collected markers and the first thread start timestamp.
 */
package at.jku.mevss.concurrencyvisualizer.marker;

import java.util.Set;

public interface MarkerSupport {

    Set<Marker> getMarkers();
    long getFirstThreadStartTime();

}
