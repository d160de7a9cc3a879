package at.jku.mevss.eventdistributor.core.server;

/**
 * Marker interface for objects that describe a subscriber.
 */
public interface ISubscriberInfo {
	
}
