/*
 * Checks the publisher's default M-SOCKET mode against four Peer listeners on the fixed ports 8888
 * (registry), 3333 (negotiator offering M-SOCKET), 3434 (event stream) and 9999 (command replies),
 * with one container holding two probe points. Each test reads the same static peer queues, and
 * whatever one test takes out is gone for the next. For that reason the tests scan forward for
 * what they need, through nextContainer predicates and eventsUntil. Commands are sent to the
 * container's own command socket, whose address comes only from its registry snapshot.
 */
package at.jku.mevss.publisher;

import static org.junit.jupiter.api.Assertions.*;

import at.jku.mevss.eventdistributor.core.commandsocket.AbstractCommand;
import at.jku.mevss.eventdistributor.core.commandsocket.PauseCommand;
import at.jku.mevss.eventdistributor.core.commandsocket.StatisticsCommand;
import at.jku.mevss.eventdistributor.core.registration.FilterInfo;
import at.jku.mevss.eventdistributor.core.registration.ProbeContainerInfo;
import at.jku.mevss.eventdistributor.core.registration.ProbeInfo;
import at.jku.mevss.eventdistributor.core.transmit.ConnectionInfoObject;
import at.jku.mevss.eventdistributor.core.transmit.TransmittableEventObject;
import at.jku.mevss.eventpublisher.core.api.AbstractProbePoint;
import at.jku.mevss.eventpublisher.core.api.ProbeData;
import at.jku.mevss.eventpublisher.core.filter.FilterFactory;
import at.jku.mevss.eventpublisher.core.filter.impl.TimespanFilter;
import at.jku.mevss.eventpublisher.core.service.PublishService;
import at.jku.mevss.util.utils.PreciseTimestamp;
import java.io.BufferedOutputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The publisher against plain sockets on the distributor's ports (config.properties), in the default
 * M-SOCKET mode that the probe container selects.
 */
class MultiSocketPublishTest {
    static Peer registry, negotiator, events, replies;
    static AbstractProbePoint ticks, requests;

    @BeforeAll
    static void start() throws Exception {
        registry = new Peer(8888, null);
        negotiator = new Peer(3333, List.of("M-SOCKET"));
        events = new Peer(3434, null);
        replies = new Peer(9999, null);
        ticks = (AbstractProbePoint) PublishService.getInstance().createProbePoint("t-ticks", "t-container", "t-scope");
        requests = (AbstractProbePoint) PublishService.getInstance().createProbePoint("t-requests", "t-container", "t-scope");
        ticks.registerEventType("tick");
        // The test expects a 2.0 window to thin ticks. The 5000 tick passes. The 6500 tick is 1500
        // after it and is dropped. The 7100 tick is 2100 after it and passes.
        FilterFactory.create(TimespanFilter.class).configure("tick", 2.0);
    }

