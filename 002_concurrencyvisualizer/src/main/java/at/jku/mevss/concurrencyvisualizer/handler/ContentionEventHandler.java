/*
 * Callback interface for consumers of a lock-contention trace event stream, with one method per
 * event kind plus end() to signal that the stream is over; the visualizing implementation
 * processes its buffered contentions only in end().
 */
package at.jku.mevss.concurrencyvisualizer.handler;

import at.jku.mevss.lockcontention.data.output.events.ContentionEvent;
import at.jku.mevss.lockcontention.data.output.events.MainThreadStartEvent;
import at.jku.mevss.lockcontention.data.output.events.MarkerEvent;
import at.jku.mevss.lockcontention.data.output.events.NewMonitorEvent;
import at.jku.mevss.lockcontention.data.output.events.NewStackEvent;
import at.jku.mevss.lockcontention.data.output.events.ThreadStartEvent;

public interface ContentionEventHandler {
    void contention(ContentionEvent e);
    void threadStart(ThreadStartEvent e);
    void mainThreadStart(MainThreadStartEvent e);
    void newMonitor(NewMonitorEvent e);
    void newStack(NewStackEvent e);
    void marker(MarkerEvent e);
    void end();
}
