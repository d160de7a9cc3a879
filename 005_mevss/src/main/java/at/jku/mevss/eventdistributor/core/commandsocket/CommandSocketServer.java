/*
 * Listens on a free local port for serialized command objects, one per connection, and passes the
 * recognised command types to the ICommandHandler. The constructor reads the configured server
 * address, binds the socket and then submits the instance to a shared pool, which runs the accept
 * loop. Each connection is checked against local addresses and the configured host. Its object is
 * read through a stream that admits only allowed class names, then dispatched, and the connection
 * is closed. teardown stops the loop by clearing cont and closing the socket.
 */
package at.jku.mevss.eventdistributor.core.commandsocket;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;
import at.jku.mevss.eventdistributor.core.util.NamedThreadFactory;
import at.jku.mevss.eventdistributor.core.util.PropertyConstants;
import at.jku.mevss.eventpublisher.core.util.JARPropertyLoader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CommandSocketServer implements Runnable
{

	private final static IDoplerLogger LOGGER = LoggingProvider.getLogger( CommandSocketServer.class );
	/**
	 * Stays -1 if binding fails, so getPort then returns "-1".
	 */
	private int port = -1;
	private ServerSocket server;
	/**
	 * Volatile so that a write from close on another thread is seen by the loop in run.
	 */
	private volatile boolean cont = true;
	private String serverAddress;
	private ICommandHandler handler;
	/**
	 * One cached pool is shared by all instances; each server holds one of its threads for as long
	 * as run loops.
	 */
	static ExecutorService executorService = Executors.newCachedThreadPool( new NamedThreadFactory(
																																	"CommandSocketServer-Thread" ) );

	public CommandSocketServer( ICommandHandler handler )
	{
		this.handler = handler;

		Properties properties = loadProperties();
		// With no properties or no matching entry, serverAddress is null and only local peers are
		// accepted.
		serverAddress = properties != null ? properties.getProperty( PropertyConstants.SERVER_ADDRESS ) : null;

		// Binding must come before submit, because run calls accept on the socket at once.
		prepare();
		executorService.submit( this );
	}

	private void prepare()
	{
		server = null;

		try
		{
			// Port 0 lets the OS choose a free port; the chosen one is read back below.
			server = new ServerSocket( 0 );

			port = server.getLocalPort();
			LOGGER.info( "Command Port set for " + port );

		}
		catch( IOException e )
		{
			LOGGER.error( e );
		}
	}

	private Properties loadProperties()
	{
		return JARPropertyLoader.load( PropertyConstants.CONFIG_FILE );
	}

	/**
	 * Commands are taken from the distributor's host (serveraddress) and from this machine only.
	 */
	private boolean isFromServer( InetAddress peer ) throws IOException
	{
		if( peer.isLoopbackAddress() || NetworkInterface.getByInetAddress( peer ) != null )
		{
			return true;
		}
		// The host name is resolved on every check; a failed lookup throws UnknownHostException,
		// which run catches as an IOException and logs.
		return serverAddress != null && Arrays.asList( InetAddress.getAllByName( serverAddress ) ).contains( peer );
	}

	@Override
	public void run()
	{
		while( cont )
		{
			ObjectInputStream is = null;
			Socket client = null;

			try
			{
				// Blocks until a peer connects; once close has run it throws instead, and the loop
				// ends because cont is false.
				client = server.accept();
				if( !isFromServer( client.getInetAddress() ) )
				{
					LOGGER.warn( "Command connection from " + client.getInetAddress() + " refused" );
					// The continue still runs the finally block, so the refused socket is closed.
					continue;
				}
				is = new ObjectInputStream( new BufferedInputStream( client.getInputStream() ) )
				{
					@Override
					protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException
					{
						if( !isAcceptedClass( desc.getName() ) )
						{
							throw new InvalidClassException( desc.getName(), "Class not accepted" );
						}
						return super.resolveClass( desc );
					}

					@Override
					protected Class<?> resolveProxyClass( String[] interfaces ) throws IOException, ClassNotFoundException
					{
						for( String i : interfaces )
						{
							if( !isAcceptedClass( i ) )
							{
								throw new InvalidClassException( i, "Class not accepted" );
							}
						}
						return super.resolveProxyClass( interfaces );
					}
				};

				Object o = is.readObject();

				// Every known command type reaches the same handler call; the branches differ only
				// in their log line.
				if( o instanceof KillCommand )
				{
					LOGGER.info( "KILL command issued" );
					handler.handleCommand( (AbstractCommand)o );
				}
				else if( o instanceof RestartCommand )
				{
					LOGGER.info( "RESTART command issued" );
					handler.handleCommand( (AbstractCommand)o );
				}
				else if( o instanceof PauseCommand )
				{
					LOGGER.info( "PAUSE command issued" );
					handler.handleCommand( (AbstractCommand)o );
				}
				else if( o instanceof PingCommand )
				{
					LOGGER.info( "PING command issued" );
					handler.handleCommand( (AbstractCommand)o );
				}
				else if( o instanceof StatisticsCommand )
				{
					LOGGER.info( "Statistics command issued" );
					handler.handleCommand( (AbstractCommand)o );
				}
				else if( o instanceof PersistorRecordStartCommand )
				{
					LOGGER.info( "Persistor Record Start command issued" );
					handler.handleCommand( (AbstractCommand)o );
				}
				else if( o instanceof PersistorRecordEndCommand )
				{
					LOGGER.info( "Persistor Record End command issued" );
					handler.handleCommand( (AbstractCommand)o );
				}
				else
				{
					// If the stream held null, o.getClass() throws a NullPointerException here,
					// and the generic catch logs it.
					LOGGER.error( "Unprocessable element from type " + o.getClass() + " received" );
				}

			}
			catch( IOException e )
			{
				LOGGER.error( e );
			}
			catch( ClassNotFoundException e )
			{
				LOGGER.error( e );
			}
			catch( Exception e )
			{
				LOGGER.error( e );
			}
			finally
			{
				try
				{
					if( is != null ) is.close();
					if( client != null ) client.close();
				}
				catch( IOException e )
				{
					LOGGER.error( e );
				}
			}
		}
	}

	/**
	 * Array prefixes and L...; wrappers are stripped first. For example, "[Ljava.lang.String;"
	 * becomes "java.lang.String", which has no dot after "java.lang.", so it is accepted.
	 * "java.lang.reflect.Proxy" is rejected. "[I" reduces to the single letter "I" and passes as a
	 * primitive array.
	 */
	private static boolean isAcceptedClass( String name )
	{
		String n = name;
		while( n.startsWith( "[" ) )
		{
			n = n.substring( 1 );
		}
		if( n.length() == 1 )
		{
			return true;
		}
		if( n.startsWith( "L" ) && n.endsWith( ";" ) )
		{
			n = n.substring( 1, n.length() - 1 );
		}
		if( n.startsWith( "java.lang." ) )
		{
			return n.indexOf( '.', "java.lang.".length() ) < 0;
		}
		return n.startsWith( "java.util." ) || n.startsWith( "at.jku.mevss.eventdistributor." );
	}

	protected void close()
	{
		cont = false;

		try
		{
			// Closing the socket makes a blocked accept throw, which ends the loop.
			server.close();
		}
		catch( IOException e )
		{
			LOGGER.error( e );
		}
	}

	public String getPort()
	{
		return Integer.toString( port );
	}

	public void teardown()
	{
		close();
	}
}
