/*
 * Action listener that JEcTester passes to its device selector; each selection writes the chosen
 * item, as a string, into the tester's preferences under hardwareId.
 */
package cbsw.lhcb;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

class HardwareIdSelectionListener implements ActionListener {
  final JEcTester tester;
  
  HardwareIdSelectionListener(JEcTester tester) {
    this.tester = tester;
  }
  
  public void actionPerformed(ActionEvent ev)  {
    JComboBox cb = (JComboBox)ev.getSource();
    tester.prefs.put("hardwareId", (String)cb.getSelectedItem());
  }
}
