/*
 * Sends the publisher's queued items to the broker on a thread of their own. run first reads the
 * port and address, connects, and then loops: it takes one item from the publisher's queue and
 * sends it as an object message. close only clears the volatile cont flag, which is checked before
 * each dequeue, so the loop stops once the current dequeue and send have returned. Whether the
 * loop ends normally or by failure, the finally block closes the connection.
 */
package at.jku.mevss.publisher.jms;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;
import at.jku.mevss.eventdistributor.core.DistributionException;
import at.jku.mevss.eventdistributor.core.util.PropertyConstants;
import at.jku.mevss.eventpublisher.core.service.PublishService;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

import java.io.Serializable;
import java.util.Properties;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Sends what the publisher queues, as object messages, to the JMS queue QUEUE on the ActiveMQ
 * broker at 'serveraddress' ('jmsport', 61616 by default). Like the socket threads it runs until
 * close is called, and a failure deselects the publisher.
 */
public class JMSTransmitThread extends Thread {

	private final static IDoplerLogger LOGGER = LoggingProvider
			.getLogger(JMSTransmitThread.class);

	public static final String QUEUE = "mevss.events";

	private JMSPublisher publisher;

	private Properties properties;

	int port = 61616;

	String ipAddress = "127.0.0.1";

	private volatile boolean cont = true;

	public JMSTransmitThread(JMSPublisher publisher, Properties properties) {
		this.publisher = publisher;
		this.properties = properties;
	}

	public void init() {
		try {
			port = Integer.parseInt(properties.getProperty("jmsport", Integer.toString(port)));
			ipAddress = properties.getProperty(PropertyConstants.SERVER_ADDRESS);
		} catch (Exception e) {
			LOGGER.error("Error when readinng properties 'jmsport' / 'serveraddress'", e);
		}
		LOGGER.info("JMS Publisher set for publishing at " + ipAddress + " on port " + port);
	}

	@Override
	public void run() {

		init();

		Connection connection = null;
		try {
			connection = new ActiveMQConnectionFactory("tcp://" + ipAddress + ":" + port).createConnection();
			connection.start();
			// The session is non-transacted with automatic acknowledgement, so each send goes out
			// on its own without a commit.
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(session.createQueue(QUEUE));

			while (cont) {
				Serializable toProcess = publisher.deQueue();
				producer.send(session.createObjectMessage(toProcess));
			}
		} catch (JMSException | DistributionException e) {
			PublishService.getInstance().unselectPublisher(JMSPublisher.ID, publisher.getClientID());
			LOGGER.error("Can't publish to: " + ipAddress + "@" + port, e);
		} finally {
			// The connection is still null if the factory could not create one.
			try {
				if (connection != null)
					connection.close();
			} catch (JMSException e) {
				LOGGER.error(e);
			}
		}
	}

	public void close() {
		cont = false;
	}

}
