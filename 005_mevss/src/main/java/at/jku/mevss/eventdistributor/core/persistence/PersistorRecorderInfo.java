package at.jku.mevss.eventdistributor.core.persistence;

import java.io.Serializable;

/**
 * A recorder of a persistor; PersistorInfo only holds these as elements.
 */
public class PersistorRecorderInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
