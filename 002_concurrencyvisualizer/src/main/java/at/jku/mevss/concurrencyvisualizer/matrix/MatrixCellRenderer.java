/*
 * Paints each value cell as a solid colour with no text, running from green through yellow to red
 * as the value goes from 0 to 1, white when null, and with a thick black border when selected.
 */
package at.jku.mevss.concurrencyvisualizer.matrix;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class MatrixCellRenderer extends DefaultTableCellRenderer {

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    setText("");
    setBackground(value == null ? Color.WHITE : calculateColorBasedOn((double) value));
    setBorder(isSelected ? BorderFactory.createLineBorder(Color.BLACK, 3) : null);
    return this;
  }

  private Color calculateColorBasedOn(double value) {
    assert value >= 0 && value <= 1;
    // Below 0.5 red rises and green stays full, so 0.25 gives (127,255,0). From 0.5 green falls,
    // so 0.5 is yellow, 0.75 gives (255,128,0) and 1 gives red.
    if (value < 0.5) {
      int r = (int) (255 * value * 2.0);
      return new Color(r, 255, 0);
    } else {
      int g = 255 - (int) (255 * (value - 0.5) * 2.0);
      return new Color(255, g, 0);
    }
  }
}
