/*
 * Drives the Visualizer option controllers as the options dialog would. update loads the stored
 * values into a fresh panel; the tests then find Swing fields by the text that update put in them,
 * edit them, and check isValid, isChanged and a store-and-reload round trip. Because the fields
 * are matched on the texts 7500, 1 and 5, stored settings that differ make orElseThrow fail with
 * NoSuchElementException.
 */
package at.jku.mevss.concurrencyvisualizer.options;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.openide.util.Lookup;

class OptionsPanelControllerTest {

    /**
     * Walks the whole component tree depth-first. It adds each descendant that is an instance of
     * type to found, and returns found so the call can feed a stream directly.
     */
    private static <T extends Component> List<T> find(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                find((Container) child, type, found);
            }
        }
        return found;
    }

    @Test
    void socketConnectionPanelRejectsAPortOutOfRange() {
        SocketConnectionOptionsPanelController controller = new SocketConnectionOptionsPanelController();
        controller.update();
        assertTrue(controller.isValid());
        assertFalse(controller.isChanged());
        JTextField port = find((Container) controller.getComponent(Lookup.EMPTY), JTextField.class, new ArrayList<>()).stream()
                .filter(f -> f.getText().equals("7500")).findFirst().orElseThrow();

        // 70000 lies past 65535, the top TCP port, and the page must report invalid. This first
        // edit must also mark the page changed.
        port.setText("70000");
        assertFalse(controller.isValid());
        assertTrue(controller.isChanged());
        port.setText("8080");
        assertTrue(controller.isValid());
    }

    @Test
    void durationFilterPanelChecksOnlyEnabledThresholds() {
        DurationFilterOptionsPanelController controller = new DurationFilterOptionsPanelController();
        controller.update();
        Container panel = (Container) controller.getComponent(Lookup.EMPTY);
        JTextField absolute = find(panel, JTextField.class, new ArrayList<>()).stream()
                .filter(f -> f.getText().equals("1")).findFirst().orElseThrow();
        // -3 is accepted while the absolute filter's checkbox is off. Turning it on with doClick
        // makes the same text fail, and 250 then passes.
        absolute.setText("-3");
        assertTrue(controller.isValid(), "a disabled filter is valid whatever it holds");
        JCheckBox enable = find(panel, JCheckBox.class, new ArrayList<>()).stream()
                .filter(b -> b.getText().startsWith("Absolute")).findFirst().orElseThrow();
        enable.doClick();
        assertFalse(controller.isValid());
        absolute.setText("250");
        assertTrue(controller.isValid());
    }

    @Test
    void durationFilterPanelShowsAStoredPercentageUnchanged() throws Exception {
        DurationFilterOptionsPanelController controller = new DurationFilterOptionsPanelController();
        controller.update();
        Container panel = (Container) controller.getComponent(Lookup.EMPTY);
        find(panel, JCheckBox.class, new ArrayList<>()).stream()
                .filter(b -> b.getText().startsWith("Relative")).findFirst().orElseThrow().doClick();
        JTextField relative = find(panel, JTextField.class, new ArrayList<>()).stream()
                .filter(f -> f.getText().equals("5")).findFirst().orElseThrow();
        relative.setText("29");
        controller.applyChanges();
        // applyChanges only queues the store on the event thread. This empty invokeAndWait returns
        // after the store has run, so the following update reloads the stored value.
        SwingUtilities.invokeAndWait(() -> { });
        controller.update();
        // 29 must come back exactly as typed after being stored and reloaded.
        assertEquals("29", relative.getText());
    }
}
