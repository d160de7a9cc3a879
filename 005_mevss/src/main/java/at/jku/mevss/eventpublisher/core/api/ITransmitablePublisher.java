/*
 * Declares a publisher of transmittable objects: publishing under a source id, starting with a
 * client id, stopping, identity, and creating further instances.
 */
package at.jku.mevss.eventpublisher.core.api;

import at.jku.mevss.eventdistributor.core.transmit.TransmittableObject;

public interface ITransmitablePublisher {
	
	public void publish(String sourceID, TransmittableObject... event);
	
	public ITransmitablePublisher getInstance();
	
	public void start(String clientid);
	
	public void stop();
	
	public String getID();
	
	public ITransmitablePublisher newInstance();

	public String getClientID();
	

}
