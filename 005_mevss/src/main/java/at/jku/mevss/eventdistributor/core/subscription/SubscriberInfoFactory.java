/*
 * Builds SubscriberInfo units for the local machine and hands out one shared factory through
 * getInstance. create resolves the local host name and address, logs and falls back to fixed
 * defaults when the host cannot be resolved, then records the address as an attribute.
 */
package at.jku.mevss.eventdistributor.core.subscription;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;
import at.jku.mevss.eventdistributor.core.base.AbstractInfoFactory;
import at.jku.mevss.eventdistributor.core.base.AbstractUnitContainer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;

public class SubscriberInfoFactory extends AbstractInfoFactory<SubscriberInfo, AbstractUnitContainer<SubscriberInfo>> {
	private static final IDoplerLogger LOGGER = LoggingProvider.getLogger(SubscriberInfoFactory.class);
	/**
	 * Created when the class initialises, so getInstance needs no synchronisation and returns the
	 * same object to every caller.
	 */
	private static final SubscriberInfoFactory INSTANCE = new SubscriberInfoFactory();
	
	@Override
	public SubscriberInfo create(String ID) {	
		String hostname = "unknownHost";
		String ip = "0.0.0.0";
		try {
			hostname = InetAddress.getLocalHost().getHostName();
			ip = InetAddress.getLocalHost().getHostAddress();
		} 
		catch (UnknownHostException e) {
			LOGGER.error(e);
		}
		// This factory can reach the protected constructor because it shares SubscriberInfo's
		// package. The new unit starts with no subscribed sources and an empty callback URL.
		SubscriberInfo info =  new SubscriberInfo(ID, hostname);
		info.addAttribute(SubscriberInfo.IP_ADDRESS, ip);
		return info;
	}

	@Override
	public SubscriberInfo createFromExisting(SubscriberInfo old) {
		throw new RuntimeException("not implemented yet");
	}

	@Override
	public AbstractUnitContainer createContainer(String id, Collection units) {
		throw new RuntimeException("not implemented yet");
	}

	@Override
	public AbstractUnitContainer createFromExisting(AbstractUnitContainer old, Collection units) {
		throw new RuntimeException("not implemented yet");
	}
	
	public static SubscriberInfoFactory getInstance() {
		return INSTANCE;
	}
	
}
