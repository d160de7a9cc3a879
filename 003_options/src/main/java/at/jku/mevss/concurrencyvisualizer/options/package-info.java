/**
 * The options of the concurrency visualizer, under one category: Visualizer.
 */
@OptionsPanelController.ContainerRegistration(
        id = "Visualizer",
        categoryName = "#OptionsCategory_Name_Visualizer",
        iconBase = "at/jku/mevss/concurrencyvisualizer/options/visualizer.png",
        keywords = "#OptionsCategory_Keywords_Visualizer",
        keywordsCategory = "Visualizer")
package at.jku.mevss.concurrencyvisualizer.options;

import org.netbeans.spi.options.OptionsPanelController;
