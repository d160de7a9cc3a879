/*
 * Test double for one distributor port. The constructor binds a ServerSocket and starts a daemon
 * accept thread. Each connection gets a daemon reader thread that deserializes objects into the
 * shared queue until the stream ends or fails. In the negotiator role (non-null offer), the reader
 * first reads and discards the request, then answers with the offer; the publisher's reply is
 * queued like any other object. next waits at most 20 s, and nextContainer drops every
 * non-matching object it reads.
 */
package at.jku.mevss.publisher;

import at.jku.mevss.eventdistributor.core.negotiation.NegotiationRequestObject;
import at.jku.mevss.eventdistributor.core.registration.ProbeContainerInfo;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a plain socket peer on one of the distributor's ports that queues every object it
 * reads; as the negotiator it answers with the offered publisher ids first.
 */
public class Peer {
    public final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
    /** what the negotiator offers; null for the other roles */
    public volatile List<String> offer;

    public Peer(int port, List<String> offer) throws Exception {
        this.offer = offer;
        // Binding happens in the constructor, so a port already in use fails the test setup at
        // once.
        ServerSocket server = new ServerSocket(port);
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread reader = new Thread(() -> read(socket));
                    reader.setDaemon(true);
                    reader.start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private void read(Socket socket) {
        try (socket; ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()))) {
            if (offer != null) {
                in.readObject();
                // The output stream is opened only after the request is read, and it is flushed
                // because it is buffered; without the flush the publisher would wait for the
                // offer.
                ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                out.writeObject(new NegotiationRequestObject(offer));
                out.flush();
            }
            while (true) {
                received.put(in.readObject());
            }
        } catch (Exception e) {
            // connection closed
        }
    }

    public Object next() throws InterruptedException {
        // The timeout turns a silent hang into an assertion failure after 20 s.
        Object o = received.poll(20, TimeUnit.SECONDS);
        if (o == null) {
            throw new AssertionError("nothing received");
        }
        return o;
    }

    /** the next container snapshot that satisfies the condition */
    public ProbeContainerInfo nextContainer(java.util.function.Predicate<ProbeContainerInfo> condition) throws InterruptedException {
        while (true) {
            Object o = next();
            // Objects that are not matching container snapshots are discarded, not put back.
            if (o instanceof ProbeContainerInfo && condition.test((ProbeContainerInfo) o)) {
                return (ProbeContainerInfo) o;
            }
        }
    }
}
