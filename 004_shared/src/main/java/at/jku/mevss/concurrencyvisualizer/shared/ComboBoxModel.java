/*
 * Swing combo box model filled from any collection, copied into a Vector in iteration order.
 */
package at.jku.mevss.concurrencyvisualizer.shared;

import java.util.Collection;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

public class ComboBoxModel<T> extends DefaultComboBoxModel<T> {

    public ComboBoxModel(Collection<T> data) {
        super(new Vector<>(data));
    }

}
