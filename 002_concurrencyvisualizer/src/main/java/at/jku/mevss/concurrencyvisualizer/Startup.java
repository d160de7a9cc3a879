/*
 * When the main window is shown, runs OpenAction's shared instance once with a null event.
 */
package at.jku.mevss.concurrencyvisualizer;

import at.jku.mevss.concurrencyvisualizer.actions.OpenAction;
import org.openide.windows.OnShowing;

@OnShowing
public class Startup implements Runnable {
    @Override
    public void run() {
        OpenAction.getInstance().actionPerformed(null);
    }
}
