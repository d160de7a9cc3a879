package at.jku.mevss.eventdistributor.core.registration;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;
import at.jku.mevss.eventdistributor.core.base.AbstractInfoFactory;
import at.jku.mevss.eventdistributor.core.base.AbstractUnitContainer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;

public class FilterInfoFactory extends AbstractInfoFactory<FilterInfo, AbstractUnitContainer<FilterInfo>> {

    private static final IDoplerLogger LOGGER = LoggingProvider.getLogger(FilterInfoFactory.class);

    /**
     * Created eagerly once when the class loads, so getInstance always returns this same object.
     */
    private static final FilterInfoFactory INSTANCE = new FilterInfoFactory();

    @Override
    public FilterInfo create(final String ID) {
        String hostname = "unknownHost";
        String ip = "0.0.0.0";
        // If either lookup throws, the error is logged and the defaults stay in place, so create
        // still returns a filter. If the first lookup succeeds and the second fails, only the host
        // name is real.
        try {
            hostname = InetAddress.getLocalHost().getHostName();
            ip = InetAddress.getLocalHost().getHostAddress();
        }
        catch (final UnknownHostException e) {
            LOGGER.error(e);
        }

        final FilterInfo info = new FilterInfo(ID, hostname);
        info.addAttribute(FilterInfo.IP_ADDRESS, ip);
        return info;
    }

    @Override
    public FilterInfo createFromExisting(final FilterInfo old) {
        throw new RuntimeException("not implemented yet");
    }

    @Override
    public AbstractUnitContainer<FilterInfo> createContainer(final String id,
            final Collection<FilterInfo> units) {

        throw new RuntimeException("not implemented yet");
    }

    @Override
    public AbstractUnitContainer<FilterInfo> createFromExisting(
            final AbstractUnitContainer<FilterInfo> old,
            final Collection<FilterInfo> units) {

        throw new RuntimeException("not implemented yet");
    }

    public static FilterInfoFactory getInstance() {
        return INSTANCE;
    }
}
