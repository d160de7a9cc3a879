/*
 * Describes one persistor unit that belongs to a persistence provider. It keeps a back-reference
 * to its provider container, plus sets of recorder descriptors and recording names. Callers grow
 * these sets through the add methods and read them through read-only views. PersistorInfoFactory
 * sets the container link whenever it builds or rebuilds a provider around persistors.
 */
package at.jku.mevss.eventdistributor.core.persistence;

import at.jku.mevss.eventdistributor.core.base.AbstractRegisterableUnit;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents meta data about a persistor, which is a part of an persistence provider. <br/>
 * Newly added information is added as attribute via the {@link #addAttribute(String, String)}
 * method.
 */
@XmlRootElement
public class PersistorInfo extends AbstractRegisterableUnit {
    private static final long serialVersionUID = 1876222975522920266L;
    public static String ATTRIBUTE_RECORDABLE = "recordable";

    private PersistenceProviderInfo container;
    /**
     * These are sets, so adding the same recorder or recording twice keeps a single entry, judged
     * by the elements' equals and hashCode.
     */
    private Set<PersistorRecorderInfo> recorders = new HashSet<PersistorRecorderInfo>();
    private Set<String> recordings = new HashSet<String>();

    protected PersistorInfo(final String ID, final String hostname) {
        super(ID, hostname);
    }

    @Override
    public String toString() {
        return "PERSISTOR  [id: " + ID + "]";
    }

    public PersistenceProviderInfo getContainer() {
        return container;
    }

    public void setContainer(final PersistenceProviderInfo container) {
        this.container = container;

    }

    public void addRecorder(final Collection<PersistorRecorderInfo> recorder) {
        recorders.addAll(recorder);
    }

    public void addRecordings(final Collection<String> recording) {
        recordings.addAll(recording);
    }

    @Override
    public String getUnitType() {
        return "Persistor";
    }

    /**
     * Returns a read-only view, not a copy, so recorders added later through addRecorder show up
     * through it.
     */
    public Collection<PersistorRecorderInfo> getRecorder() {
        return Collections.unmodifiableCollection(recorders);
    }

    public Collection<String> getRecordings() {
        return Collections.unmodifiableCollection(recordings);
    }

}
