package at.jku.mevss.concurrencyvisualizer;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import org.openide.awt.StatusLineElementProvider;
import org.openide.util.lookup.ServiceProvider;
import org.openide.util.lookup.ServiceProviders;

/**
 * Keeps its items in order and shows them in one panel with vertical separators between
 * neighbours.
 */
// one instance, found as the status line element and by MainViewTopComponent as a StatusBar
@ServiceProviders({
    @ServiceProvider(service = StatusLineElementProvider.class),
    @ServiceProvider(service = StatusBar.class)
})
public final class StatusBar implements StatusLineElementProvider {

    private final JPanel statusLineElement;
    private final List<JComponent> items;

    public StatusBar() {
        statusLineElement = new JPanel();
        items = new ArrayList<>();
    }

    @Override
    public Component getStatusLineElement() {
        // Rebuilt from scratch on each call, so removed items vanish and separators never pile up.
        statusLineElement.removeAll();
        for(int i = 0; i < items.size(); i++) {
            statusLineElement.add(items.get(i));
            if(i < items.size()-1) { //Don't add a separator at the end
                final JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
                // Three items give item, separator, item, separator, item.
                separator.setPreferredSize(new Dimension(5, 16));
                statusLineElement.add(separator);
            }
        }
        return statusLineElement;
    }

    /**
     * Add an {@link JComponent} to the status bar (status line).
     * The element is added to the end.
     *
     * @param item the component to add
     */
    public void addItem(JComponent item) {
        this.items.add(item);
        refresh();
    }

    /**
     * Add an {@link JComponent} to the status bar (status line).
     *
     * @param index the position in which to insert the element
     * @param item the component to add
     *
     * @throws IndexOutOfBoundsException if the index was invalid
     */
    public void addItem(int index, JComponent item) {
        this.items.add(index, item);
        refresh();
    }

    /**
     * Removes only the first occurrence; an item not present is ignored.
     */
    public void removeItem(JComponent item) {
        this.items.remove(item);
        refresh();
    }

    public void clear() {
        this.items.clear();
        refresh();
    }

    /**
     * Every mutation calls this; the panel is rebuilt before being revalidated.
     */
    public void refresh() {
        this.getStatusLineElement().revalidate();
    }
}
