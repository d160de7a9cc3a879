/*
 * Shows a read-only heat-map table in which column 0 holds row names and every other column holds
 * numeric values drawn by MatrixCellRenderer, with rotated column headers and bold header and
 * row-name text for the selected cell. The sums passed in are stored in arrays indexed by model
 * row or model column. The getters convert view indexes to model indexes before looking up a sum,
 * and moveRow keeps rowSums aligned when model rows are reordered. Tooltips come from the header
 * override, which gives the column name, and from prepareRenderer, which gives the value as a
 * percent plus its column and row names.
 */
package at.jku.mevss.concurrencyvisualizer.matrix;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

public class Matrix extends JTable {

  private final double[] colSums;
  private final double[] rowSums;
  private final String[] colNames;
  private final DefaultTableModel model;

  public Matrix(Object[][] data, double[] colSums, double[] rowSums, String[] colNames, int colHeaderHeight, int rowHeaderWidth) {
    this.colSums = colSums;
    this.rowSums = rowSums;
    this.colNames = colNames;
    // First column holds the row names, all other columns hold the values
    model = new DefaultTableModel(data, colNames) {
      @Override
      public Class<?> getColumnClass(int columnIndex) {
        // Reporting Double for the value columns is what makes the Double default renderer set
        // below apply MatrixCellRenderer to them, while column 0 stays a String column.
        return columnIndex == 0 ? String.class : Double.class;
      }
    };
    setModel(model);
    setAutoResizeMode(AUTO_RESIZE_OFF);
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Single row selection combined with column selection means a click selects one row and one
    // column, so one cell.
    getColumnModel().setColumnSelectionAllowed(true);
    setDefaultRenderer(Double.class, new MatrixCellRenderer());
    // The header is repainted on each column selection change so the bold header label follows the
    // selected column.
    getColumnModel().getSelectionModel().addListSelectionListener(l -> getTableHeader().repaint());

    TableCellRenderer headerRenderer = getTableHeader().getDefaultRenderer();
    getTableHeader().setDefaultRenderer((table, value, isSelected, hasFocus, row, column) -> {
      // The look-and-feel header renderer is used only to obtain the label text, which is then
      // drawn as a RotatedLabel of colHeaderHeight.
      JLabel label = (JLabel) headerRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      RotatedLabel rotatedLabel = new RotatedLabel(label.getText(), colHeaderHeight);
      if (column == getSelectedColumn()) {
        rotatedLabel.setFont(getFont().deriveFont(Font.BOLD));
      }
      rotatedLabel.setOpaque(true);
      return rotatedLabel;
    });
    tableHeader.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

    getColumnModel().getColumn(0).setCellRenderer((table, value, isSelected, hasFocus, row, column) -> {
      // The row name is read through the view row and cast to String, so column 0 must hold
      // Strings.
      JLabel label = new JLabel((String) getValueAt(row, column));
      label.setHorizontalAlignment(SwingConstants.RIGHT);
      if (row == getSelectedRow()) {
        label.setFont(getFont().deriveFont(Font.BOLD));
      }
      label.setOpaque(true);
      return label;
    });
    // Setting min, max and preferred to the same value pins the row-name column at rowHeaderWidth.
    getColumnModel().getColumn(0).setMinWidth(rowHeaderWidth);
    getColumnModel().getColumn(0).setMaxWidth(rowHeaderWidth);
    getColumnModel().getColumn(0).setPreferredWidth(rowHeaderWidth);
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    return false;
  }

  public void setColumnWidth(int colWidth) {
    // Starts at view index 1 so the row-name column keeps its own width.
    for (int i = 1; i < getColumnModel().getColumnCount(); i++) {
      getColumnModel().getColumn(i).setMinWidth(colWidth);
      getColumnModel().getColumn(i).setMaxWidth(colWidth);
      getColumnModel().getColumn(i).setPreferredWidth(colWidth);
    }
  }

