/*
 * Shows a frame while a background SwingWorker binds a server socket to the given hostname and
 * port and waits for one client to connect. When the worker finishes, its done method runs on the
 * event dispatch thread. It stores the accepted channel or reports the error, calls every
 * registered listener with a null event, and disposes the frame. If the frame is closed early, by
 * Escape or by the close button, the worker is cancelled with interruption and getSocketChannel
 * then yields null. The listener list is read only in done, so listeners need to be registered
 * before done runs.
 */
package at.jku.mevss.concurrencyvisualizer;

import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 * Frame displaying an indefinite loading bar,
 * providing for a cancellation method, and auto-closing once a client connects.
 * Note that every connection established listener is called on
 * any event, whether a connection has been established or been cancelled;
 * check the status of {@link #getSocketChannel()}.
 */
public class SocketConnectionFrame extends JFrame {

    /**
     * Read and called only from done, in registration order; a listener added after done has run
     * is never called.
     */
    private final List<ActionListener> connectionEstablishedListeners = new ArrayList<>();
    private final SocketConnectionWorker worker;
    /**
     * Set only by done: it holds the accepted channel on success and is otherwise left at, or
     * reset to, null.
     */
    private SocketChannel socketChannel = null;

    // Variables declaration - do not modify                     
    private JLabel labelHostname;
    private JLabel labelHostnameInfo;
    private JLabel labelPort;
    private JLabel labelPortInfo;
    private JProgressBar progressBarConnectionSearch;
    // End of variables declaration                   
    
    /** Creates new form SocketConnectionFrame */
    public SocketConnectionFrame(String hostname, int port) {
        // Builds the labels first, so the setText calls below have components to fill.
        initComponents();
        labelHostname.setText(hostname);
        labelPort.setText(Integer.toString(port));
        worker = new SocketConnectionWorker(hostname, port);
        // Starts accepting before any listeners are added; done is queued to the event dispatch
        // thread, so listeners added in the same event-thread task as this constructor are in
        // place when it runs.
        worker.execute();
        // Escape disposes the frame, which fires windowClosed below and so cancels an accept that
        // is still waiting.
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if(e.getExtendedKeyCode() == KeyEvent.VK_ESCAPE) {
                    dispose();
                }
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // done also disposes the frame, but by then the worker is done, so this only
                // cancels when the user closed the frame while waiting; cancel(true) interrupts
                // the blocked accept.
                if(!SocketConnectionFrame.this.worker.isDone()) {
                    SocketConnectionFrame.this.worker.cancel(true);
                }
            }
        });
    }

    public void addConnectionEstablishedListener(ActionListener listener) {
        connectionEstablishedListeners.add(listener);
    }

    /**
     * 
     * @return {@code null} if connection was cancelled, the {@link SocketChannel} otherwise
     */
    public SocketChannel getSocketChannel() {
        return socketChannel;
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        progressBarConnectionSearch = new javax.swing.JProgressBar();
        labelHostnameInfo = new javax.swing.JLabel();
        labelPortInfo = new javax.swing.JLabel();
        labelHostname = new javax.swing.JLabel();
        labelPort = new javax.swing.JLabel();

        // DISPOSE_ON_CLOSE makes the close button dispose the frame, which fires windowClosed and
        // so the cancel logic in the constructor.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(org.openide.util.NbBundle.getMessage(SocketConnectionFrame.class, "SocketConnectionFrame.title")); // NOI18N
        setResizable(false);

        // Indeterminate, because there is no progress to measure while waiting for a client.
        progressBarConnectionSearch.setIndeterminate(true);
        progressBarConnectionSearch.setString(org.openide.util.NbBundle.getMessage(SocketConnectionFrame.class, "SocketConnectionFrame.progressBarConnectionSearch.string")); // NOI18N
        progressBarConnectionSearch.setStringPainted(true);

        org.openide.awt.Mnemonics.setLocalizedText(labelHostnameInfo, org.openide.util.NbBundle.getMessage(SocketConnectionFrame.class, "SocketConnectionFrame.labelHostnameInfo.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(labelPortInfo, org.openide.util.NbBundle.getMessage(SocketConnectionFrame.class, "SocketConnectionFrame.labelPortInfo.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(labelHostname, org.openide.util.NbBundle.getMessage(SocketConnectionFrame.class, "SocketConnectionFrame.labelHostname.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(labelPort, org.openide.util.NbBundle.getMessage(SocketConnectionFrame.class, "SocketConnectionFrame.labelPort.text")); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(progressBarConnectionSearch, javax.swing.GroupLayout.DEFAULT_SIZE, 276, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(labelHostnameInfo)
                            .addComponent(labelPortInfo))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(labelPort)
                            .addComponent(labelHostname))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(labelHostnameInfo)
                    .addComponent(labelHostname))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(labelPortInfo)
                    .addComponent(labelPort))
                .addGap(18, 18, 18)
                .addComponent(progressBarConnectionSearch, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Its result is the accepted client channel; it publishes no intermediate values.
     */
    private class SocketConnectionWorker extends SwingWorker<SocketChannel, Object> {
        
        private final String hostname;
        private final int port;

        public SocketConnectionWorker(String hostname, int port) {
            this.hostname = hostname;
            this.port = port;
        }
        
        @Override
        protected SocketChannel doInBackground() throws Exception {
            // try-with-resources closes the listening socket once accept returns or fails, so only
            // one client is accepted; the client channel that is returned stays open.
            try(ServerSocketChannel serverSocketChannel = ServerSocketChannel.open()) {
                // Throws UnresolvedAddressException for a hostname that cannot be resolved, and an
                // IOException such as a bind failure when the port is taken; both reach done.
                serverSocketChannel.bind(new InetSocketAddress(hostname, port));
                // Blocks until a client connects; ServerSocketChannel is interruptible, so
                // cancel(true) ends this wait.
                return serverSocketChannel.accept();
            }
        }

        @Override
        protected void done() {
            // Set only for a cancel or an interrupt, and decides whether finally closes a stored
            // channel.
            boolean cancelled = false;
            try {
                try {
                    // get rethrows a background failure wrapped in an ExecutionException, and a
                    // cancel as a CancellationException.
                    socketChannel = get();
                } catch (ExecutionException e) {
                    // Unwraps the cause so that the catch clauses below match the real exception
                    // type, e.g. the UnresolvedAddressException from bind.
                    throw e.getCause();
                }
            } catch (UnresolvedAddressException uae) {
                JOptionPane.showMessageDialog(SocketConnectionFrame.this, "The chosen hostname is not valid.", "Error: invalid address", JOptionPane.ERROR_MESSAGE);
            } catch (IOException ioe) {
                // A port in use or not bindable is told, not taken for a user cancel; listeners
                // still see null.
                JOptionPane.showMessageDialog(SocketConnectionFrame.this, "The socket could not be opened: " + ioe.getMessage(), "Error: unable to open socket", JOptionPane.ERROR_MESSAGE);
            } catch (CancellationException | InterruptedException ignored) {
                // A user cancel and an interrupted accept end up here, so listeners see null.
                cancelled = true;
            } catch (Throwable ex) {
                // Any other failure is rethrown unchecked, but only after finally has run, so
                // listeners are still called and the frame is still disposed.
                throw new RuntimeException(ex);
            } finally {
                // On a cancel, any channel already stored is closed and dropped, so listeners see
                // null rather than an open channel.
                if(cancelled && socketChannel != null) {
                    try {
                        socketChannel.close();
                    } catch (IOException ex) {
                        throw new RuntimeException(ex);
                    }
                    socketChannel = null;
                }
                // Runs for every outcome, errors included, and passes a null event, so listeners
                // have to check getSocketChannel for null.
                for(ActionListener l : SocketConnectionFrame.this.connectionEstablishedListeners) {
                    l.actionPerformed(null);
                }
                // The worker is done at this point, so the windowClosed handler does not try to
                // cancel it.
                SocketConnectionFrame.this.dispose();
            }
        }
    }
}
