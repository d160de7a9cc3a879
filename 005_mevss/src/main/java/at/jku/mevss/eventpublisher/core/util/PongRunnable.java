/*
 * Answers TCP liveness checks. It binds a server socket on PORT and serves one client at a time:
 * it reads one byte and writes the byte 1 back. If binding fails, running stays false and run
 * returns at once.
 */
package at.jku.mevss.eventpublisher.core.util;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class PongRunnable implements Runnable {
    private static final IDoplerLogger LOGGER = LoggingProvider.getLogger(PongRunnable.class);

    public static final int PORT = 6674;

    private ServerSocket serverSocket;

    /**
     * Set true only after a successful bind, and nothing in this class sets it back to false.
     */
    boolean running = false;

    @Override
    public void run() {
        serverSocket = null;
        try {
            serverSocket = new ServerSocket(PORT);
            LOGGER.error("Ping-Pong server started!");
            running = true;
        }
        catch (IOException e) {
            LOGGER.error("Ping-Pong server can not be started!", e);
        }

        while(running)
        {
            InputStream input = null;
            ObjectOutputStream output = null;
            try {
                // accept a client
                Socket socket = serverSocket.accept();

                // read a byte from the client
                input = socket.getInputStream();

                // The byte's value is ignored; the read blocks until the client sends something or
                // closes.
                input.read();

                // answer with a byte
                socket.getOutputStream().write(1);
            }
            catch (SocketException e)
            {
                // A socket error is logged and the loop goes on to accept the next client.
                LOGGER.info("Socket was closed!");
            } catch (UnknownHostException e) {
                LOGGER.error(e);
            } catch (IOException e) {
                LOGGER.error(e);
            } catch (Exception e)
            {
                LOGGER.error(e);
            }
            finally
            {
                try
                {
                    // Closing a socket's input stream also closes that socket, which ends the
                    // client's connection.
                    if(input != null)
                    {
                        input.close();
                    }
                }
                catch (IOException e) {
                    LOGGER.error(e);
                }
            }
        }
    }
}
