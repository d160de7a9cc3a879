/*
 * Sends each queued event on a fresh connection. run reads port and address once through init,
 * then loops: it takes one item from the publisher's deQueue, opens a socket, writes the item as a
 * single serialized object, and closes both again. A failure unselects the publisher in
 * PublishService but does not end the loop; close clears the volatile cont flag checked before
 * each item.
 */
package at.jku.mevss.publisher.socket;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;
import at.jku.mevss.eventdistributor.core.DistributionException;
import at.jku.mevss.eventdistributor.core.util.PropertyConstants;
import at.jku.mevss.eventpublisher.core.service.PublishService;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

public class SocketTransmitThread extends Thread {

	private final static IDoplerLogger LOGGER = LoggingProvider
			.getLogger(SocketTransmitThread.class);

	private SocketEventPublisher publisher;

	private Properties properties;

	/**
	 * Default kept when "socketport" is missing or not a number.
	 */
	int port = 3334;

	String ipAddress = "127.0.0.1";

	private volatile boolean cont = true;

	public SocketTransmitThread(SocketEventPublisher publisher,
			Properties properties) {
		this.publisher = publisher;
		this.properties = properties;
	}

	public void init() {

		try {
			// If this parse throws, ipAddress also stays at its default, since its assignment is
			// skipped.
			port = Integer.parseInt(properties.getProperty("socketport"));
			ipAddress = properties.getProperty(PropertyConstants.SERVER_ADDRESS);
		} catch (Exception e) {
			LOGGER.error(
					"Error when readinng properties 'socketport' / 'socketserver'",
					e);
		}
		LOGGER.info("Socket Publisher set for publishing at " + ipAddress
				+ " on port " + port);
	}

	@Override
	public void run() {

		init();

		while (cont) {

			Socket server = null;
			ObjectOutputStream output = null;

			try {
				// Taken before connecting; the catch blocks below do not put it back.
				Serializable toProcess = publisher.deQueue();

				server = new Socket(InetAddress.getByName(ipAddress), port);

				output = new ObjectOutputStream(new BufferedOutputStream(
						server.getOutputStream()));
				output.writeObject(toProcess);
				output.flush();
			}

			catch (UnknownHostException e) {
				PublishService.getInstance().unselectPublisher(
						SocketEventPublisher.ID, publisher.getClientID());
				LOGGER.error(e);
			} catch (IOException e) {

				PublishService.getInstance().unselectPublisher(
						SocketEventPublisher.ID, publisher.getClientID());

				// Connection Problem -> Deactivate publisher
				LOGGER.error(e);
			} catch (DistributionException e) {

				PublishService.getInstance().unselectPublisher(
						SocketEventPublisher.ID, publisher.getClientID());

				LOGGER.error(e);
			} finally {
				// Runs on every iteration, success or failure, so each item uses its own
				// connection and none is left open.
				try {

					if (output != null)
						output.close();
					if (server != null)
						server.close();
				} catch (IOException e) {
					LOGGER.error(e);
				}

			}
		}

	}

	public void close() {
		cont = false;

	}

}
