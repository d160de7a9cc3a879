/*
 * Menu action that asks the user for a HOSTNAME:PORT string and opens a main view connected to
 * that socket. The dialog is prefilled from the module's stored default hostname and port. The two
 * helpers split the entered text at its last colon, and fall back to the stored default port when
 * the port part is missing, unparsable or outside 0..65535.
 */
package at.jku.mevss.concurrencyvisualizer.actions;

import at.jku.mevss.concurrencyvisualizer.MainViewTopComponent;
import at.jku.mevss.concurrencyvisualizer.options.SocketConnectionPanel;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionRegistration;
import org.openide.util.NbPreferences;
import org.openide.windows.WindowManager;

/**
 * Action for opening a socket connection.
 */
@ActionID(category = "File", id = "at.jku.mevss.concurrencyvisualizer.actions.OpenSocketAction")
@ActionRegistration(displayName = "#CTL_OpenSocketAction")
@ActionReference(path = "Menu/File", position = 20)
public final class OpenSocketAction implements ActionListener {
    /**
     * Reads the preference node of the module holding SocketConnectionPanel, using that class's
     * key and default constants.
     */
    private final Preferences options = NbPreferences.forModule(SocketConnectionPanel.class);

    @Override
    public void actionPerformed(ActionEvent e) {
        String defaultHostname = options.get(SocketConnectionPanel.DEFAULT_HOSTNAME_PREF, SocketConnectionPanel.DEFAULT_HOSTNAME_DEFAULT);
        int defaultPort = options.getInt(SocketConnectionPanel.DEFAULT_PORT_PREF, SocketConnectionPanel.DEFAULT_PORT_DEFAULT);

        Frame parentComponent = WindowManager.getDefault().getMainWindow();
        String hostnameAndPort = (String) JOptionPane.showInputDialog(parentComponent, "Enter socket hostname and port ('HOSTNAME:PORT'):", "Open Socket",
                JOptionPane.PLAIN_MESSAGE, new ImageIcon(), null, defaultHostname + ":" + defaultPort);
        // A cancelled dialog returns null and an empty entry is ignored, so neither case opens a
        // view.
        if (hostnameAndPort != null && !hostnameAndPort.isEmpty()) {
            MainViewTopComponent m = new MainViewTopComponent(getHostname(hostnameAndPort), getPort(hostnameAndPort));
            m.open();
            m.requestActive();
        }
    }

    private String getHostname(String output) {
        if (output == null) { return options.get(SocketConnectionPanel.DEFAULT_HOSTNAME_PREF, SocketConnectionPanel.DEFAULT_HOSTNAME_DEFAULT); }
        // Splitting at the last colon keeps any earlier colons in the hostname; e.g.
        // "localhost:8080" yields "localhost", and text without a colon is taken whole.
        int portDelimiter = output.lastIndexOf(':');
        if (portDelimiter == -1) { return output; } // Hostname only
        return output.substring(0, portDelimiter);
    }

    private int getPort(String output) {
        int defaultPort = options.getInt(SocketConnectionPanel.DEFAULT_PORT_PREF, SocketConnectionPanel.DEFAULT_PORT_DEFAULT);
        if (output == null) { return defaultPort; }
        int portDelimiter = output.lastIndexOf(':');
        if (portDelimiter != -1) {
            try {
                int port = Integer.parseInt(output.substring(portDelimiter + 1));
                // 0xFFFF is 65535, the largest TCP port; e.g. "host:70000" parses but returns the
                // default port.
                if (port < 0 || port > 0xFFFF) {
                    return defaultPort;
                } else {
                    return port;
                }
            } catch (NumberFormatException e) {
                return defaultPort;
            }
        } else {
            return defaultPort;
        }
    }

}
