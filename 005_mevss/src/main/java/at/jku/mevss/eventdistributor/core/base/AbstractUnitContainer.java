/*
 * A registerable unit that also holds child units keyed by their ID. The getters return
 * unmodifiable copies, so callers cannot change the map through them.
 */
package at.jku.mevss.eventdistributor.core.base;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public abstract class AbstractUnitContainer<T extends AbstractRegisterableUnit> extends AbstractRegisterableUnit
{

	private static final IDoplerLogger LOGGER = LoggingProvider.getLogger( AbstractUnitContainer.class );

	private static final long serialVersionUID = -3140608295787288977L;

	/**
	 * Hashtable rejects null keys, so adding a child whose ID is null throws a
	 * NullPointerException.
	 */
	protected Map<String, T> children = new Hashtable<String, T>();

	protected AbstractUnitContainer( String ID, String hostname )
	{
		super( ID, hostname );
	}

	public Set<T> getChildren()
	{
		// Copies the values into a new set, so later additions do not show up in a set already
		// returned.
		return Collections.unmodifiableSet( new HashSet<T>( children.values() ) );
	}

	public T getChild( String id )
	{
		return children.get( id );
	}

	public Set<String> getChildIDs()
	{
		Set<String> ids = new HashSet<String>( children.keySet() );

		return Collections.unmodifiableSet( ids );
	}

	public void addChildren( Collection<T> children )
	{
		for( T c : children )
		{
			addChild( c );
		}
	}

	public void addChild( T child )
	{
		// A duplicate ID is only logged; the put below still replaces the earlier child with the
		// new one.
		if( children.containsKey( child.getID() ) )
		{
			LOGGER.warn( "Child with id '" + child.getID() + "' already registerd to container " + this.getID() );
		}

		children.put( child.getID(), child );
	}

}
