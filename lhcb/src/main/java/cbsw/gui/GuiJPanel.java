package cbsw.gui;

import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

/**
 * A panel with its own preferences node. makeFrame puts it in a frame with a menu bar.
 */
public class GuiJPanel extends JPanel {

  public Preferences prefs;
  JMenuBar menuBar;

  public GuiJPanel(Preferences prefs, String name) {
    this.prefs = prefs;
    setName(name);
  }

  public JFrame makeFrame(String title) {
    JFrame frame = new JFrame(title);
    menuBar = new JMenuBar();
    frame.setJMenuBar(menuBar);
    frame.add(this);
    return frame;
  }

  public JMenuBar getMenuBar() {
    return menuBar;
  }
}
