package at.jku.mevss.eventdistributor.core.base;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A unit that registers with the distributor: an id, the host it runs on, and string attributes.
 * Attributes take null keys and values, as the snapshots send some unset ones.
 */
public abstract class AbstractRegisterableUnit implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String IP_ADDRESS = "ipaddress";
	public static final String STATE = "state";
	public static final String SCOPE_ID = "scopeid";

	protected final String ID;
	protected final String hostname;

	private final Map<String, String> attributes = new HashMap<String, String>();

	protected AbstractRegisterableUnit( String ID, String hostname )
	{
		this.ID = ID;
		this.hostname = hostname;
	}

	public String getID()
	{
		return ID;
	}

	public String getHost()
	{
		return hostname;
	}

	public String getAttribute( String key )
	{
		return attributes.get( key );
	}

	public void addAttribute( String key, String value )
	{
		attributes.put( key, value );
	}

	public abstract String getUnitType();
}
