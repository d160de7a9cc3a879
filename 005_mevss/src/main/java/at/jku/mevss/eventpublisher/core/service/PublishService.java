/*
 * Routes events from probes to the publisher chosen for each connection, and keeps the probe
 * registry in step with probe points and their containers. One process-wide instance, created
 * lazily by getInstance, owns two shared Hashtables: publishers and probe points. The publishers
 * table holds implementations stored under their own ID by setImplementation. It also holds live
 * per-connection copies that selectPublisher creates from those implementations. publish looks a
 * publisher up by connection ID and, if there is none, runs a negotiation and checks once more.
 * Probe points go through createProbePoint, then assign to attach them to a container, then
 * terminateProbePoint.
 */
package at.jku.mevss.eventpublisher.core.service;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;
import at.jku.mevss.eventdistributor.core.DistributionException;
import at.jku.mevss.eventdistributor.core.transmit.TransmittableObject;
import at.jku.mevss.eventdistributor.core.util.NamedThreadFactory;
import at.jku.mevss.eventpublisher.core.api.IProbeContainer;
import at.jku.mevss.eventpublisher.core.api.IProbePoint;
import at.jku.mevss.eventpublisher.core.api.ITransmitablePublisher;
import at.jku.mevss.eventpublisher.core.api.ProbeContainerFactory;
import at.jku.mevss.eventpublisher.core.internal.ProbePoint;
import at.jku.mevss.eventpublisher.core.negotiator.NegotiatorClient;
import at.jku.mevss.eventpublisher.core.registry.RegistryClient2;
import at.jku.mevss.eventpublisher.core.util.PongRunnable;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Executors;

public class PublishService {
    private static final IDoplerLogger LOGGER = LoggingProvider.getLogger(PublishService.class);

    /**
     * One table holds two kinds of entries: implementations stored under publisher.getID() and
     * started publishers stored under a connection ID. Hashtable synchronizes each single call,
     * but a containsKey followed by get is not atomic unless the caller holds the service lock.
     */
    private Map<String, ITransmitablePublisher> publishers = new Hashtable<>();
    /**
     * Keyed by unique probe ID; an entry lives from createProbePoint until terminateProbePoint.
     */
    private Map<String, IProbePoint> probes = new Hashtable<>();
    private RegistryClient2 registryClient = new RegistryClient2();
    /**
     * Written only by terminateProbePoint, where it holds the probe point being terminated.
     */
    private IProbePoint probe;

    private static PublishService instance;

    /**
     * Instances come only from getInstance, so the pong listener thread is started once per
     * process.
     */
    private PublishService()
    {
        // the publisher side answers the distributor's liveness checks from its start on
        Executors.newSingleThreadExecutor(new NamedThreadFactory("Pong-Thread")).submit(new PongRunnable());
    }

    /**
     * Synchronized so that two threads calling this for the first time cannot each build an
     * instance and start a second pong thread.
     */
    public static synchronized PublishService getInstance()
    {
        if (null == instance)
            instance = new PublishService();

        return instance;
    }

    /**
     * Sends all given events through the connection's publisher and returns true only when that
     * publisher accepted them. The sent counter grows by event.length, so three events add 3. The
     * method is synchronized, so a negotiation and its re-check run without another publish in
     * between.
     */
    public synchronized boolean publish(
            String source,
            String probeID,
            String connectionID,
            TransmittableObject... event
    )
    {
        // Registration runs before any lookup, so the source and probe are registered even when
        // the call later returns false.
        registryClient.register(source, probeID);

        try {
            if (publishers.containsKey(connectionID)) {
                ITransmitablePublisher publisher = publishers.get(connectionID);
                publisher.publish(source, event);
                registryClient.increaseSentCounter(probeID, event.length);
                return true;
            } else {
                // After negotiation the table is checked again; if connectionID still has no
                // entry, the call returns false and sends nothing.
                new NegotiatorClient().runNegotiation(connectionID);
                if (publishers.containsKey(connectionID)) {
                    ITransmitablePublisher publisher = publishers.get(connectionID);
                    publisher.publish(source, event);
                    registryClient.increaseSentCounter(probeID, event.length);
                    return true;
                } else {
                    return false;
                }
            }

        }catch (DistributionException e) {
            LOGGER.error( e.getMessage());
        } catch (Exception e) {
            // Any other failure drops this connection's publisher, so the next publish for it
            // negotiates again. A DistributionException only logs and keeps the publisher.
            publishers.remove(connectionID);

            LOGGER.error(e);
        }

        return false;
    }

