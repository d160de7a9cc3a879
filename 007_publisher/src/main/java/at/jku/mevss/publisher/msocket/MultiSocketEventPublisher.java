/*
 * Publisher registered as "M-SOCKET" that streams events over one long-lived socket. Construction
 * loads the config file and builds a thread pool. doStart passes the properties and this publisher
 * to a MultiSocketTransmitThread, which pulls items through deQueue, and stop sets that thread's
 * stop flag.
 */
package at.jku.mevss.publisher.msocket;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;
import at.jku.mevss.eventdistributor.core.DistributionException;
import at.jku.mevss.eventdistributor.core.util.PropertyConstants;
import at.jku.mevss.eventpublisher.core.api.AbstractEventPublisher;
import at.jku.mevss.eventpublisher.core.util.JARPropertyLoader;

import java.io.Serializable;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MultiSocketEventPublisher extends AbstractEventPublisher {

    private final static IDoplerLogger LOGGER = LoggingProvider
            .getLogger(MultiSocketEventPublisher.class);

    /**
     * Fixed pool of NUM_CONNECTIONS threads, built once per instance in the constructor.
     */
    private ExecutorService threadPool;

    public static final String ID = "M-SOCKET";

    // TODO Make configurable;
    private static final int NUM_CONNECTIONS = 10;

    /**
     * Built during class initialization; LOGGER is declared above it, so it is already set when
     * the constructor runs.
     */
    private static final MultiSocketEventPublisher instance = new MultiSocketEventPublisher();

    private MultiSocketTransmitThread transmitThread;

    private Properties properties;

    public MultiSocketEventPublisher() {
        super(ID);
        threadPool = Executors.newFixedThreadPool(NUM_CONNECTIONS);
        loadProperties();
    }

    private void loadProperties() {
        properties = JARPropertyLoader.load(PropertyConstants.CONFIG_FILE);
    }

    @Override
    public MultiSocketEventPublisher getInstance() {
        return instance;
    }

    public void doStart() {
        transmitThread = new MultiSocketTransmitThread(this, properties);
        transmitThread.start();
    }

    /**
     * Only valid after doStart has assigned transmitThread.
     */
    public void stop() {
        transmitThread.close();
    }

    /**
     * Redeclared here so MultiSocketTransmitThread, in this package, can call the protected
     * method.
     */
    @Override
    protected Serializable deQueue() throws DistributionException {
        return super.deQueue();
    }

}
