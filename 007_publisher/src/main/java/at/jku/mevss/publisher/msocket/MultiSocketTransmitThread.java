/*
 * Sends queued events to one server over a single persistent socket. run calls init to read port
 * and address, then doConnect, which opens the socket and writes a ConnectionInfoObject with the
 * client ID before any event. Each later item from the publisher's deQueue goes onto that same
 * stream. A thrown failure ends the thread and unselects the publisher in PublishService, and
 * close clears the volatile cont flag checked before each item.
 */
package at.jku.mevss.publisher.msocket;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;
import at.jku.mevss.eventdistributor.core.DistributionException;
import at.jku.mevss.eventdistributor.core.transmit.ConnectionInfoObject;
import at.jku.mevss.eventdistributor.core.util.PropertyConstants;
import at.jku.mevss.eventpublisher.core.service.PublishService;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;

public class MultiSocketTransmitThread extends Thread {

    private final static IDoplerLogger LOGGER = LoggingProvider
            .getLogger(MultiSocketTransmitThread.class);

    private MultiSocketEventPublisher publisher;

    private Properties properties;

    int port = 3434;

    String ipAddress = "127.0.0.1";

    private volatile boolean cont = true;

    private boolean connected = false;
    private ObjectOutputStream output;
    private int transmitPort;
    private Socket server;

    public MultiSocketTransmitThread(MultiSocketEventPublisher publisher,
            Properties properties) {
        this.publisher = publisher;
        this.properties = properties;
    }

    public void init() {

        // Example: with "msocketport" absent, parseInt(null) throws NumberFormatException, so port
        // stays 3434 and ipAddress keeps its default, because its assignment comes after the
        // parse.
        try {
            port = Integer.parseInt(properties.getProperty("msocketport"));
            ipAddress = properties.getProperty(PropertyConstants.SERVER_ADDRESS);
        } catch (Exception e) {
            LOGGER.error(
                    "Error when readinng properties 'socketport' / 'socketserver'",
                    e);
        }
        LOGGER.info("Socket Publisher set for publishing at " + ipAddress
                + " on port " + port);
    }

    private void doConnect() {
        // Cleared first so a failed attempt leaves both null and run's finally closes only what
        // this attempt opened.
        server = null;
        output = null;
        try {

            server = new Socket(InetAddress.getByName(ipAddress), port);

            output = new ObjectOutputStream(new BufferedOutputStream(
                    server.getOutputStream()));

            // send connection info
            output.writeObject(new ConnectionInfoObject(publisher.getClientID(), ipAddress));
            output.flush();

            transmitPort = server.getPort();
            connected = true;
            LOGGER.info("New Connection to Server established at port: "
                    + ipAddress + " @ " + transmitPort);
        } catch (Exception e) {
            // On failure connected stays false, which makes run leave its loop at the first check.
            LOGGER.error(e);
        }
    }

    @Override
    public void run() {

        init();
        doConnect();

        try {
            while (cont) {

                if (!connected) {
                    // This exit reaches only the finally block, so the publisher is not unselected
                    // on this path.
                    LOGGER.error("ERROR ! Connection not established");
                    break;
                }

                Serializable toProcess = publisher.deQueue();

                // reset drops the stream's back-reference table, so an object sent earlier is
                // written in full again with its current state, and the table does not keep
                // growing.
                output.reset();
                output.writeObject(toProcess);
                output.flush();

            }
        }

        catch (IOException | DistributionException e) {
            PublishService.getInstance().unselectPublisher(
                    MultiSocketEventPublisher.ID, publisher.getClientID());
            LOGGER.error("Can't connect to: " + ipAddress + "@" + transmitPort, e);
        } catch (Exception e) {
            // Other exceptions are handled the same way, so none escapes run.
            PublishService.getInstance().unselectPublisher(MultiSocketEventPublisher.ID, publisher.getClientID());
            LOGGER.error("Can't connect to: "+ ipAddress + "@" + transmitPort, e);
        }

        finally {
            try {

                if (output != null)
                    output.close();
                if (server != null)
                    server.close();
            } catch (Exception e) {
                LOGGER.error(e);
            }

        }

    }

    public void close() {
        cont = false;
    }

}
