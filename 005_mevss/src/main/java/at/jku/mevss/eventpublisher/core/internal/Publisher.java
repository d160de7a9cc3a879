/*
 * Chooses the transport for published events by loading one of four publisher classes by name and
 * handing a new instance to PublishService. The static block sets the IPv4 preference when the
 * class loads, which always happens before setMode can run.
 */
package at.jku.mevss.eventpublisher.core.internal;

import at.jku.mevss.eventpublisher.core.api.ITransmitablePublisher;
import at.jku.mevss.eventpublisher.core.service.PublishService;

public class Publisher {
	static {
		System.setProperty("java.net.preferIPv4Stack", "true");
	}

	public enum Mode {
		SOCKET, M_SOCKET, JMS, DOE
	};

	public static void setMode(Mode mode) {
		try {
			Class<?> classz;
			switch (mode) {
			case SOCKET:
				classz = Class
						.forName("at.jku.mevss.publisher.socket.SocketEventPublisher");
				break;
			case DOE:
				classz = Class
						.forName("at.jku.mevss.eventdistributor.vai.doe.publisher.DOEEventPublisher");
				break;
			case JMS:
				classz = Class
						.forName("at.jku.mevss.publisher.jms.JMSPublisher");
				break;
			case M_SOCKET:
				classz = Class
						.forName("at.jku.mevss.publisher.msocket.MultiSocketEventPublisher");
				break;
			default:
				throw new RuntimeException("Wrong mode Selected!");
			}

			// Needs an accessible no-argument constructor; a loaded class that isn't an
			// ITransmitablePublisher throws, while a missing class or failed construction is only
			// printed and setMode returns normally without touching PublishService.
			Object publisher = classz.newInstance();
			if(publisher instanceof ITransmitablePublisher){
				PublishService.getInstance().setImplementation(
					(ITransmitablePublisher) publisher);
			}else{
				throw new RuntimeException("Loaded publisher not instanceof ITransmitablePublisher: " + publisher.getClass());
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
}
