/*
 * Stand-in for the event distributor, the server side of the event publisher, which is not in this
 * repository. It plays each role as the publisher's code expects it and prints what it receives.
 */
package at.jku.mevss.stubs.distributor;

import at.jku.mevss.eventdistributor.core.commandsocket.AbstractCommand;
import at.jku.mevss.eventdistributor.core.commandsocket.KillCommand;
import at.jku.mevss.eventdistributor.core.commandsocket.PauseCommand;
import at.jku.mevss.eventdistributor.core.commandsocket.PersistorRecordEndCommand;
import at.jku.mevss.eventdistributor.core.commandsocket.PersistorRecordStartCommand;
import at.jku.mevss.eventdistributor.core.commandsocket.PingCommand;
import at.jku.mevss.eventdistributor.core.commandsocket.RestartCommand;
import at.jku.mevss.eventdistributor.core.commandsocket.StatisticsCommand;
import at.jku.mevss.eventdistributor.core.negotiation.NegotiationRequestObject;
import at.jku.mevss.eventdistributor.core.registration.FilterInfo;
import at.jku.mevss.eventdistributor.core.registration.ProbeContainerInfo;
import at.jku.mevss.eventdistributor.core.registration.ProbeInfo;
import at.jku.mevss.eventdistributor.core.transmit.ConnectionInfoObject;
import at.jku.mevss.eventdistributor.core.transmit.TransmittableEventDataObject;
import at.jku.mevss.eventdistributor.core.transmit.TransmittableEventObject;
import at.jku.mevss.eventpublisher.core.util.JARPropertyLoader;

import jakarta.jms.Connection;
import jakarta.jms.MessageConsumer;
import jakarta.jms.ObjectMessage;
import jakarta.jms.Session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

/**
 * Usage: Distributor [publisher id ...] — the ids the negotiator offers, in priority order
 * (default M-SOCKET SOCKET JMS). Ports come from the publisher's config.properties. Commands are
 * read from standard input: kill|pause|unpause|ping|stats|restart|record-start|record-end
 * &lt;targetId&gt;, and pong [host] for the liveness check.
 */
public class Distributor {
    static final String JMS_QUEUE = "mevss.events";

    private final Properties config = JARPropertyLoader.load("config.properties");
    private final List<String> priorities;
    /** the last snapshot of each container, by container id */
    private final Map<String, ProbeContainerInfo> containers = new ConcurrentHashMap<>();

    Distributor(List<String> priorities) {
        this.priorities = priorities;
    }

    public static void main(String[] args) throws Exception {
        new Distributor(args.length > 0 ? Arrays.asList(args) : List.of("M-SOCKET", "SOCKET", "JMS")).start();
    }

    private int port(String key) {
        return Integer.parseInt(config.getProperty(key));
    }

