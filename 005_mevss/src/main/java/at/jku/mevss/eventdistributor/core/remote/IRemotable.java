package at.jku.mevss.eventdistributor.core.remote;

import java.io.Serializable;
import java.rmi.Remote;

import vai.util.remote.Remotable;

/**
 * Marker interface for objects that can be handled and transferred remotely.
 */
public interface IRemotable extends Remotable, Remote, Serializable{
	
}
