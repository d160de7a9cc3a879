/*
 * Holds the local protocol version string and compares it with a version reported by the other
 * side, using exact string equality. A null incoming version is an error rather than an
 * incompatibility.
 */
package at.jku.mevss.eventdistributor.core.negotiation;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;
import at.jku.mevss.eventdistributor.core.DistributionException;

public class VersionInfo {
    private static final IDoplerLogger LOGGER = LoggingProvider.getLogger(VersionInfo.class);

    private static String VERSION = "v1.1.0";

    public static boolean isCompatibleWith(final String thatVersion) throws DistributionException {
        LOGGER.info("Checking protocol compatibility: this: " + VERSION + " incomming: " + thatVersion);

        if (thatVersion == null) {
            throw new DistributionException("No Verison info available!");
        }

        // Only an exact match counts: for example "v1.1.1" is reported as incompatible with
        // "v1.1.0".
        if (VERSION.equals(thatVersion)) {
            return true;
        }

        return false;
    }

    public static String getProtocolVersion() {
        return VERSION;
    }
}
