/*
 * Chooses which child of RICH/preferences the tester uses, by storing its name under "preferences"
 * in RICH/EC/TESTER, and shows that set's ch0 to ch7 in a two-column table whose value cells write
 * straight back into the set. The combo is refilled at construction and whenever the panel becomes
 * visible, with its listener detached meanwhile. The constructor also adds the import and export
 * items to the given menu bar.
 */
package cbsw.lhcb;

import cbsw.gui.GuiPreferences;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Picks the preference set under RICH/preferences that the tester's "Read preferences" loads, and
 * edits its channel settings ch0-ch7.
 */
public class JRichEcConfigurator extends JPanel {

  Preferences testerPrefs = Preferences.userRoot().node("RICH/EC/TESTER");
  Preferences sets = Preferences.userRoot().node("RICH/preferences");
  Preferences set;
  JComboBox<String> setCB = new JComboBox<String>();

  DefaultTableModel model = new DefaultTableModel(new String[] { "Key", "Value" }, 0) {
    // Only the value column edits.
    public boolean isCellEditable(int row, int column) {
      return column == 1;
    }

    public void setValueAt(Object value, int row, int column) {
      super.setValueAt(value, row, column);
      // Stored in the set last loaded by showSet, under the key in column 0 of the edited row.
      set.put((String) getValueAt(row, 0), (String) value);
    }
  };

  ActionListener setAL = new ActionListener() {
    public void actionPerformed(ActionEvent ev) {
      testerPrefs.put("preferences", (String) setCB.getSelectedItem());
      showSet();
    }
  };

  // The sets are listed again each time the frame shows, so that imported sets appear.
  HierarchyListener showHL = new HierarchyListener() {
    public void hierarchyChanged(HierarchyEvent ev) {
      // SHOWING_CHANGED comes on hide as well; isShowing limits the refresh to showing.
      if ((ev.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
        listSets();
      }
    }
  };

  public JRichEcConfigurator(JMenuBar menuBar) {
    super(new BorderLayout());
    add(setCB, BorderLayout.NORTH);
    add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
    listSets();
    addHierarchyListener(showHL);

    JMenu menu = new JMenu("Preferences");
    GuiPreferences.addMenuItems(menu);
    menuBar.add(menu);
  }

  void listSets() {
    // Clearing and refilling fire action events that would otherwise store a passing selection as
    // the tester's choice.
    setCB.removeActionListener(setAL);
    setCB.removeAllItems();
    try {
      for (String name : sets.childrenNames()) {
        setCB.addItem(name);
      }
    } catch (BackingStoreException e) {
      System.err.println("Warning: " + e.getMessage());
    }
    // "default" is used when nothing is stored; a name not in the list leaves the first added set
    // selected.
    setCB.setSelectedItem(testerPrefs.get("preferences", "default"));
    showSet();
    setCB.addActionListener(setAL);
  }

  void showSet() {
    model.setRowCount(0);
    // With no sets the table stays empty and set keeps its previous node.
    if (setCB.getSelectedItem() == null) {
      return;
    }
    set = sets.node((String) setCB.getSelectedItem());
    for (int i = 0; i < 8; i++) {
      // A channel with no stored value shows "0".
      model.addRow(new Object[] { "ch" + i, set.get("ch" + i, "0") });
    }
  }
}
