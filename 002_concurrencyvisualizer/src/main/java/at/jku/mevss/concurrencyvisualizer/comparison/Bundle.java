/*
 * Looks up the texts for the comparison action and its window by key, through NetBeans' NbBundle
 * for this package.
 */
package at.jku.mevss.concurrencyvisualizer.comparison;

import org.openide.util.NbBundle;

class Bundle {
    static String CTL_ComparisonAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_ComparisonAction");
    }
    static String CTL_ComparisonTopComponent() {
        return NbBundle.getMessage(Bundle.class, "CTL_ComparisonTopComponent");
    }
    private Bundle() {}
}
