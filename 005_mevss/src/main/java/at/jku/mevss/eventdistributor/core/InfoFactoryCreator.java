/*
 * Maps an info class to a new factory instance for that class. The match uses exact class
 * equality, so a subclass of a listed info class is rejected. Each call returns a fresh factory.
 */
package at.jku.mevss.eventdistributor.core;

import at.jku.mevss.eventdistributor.core.base.AbstractInfoFactory;
import at.jku.mevss.eventdistributor.core.persistence.PersistorInfo;
import at.jku.mevss.eventdistributor.core.persistence.PersistorInfoFactory;
import at.jku.mevss.eventdistributor.core.registration.FilterInfo;
import at.jku.mevss.eventdistributor.core.registration.FilterInfoFactory;
import at.jku.mevss.eventdistributor.core.registration.ProbeInfo;
import at.jku.mevss.eventdistributor.core.registration.ProbeInfoFactory;
import at.jku.mevss.eventdistributor.core.remote.RemoteInfo;
import at.jku.mevss.eventdistributor.core.remote.RemoteInfoFactory;
import at.jku.mevss.eventdistributor.core.subscription.SubscriberInfo;
import at.jku.mevss.eventdistributor.core.subscription.SubscriberInfoFactory;

public class InfoFactoryCreator
{

	/**
	 * The raw return type lets one method return factories whose type arguments differ.
	 */
	@SuppressWarnings( { "rawtypes" } )
	public static AbstractInfoFactory create( Class<?> classz )
	{

		if( ProbeInfo.class.equals( classz ) )
		{
			return new ProbeInfoFactory();
		}
		else if( SubscriberInfo.class.equals( classz ) )
		{
			return new SubscriberInfoFactory();
		}
		else if( PersistorInfo.class.equals( classz ) )
		{
			return new PersistorInfoFactory();
		}
		else if( RemoteInfo.class.equals( classz ) )
		{
			return new RemoteInfoFactory();
		}
		else if( FilterInfo.class.equals( classz ) )
		{
			return new FilterInfoFactory();
		}
		else
		{
			// A null classz matches no branch, because Class.equals(null) is false, and then fails
			// here with a NullPointerException from getName.
			throw new IllegalArgumentException( "No factory for class " + classz.getName() + " available" );
		}

	}

}
