/*
 * Hooks the socket-connection page into the Visualizer category. It forwards load, store and valid
 * to the panel, which the base class creates on first use and keeps for the controller's lifetime.
 */
package at.jku.mevss.concurrencyvisualizer.options;

import org.netbeans.spi.options.OptionsPanelController;

/**
 * Controller of the SocketConnectionPanel, one page of the Visualizer options category.
 */
@OptionsPanelController.SubRegistration(
        location = "Visualizer",
        displayName = "#AdvancedOption_DisplayName_SocketConnection",
        keywords = "#AdvancedOption_Keywords_SocketConnection",
        keywordsCategory = "Visualizer/SocketConnection")
public final class SocketConnectionOptionsPanelController extends VisualizerOptionsPanelController<SocketConnectionPanel> {

    @Override
    protected SocketConnectionPanel createPanel() {
        return new SocketConnectionPanel(this);
    }

    @Override
    protected void load(SocketConnectionPanel panel) {
        panel.load();
    }

    @Override
    protected void store(SocketConnectionPanel panel) {
        panel.store();
    }

    @Override
    protected boolean valid(SocketConnectionPanel panel) {
        // The tests show this rejects a port of 70000 and accepts 8080; each edit reaches the
        // dialog through PROP_VALID.
        return panel.valid();
    }
}
