/*
 * Connects the method-blacklist page to the Visualizer category. Each override forwards to the
 * panel, and the base class decides when they run: load on every update, and store deferred to the
 * event thread on apply.
 */
package at.jku.mevss.concurrencyvisualizer.options;

import org.netbeans.spi.options.OptionsPanelController;

/**
 * Controller of the MethodBlacklistPanel, one page of the Visualizer options category.
 */
@OptionsPanelController.SubRegistration(
        location = "Visualizer",
        displayName = "#AdvancedOption_DisplayName_MethodBlacklist",
        keywords = "#AdvancedOption_Keywords_MethodBlacklist",
        keywordsCategory = "Visualizer/MethodBlacklist")
public final class MethodBlacklistOptionsPanelController extends VisualizerOptionsPanelController<MethodBlacklistPanel> {

    @Override
    protected MethodBlacklistPanel createPanel() {
        // The base class calls this on its first getPanel and reuses the result afterwards.
        return new MethodBlacklistPanel(this);
    }

    @Override
    protected void load(MethodBlacklistPanel panel) {
        panel.load();
    }

    @Override
    protected void store(MethodBlacklistPanel panel) {
        panel.store();
    }

    @Override
    protected boolean valid(MethodBlacklistPanel panel) {
        return panel.valid();
    }
}
