package at.jku.mevss.eventdistributor.core.registration;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;
import at.jku.mevss.eventdistributor.core.base.AbstractInfoFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;

public class ProbeInfoFactory extends AbstractInfoFactory<ProbeInfo, ProbeContainerInfo> {

    private static final IDoplerLogger LOGGER = LoggingProvider.getLogger(ProbeInfoFactory.class);

    @Override
    public ProbeInfo create(final String id) {
        String hostname = "unknownHost";
        String ip = "0.0.0.0";
        try {
            hostname = InetAddress.getLocalHost().getHostName();
            ip = InetAddress.getLocalHost().getHostAddress();
        }
        catch (final UnknownHostException e) {
            LOGGER.error(e);
        }

        // Uses the two-argument constructor, so the new probe starts with an event count of "0".
        final ProbeInfo probePoint = new ProbeInfo(id, hostname);
        probePoint.addAttribute(ProbeInfo.IP_ADDRESS, ip);
        return probePoint;
    }

    @Override
    public ProbeContainerInfo createContainer(final String id, final Collection<ProbeInfo> probes) {
        String hostname = "unknownHost";
        String ip = "0.0.0.0";
        try {
            hostname = InetAddress.getLocalHost().getHostName();
            ip = InetAddress.getLocalHost().getHostAddress();
        }
        catch (final UnknownHostException e) {
            LOGGER.error(e);
        }

        final ProbeContainerInfo probeGroup = new ProbeContainerInfo(id, hostname);
        probeGroup.addAttribute(ProbeInfo.IP_ADDRESS, ip);
        probeGroup.addChildren(probes);

        // set container on all probes
        for (final ProbeInfo p : probes) {
            p.setContainer(probeGroup);
        }

        return probeGroup;
    }

    @Override
    public ProbeContainerInfo createFromExisting(final ProbeContainerInfo oldInfo,
            final Collection<ProbeInfo> probes) {
        final ProbeContainerInfo probeGroup = new ProbeContainerInfo(oldInfo.getID(),
                oldInfo.getHost());
        probeGroup.addAttribute(ProbeInfo.IP_ADDRESS,
                oldInfo.getAttribute(ProbeInfo.IP_ADDRESS));
        probeGroup.addAttribute("commandport", oldInfo.getAttribute("commandport"));
        probeGroup.addAttribute(ProbeInfo.STATE, oldInfo.getAttribute(ProbeInfo.STATE));

        // The rebuilt container keeps only the address, command port and state attributes from the
        // old one; no other attribute is carried over.
        probeGroup.addChildren(probes);

        // set container on all probes
        for (final ProbeInfo p : probes) {
            p.setContainer(probeGroup);
        }
        return probeGroup;
    }

    @Override
    public ProbeInfo createFromExisting(final ProbeInfo oldInfo) {
        // The copied probe starts with event count "0" from the constructor rather than the old
        // count, and has no container until one is set. Among attributes, it brings over only
        // address, instrumentation, scope id and init time, plus all sources and event types.
        final ProbeInfo probePoint = new ProbeInfo(oldInfo.getID(), oldInfo.getHost());
        probePoint.addAttribute(ProbeInfo.IP_ADDRESS,
                oldInfo.getAttribute(ProbeInfo.IP_ADDRESS));
        probePoint.addAttribute(ProbeInfo.INSTRUMENTATION, oldInfo.getAttribute(
                ProbeInfo.INSTRUMENTATION));
        probePoint.addAttribute(ProbeInfo.SCOPE_ID,
                oldInfo.getAttribute(ProbeInfo.SCOPE_ID));
        probePoint.addAttribute(ProbeInfo.ATTRIBUTE_INITTIME,
                oldInfo.getAttribute(ProbeInfo.ATTRIBUTE_INITTIME));
        probePoint.addSources(oldInfo.getSources());
        probePoint.addEventTypes(oldInfo.getEventTypes());
        return probePoint;
    }
}
