/*
 * Serializable base for commands sent over the command socket. It carries the ID of the target and
 * a map of named serializable attributes, which starts empty for each instance.
 */
package at.jku.mevss.eventdistributor.core.commandsocket;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractCommand implements Serializable
{

	private static final long serialVersionUID = 6226881393646903657L;

	private String targetID;

	protected Map<String, Serializable> attributes;

	protected AbstractCommand( String targetID )
	{
		this.targetID = targetID;
		this.attributes = new HashMap<String, Serializable>();
	}

	public String getTargetID()
	{
		return targetID;
	}

	public void addAttribute( String key, Serializable value )
	{
		attributes.put( key, value );
	}

	public Serializable getAttribute( String key )
	{
		// Returns null both for an absent key and for a key stored with a null value; the
		// containsKey check does not tell these apart.
		if( attributes.containsKey( key ) )
		{
			return attributes.get( key );
		}

		return null;
	}
}
