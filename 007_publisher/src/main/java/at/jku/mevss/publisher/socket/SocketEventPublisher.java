/*
 * Publisher registered as "SOCKET" that sends each event over its own short socket connection. The
 * constructor loads the config file, doStart gives those properties and this publisher to a
 * SocketTransmitThread, and stop sets that thread's stop flag.
 */
package at.jku.mevss.publisher.socket;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;
import at.jku.mevss.eventdistributor.core.DistributionException;
import at.jku.mevss.eventdistributor.core.util.PropertyConstants;
import at.jku.mevss.eventpublisher.core.api.AbstractEventPublisher;
import at.jku.mevss.eventpublisher.core.util.JARPropertyLoader;

import java.io.Serializable;
import java.util.Properties;

public class SocketEventPublisher extends AbstractEventPublisher {

	public static final String ID = "SOCKET";

	/**
	 * Created during class initialization before LOGGER is assigned, so the constructor must not
	 * log.
	 */
	private static final SocketEventPublisher instance = new SocketEventPublisher();

	private final static IDoplerLogger LOGGER = LoggingProvider
			.getLogger(SocketEventPublisher.class);

	private SocketTransmitThread transmitThread;

	private Properties properties;

	public SocketEventPublisher() {
		super(ID);
		loadProperties();
	}

	private void loadProperties() {
		properties = JARPropertyLoader.load(PropertyConstants.CONFIG_FILE);
	}

	@Override
	public SocketEventPublisher getInstance() {
		return instance;
	}

	public void doStart() {
		transmitThread = new SocketTransmitThread(this, properties);
		transmitThread.start();
	}

	public void stop() {
		transmitThread.close();
	}

	/**
	 * Redeclared so SocketTransmitThread, in this package, can call the protected method.
	 */
	@Override
	protected Serializable deQueue() throws DistributionException {
		return super.deQueue();
	}

}