    private static void command(AbstractCommand command) throws Exception {
        // Skips older snapshots until one for t-container arrives, because its IP and command port
        // are known only from the registry. Snapshots that do not match are lost from the queue.
        ProbeContainerInfo container = registry.nextContainer(c -> c.getID().equals("t-container"));
        try (Socket s = new Socket(container.getAttribute(ProbeInfo.IP_ADDRESS), Integer.parseInt(container.getAttribute("commandport")));
             ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()))) {
            // Closing the ObjectOutputStream at the end of the try flushes the buffered bytes
            // first, so no explicit flush is needed.
            out.writeObject(command);
        }
    }

    /**
     * Gathers event batches until the last collected event has the given type. Non-array objects,
     * such as the connection info, are skipped. Only the list's last element is checked, so a
     * batch holding the type earlier but not last keeps the loop reading. If nothing arrives,
     * Peer.next fails after 20 s.
     */
    private static List<TransmittableEventObject> eventsUntil(String type) throws Exception {
        List<TransmittableEventObject> got = new ArrayList<>();
        while (got.isEmpty() || !got.get(got.size() - 1).getTypeName().equals(type)) {
            Object o = events.next();
            if (o instanceof TransmittableEventObject[]) {
                got.addAll(List.of((TransmittableEventObject[]) o));
            }
        }
        return got;
    }

    @Test
    void registryShowsTheContainerItsProbesAndTheFilter() throws Exception {
        // Waits for a snapshot that already shows both probes and the filter configured with 2.0,
        // skipping earlier ones that lack any of these.
        ProbeContainerInfo c = registry.nextContainer(i -> i.getChildIDs().size() == 2 && !i.getFilter().isEmpty()
                && i.getFilter().iterator().next().getAttribute(FilterInfo.CONFIGURABLE).contains("2.0"));
        assertNotNull(c.getAttribute("commandport"));
        assertTrue(c.getChild("t-ticks").getEventTypes().contains("tick"));
        assertEquals("t-scope", c.getChild("t-requests").getAttribute(ProbeInfo.SCOPE_ID));
        assertEquals("TimespanFilter", c.getFilter().iterator().next().getID());
    }

    @Test
    void eventsArriveAfterNegotiationThinnedByTheFilter() throws Exception {
        for (long ts : new long[] {5000, 6500, 7100}) {
            ProbeData data = new ProbeData("tick");
            data.addKeyValue("at", ts);
            ticks.publish(new PreciseTimestamp(ts), "tick", data);
        }
        ProbeData data = new ProbeData("request");
        data.newJsonItem("payload", "{\"id\":1}");
        requests.publish(new PreciseTimestamp(), "request", data);

        // The negotiator peer queues what the publisher sends after the offer, which is the id it
        // chose.
        assertEquals("M-SOCKET", negotiator.next());
        // In M-SOCKET mode the first object on the event socket names the container; event batches
        // follow it.
        assertEquals("t-container", ((ConnectionInfoObject) events.next()).getClientID());
        List<TransmittableEventObject> got = eventsUntil("request");
        assertEquals(List.of("tick", "tick", "request"), got.stream().map(TransmittableEventObject::getTypeName).toList());
        assertEquals(7100, got.get(1).getTimestamp().getTimestamp());
        assertEquals("t-scope", got.get(2).getSourceID());
        assertEquals("{\"id\":1}", got.get(2).getEventData().get(1).getData());
    }

    @Test
    void pauseStopsAProbeAndUnpauseResumesIt() throws Exception {
        PauseCommand pause = new PauseCommand("t-requests");
        pause.addAttribute(PauseCommand.ATTRIBUTE_STATE, PauseCommand.PAUSE);
        command(pause);
        // Pausing one probe must show up in a later snapshot as PAUSED, while the other probe
        // stays RUNNING.
        ProbeContainerInfo paused = registry.nextContainer(c -> c.getChild("t-requests") != null && "PAUSED".equals(c.getChild("t-requests").getAttribute(ProbeInfo.STATE)));
        assertEquals("RUNNING", paused.getChild("t-ticks").getAttribute(ProbeInfo.STATE));
        requests.publish(new PreciseTimestamp(), "paused", new ProbeData("x"));

        // A PauseCommand without a state attribute is what this test uses to resume. The next line
        // waits for RUNNING to confirm it.
        command(new PauseCommand("t-requests"));
        registry.nextContainer(c -> c.getChild("t-requests") != null && "RUNNING".equals(c.getChild("t-requests").getAttribute(ProbeInfo.STATE)));
        requests.publish(new PreciseTimestamp(), "resumed", new ProbeData("x"));
        // Every event up to "resumed" is checked, so an event published during the pause must
        // never reach the stream.
        assertFalse(eventsUntil("resumed").stream().anyMatch(e -> e.getTypeName().equals("paused")));
    }

    @Test
    void statisticsCommandBringsTheReply() throws Exception {
        command(new StatisticsCommand("t-container"));
        // The statistics answer arrives on the reply port 9999, not on the container's command
        // socket.
        StatisticsCommand reply = (StatisticsCommand) replies.next();
        assertEquals("t-container", reply.getTargetID());
        // Expects one map per probe, each with a "probeID" entry.
        List<?> perProbe = (List<?>) reply.getStatisticsData();
        assertEquals(2, perProbe.size());
        assertTrue(perProbe.stream().anyMatch(m -> "t-ticks".equals(((Map<?, ?>) m).get("probeID"))));
    }

    @Test
    void pongAnswersTheLivenessCheck() throws Exception {
        // Liveness check: the byte 1 sent must come back as 1.
        try (Socket s = new Socket("127.0.0.1", 6674)) {
            s.getOutputStream().write(1);
            assertEquals(1, s.getInputStream().read());
        }
    }
}
