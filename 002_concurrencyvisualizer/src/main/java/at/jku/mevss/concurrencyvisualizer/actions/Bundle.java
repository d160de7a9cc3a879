/*
 * Looks up localized display strings for the actions package through NbBundle, each keyed by its
 * accessor's name.
 */
package at.jku.mevss.concurrencyvisualizer.actions;

import org.openide.util.NbBundle;

class Bundle {
    static String CTL_OpenAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_OpenAction");
    }

    static String CTL_OpenSocketAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_OpenSocketAction");
    }

    private Bundle() {
    }
}