    void start() throws Exception {
        serve("registry", port("registryport"), this::registry);
        serve("negotiator", port("negotiatorport"), this::negotiate);
        serve("m-socket", port("msocketport"), this::multiSocket);
        serve("socket", port("socketport"), this::socket);
        serve("command replies", port("commandport"), this::reply);
        startJms();
        print("distributor ready; negotiator offers " + priorities);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                command(line.trim().split("\\s+"));
            } catch (Exception e) {
                print("command failed: " + e);
            }
        }
    }

    static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    interface Handler {
        void handle(Socket socket, ObjectInputStream in) throws Exception;
    }

    /** accepts connections on port, each handled on its own thread */
    private void serve(String role, int port, Handler handler) throws Exception {
        ServerSocket server = new ServerSocket(port);
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try (socket; ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()))) {
                            handler.handle(socket, in);
                        } catch (EOFException e) {
                            // the peer closed the connection
                        } catch (Exception e) {
                            print(role + ": " + e);
                        }
                    }, role).start();
                } catch (Exception e) {
                    print(role + ": " + e);
                    return;
                }
            }
        }, role + "-accept");
        accept.setDaemon(true);
        accept.start();
        print(role + " listening on port " + port);
    }

    private void registry(Socket socket, ObjectInputStream in) throws Exception {
        Object o = in.readObject();
        if (o instanceof ProbeContainerInfo) {
            ProbeContainerInfo c = (ProbeContainerInfo) o;
            containers.put(c.getID(), c);
            StringBuilder text = new StringBuilder();
            text.append("registry: container " + c.getID() + " state=" + c.getAttribute(ProbeInfo.STATE) + " ip="
                    + c.getAttribute(ProbeInfo.IP_ADDRESS) + " commandport=" + c.getAttribute("commandport"));
            for (ProbeInfo p : c.getChildren()) {
                text.append("\nregistry:   probe " + p.getID() + " state=" + p.getAttribute(ProbeInfo.STATE) + " scope="
                        + p.getAttribute(ProbeInfo.SCOPE_ID) + " events=" + p.getAttribute(ProbeInfo.EVENTCOUNT) + " sent="
                        + p.getAttribute(ProbeInfo.SENTCOUNT) + " types=" + p.getEventTypes());
            }
            for (FilterInfo f : c.getFilter()) {
                text.append("\nregistry:   filter " + f.getID() + " state=" + f.getAttribute(FilterInfo.STATE) + " configurable="
                        + f.getAttribute(FilterInfo.CONFIGURABLE));
            }
            print(text.toString());
        } else if (o instanceof ProbeInfo) {
            print("registry: announced probe " + ((ProbeInfo) o).getID() + " scope=" + ((ProbeInfo) o).getAttribute(ProbeInfo.SCOPE_ID));
        } else {
            print("registry: source " + o);
        }
    }

    private void negotiate(Socket socket, ObjectInputStream in) throws Exception {
        NegotiationRequestObject request = (NegotiationRequestObject) in.readObject();
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        out.writeObject(new NegotiationRequestObject(priorities));
        out.flush();
        print("negotiator: protocol " + request.getProtocolVesion() + ", offered " + priorities + ", chosen " + in.readObject());
    }

    private void multiSocket(Socket socket, ObjectInputStream in) throws Exception {
        ConnectionInfoObject info = (ConnectionInfoObject) in.readObject();
        print("m-socket: connection from container " + info.getClientID() + " at " + info.getIp());
        while (true) {
            events("m-socket", in.readObject());
        }
    }

    private void socket(Socket socket, ObjectInputStream in) throws Exception {
        events("socket", in.readObject());
    }

    private void reply(Socket socket, ObjectInputStream in) throws Exception {
        Object o = in.readObject();
        if (o instanceof StatisticsCommand) {
            print("statistics of " + ((StatisticsCommand) o).getTargetID() + ": " + ((StatisticsCommand) o).getStatisticsData());
        } else {
            print("commandport: " + o);
        }
    }

    static void events(String via, Object received) {
        for (Object o : (Object[]) received) {
            TransmittableEventObject e = (TransmittableEventObject) o;
            StringBuilder data = new StringBuilder();
            for (TransmittableEventDataObject d : e.getEventData()) {
                data.append(' ').append(d.getObjectName()).append('=').append(d.getData());
            }
            print(via + ": event source=" + e.getSourceID() + " type=" + e.getTypeName() + " timestamp="
                    + e.getTimestamp().getTimestamp() + data);
        }
    }

    private void startJms() throws Exception {
        String url = "tcp://" + config.getProperty("serveraddress") + ":" + config.getProperty("jmsport");
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(url);
        broker.start();
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(url);
        factory.setTrustedPackages(List.of("at.jku.mevss", "java.lang", "java.util"));
        Connection connection = factory.createConnection();
        connection.start();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageConsumer consumer = session.createConsumer(session.createQueue(JMS_QUEUE));
        consumer.setMessageListener(message -> {
            try {
                events("jms", ((ObjectMessage) message).getObject());
            } catch (Exception e) {
                print("jms: " + e);
            }
        });
        print("jms broker at " + url + ", queue " + JMS_QUEUE);
    }

    private void command(String[] words) throws Exception {
        if (words[0].isEmpty()) {
            return;
        }
        if (words[0].equals("pong")) {
            try (Socket s = new Socket(words.length > 1 ? words[1] : config.getProperty("serveraddress"), 6674)) {
                s.getOutputStream().write(1);
                print("pong: answered " + s.getInputStream().read());
            }
            return;
        }
        String target = words[1];
        AbstractCommand command;
        switch (words[0]) {
            case "kill": command = new KillCommand(target); break;
            case "pause":
            case "unpause":
                command = new PauseCommand(target);
                command.addAttribute(PauseCommand.ATTRIBUTE_STATE, words[0]);
                break;
            case "ping": command = new PingCommand(target); break;
            case "stats": command = new StatisticsCommand(target); break;
            case "restart": command = new RestartCommand(target); break;
            case "record-start": command = new PersistorRecordStartCommand(target, "record", System.currentTimeMillis(), -1L); break;
            case "record-end": command = new PersistorRecordEndCommand(target, "record"); break;
            default: print("unknown command " + words[0]); return;
        }
        ProbeContainerInfo container = containerOf(target);
        try (Socket s = new Socket(container.getAttribute(ProbeInfo.IP_ADDRESS), Integer.parseInt(container.getAttribute("commandport")));
             ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()))) {
            out.writeObject(command);
            out.flush();
        }
        print("sent " + command.getClass().getSimpleName() + " to " + target + " via container " + container.getID());
    }

    /** the container with that id, holding a probe of that id, or else any (filters are in all) */
    private ProbeContainerInfo containerOf(String target) {
        if (containers.containsKey(target)) {
            return containers.get(target);
        }
        return containers.values().stream().filter(c -> c.getChildIDs().contains(target)).findFirst()
                .orElseGet(() -> containers.values().stream().findFirst()
                        .orElseThrow(() -> new IllegalStateException("no container has registered yet")));
    }
}
