/*
 * Holds fixed strings: a properties file name, plus key names for a server address, three ports
 * and a timeout.
 */
package at.jku.mevss.eventdistributor.core.util;

public class PropertyConstants {

	public final static String CONFIG_FILE = "config.properties";

	public final static String SERVER_ADDRESS = "serveraddress";

	public final static String NEGOTIATOR_PORT = "negotiatorport";
	public final static String COMMAND_PORT    = "commandport";
	public final static String REGISTRY_PORT   = "registryport";
	
	public final static String TIMEOUT   = "timeout";

}