    public void unregister(IProbeContainer probeContainer)
    {
        registryClient.unregister(  probeContainer);
    }

    public void register(IProbeContainer probeContainer)
    {
        registryClient.register(probeContainer);
    }

    public void update(IProbeContainer probeContainer) {
        registryClient.update(probeContainer);
    }

    public void announceProbePoint(String probeid, String scopeid)
    {
        registryClient.announce(probeid, scopeid);
    }

    public void update() {
        registryClient.update();
    }

    /**
     * Stores an implementation under its own ID so that selectPublisher can later create
     * per-connection instances from it.
     */
    public void setImplementation(ITransmitablePublisher publisher) {
        publishers.put(publisher.getID(), publisher);
    }

    /**
     * Only connectionID is used; once the entry is removed, the next publish for that connection
     * starts a negotiation.
     */
    public void unselectPublisher(String id, String connectionID)
    {
        LOGGER.info("Unselect publisher for: " + connectionID);
        publishers.remove(connectionID);
    }

    public synchronized IProbePoint createProbePoint(String id, String containerid, String scopeId) throws DistributionException {
        return this.createProbePoint(id,containerid,scopeId,null);
    }

    /**
     * Fails with DistributionException if the ID is already taken. The new probe point is only
     * recorded here; attaching it to a container is done by assign.
     */
    public synchronized IProbePoint createProbePoint(String id, String containerid, String scopeId, String instrumentation) throws DistributionException {
        LOGGER.info("instantiating new probe point: '" + id + "' @" + containerid);

        if(probes.containsKey(id)){
            throw new DistributionException("Error - probe point with unique id '" + id + "' can not be instantiated twice!");
        }

        IProbePoint probePoint = new ProbePoint(id, containerid, scopeId);
        probes.put(id, probePoint);

        return probePoint;
    }

    /**
     * Throws for an unknown ID instead of returning null.
     */
    public IProbePoint getProbePoint(String id) throws DistributionException {
        if(!probes.containsKey(id)){
            throw new DistributionException("Error - probe point with unique id '" + id + "' does not exist!");
        }

        return probes.get(id);
    }

    /**
     * If no implementation is registered under id, getPublisher returns null and newInstance
     * throws NullPointerException before anything is stored. The new instance is put in the table
     * before start is called.
     */
    public void selectPublisher(String id, String connectionID)
    {
        ITransmitablePublisher newPublisher = getPublisher(id).newInstance();
        publishers.put(connectionID, newPublisher);
        newPublisher.start(connectionID);
    }

    public ITransmitablePublisher getPublisher(String id)
    {
        return publishers.get(id);
    }

    /**
     * Handles three cases. If the registry has no container for the ID, a new container is built
     * with the probe and registered. If the existing container accepts the probe, the probe is
     * linked to it and the registry updated. If addProbe returns false, only a warning is logged.
     */
    public synchronized void assign(String containerID, IProbePoint probePoint)
    {
        IProbeContainer container = registryClient.getContainer(containerID);
        if(container == null)
        {
            container = ProbeContainerFactory.createProbeContainer(containerID, probePoint);
            container.register();
        }
        else if(container.addProbe(probePoint))
        {
            probePoint.setContainer(container);
            this.update(container);
        }
        else
        {
            LOGGER.warn("Probe already assinged: " + probePoint.getID());
        }
    }

    /**
     * Calls terminate before removing the entry; once removed, the same ID can be passed to
     * createProbePoint again.
     */
    public synchronized void terminateProbePoint(String id, String containerid) throws DistributionException {
        LOGGER.info("terminating probe point: '" + id + "' @" + containerid);

        if(probes.containsKey(id)){
            probe = probes.get(id);
            probe.terminate();
            probes.remove(id);
        } else {
            throw new DistributionException("Error - probe point with unique id '" + id + "' can not be found!");
        }
    }
}
