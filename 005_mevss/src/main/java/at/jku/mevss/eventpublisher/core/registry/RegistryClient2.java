/*
 * Registers probe containers, probe points and event sources with a distribution server by
 * serializing one info object per call over a new socket. register(IProbeContainer) keeps the live
 * container in units, builds a ProbeContainerInfo, stores it in registeredContainer and sends it.
 * A keep-alive loop and the update methods later rebuild each stored info from its live container
 * and resend it, so a container must be registered before any update for its ID. A static timeout
 * flag shared by all instances drops every send for timeoutTime seconds after the server refuses a
 * connection.
 */
package at.jku.mevss.eventpublisher.core.registry;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;
import at.jku.mevss.eventdistributor.core.InfoFactoryCreator;
import at.jku.mevss.eventdistributor.core.base.AbstractInfoFactory;
import at.jku.mevss.eventdistributor.core.registration.FilterInfo;
import at.jku.mevss.eventdistributor.core.registration.ProbeContainerInfo;
import at.jku.mevss.eventdistributor.core.registration.ProbeInfo;
import at.jku.mevss.eventdistributor.core.util.NamedThreadFactory;
import at.jku.mevss.eventdistributor.core.util.PropertyConstants;
import at.jku.mevss.eventdistributor.core.util.TimingManager;
import at.jku.mevss.eventpublisher.core.api.IProbeContainer;
import at.jku.mevss.eventpublisher.core.api.IProbePoint;
import at.jku.mevss.eventpublisher.core.filter.Configurable;
import at.jku.mevss.eventpublisher.core.filter.FilterService;
import at.jku.mevss.eventpublisher.core.filter.IProbeFilter;
import at.jku.mevss.eventpublisher.core.util.JARPropertyLoader;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;

public class RegistryClient2 {
	private static final IDoplerLogger LOGGER = LoggingProvider
			.getLogger(RegistryClient2.class);
	/**
	 * In seconds: the keep-alive loop sleeps 1000 * ALIVE_TIMEOUT milliseconds between passes.
	 */
	public static final long ALIVE_TIMEOUT = TimingManager.getAliveTimeout();

	private static AbstractInfoFactory<ProbeInfo, ProbeContainerInfo> factory = InfoFactoryCreator.create(ProbeInfo.class);
	private static AbstractInfoFactory<FilterInfo, ?> filterFactory = InfoFactoryCreator.create(FilterInfo.class);
	/**
	 * Seconds that sends are suppressed after a ConnectException; setTimeout schedules the reset
	 * after timeoutTime * 1000 ms, i.e. 100 s by default.
	 */
	private static int timeoutTime = 100;
	/**
	 * Volatile because a sending thread sets it and the Timer thread clears it.
	 */
	private static volatile boolean timeout = false;

	private Properties properties;
	/**
	 * Port and address keep these defaults when the properties cannot be loaded or the port cannot
	 * be parsed.
	 */
	private int port = 8888;
	private String ipAddress = "127.0.0.1";

	// synchronized because the keep-alive thread iterates the containers
	// while they may be added or removed concurrently
	private Map<String, ProbeContainerInfo> registeredContainer = Collections.synchronizedMap(new HashMap<String, ProbeContainerInfo>());
	
	/**
	 * Remembers which source strings were already sent, so each source is propagated only once per
	 * client.
	 */
	private Set<String> registeredSources = new HashSet<String>();
	/**
	 * Live containers by ID; update reads current probe counters and states from here, not from
	 * the stored infos.
	 */
	private Map<String, IProbeContainer> units = new ConcurrentHashMap<String, IProbeContainer>();
	
	public RegistryClient2() {
		this.properties = JARPropertyLoader.load(PropertyConstants.CONFIG_FILE);
		
		if (this.properties == null){
			LOGGER.warn("Unable to read properties for RegistryClient - using default settings");
		}
		else {
			try {
				// A missing port property makes parseInt throw NumberFormatException, which the
				// catch below logs, leaving both defaults and skipping the predefined sources.
				port = Integer.parseInt(properties.getProperty(PropertyConstants.REGISTRY_PORT));
				ipAddress = properties.getProperty(PropertyConstants.SERVER_ADDRESS);
				registerPredefinedSources();
			} catch (Exception e) {
				LOGGER.error("Error when readinng properties 'registryport' / 'serveraddress'", e);
			} 				
		}

		// Each client starts its own keep-alive loop, which resends every stored container info
		// once per ALIVE_TIMEOUT seconds.
		Executors.newSingleThreadExecutor(new NamedThreadFactory("Registry-KeepAlive-Thread")).submit(new KeepAliveThread());
		
		LOGGER.info("Registry Client set for registration at  "
				+ this.ipAddress + " on port " + this.port);
	}

