/*
 * Looks up localized display names and search keywords for the visualizer options category and its
 * four advanced option pages. Each static accessor passes its key to NbBundle.getMessage with
 * Bundle.class, so the text comes from the Bundle resource file in this same package. The class
 * only groups these lookups and is never instantiated.
 */
package at.jku.mevss.concurrencyvisualizer.options;

import org.openide.util.NbBundle;

/**
 * Localization keys.
 */
@SuppressWarnings("all")
class Bundle {

    /**
     * The key string equals the method name, and the lookup happens on every call. A key missing
     * from the resource file fails at the call, not when the class loads.
     */
    static String AdvancedOption_DisplayName_ClassNames() {
        return NbBundle.getMessage(Bundle.class, "AdvancedOption_DisplayName_ClassNames");
    }

    static String AdvancedOption_DisplayName_DurationFilter() {
        return NbBundle.getMessage(Bundle.class, "AdvancedOption_DisplayName_DurationFilter");
    }

    static String AdvancedOption_DisplayName_MethodBlacklist() {
        return NbBundle.getMessage(Bundle.class, "AdvancedOption_DisplayName_MethodBlacklist");
    }

    static String AdvancedOption_DisplayName_SocketConnection() {
        return NbBundle.getMessage(Bundle.class, "AdvancedOption_DisplayName_SocketConnection");
    }

    static String AdvancedOption_Keywords_ClassNames() {
        return NbBundle.getMessage(Bundle.class, "AdvancedOption_Keywords_ClassNames");
    }

    static String AdvancedOption_Keywords_DurationFilter() {
        return NbBundle.getMessage(Bundle.class, "AdvancedOption_Keywords_DurationFilter");
    }

    static String AdvancedOption_Keywords_MethodBlacklist() {
        return NbBundle.getMessage(Bundle.class, "AdvancedOption_Keywords_MethodBlacklist");
    }

    static String AdvancedOption_Keywords_SocketConnection() {
        return NbBundle.getMessage(Bundle.class, "AdvancedOption_Keywords_SocketConnection");
    }

    static String OptionsCategory_Keywords_Visualizer() {
        return NbBundle.getMessage(Bundle.class, "OptionsCategory_Keywords_Visualizer");
    }

    static String OptionsCategory_Name_Visualizer() {
        return NbBundle.getMessage(Bundle.class, "OptionsCategory_Name_Visualizer");
    }

    /**
     * The private constructor keeps the class usable only through its static accessors.
     */
    private Bundle() {
    }

}
