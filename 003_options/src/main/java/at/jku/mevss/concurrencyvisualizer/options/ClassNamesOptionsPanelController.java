/*
 * Wires the class-names page into the Visualizer options category. The shared base class makes the
 * panel once through createPanel, then routes update, apply and validity checks to the panel's own
 * load, store and valid methods.
 */
package at.jku.mevss.concurrencyvisualizer.options;

import org.netbeans.spi.options.OptionsPanelController;

/**
 * Controller of the ClassNamesPanel, one page of the Visualizer options category.
 */
@OptionsPanelController.SubRegistration(
        location = "Visualizer",
        displayName = "#AdvancedOption_DisplayName_ClassNames",
        keywords = "#AdvancedOption_Keywords_ClassNames",
        keywordsCategory = "Visualizer/ClassNames")
public final class ClassNamesOptionsPanelController extends VisualizerOptionsPanelController<ClassNamesPanel> {

    @Override
    protected ClassNamesPanel createPanel() {
        // The panel is handed this controller, so its edits can reach changed(), which marks the
        // page dirty.
        return new ClassNamesPanel(this);
    }

    @Override
    protected void load(ClassNamesPanel panel) {
        panel.load();
    }

    @Override
    protected void store(ClassNamesPanel panel) {
        panel.store();
    }

    @Override
    protected boolean valid(ClassNamesPanel panel) {
        return panel.valid();
    }
}
