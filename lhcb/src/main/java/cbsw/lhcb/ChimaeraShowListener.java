/*
 * Swing action listener that makes the tester's register frame, chimaera2JF, visible whenever it
 * fires.
 */
package cbsw.lhcb;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChimaeraShowListener implements ActionListener {
  final JEcTester tester;
  
  ChimaeraShowListener(JEcTester tester) {
    this.tester = tester;
  }
  
  public void actionPerformed(ActionEvent ev) {
    tester.chimaera2JF.setVisible(true);
  }
}
