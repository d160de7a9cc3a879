/*
 * Returns the localized main view title, read by NbBundle from this package's resource bundle.
 */
package at.jku.mevss.concurrencyvisualizer;

import org.openide.util.NbBundle;

class Bundle {
    static String CTL_MainViewTopComponent() {
        return NbBundle.getMessage(Bundle.class, "CTL_MainViewTopComponent");
    }
    private Bundle() {
    }
}