  public void moveRow(int src, int dest) {
    // Moves the single model row src to dest, and its sum in rowSums with it.
    model.moveRow(src, src, dest);
    // The rowSums array follows model order, so it is shifted the same way
    // DefaultTableModel.moveRow shifts rows. For example, with src=1, dest=3 and [a,b,c,d], the
    // copy gives [a,c,d,d], and storing b at index 3 gives [a,c,d,b].
    double sum = rowSums[src];
    if (src < dest) {
      System.arraycopy(rowSums, src + 1, rowSums, src, dest - src);
    } else {
      System.arraycopy(rowSums, dest, rowSums, dest + 1, src - dest);
    }
    rowSums[dest] = sum;
  }

  /**
   * @return all data of the specified row. Not including the first column
   */
  public double[] getRowData(int row) {
    // The counter i counts only value columns, so the name column is skipped wherever it sits in
    // the view, and null cells become 0.
    int i = 0;
    double[] rowDouble = new double[getColumnCount() - 1];
    for (int col = 0; col < getColumnCount(); col++) {
      int modelColumn = columnModel.getColumn(col).getModelIndex();
      if (modelColumn != 0) {
        Object objValue = getValueAt(row, col);
        double doubleValue = objValue == null ? 0 : (Double) objValue;
        rowDouble[i] = doubleValue;
        i++;
      }
    }
    return rowDouble;
  }

  /**
   * Get Row Sum for original model
   */
  public double getRowSum(int row) {
    // The view row is converted to a model row because rowSums is indexed in model order.
    int modelRow = convertRowIndexToModel(row);
    return rowSums[modelRow];
  }

  /**
   * @return all data of the specified column
   */
  public double[] getColumnData(int col) {
    int modelColumn = columnModel.getColumn(col).getModelIndex();
    // For the name column the method returns an all-zero array with one entry per row.
    if (modelColumn == 0) {
      return new double[getRowCount()];
    }
    double[] colDouble = new double[getRowCount()];
    for (int row = 0; row < getRowCount(); row++) {
      Object objValue = getValueAt(row, col);
      double doubleValue = objValue == null ? 0 : (Double) objValue;
      colDouble[row] = doubleValue;
    }
    return colDouble;
  }

  /**
   * Get Column Sum for original model
   */
  public double getColumnSum(int col) {
    // The colSums array is indexed by model column, so index 0 belongs to the name column.
    int modelColumn = convertColumnIndexToModel(col);
    return colSums[modelColumn];
  }

  @Override
  public void setShowGrid(boolean showGrid) {
    super.setShowGrid(showGrid);
    if (showGrid) {
      // The 1-pixel gap leaves room for grid lines to be drawn between cells.
      setIntercellSpacing(new Dimension(1, 1));
    } else {
      setIntercellSpacing(new Dimension(0, 0));
    }
  }

  @Override
  protected JTableHeader createDefaultTableHeader() {
    return new JTableHeader(columnModel) {
      @Override
      public String getToolTipText(MouseEvent e) {
        Point p = e.getPoint();
        // The index is -1 when the pointer is past the last column, and then no tooltip is shown.
        int index = columnModel.getColumnIndexAtX(p.x);
        if (index != -1) {
          int modelColumn = columnModel.getColumn(index).getModelIndex();
          assert modelColumn == convertColumnIndexToModel(index);
          // Value columns show their full name, which may not fit in the rotated header.
          if (modelColumn != 0) {
            return colNames[modelColumn];
          }
        }
        return null;
      }
    };
  }

  @Override
  public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
    Component c = super.prepareRenderer(renderer, row, column);
    if (c instanceof JComponent) {
      int modelColumn = columnModel.getColumn(column).getModelIndex();
      assert modelColumn == convertColumnIndexToModel(column);
      if (modelColumn == 0) {
        ((JComponent) c).setToolTipText((String) getValueAt(row, column));
      } else {
        StringBuilder s = new StringBuilder();
        s.append("<html>");

        // Values are shown as percentages with two decimals, so 0.1234 becomes "12.34%", and a
        // null value shows "0%".
        if (getValueAt(row, column) == null)
          s.append("0");
        else
          s.append(String.format("%.2f", ((Double) getValueAt(row, column)) * 100));
        s.append("%");
        s.append("<br>Column: ").append(columnModel.getColumn(column).getHeaderValue());
        // The row name is read from model column 0 at the given row index.
        s.append("<br>Row: ").append(dataModel.getValueAt(row, 0));
        s.append("</html>");
        ((JComponent) c).setToolTipText(s.toString());
      }
    }
    return c;
  }
}
