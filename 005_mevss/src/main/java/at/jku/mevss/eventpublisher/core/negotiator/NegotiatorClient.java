/*
 * Asks a negotiation server which transmit modes it offers and selects the first one this side has
 * a publisher for. Connection settings come once from the JAR configuration when the class loads,
 * falling back to built-in defaults. A refused connection or an unusable answer sets a shared flag
 * that makes every runNegotiation call return at once until a timer clears it after timeoutTime
 * seconds.
 */
package at.jku.mevss.eventpublisher.core.negotiator;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;
import at.jku.mevss.eventdistributor.core.DistributionException;
import at.jku.mevss.eventdistributor.core.negotiation.NegotiationRequestObject;
import at.jku.mevss.eventdistributor.core.util.PropertyConstants;
import at.jku.mevss.eventpublisher.core.service.PublishService;
import at.jku.mevss.eventpublisher.core.util.AppendingObjectOutputStream;
import at.jku.mevss.eventpublisher.core.util.JARPropertyLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class NegotiatorClient {
	private static final IDoplerLogger LOGGER = LoggingProvider
			.getLogger(NegotiatorClient.class);
	private static Properties properties;
	private static int port = 3333;
	/**
	 * In seconds; setTimeout multiplies it by 1000, so the default 100 blocks negotiation for
	 * 100000 ms.
	 */
	private static int timeoutTime = 100;
	private static String ipAddress = "127.0.0.1";
	/**
	 * Static and volatile, so one failure pauses negotiation for all instances and the reset made
	 * on the timer thread is seen by callers.
	 */
	private static volatile boolean timeout = false;

	static {
		properties = JARPropertyLoader.load(PropertyConstants.CONFIG_FILE);
		if (properties == null) {
			LOGGER.warn("Unable to read properties for NegotiatorClient - using default settings");
		} else {
			try {
				// Read in order; if one value is missing or malformed, the ones assigned before it
				// stay and the rest keep their defaults.
				port = Integer.parseInt(properties.getProperty(PropertyConstants.NEGOTIATOR_PORT));
				ipAddress = properties.getProperty(PropertyConstants.SERVER_ADDRESS);
				timeoutTime = Integer
						.parseInt(properties.getProperty(PropertyConstants.TIMEOUT));
			} catch (Exception e) {
				LOGGER.error("Error when readinng properties 'negotiatorport' / 'serveraddress' / 'timeout'",
						e);
			}
		}

		LOGGER.info("Negotiator Client set for negotiation at  " + ipAddress
				+ " on port " + port);
	}

	/**
	 * Run a negotiation request against the negotiation server.
	 */
	public void runNegotiation(String clientID) throws DistributionException {
		// During the back-off the call does nothing and throws nothing, so it looks the same to
		// callers as a negotiation with no result.
		if(timeout){
			return;
		}
		
		Socket server = null;
		ObjectOutputStream output = null;
		try {
			// build request offer
			NegotiationRequestObject toProcess = new NegotiationRequestObject();

			// open socket and establish connection to server
			server = new Socket(InetAddress.getByName(ipAddress), port);

			// open object stream to server
			output = new ObjectOutputStream(new BufferedOutputStream(
					server.getOutputStream()));
			// Flushing pushes the request out of the buffer before the read below blocks waiting
			// for the reply.
			output.writeObject(toProcess);
			output.flush();

			// get answer from server
			ObjectInputStream is = new ObjectInputStream(
					new BufferedInputStream(server.getInputStream())) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					// Each class named in the reply stream is checked after loading; any class
					// outside the allowed set fails the read with InvalidClassException, which the
					// IOException handler below catches.
					Class<?> resolved = super.resolveClass(desc);
					if (!isNegotiationType(resolved)) {
						throw new InvalidClassException(desc.getName(),
								"Unexpected class in negotiation response");
					}
					return resolved;
				}
			};
			Object received = is.readObject();

			if (!(received instanceof NegotiationRequestObject)) {
				setTimeout();				
				throw new DistributionException(
						"Error when negotiating protocol - invalid object received: "
								+ (received != null ? received.getClass()
										: null));
			}

			NegotiationRequestObject request = (NegotiationRequestObject) received;			
			// A null or empty ID list also starts the back-off before throwing.
			if (request.getIds() == null || request.getIds().size() == 0) {
				setTimeout();
				throw new DistributionException(
						"Error when negotiating protocol - no common transmit mode available!");
			}	
			
			//run through list - first approved mode will be used.
			String acceptable = null;
			// Server order decides: with IDs [A, B] and local publishers for both, A is chosen.
			for (String s : request.getIds()) {
				if (PublishService.getInstance().getPublisher(s) != null) {
					acceptable = s;
					break;
				}
			}

			output = new AppendingObjectOutputStream(new BufferedOutputStream(
					server.getOutputStream()));
			// The choice is written back even when it is null, so the server gets an answer when
			// no mode matched.
			output.writeObject(acceptable);
			output.flush();			
			if (acceptable != null) {
				LOGGER.info("Negotiation complete - using " + acceptable
						+ " as publishing mode");
				// Only a matching mode switches the publisher, and it does so for the given client
				// ID.
				PublishService.getInstance().selectPublisher(acceptable,
						clientID);
			} else {
				LOGGER.info("Negotiation complete - no common communication mode available");
			}
		} catch (UnknownHostException e) {
			LOGGER.error(e);
		} catch (ConnectException e){
			// Only a refused connection starts the back-off here; other I/O errors are just
			// logged, so the next call tries again.
			LOGGER.error("Cant connect to negotiation server @ "+ ipAddress + ":" + port +" setting connection timeout to " + timeoutTime);
			this.setTimeout();
		} catch (IOException e) {
			LOGGER.error(e);
		} catch (ClassNotFoundException e) {
			LOGGER.error(e);
		} finally {
			try {
				// Closing the object stream also closes the socket's output stream beneath it
				// before the socket itself is closed.
				if(output != null){
					output.close();
				}
				if(server != null){
					server.close();
				}
			} catch (IOException e) {
				LOGGER.error(e);
			}
		}
	}
	
	/**
	 * Types that may appear in a negotiation response.
	 */
	private static boolean isNegotiationType(Class<?> type) {
		// Array types are unwrapped to their element type, so String[][] is judged as String.
		Class<?> c = type;
		while (c.isArray()) {
			c = c.getComponentType();
		}
		if (c.isPrimitive()) {
			return true;
		}
		String name = c.getName();
		String negotiationClass = NegotiationRequestObject.class.getName();
		// Keeps the trailing dot: for a class a.b.C the prefix is "a.b.", which admits classes of
		// that package and of any package below it.
		String negotiationPackage = negotiationClass.substring(0,
				negotiationClass.lastIndexOf('.') + 1);
		return name.startsWith("java.lang.") || name.startsWith("java.util.")
				|| name.startsWith(negotiationPackage);
	}

	/**
	 * Set a timeout on negotiation attempts
	 */
	private void setTimeout(){
		// The guard keeps repeated failures from stacking timers while a back-off is running.
		if(timeout){
			return;
		}
		timeout = true;
		Timer timer = new Timer();
		// The reset runs timeoutTime * 1000 ms later on this timer's own thread.
		timer.schedule(new TimeoutResetTask(), timeoutTime * 1000);
	}
	
	class TimeoutResetTask extends TimerTask{
		@Override
		public void run() {
			NegotiatorClient.timeout = false;
		}
	}
}
