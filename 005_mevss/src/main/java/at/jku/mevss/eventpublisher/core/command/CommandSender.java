package at.jku.mevss.eventpublisher.core.command;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;
import at.jku.mevss.eventdistributor.core.DistributionException;
import at.jku.mevss.eventdistributor.core.commandsocket.AbstractCommand;
import at.jku.mevss.eventdistributor.core.util.PropertyConstants;
import at.jku.mevss.eventpublisher.core.util.JARPropertyLoader;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;

public class CommandSender {
    private static final IDoplerLogger LOGGER = LoggingProvider.getLogger(CommandSender.class);
    private static int port = 9999;
    private static String ipAddress = "127.0.0.1";

    static {
        Properties properties = JARPropertyLoader.load(PropertyConstants.CONFIG_FILE);
        if (properties == null) {
            LOGGER.warn("Unable to read properties for RegistryClient - using default settings");
        } else {
            try {
                // If the port value is missing or not a number, parseInt throws before ipAddress
                // is assigned, so both defaults are kept and the error is logged.
                port = Integer.parseInt(properties.getProperty(PropertyConstants.COMMAND_PORT));
                ipAddress = properties.getProperty(PropertyConstants.SERVER_ADDRESS);
            } catch (Exception e) {
                LOGGER.error("Error when readinng properties 'commandport' / 'serveraddress'", e);
            }
        }
        LOGGER.info("Command Sender set for registration at  " + ipAddress + " on port " + port);
    }

    /**
     * A null command throws IllegalArgumentException, not DistributionException, so callers that
     * only catch the checked exception will not see it.
     */
    public static void sendCommand(AbstractCommand command) throws DistributionException {
        if (command == null) {
            LOGGER.error("Command must not be null!");
            throw new IllegalArgumentException("Command must not be null!");
        }
        send(ipAddress, port, command);
    }


    private static void send(String ipAddress, int port, AbstractCommand command) throws DistributionException {
        Socket server = null;
        ObjectOutputStream output = null;
        try {
            // Unknown hosts, refused connections and write errors all arrive as IOException and
            // are rethrown wrapped in DistributionException.
            server = new Socket(InetAddress.getByName(ipAddress), port);
            output = new ObjectOutputStream(new BufferedOutputStream(server.getOutputStream()));
            output.writeObject(command);
            // The flush is needed because the BufferedOutputStream holds the serialized bytes
            // until it is flushed.
            output.flush();
        } catch (IOException e) {
            throw new DistributionException(e);
        } finally {
            // Close failures are only logged, so they never replace the outcome of the send
            // itself.
            try {
                if (server != null) server.close();
                if (output != null) output.close();
            } catch (IOException e) {
                LOGGER.error(e);
            }
        }
    }
}
