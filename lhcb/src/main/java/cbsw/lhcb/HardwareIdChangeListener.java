/*
 * Action listener for a device combo box: each action stores the selected item, cast to a string,
 * under the key hardwareId in the tester's preference node.
 */
package cbsw.lhcb;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

class HardwareIdChangeListener implements ActionListener {
  final JEcTester tester;
  
  HardwareIdChangeListener(JEcTester tester) {
    this.tester = tester;
  }
  
  public void actionPerformed(ActionEvent ev)  {
    JComboBox cb = (JComboBox)ev.getSource();
    tester.prefs.put("hardwareId", (String)cb.getSelectedItem());
  }
}
