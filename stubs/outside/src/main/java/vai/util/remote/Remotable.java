package vai.util.remote;

/**
 * Stand-in for the outside remoting library's marker interface; its only use here is as a
 * super-interface of IRemotable.
 */
public interface Remotable {
}
