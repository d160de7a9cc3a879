/*
 * Holds the lifecycle shared by the Visualizer option pages. Subclasses supply a panel factory
 * plus load, store and validity hooks, and this class maps the OptionsPanelController calls onto
 * them. The panel is made lazily by whichever of update, isValid or getComponent runs first, and
 * that one instance is reused. A changed flag is cleared by update and by a finished apply, and
 * set through changed(), which also notifies listeners so the dialog asks isChanged and isValid
 * again.
 */
package at.jku.mevss.concurrencyvisualizer.options;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;

/**
 * What the controllers of the Visualizer options pages share: the panel is made on first use,
 * loaded on update, stored on apply, and its edits are reported through changed().
 */
abstract class VisualizerOptionsPanelController<P extends JComponent> extends OptionsPanelController {

    /**
     * Null until getPanel first runs; every access goes through getPanel so the lazy creation is
     * never skipped.
     */
    private P panel;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private boolean changed;

    protected abstract P createPanel();

    protected abstract void load(P panel);

    protected abstract void store(P panel);

    protected abstract boolean valid(P panel);

    @Override
    public void update() {
        load(getPanel());
        changed = false;
    }

    @Override
    public void applyChanges() {
        // The store only runs later on the event thread, so isChanged stays true until it has run.
        // Callers that need the stored values must drain the event queue first, as the round-trip
        // test does with invokeAndWait.
        SwingUtilities.invokeLater(() -> {
            store(getPanel());
            changed = false;
        });
    }

    @Override
    public void cancel() {
        // need not do anything special, if no changes have been persisted yet
    }

    @Override
    public boolean isValid() {
        return valid(getPanel());
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return null;
    }

    @Override
    public JComponent getComponent(Lookup masterLookup) {
        return getPanel();
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    /**
     * Not synchronized, so it relies on being called from one thread at a time, as the dialog and
     * the tests do.
     */
    private P getPanel() {
        if (panel == null) {
            panel = createPanel();
        }
        return panel;
    }

    /**
     * Fires PROP_CHANGED only on the first edit since the last load or store. PROP_VALID fires on
     * every edit, since each keystroke may change validity.
     */
    void changed() {
        if (!changed) {
            changed = true;
            pcs.firePropertyChange(OptionsPanelController.PROP_CHANGED, false, true);
        }
        pcs.firePropertyChange(OptionsPanelController.PROP_VALID, null, null);
    }
}
