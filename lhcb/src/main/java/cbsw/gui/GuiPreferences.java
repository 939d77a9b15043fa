/*
 * Builds two menu items that move the whole user preferences tree through an XML file picked in a
 * file chooser: export writes the subtree of Preferences.userRoot(), import reads a file back into
 * the preferences. The listeners are static and shared by every menu passed to addMenuItems; I/O
 * and format failures are printed as warnings rather than thrown.
 */
package cbsw.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Menu items that import or export the whole user preferences tree as an XML file.
 */
public class GuiPreferences {

  static JFileChooser makeChooser() {
    // Starts in the working directory; the filter only narrows the listing and adds no .xml suffix
    // to a typed name.
    JFileChooser chooser = new JFileChooser(".");
    chooser.setFileFilter(new FileNameExtensionFilter("Preferences (XML)", "xml"));
    return chooser;
  }

  static ActionListener importAL = new ActionListener() {
    public void actionPerformed(ActionEvent ev) {
      JFileChooser chooser = makeChooser();
      // Cancel or a dialog error leaves the preferences untouched.
      if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
        return;
      }
      try (InputStream is = new FileInputStream(chooser.getSelectedFile())) {
        // The XML itself says whether it fills the user or the system tree.
        Preferences.importPreferences(is);
      } catch (Exception e) {
        System.err.println("Warning: importing preferences: " + e.getMessage());
      }
    }
  };

  static ActionListener exportAL = new ActionListener() {
    public void actionPerformed(ActionEvent ev) {
      JFileChooser chooser = makeChooser();
      if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
        return;
      }
      try (OutputStream os = new FileOutputStream(chooser.getSelectedFile())) {
        // Exports every user node, not only this program's.
        Preferences.userRoot().exportSubtree(os);
      } catch (Exception e) {
        System.err.println("Warning: exporting preferences: " + e.getMessage());
      }
    }
  };

  public static void addMenuItems(JMenu menu) {
    JMenuItem item;
    item = new JMenuItem("Import preferences...");
    item.addActionListener(importAL);
    menu.add(item);
    item = new JMenuItem("Export preferences...");
    item.addActionListener(exportAL);
    menu.add(item);
  }
}
