/*
 * Menu action that asks for input files and opens one main view per chosen file. The platform
 * obtains it through the annotated static factory, which creates one shared instance on the first
 * call and returns that same instance afterwards.
 */
package at.jku.mevss.concurrencyvisualizer.actions;

import at.jku.mevss.concurrencyvisualizer.MainViewTopComponent;
import at.jku.mevss.concurrencyvisualizer.util.InputFileUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionRegistration;

/**
 * Action for opening local input files.
 */
public class OpenAction implements ActionListener {
    private static OpenAction mostRecentInstance = null;

    /**
     * Registers the factory rather than the class as the File menu entry; its label comes from the
     * CTL_OpenAction bundle key.
     */
    @ActionID(category = "File", id = "at.jku.mevss.concurrencyvisualizer.actions.OpenAction")
    @ActionRegistration(displayName = "#CTL_OpenAction")
    @ActionReference(path = "Menu/File", position = 10)
    public static OpenAction getInstance() {
        if (mostRecentInstance == null) {
            mostRecentInstance = new OpenAction();
        }
        return mostRecentInstance;
    }

    private OpenAction() {
        if (mostRecentInstance != null) {
            mostRecentInstance = this;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        File[] files = InputFileUtil.getInputFiles();
        for (File f : files) {
            MainViewTopComponent m = new MainViewTopComponent(f);
            // Opening and then activating each view in loop order leaves the last file's view
            // active.
            m.open();
            m.requestActive();
        }
    }
}
