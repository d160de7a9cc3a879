/*
 * Registers the duration-filter page under Visualizer and leaves the lifecycle to the base class.
 * That class calls load on update, runs store later on the event thread on apply, and calls valid
 * whenever the dialog checks the page.
 */
package at.jku.mevss.concurrencyvisualizer.options;

import org.netbeans.spi.options.OptionsPanelController;

/**
 * Controller of the DurationFilterPanel, one page of the Visualizer options category.
 */
@OptionsPanelController.SubRegistration(
        location = "Visualizer",
        displayName = "#AdvancedOption_DisplayName_DurationFilter",
        keywords = "#AdvancedOption_Keywords_DurationFilter",
        keywordsCategory = "Visualizer/DurationFilter")
public final class DurationFilterOptionsPanelController extends VisualizerOptionsPanelController<DurationFilterPanel> {

    @Override
    protected DurationFilterPanel createPanel() {
        return new DurationFilterPanel(this);
    }

    @Override
    protected void load(DurationFilterPanel panel) {
        panel.load();
    }

    @Override
    protected void store(DurationFilterPanel panel) {
        panel.store();
    }

    @Override
    protected boolean valid(DurationFilterPanel panel) {
        // Validity is wholly the panel's decision; the tests show it ignores thresholds whose
        // checkbox is off.
        return panel.valid();
    }
}