	private void registerPredefinedSources(){
		String predefined = this.properties.getProperty("predefinedSources");
		// The property is a semicolon list, e.g. "a;b" registers sources a and b under probe
		// "DEFAULT"; if it is absent the tokenizer throws and the constructor's catch logs it.
		StringTokenizer st = new StringTokenizer(predefined, ";");
		
		while (st.hasMoreTokens())
			register(st.nextToken(), "DEFAULT");
	}
	
	public void propagate(Object object) {
		// While the timeout window is open, every object, including registrations, is silently
		// dropped rather than queued.
		if (timeout)
			return;

		Socket server = null;
		ObjectOutputStream output = null;

		if (object == null) {
			LOGGER.error("Null object transfered");
			return;
		}

		try {

			server = new Socket(InetAddress.getByName(ipAddress), port);
			output = new ObjectOutputStream(new BufferedOutputStream(
					server.getOutputStream()));

			// The send time is stamped just before writing; for container infos this is the same
			// object held in registeredContainer, so the stored info keeps the latest stamp.
			setDelayTimer(object);

			output.writeObject(object);
			output.flush();

			LOGGER.info("Registered id: " + object);

		} catch (UnknownHostException e) {
			LOGGER.error(e);
		} catch (ConnectException e) {
			LOGGER.error("Cant connect to distribution server @ " + ipAddress
					+ ":" + port + " setting connection timeout to "
					+ timeoutTime);
			setTimeout();
		} catch (IOException e) {
			LOGGER.error(e);
		} finally {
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

	private void setDelayTimer(Object object) {
		if ((object instanceof ProbeContainerInfo)) {
			ProbeContainerInfo container = ((ProbeContainerInfo) object);
			container.addAttribute("sendtime", Long.toString(System
					.currentTimeMillis()));
		}
	}

	/**
	 * Adds the source to every stored container info that lists probeID as a child, but those
	 * infos go out only on the next update or keep-alive pass; the source string itself is sent
	 * only the first time it is seen.
	 */
	public void register(String source, String probeID) {

		boolean newSource = registeredSources.add(source);
		
		synchronized(registeredContainer) {
			for (ProbeContainerInfo container : registeredContainer.values()) {
				if (container.getChildIDs().contains(probeID)) {
					container.addSourceToProbe(source, probeID);
				}
			}
		}
		
		if (newSource) {
			this.propagate(source);
		}		
	}

	/**
	 * Every container holding the probe ID gets the count, so an ID present in two containers is
	 * increased in both.
	 */
	public void increaseSentCounter(String probeID, int count) {
		for (IProbeContainer container : units.values()) {
			if (container.getProbe(probeID) != null) {
				IProbePoint p = container.getProbe(probeID);
				p.increaseSentCount(count);
			}
		}
	}
	
	
	private class KeepAliveThread implements Runnable {

		volatile boolean cont = true;

		@Override
		public void run() {
			while (cont) {
				List<ProbeContainerInfo> tmpList = new ArrayList<>();
				// The values are copied under the map lock so that update, which puts into the
				// same map and locks this client, runs without holding the map lock.
				synchronized(registeredContainer) {
					tmpList.addAll(registeredContainer.values());
				}
				
				for (ProbeContainerInfo p : tmpList) {
					update(p);
				}
				
				try {
					Thread.sleep(1000 * ALIVE_TIMEOUT);
				} catch (InterruptedException e) {
					LOGGER.error(e);
				}
			}
		}

		@SuppressWarnings("unused")
		public void terminate() {
			cont = false;
		}
	}

	public IProbeContainer getContainer(String id) {
		return this.units.get(id);
	}

	/**
	 * After removal, all remaining containers are rebuilt and resent; nothing is sent for the
	 * removed one.
	 */
	public synchronized void unregister(IProbeContainer probeContainer) {
		registeredContainer.remove(probeContainer.getID());
		update();
	}

	private synchronized void update(ProbeContainerInfo probeContainer) {
		// an info copied before its container unregistered is neither stored again nor resent
		if (!registeredContainer.containsKey(probeContainer.getID()))
			return;

		IProbeContainer container = units.get(probeContainer.getID());

		// Rebuilds the info from the live container: probes seen before are copied and get the
		// configured event types, new ones get scope and instrumentation, and all get fresh event
		// count, sent count and state.
		List<ProbeInfo> pInfos = new ArrayList<ProbeInfo>();
		List<FilterInfo> fInfos = new ArrayList<FilterInfo>();
		for (IProbePoint pp : container.getRegisteredProbes()) {
			ProbeInfo pInfo;

			ProbeInfo oldInfo = probeContainer.getChild(pp.getID());

			if (oldInfo != null) {
				pInfo = factory.createFromExisting(oldInfo);
				pInfo.addEventTypes(getEventTypes(pp.getID()));
			} else {
				pInfo = factory.create(pp.getID());
				pInfo.addAttribute(ProbeInfo.SCOPE_ID, pp.getScopeID());
				if(pp.getAttribute(IProbePoint.ATTRIBUTE_INSTRUMENTATION) != null)
					pInfo.addAttribute(ProbeInfo.INSTRUMENTATION, pp.getAttribute(IProbePoint.ATTRIBUTE_INSTRUMENTATION));
			}

			pInfo.addEventTypes(pp.getRegisteredEventTypes());
			pInfo.addAttribute(ProbeInfo.EVENTCOUNT, Long.toString(pp.getEventCount()));
			pInfo.addAttribute(ProbeInfo.SENTCOUNT, Long.toString(pp.getSentCount()));
			pInfo.addAttribute(ProbeInfo.STATE, pp.getProbeState().toString());
			pInfos.add(pInfo);
		}

		ProbeContainerInfo newInfo = factory.createFromExisting(probeContainer,
				pInfos);
		newInfo.addAttribute(ProbeInfo.STATE, container.getState().toString());

		// Filter infos are recreated from FilterService on every update, including the current
		// values of their Configurable fields.
		for (IProbeFilter pf : FilterService.getInstance().getRegisteredFilter()) {
			FilterInfo fInfo = filterFactory.create(pf.getClass().getSimpleName());
			fInfos.add(fInfo);
			fInfo.setContainer(newInfo);
			fInfo.addAttribute(FilterInfo.STATE, pf.getFilterState().toString());
			fInfo.addAttribute(FilterInfo.CONFIGURABLE, getConfigurables(pf));
		}
		newInfo.addFilter(fInfos);

		registerContainer(newInfo);

	}

	/**
	 * Lists each Configurable field declared directly on the filter's class as "name :: type ::
	 * value;", e.g. an int limit of 5 gives "limit :: int :: 5;"; any reflection error discards
	 * the partial text and returns "".
	 */
	@SuppressWarnings("rawtypes")
	private String getConfigurables(IProbeFilter pf) {
		try{
		StringBuilder sb = new StringBuilder();
		for (Field field : pf.getClass().getDeclaredFields()) {
			Class type = field.getType();
			String name = field.getName();
			Annotation[] annotations = field.getDeclaredAnnotations();
			for (Annotation annotation : annotations) {
				if (annotation.annotationType().equals(Configurable.class)) {
					field.setAccessible(true);
					Object value = field.get(pf);
					if (value == null)
						value = "null";
					sb.append(name + " :: " + type.getCanonicalName()+" :: "+value.toString()+";");
				}
			}
		}
		return sb.toString();
		}
		catch(Exception e){
			LOGGER.error(e);
			return "";
		}
	}

	public void register(IProbeContainer container) {

		// Stored in units first, because later updates look the live container up there by the
		// same ID.
		this.units.put(container.getID(), container);

		List<ProbeInfo> pInfos = new ArrayList<ProbeInfo>();
		List<FilterInfo> fInfos = new ArrayList<FilterInfo>();
		for (IProbePoint pp : container.getRegisteredProbes()) {
			ProbeInfo pInfo = factory.create(pp.getID());
			pInfo.addAttribute(ProbeInfo.STATE, pp.getProbeState().toString());
			pInfo.addEventTypes(getEventTypes(pp.getID()));
			pInfo.addEventTypes(pp.getRegisteredEventTypes());
			pInfo.addAttribute(ProbeInfo.SCOPE_ID, pp.getScopeID());
			// Init time and command port are set only here; updates start from a copy of this
			// info.
			pInfo.addAttribute(ProbeInfo.ATTRIBUTE_INITTIME, Long.toString(pp.getInitTime()));
			pInfo.addAttribute(ProbeInfo.EVENTCOUNT, Long.toString(pp.getEventCount()));
			if(pp.getAttribute(IProbePoint.ATTRIBUTE_INSTRUMENTATION) != null)
				pInfo.addAttribute(ProbeInfo.INSTRUMENTATION, pp.getAttribute(IProbePoint.ATTRIBUTE_INSTRUMENTATION));
			
			pInfos.add(pInfo);
		}

		ProbeContainerInfo probeGroupInfo = factory.createContainer(container.getID(), pInfos);
		probeGroupInfo.addAttribute("commandport", container.getCommandPort());
		probeGroupInfo.addAttribute(ProbeInfo.STATE, container.getState().toString());

		// At registration the filter infos carry only STATE; the field loop just prints names and
		// annotations to standard output, and CONFIGURABLE values appear after the first update.
		for (IProbeFilter pf : FilterService.getInstance().getRegisteredFilter()) {
			FilterInfo fInfo = filterFactory.create(pf.getClass().getSimpleName());
			fInfos.add(fInfo);
			fInfo.addAttribute(FilterInfo.STATE, pf.getFilterState().toString());
			fInfo.setContainer(probeGroupInfo);
			for (Field field : pf.getClass().getDeclaredFields()) {
				String name = field.getName();
				Annotation[] annotations = field.getDeclaredAnnotations();
				System.out.println(name + Arrays.toString(annotations));

			}
		}
		probeGroupInfo.addFilter(fInfos);

		registerContainer(probeGroupInfo);
	}

	/**
	 * Reads a comma-separated property keyed by the probe ID, e.g. "start, stop" gives {"start",
	 * "stop"}; a missing key gives an empty set with a warning, and null properties throw inside
	 * the try, giving an empty set as well.
	 */
	private Set<String> getEventTypes(String id) {
		try {
			Set<String> types = new HashSet<String>();
			String s = properties.getProperty(id);
			if(s == null){
				LOGGER.warn("No event types for probe point '" + id + "' found");
			}
			else {
				for (String typeName : StringUtils.split(s, ",")) {
					types.add(typeName.trim());
				}
			}
			return types;

		} catch (Exception e) {
			LOGGER.error(e);
			return new HashSet<String>();
		}
	}

	/**
	 * Replaces any earlier info with the same ID before sending, so the map always holds the last
	 * info that was sent.
	 */
	private void registerContainer(ProbeContainerInfo probeGroupInfo) {
		registeredContainer.put(probeGroupInfo.getID(), probeGroupInfo);
		propagate(probeGroupInfo);
	}

	/**
	 * Synchronized on this, like update(ProbeContainerInfo), so rebuilds from callers and from the
	 * keep-alive thread do not interleave.
	 */
	public synchronized void update(IProbeContainer probeContainer) {
		ProbeContainerInfo toUpdate = registeredContainer.get(probeContainer.getID());
		// a container that unregistered (e.g. on a KillCommand) has no info left to update
		if (toUpdate != null)
			update(toUpdate);
	}

	private void setTimeout() {
		if (timeout)
			return;
		timeout = true;
		// Each new timeout window creates its own Timer; once it fires, the next propagate tries
		// to connect again.
		Timer timer = new Timer();
		timer.schedule(new TimeoutResetTask(), timeoutTime * 1000);
	}

	class TimeoutResetTask extends TimerTask {
		public void run() {
			LOGGER.info("Timeout reset");
			timeout = false;
		}
	}

	/**
	 * Snapshot first, then each per-container update locks this client separately.
	 */
	public void update() {
		
		List<ProbeContainerInfo> tmpList = new ArrayList<>();
		synchronized(registeredContainer) {
			tmpList.addAll(registeredContainer.values());
		}
		
		for (ProbeContainerInfo p : tmpList) {
			update(p);
		}
	}

	/**
	 * The announced probe info is sent once and not stored, so the keep-alive loop never resends
	 * it.
	 */
	public void announce(String probeid, String scopeid) {
		ProbeInfo info = factory.create(probeid);
		info.addAttribute(ProbeInfo.SCOPE_ID, scopeid);
		info.addAttribute(ProbeInfo.ATTRIBUTE_ANNOUNCED, Boolean.TRUE.toString());
		this.propagate(info);
	}
}
