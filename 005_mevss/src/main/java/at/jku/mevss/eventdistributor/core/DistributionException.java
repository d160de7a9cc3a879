/*
 * Checked exception raised for distribution failures; it carries a message, a cause, or both.
 */
package at.jku.mevss.eventdistributor.core;

public class DistributionException extends Exception
{

	private static final long serialVersionUID = -4309389079690729311L;

	public DistributionException( Throwable e )
	{
		super( e );
	}

	public DistributionException( String message )
	{
		super( message );
	}

	public DistributionException( String message, Exception e )
	{
		super( message, e );
	}

}
