/*
 * Builds RemoteInfo units for the local machine. create looks up the local host name and address,
 * passes the name to the RemoteInfo constructor and stores the address under the
 * SubscriberInfo.IP_ADDRESS attribute key.
 */
package at.jku.mevss.eventdistributor.core.remote;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;
import at.jku.mevss.eventdistributor.core.base.AbstractInfoFactory;
import at.jku.mevss.eventdistributor.core.base.AbstractUnitContainer;
import at.jku.mevss.eventdistributor.core.subscription.SubscriberInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;

public class RemoteInfoFactory extends AbstractInfoFactory<RemoteInfo, AbstractUnitContainer<RemoteInfo>> {
	private static final IDoplerLogger LOGGER = LoggingProvider.getLogger(RemoteInfoFactory.class);

	@Override
	public RemoteInfo create(String ID) {	
		// These defaults stay only when getLocalHost throws. If the first lookup succeeds and the
		// second fails, the real host name is paired with the default address.
		String hostname = "unknownHost";
		String ip = "0.0.0.0";
		try {
			hostname = InetAddress.getLocalHost().getHostName();
			ip = InetAddress.getLocalHost().getHostAddress();
		} 
		catch (UnknownHostException e) {
			// The lookup failure is logged rather than rethrown, so create still returns a unit
			// built from the defaults.
			LOGGER.error(e);
		}
		RemoteInfo info =  new RemoteInfo(ID, hostname);
		info.addAttribute(SubscriberInfo.IP_ADDRESS, ip);
		return info;
	}

	@Override
	public RemoteInfo createFromExisting(RemoteInfo old) {
		throw new RuntimeException("not implemented yet");
	}

	@Override
	public AbstractUnitContainer<RemoteInfo> createContainer(String id, Collection<RemoteInfo> units) {
		throw new RuntimeException("not implemented yet");
	}

	@Override
	public AbstractUnitContainer<RemoteInfo> createFromExisting(AbstractUnitContainer<RemoteInfo> old, Collection<RemoteInfo> units) {
		throw new RuntimeException("not implemented yet");
	}

}
