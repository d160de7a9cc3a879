package at.jku.mevss.eventdistributor.core.persistence;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;
import at.jku.mevss.eventdistributor.core.base.AbstractInfoFactory;
import at.jku.mevss.eventdistributor.core.registration.ProbeInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;

/** Factory for creating {@link PersistorInfo} and {@link PersistenceProviderInfo} containers */
public class PersistorInfoFactory
        extends AbstractInfoFactory<PersistorInfo, PersistenceProviderInfo> {

    private static final IDoplerLogger LOGGER = LoggingProvider.getLogger(PersistorInfoFactory.class);

    @Override
    public PersistenceProviderInfo createContainer(final String ID,
            final Collection<PersistorInfo> persistors) {
        String hostname = "unknownHost";
        String ip = "0.0.0.0";

        // A resolution failure is logged and swallowed, so the fallback values stay in place and
        // the container is still created.
        try {
            hostname = InetAddress.getLocalHost().getHostName();
            ip = InetAddress.getLocalHost().getHostAddress();
        }
        catch (final UnknownHostException e) {
            LOGGER.error(e);
        }

        final PersistenceProviderInfo info = new PersistenceProviderInfo(ID, hostname);
        info.addAttribute(PersistenceProviderInfo.IP_ADDRESS, ip);

        info.addChildren(persistors);

        // The persistors passed in are mutated: any earlier container link they held is replaced
        // with this new provider.
        for (final PersistorInfo p : persistors) {
            p.setContainer(info);
        }

        return info;
    }

    @Override
    public PersistorInfo create(final String ID) {
        String hostname = "unknownHost";
        String ip = "0.0.0.0";
        try {
            hostname = InetAddress.getLocalHost().getHostName();
            ip = InetAddress.getLocalHost().getHostAddress();
        }
        catch (final UnknownHostException e) {
            LOGGER.error(e);
        }

        final PersistorInfo info = new PersistorInfo(ID, hostname);
        info.addAttribute(PersistenceProviderInfo.IP_ADDRESS, ip);

        return info;
    }

    @Override
    public PersistorInfo createFromExisting(final PersistorInfo old) {
        return null;
    }

    @Override
    public PersistenceProviderInfo createFromExisting(final PersistenceProviderInfo old,
            final Collection<PersistorInfo> units) {
        // The new provider reuses the old one's id and host rather than resolving the local host
        // again.
        final PersistenceProviderInfo probeGroup = new PersistenceProviderInfo(old.getID(),
                old.getHost());
        probeGroup.addAttribute(ProbeInfo.IP_ADDRESS, old.getAttribute(ProbeInfo.IP_ADDRESS));
        probeGroup.addAttribute("commandport", old.getAttribute("commandport"));
        probeGroup.addAttribute(ProbeInfo.STATE, old.getAttribute(ProbeInfo.STATE));
        probeGroup.setCallback(old.getCallbackURL());
        // A provider flagged with the "all" attribute is carried over by that flag alone, and its
        // individual subscription ids are not copied. Otherwise every subscribed id is re-added to
        // the new provider.
        if (old.getAttribute("all") != null) {
            probeGroup.addAttribute("all", "true");
        }
        else {
            for (final String id : old.getSubscribeIDs()) {
                probeGroup.addSourceID(id);
            }
        }
        probeGroup.addChildren(units);

        // set container on all persistors
        for (final PersistorInfo p : units) {
            p.setContainer(probeGroup);
        }

        return probeGroup;
    }

}
