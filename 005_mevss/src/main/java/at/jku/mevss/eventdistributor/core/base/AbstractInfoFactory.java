/*
 * Builds a unit type T and its container U, either fresh from an ID or from an existing instance
 * plus a collection of infos.
 */
package at.jku.mevss.eventdistributor.core.base;

import java.util.Collection;

public abstract class AbstractInfoFactory<T extends AbstractRegisterableUnit, U extends AbstractUnitContainer<T>>
{

	public abstract T create( String id );

	public abstract T createFromExisting( T info );

	public abstract U createContainer( String id, Collection<T> allInfos );

	public abstract U createFromExisting( U container, Collection<T> allInfos );

}
