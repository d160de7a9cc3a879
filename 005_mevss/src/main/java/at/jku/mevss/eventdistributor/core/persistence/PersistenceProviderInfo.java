package at.jku.mevss.eventdistributor.core.persistence;

import at.jku.mevss.eventdistributor.core.base.AbstractUnitContainer;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a persistence provider. A persistence provider is a client, which registers at the
 * persistence adapter in order to recieve events, which can then be persisted
 *
 * @see AbstractUnitContainer
 */
@XmlRootElement
public class PersistenceProviderInfo extends AbstractUnitContainer<PersistorInfo> {
    private static final long serialVersionUID = -7082200298140572483L;

    /** if this is a source-id, then the persistence-provider will recieve "all" scenarios */
    public static final String ALL = "all";

    /**
     * Scenario ids this provider subscribes to. The "all" case is a separate attribute copied by
     * the factory, not an entry in this set.
     */
    private Set<String> subscribeIDs = new HashSet<>();
    private String callbackURL;

    /**
     * Protected, so instances are built by the factory in this package, which also sets the IP
     * attribute and the persistors' back-references.
     */
    protected PersistenceProviderInfo(final String ID, final String hostname) {
        super(ID, hostname);
    }

    /** @return the callback url, where the events are returned to the persistence provider client */
    public String getCallbackURL() {
        return callbackURL;
    }

    /**
     * sets the callback, where events are returned to the persistence provider client
     *
     * @param callbackURL the url where events will be notified
     */
    public void setCallback(final String callbackURL) {
        this.callbackURL = callbackURL;
    }

    /**
     * add a scenario-id, to which the persistence provider subscribes.
     *
     * @param id the scenario-id
     */
    public void addSourceID(final String id) {
        subscribeIDs.add(id);
    }

    @Override
    public String toString() {
        return "PERSISTENCE-PROVIDER  [id: " + ID + " | subscribeIDs: " + getIds() + " ]";
    }

    /**
     * Used only by toString. Every id is followed by a comma, so {a, b} prints as "a,b," (order
     * follows the HashSet) and an empty set prints as an empty string.
     */
    private String getIds() {
        final StringBuilder sb = new StringBuilder();
        for (final String s : subscribeIDs) {
            sb.append(s);
            sb.append(",");
        }
        return sb.toString();
    }

    @Override
    public String getUnitType() {
        return "Persistece-Provider";
    }

    /**
     * Returns the live set, so callers that change it change this provider.
     */
    public Set<String> getSubscribeIDs() {
        return subscribeIDs;
    }

    /**
     * The flag is kept as a string attribute. A missing attribute parses to false.
     */
    public boolean hasRemoteObject() {
        final String hasRemoteObject = getAttribute("hasRemoteObject");
        return Boolean.parseBoolean(hasRemoteObject);
    }

    public void setRemoteObject(final boolean hasRemoteObject) {
        this.addAttribute("hasRemoteObject", Boolean.toString(hasRemoteObject));
    }
}
