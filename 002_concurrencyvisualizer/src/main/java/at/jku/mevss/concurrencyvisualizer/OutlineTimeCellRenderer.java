/*
 * Renders OutlineTime cells of an outline table as a progress bar that shows the time as a share
 * of a fixed total, with the percentage and the formatted time as text; any other value gets the
 * default outline rendering. One bar instance is reused for every cell, so each call sets all of
 * its properties anew.
 */
package at.jku.mevss.concurrencyvisualizer;

import at.jku.mevss.concurrencyvisualizer.shared.TimeStringUtil;
import at.jku.mevss.concurrencyvisualizer.util.DisplayUtil;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.plaf.basic.BasicProgressBarUI;

import org.netbeans.swing.outline.DefaultOutlineCellRenderer;

public class OutlineTimeCellRenderer extends DefaultOutlineCellRenderer {

    /**
     * Bar resolution: a fraction maps onto 0..10,000, so the fill moves in steps of 0.01%.
     */
    private static final int PROGRESS_BAR_MAX_VALUE = 10_000;

    private final JProgressBar bar;
    private final long totalNanos;

    public OutlineTimeCellRenderer(long totalNanos) {
        this.bar = new JProgressBar(0, PROGRESS_BAR_MAX_VALUE);
        this.bar.setStringPainted(true);
        this.totalNanos = totalNanos;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if(!(value instanceof OutlineTime))
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        OutlineTime ot = (OutlineTime)value;
        // E.g. a totalNanos of 2,000,000 and a cell of 500,000 ns give 0.25, a bar value of 2,500
        // and the text "25.00% (time)", where the time comes from TimeStringUtil.
        double barFraction = (double)ot.getNanos()/totalNanos;
        String time = TimeStringUtil.asString(ot.getNanos());
        // The filled part uses the cell color forced to full opacity, while the unfilled part uses
        // the color with its own alpha.
        bar.setForeground(DisplayUtil.copyColorExceptAlpha(ot.getColor(), 0xFF));
        bar.setBackground(ot.getColor());
        bar.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        // Black selection colors keep the painted text black over both the filled and the unfilled
        // part of the bar.
        bar.setUI(new BasicProgressBarUI() {
            @Override
            protected Color getSelectionBackground() {return Color.BLACK;}
            @Override
            protected Color getSelectionForeground() {return Color.BLACK;}
        });
        bar.setValue((int)(barFraction*PROGRESS_BAR_MAX_VALUE));
        bar.setString(String.format("%.2f%% (%s)",100.0*barFraction,time));
        return bar;
    }
}
