/*
 * Loads register table definitions from a classpath resource named after the panel, binds them to
 * a board connection and redraws them from the board once a second with a Swing Timer. The panel's
 * preferences node sits under JChimaera2Depp/name, and its menu carries JniAdeptDepp's own items.
 */
package cbsw.lhcb;

import cbsw.gui.GuiJPanel;
import cbsw.instrument.adept.DeppTables;
import cbsw.instrument.adept.JniAdeptDepp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JMenu;
import javax.swing.Timer;
import javax.xml.bind.JAXB;

/**
 * Status and configuration register tables of a board, read from the resource name + ".xml" and
 * refreshed every second.
 */
public class JChimaera2Depp extends GuiJPanel {

  DeppTables tables;
  Timer timer;

  ActionListener updateAL = new ActionListener() {
    public void actionPerformed(ActionEvent ev) {
      tables.update();
    }
  };

  public JChimaera2Depp(JniAdeptDepp depp, String name) {
    super(Preferences.userNodeForPackage(JChimaera2Depp.class).node("JChimaera2Depp").node(name), name);
    // Resolved relative to the cbsw/lhcb package, so name must match an XML file there.
    tables = JAXB.unmarshal(JChimaera2Depp.class.getResource(name + ".xml"), DeppTables.class);
    // init binds the board and has to come before makePanel.
    tables.init(depp);
    add(tables.makePanel());
    // The Swing Timer fires on the event thread, so update can touch the table models directly.
    timer = new Timer(1000, updateAL);
    timer.start();
  }

  public JMenu makeMainMenu(String label) {
    JMenu menu = new JMenu(label);
    JniAdeptDepp.addMenuItems(menu);
    return menu;
  }
}
