/*
 * Covers the SOCKET and JMS modes in one test, with two containers. First the negotiator peer
 * offers SOCKET, and the s-container's event must arrive on port 3334 as an array. Then an
 * embedded ActiveMQ broker is started on 61616, with a consumer on the publisher's queue. The
 * offer is switched to JMS before a second container is created, so that container's negotiation
 * picks JMS and its event arrives as an ObjectMessage.
 */
package at.jku.mevss.publisher;

import static org.junit.jupiter.api.Assertions.*;

import at.jku.mevss.eventdistributor.core.transmit.TransmittableEventObject;
import at.jku.mevss.eventpublisher.core.api.AbstractProbePoint;
import at.jku.mevss.eventpublisher.core.api.ProbeData;
import at.jku.mevss.eventpublisher.core.internal.Publisher;
import at.jku.mevss.eventpublisher.core.service.PublishService;
import at.jku.mevss.publisher.jms.JMSTransmitThread;
import at.jku.mevss.util.utils.PreciseTimestamp;
import jakarta.jms.Connection;
import jakarta.jms.MessageConsumer;
import jakarta.jms.ObjectMessage;
import jakarta.jms.Session;
import java.util.List;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;

/**
 * The SOCKET and JMS modes, each chosen by the negotiator; two containers, one per mode.
 */
class SocketAndJmsPublishTest {

    @Test
    void eventsArriveBySocketAndByJms() throws Exception {
        new Peer(8888, null);
        Peer negotiator = new Peer(3333, List.of("SOCKET"));
        Peer socket = new Peer(3334, null);
        Publisher.setMode(Publisher.Mode.SOCKET);
        Publisher.setMode(Publisher.Mode.JMS);

        AbstractProbePoint bySocket = (AbstractProbePoint) PublishService.getInstance().createProbePoint("s-probe", "s-container", "s-scope");
        bySocket.publish(new PreciseTimestamp(), "over-socket", new ProbeData("d"));
        assertEquals("SOCKET", negotiator.next());
        // In SOCKET mode the first object received is already the event array, with no connection
        // info before it.
        assertEquals("over-socket", ((TransmittableEventObject[]) socket.next())[0].getTypeName());

        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://127.0.0.1:61616");
        broker.start();
        try {
            ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("tcp://127.0.0.1:61616");
            // ActiveMQ refuses to deserialize ObjectMessage bodies from packages not listed here,
            // so the event classes and the java.util and java.lang types they carry must be
            // trusted.
            factory.setTrustedPackages(List.of("at.jku.mevss", "java.util", "java.lang"));
            Connection connection = factory.createConnection();
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = session.createConsumer(session.createQueue(JMSTransmitThread.QUEUE));

            // Takes effect for the next negotiation connection, which the new container opens.
            negotiator.offer = List.of("JMS");
            AbstractProbePoint byJms = (AbstractProbePoint) PublishService.getInstance().createProbePoint("j-probe", "j-container", "j-scope");
            byJms.publish(new PreciseTimestamp(), "over-jms", new ProbeData("d"));
            // Returns null after 20 s; the next line turns that into a failure.
            ObjectMessage message = (ObjectMessage) consumer.receive(20_000);
            assertNotNull(message, "no JMS message");
            assertEquals("over-jms", ((TransmittableEventObject[]) message.getObject())[0].getTypeName());
            connection.close();
        } finally {
            // Stopping in finally releases port 61616 even when an assertion fails.
            broker.stop();
        }
    }
}
