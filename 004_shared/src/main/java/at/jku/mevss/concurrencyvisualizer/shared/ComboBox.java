/*
 * Swing combo box that runs callbacks only when an item becomes selected. Each callback is wrapped
 * in an ItemListener, and the wrapper is kept so the same callback can later be unregistered.
 */
package at.jku.mevss.concurrencyvisualizer.shared;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JComboBox;

public class ComboBox<T> extends JComboBox<T> {

    /**
     * Keyed by the caller's Consumer, so removal can find the wrapper created for it.
     */
    private final Map<Consumer<ItemEvent>, ItemListener> itemSelectedListeners = new HashMap<>();

    @Override
    public T getSelectedItem() {
        return (T)super.getSelectedItem();
    }

    public void addItemSelectedAction(Consumer<ItemEvent> action) {
        ItemListener listener = (ItemEvent e) -> {
            // A change of selection also fires a DESELECTED event; filtering keeps the action to
            // one call per change.
            if (e.getStateChange() == ItemEvent.SELECTED)
                action.accept(e);
        };
        itemSelectedListeners.put(action, listener);
        super.addItemListener(listener);
    }

    public void removeItemSelectedAction(Consumer<ItemEvent> action) {
        // ensure there is a previously added action
        if (itemSelectedListeners.containsKey(action)) {
            ItemListener listener = itemSelectedListeners.remove(action);
            super.removeItemListener(listener);
        }
    }

}
