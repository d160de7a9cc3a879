package at.jku.mevss.eventdistributor.core.remote;

import at.jku.mevss.eventdistributor.core.base.AbstractRegisterableUnit;

/**
 * Information about a remote host, built by RemoteInfoFactory for the local machine.
 */
public class RemoteInfo extends AbstractRegisterableUnit {
	private static final long serialVersionUID = 1L;

	protected RemoteInfo(String ID, String hostname) {
		super(ID, hostname);
	}

	@Override
	public String getUnitType() {
		return "Remote";
	}
}
