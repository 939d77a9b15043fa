/*
 * Paints a rows by cols grid of filled cells, each cellWidth by cellHeight with a gray outline;
 * setColor either floods all cells or overlays a matrix in which null entries keep the old colour,
 * and both forms repaint.
 */
package cbsw.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Arrays;

import javax.swing.JComponent;

/**
 * A grid of rows x cols cells, each painted in its own colour.
 */
public class ColorArray extends JComponent {

  /**
   * Indexed [row][col]; the row sets the y offset, the column the x offset.
   */
  Color[][] colors;
  int cellWidth, cellHeight;

  public ColorArray(Component parent, int rows, int cols, int cellWidth, int cellHeight) {
    colors = new Color[rows][cols];
    this.cellWidth = cellWidth;
    this.cellHeight = cellHeight;
    // For example 16 rows by 8 columns of 16-pixel cells give 128 by 256 pixels.
    setPreferredSize(new Dimension(cols * cellWidth, rows * cellHeight));
    // Cells start in the parent's background; parent must not be null.
    setColor(parent.getBackground());
  }

  public void setColor(Color color) {
    for (Color[] row : colors) {
      Arrays.fill(row, color);
    }
    repaint();
  }

  /**
   * Only the cells that are not null take their new colour.
   */
  public void setColor(Color[][] c) {
    // Bounds come from colors, so c must be at least as large in both dimensions.
    for (int i = 0; i < colors.length; i++) {
      for (int j = 0; j < colors[i].length; j++) {
        if (c[i][j] != null) {
          colors[i][j] = c[i][j];
        }
      }
    }
    repaint();
  }

  protected void paintComponent(Graphics g) {
    for (int i = 0; i < colors.length; i++) {
      for (int j = 0; j < colors[i].length; j++) {
        g.setColor(colors[i][j]);
        g.fillRect(j * cellWidth, i * cellHeight, cellWidth, cellHeight);
        g.setColor(Color.gray);
        // drawRect spans width + 1 pixels, so the minus one keeps the outline inside the cell.
        g.drawRect(j * cellWidth, i * cellHeight, cellWidth - 1, cellHeight - 1);
      }
    }
  }
}
