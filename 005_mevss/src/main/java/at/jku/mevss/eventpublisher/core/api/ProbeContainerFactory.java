/*
 * Builds a ProbeContainer with an id, adds the given probes, then points each probe back at that
 * container, so both links are set before the container is returned.
 */
package at.jku.mevss.eventpublisher.core.api;

import at.jku.mevss.eventpublisher.core.internal.ProbeContainer;

import java.util.Arrays;
import java.util.List;

public class ProbeContainerFactory {


	public static IProbeContainer createProbeContainer(String id, IProbePoint... probes) {
		return createProbeContainer(id, Arrays.asList(probes));
	}

	public static IProbeContainer createProbeContainer(String id,  List<IProbePoint> probes) {
		ProbeContainer container = new ProbeContainer(id);
		container.addProbes(probes);
		for (IProbePoint pp : probes) {
			pp.setContainer(container);
		}
		return container;
	}

}
