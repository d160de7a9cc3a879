package at.jku.mevss.eventdistributor.core.transmit;

import java.io.Serializable;

/**
 * First object on a long-lived event connection: who is sending (the container id) and from
 * which address.
 */
public class ConnectionInfoObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String clientID;
	private final String ip;

	public ConnectionInfoObject(String clientID, String ip) {
		this.clientID = clientID;
		this.ip = ip;
	}

	public String getClientID() {
		return clientID;
	}

	public String getIp() {
		return ip;
	}
}
