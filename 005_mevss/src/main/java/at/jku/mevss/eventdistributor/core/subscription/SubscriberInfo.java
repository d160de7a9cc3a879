package at.jku.mevss.eventdistributor.core.subscription;

import at.jku.mevss.eventdistributor.core.base.AbstractRegisterableUnit;
import at.jku.mevss.eventdistributor.core.server.ISubscriberInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Information about a subscriber: the subscribed sources and a callback URL.
 */
@XmlRootElement
public class SubscriberInfo extends AbstractRegisterableUnit implements ISubscriberInfo {
	private static final long serialVersionUID = 1876222975522920266L;
	public static final String ALL = "all";
	
	/**
	 * A set, so adding the same source id twice keeps one entry.
	 */
	private Set<String> subscribeIDs;
	private String callbackURL;
	
	protected SubscriberInfo(String ID, String hostname) {
		super(ID, hostname);
		this.subscribeIDs = new HashSet<>();
		// The callback URL starts out empty rather than null and stays empty until setCallback is
		// called.
		this.callbackURL = "";
	}
	
	/**
	 * This is a read-only view over the live set. Callers see later additions but must use
	 * addSourceID to change it.
	 */
	public Set<String> getSubscribedSources() {
		return Collections.unmodifiableSet(this.subscribeIDs);
	}
	
	public String getCallbackURL() {
		return this.callbackURL;
	}
	
	public void addSourceID(String id) {
		this.subscribeIDs.add(id);	
	}
	
	public void setCallback(String callbackURL) {
		this.callbackURL = callbackURL;
	}
	
	@Override
	public String toString() {
		return (this.hasRemoteObject() ? "REMOTE-" : "") + "SUBSCRIBER  [id: " + this.ID + "]";
	}

	@Override
	public String getUnitType() {
		return "Subscriber";
	}

	/**
	 * returns true, if there is a remote object created for this subscriber info
	 * @return true, if there is a remote object created for this subscriber info
	 */
	public boolean hasRemoteObject() {
		// The flag is kept as a string attribute. If it was never set the value is null, which
		// parseBoolean reads as false.
		String hasRemoteObject = this.getAttribute("hasRemoteObject");
		return Boolean.parseBoolean(hasRemoteObject);
	}

	/**
	 * set the value for hasRemoteObject
	 * @param hasRemoteObject true, if there is a remote object for this subscriber info
	 */
	public void setRemoteObject(boolean hasRemoteObject) {
		this.addAttribute("hasRemoteObject", Boolean.toString(hasRemoteObject));
	}

}
