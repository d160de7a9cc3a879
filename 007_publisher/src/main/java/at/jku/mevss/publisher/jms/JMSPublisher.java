/*
 * Publisher registered under the ID "JMS" whose delivery runs on a separate JMSTransmitThread. The
 * constructor loads the shared config file, doStart hands those properties and this publisher to a
 * new thread, and stop asks that thread to end.
 */
package at.jku.mevss.publisher.jms;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;
import at.jku.mevss.eventdistributor.core.DistributionException;
import at.jku.mevss.eventdistributor.core.util.PropertyConstants;
import at.jku.mevss.eventpublisher.core.api.AbstractEventPublisher;
import at.jku.mevss.eventpublisher.core.api.ITransmitablePublisher;
import at.jku.mevss.eventpublisher.core.util.JARPropertyLoader;

import java.io.Serializable;
import java.util.Properties;

public class JMSPublisher extends AbstractEventPublisher {

	private final static IDoplerLogger LOGGER = LoggingProvider
			.getLogger(JMSPublisher.class);

	public static final String ID = "JMS";

	/**
	 * Created when the class loads; getInstance returns this shared object, not the receiver.
	 */
	private static ITransmitablePublisher instance = new JMSPublisher();

	private JMSTransmitThread transmitThread;

	private Properties properties;

	public JMSPublisher() {
		super(ID);
		loadProperties();
	}

	private void loadProperties() {
		properties = JARPropertyLoader.load(PropertyConstants.CONFIG_FILE);
	}

	public void doStart() {
		transmitThread = new JMSTransmitThread(this, properties);
		transmitThread.start();
	}

	@Override
	public ITransmitablePublisher getInstance() {
		return instance;
	}

	/**
	 * Requires an earlier doStart, since transmitThread is only assigned there.
	 */
	public void stop() {
		transmitThread.close();
	}

	/**
	 * Overriding only to call super makes the protected method callable from classes in this
	 * package.
	 */
	@Override
	protected Serializable deQueue() throws DistributionException {
		return super.deQueue();
	}

}
