/*
 * Serializable request that carries a list of ids together with the local protocol version. The
 * version is captured when the object is built, so a receiver can check compatibility before it
 * uses the ids.
 */
package at.jku.mevss.eventdistributor.core.negotiation;

import java.io.Serializable;
import java.util.List;

public class NegotiationRequestObject implements Serializable {
    private static final long serialVersionUID = 1052596323006443619L;

    private final String protocolVesion;

    private List<String> ids;

    /** @return the list of ids */
    public List<String> getIds() {
        return ids;
    }

    /**
     * Both constructors end up here, so every instance records the version that VersionInfo
     * reports at construction time.
     */
    public NegotiationRequestObject() {
        protocolVesion = VersionInfo.getProtocolVersion();
    }

    public NegotiationRequestObject(final List<String> ids) {
        this();
        this.ids = ids;
    }

    public String getProtocolVesion() {
        return protocolVesion;
    }
}
