/*
 * Drives the tester GUI as main launches it: hardware preferences are imported, the hardware
 * dialog is answered with EC-A, and the JEcTester frame is located; tests then click buttons and
 * menu items and check the board, the CLARO state, the preferences tree and the colours painted in
 * the ColorArray grids. All tests share the one frame and tester made in start(), so board writes
 * and preference changes carry over between them. Dialogs are answered by background threads
 * watching for the next showing JDialog.
 */
package cbsw.lhcb;

import static org.junit.jupiter.api.Assertions.*;

import cbsw.gui.ColorArray;
import cbsw.instrument.adept.JniAdeptDepp;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs JEcTester as main starts it, on the board stand-in, under Xvfb.
 */
class JEcTesterTest {

  @TempDir
  static Path dir;
  static JFrame frame;
  static JEcTester tester;

  @BeforeAll
  static void start() throws Exception {
    for (String name : new String[] { "XilinxHardwarePrefs", "RICH-CLARO-BBv2", "RICH-CLARO-PD-ECH" }) {
      JniAdeptDepp.importHardware(new File("stubs/" + name + ".xml").toURI().toString());
    }
    // Armed before main so the watcher is already polling when the dialog appears.
    answer(JOptionPane.class, pane -> {
      pane.setInputValue("EC-A");
      pane.setValue(JOptionPane.OK_OPTION);
    });
    JEcTester.main(new String[0]);
    // Matched by title; if several frames share it, the last one wins.
    for (Frame f : Frame.getFrames()) {
      if (f.getTitle().equals("JEcTester")) {
        frame = (JFrame) f;
      }
    }
    // The always-true predicate takes the first JEcTester in depth-first order.
    tester = find(frame, JEcTester.class, t -> true);
  }

  /** Answers the next dialog that shows a component of the given type, on the event thread. */
  static <T extends Component> void answer(Class<T> type, Consumer<T> answer) {
    // Polls every 50 ms, hands the first match to the event thread and ends; daemon, so a watcher
    // whose dialog never comes doesn't keep the JVM alive.
    Thread t = new Thread(() -> {
      while (true) {
        for (Window w : Window.getWindows()) {
          // isShowing skips dialogs that are hidden or disposed but still listed by getWindows.
          T c = w instanceof JDialog && w.isShowing() ? find((Container) w, type, x -> true) : null;
          if (c != null) {
            SwingUtilities.invokeLater(() -> answer.accept(c));
            return;
          }
        }
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
          return;
        }
      }
    });
    t.setDaemon(true);
    t.start();
  }

  static void choose(File file) {
    answer(JFileChooser.class, chooser -> {
      chooser.setSelectedFile(file);
      // Acts as the Open or Save button, so the dialog call returns APPROVE_OPTION.
      chooser.approveSelection();
    });
  }

  /**
   * Depth-first: each child is tested, then searched, before its next sibling; null when nothing
   * matches.
   */
  static <T> T find(Container c, Class<T> type, Predicate<T> p) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child) && p.test(type.cast(child))) {
        return type.cast(child);
      }
      if (child instanceof Container) {
        T t = find((Container) child, type, p);
        if (t != null) {
          return t;
        }
      }
    }
    return null;
  }

  static void click(String button) {
    // A missing button gives a NullPointerException, failing the test.
    find(tester, JButton.class, b -> b.getText().equals(button)).doClick();
  }

  /**
   * Looks only at direct items of each menu, not inside submenus.
   */
  static JMenuItem item(JMenuBar bar, String text) {
    for (int i = 0; i < bar.getMenuCount(); i++) {
      for (Component c : bar.getMenu(i).getMenuComponents()) {
        if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
          return (JMenuItem) c;
        }
      }
    }
    return null;
  }

  /** The colour a user sees in the middle of a cell. */
  static Color color(ColorArray grid, int row, int col) {
    // Sized to its preferred size so the offscreen paint covers every cell.
    grid.setSize(grid.getPreferredSize());
    BufferedImage image = new BufferedImage(grid.getWidth(), grid.getHeight(), BufferedImage.TYPE_INT_RGB);
    grid.paint(image.getGraphics());
    // Assumes 16-pixel cells and samples the centre away from the gray outline: row 3, column 2 is
    // pixel (40, 56).
    return new Color(image.getRGB(col * 16 + 8, row * 16 + 8));
  }

  static List<String> redCells(ColorArray grid) {
    List<String> red = new ArrayList<String>();
    // 16 rows by 8 columns, 128 cells, the count expected when every cell is red.
    for (int i = 0; i < 16; i++) {
      for (int j = 0; j < 8; j++) {
        if (color(grid, i, j).equals(Color.red)) {
          red.add(i + "," + j);
        }
      }
    }
    return red;
  }

  static byte[] chip(int chip) {
    byte[] b = new byte[16];
    tester.cla.getRegisterArray(chip, b, 16, 0);
    return b;
  }

  @Test
  void mainOpensTheTesterOnTheChosenBoard() throws Exception {
    assertTrue(frame.isShowing());
    // The connection name of EC-A, not the id, names the tester's preferences.
    assertTrue(tester.prefs.absolutePath().endsWith("/JEcTester/ectester"));
    // The read throws if the tester's board isn't open.
    tester.depp.getBytes(0, 16, new byte[16]);
    for (String text : new String[] { "Registers...", "Configurator...", "Import hardware",
        "Import preferences...", "Export preferences...", "Exit" }) {
      assertNotNull(item(frame.getJMenuBar(), text), text);
    }
    // Cancelled, the hardware dialog starts nothing.
    answer(JOptionPane.class, pane -> pane.setValue(JOptionPane.CANCEL_OPTION));
    JEcTester.main(new String[0]);
  }

  @Test
  void deviceSelectorStoresTheChosenId() {
    JComboBox<?> devices = find(tester, JComboBox.class, c -> true);
    // Choosing EC-B stores its id under hardwareId in the tester's node.
    assertEquals(2, devices.getItemCount());
    devices.setSelectedItem("EC-B");
    assertEquals("EC-B", tester.prefs.get("hardwareId", null));
  }

  @Test
  void configureThenCheckFromClaroFileFindsNoMismatch() throws Exception {
    List<String> lines = new ArrayList<String>();
    for (int c = 0; c < 16; c++) {
      StringBuilder line = new StringBuilder();
      for (int i = 0; i < 15; i++) {
        line.append(String.format("%02x", c * 16 + i));
      }
      lines.add(line.append(c == 3 ? "05" : "00").toString());
    }
    File spi = Files.write(dir.resolve("cell.spi"), lines).toFile();
    // The answer is armed before the click that opens the chooser.
    choose(spi);
    click("Read CLARO file");
    assertEquals(spi.getParent(), tester.prefs.get("claro.dir", null));

    click("Configure");
    click("Check");
    assertEquals(lines, Arrays.asList(tester.textArea.getText().split("\n")));
    assertEquals(List.of(), redCells(tester.spiCA));
    // Chip 3's last byte 0x05 has bits 0 and 2 set, so row 3 shows yellow in columns 0 and 2 and
    // black in column 1, while row 0 stays black.
    assertEquals(Color.yellow, color(tester.latchCA, 3, 0));
    assertEquals(Color.black, color(tester.latchCA, 3, 1));
    assertEquals(Color.yellow, color(tester.latchCA, 3, 2));
    assertEquals(Color.black, color(tester.latchCA, 0, 0));
  }

  @Test
  void checkMarksOnlyTheChangedChannel() throws Exception {
    Preferences set = Preferences.userRoot().node("RICH/preferences/check");
    for (int i = 0; i < 8; i++) {
      set.put("ch" + i, "100");
    }
    // Makes "check" the set Read preferences loads.
    Preferences.userRoot().node("RICH/EC/TESTER").put("preferences", "check");
    click("Read preferences");
    click("Configure");
    // ch5 changes to 0x101 and is only re-read, so the board still holds 0x100 for it and Check
    // marks just row 0, column 5.
    set.put("ch5", "101");
    click("Read preferences");
    click("Check");
    assertEquals(List.of("0,5"), redCells(tester.spiCA));

    tester.depp.close();
    // With the board closed Check marks all 128 cells red; the board is reopened so later tests
    // still have it.
    click("Check");
    tester.depp.open();
    assertEquals(128, redCells(tester.spiCA).size());
  }

  @Test
  void configuratorChoiceIsTheSetReadPreferencesLoads() {
    item(frame.getJMenuBar(), "Configurator...").doClick();
    JRichEcConfigurator configurator = find(tester.configuratorFrame, JRichEcConfigurator.class, c -> true);
    // Selecting fires the combo's listener, which stores the choice under RICH/EC/TESTER.
    configurator.setCB.setSelectedItem("CLARO-PD-ECH");
    assertEquals("CLARO-PD-ECH", Preferences.userRoot().node("RICH/EC/TESTER").get("preferences", null));
    String[] values = { "123", "456", "789", "abc", "def", "012", "345", "678" };
    for (int i = 0; i < 8; i++) {
      configurator.model.setValueAt(values[i], i, 1);
    }
    assertEquals("abc", Preferences.userRoot().node("RICH/preferences/CLARO-PD-ECH").get("ch3", null));

    click("Read preferences");
    // Packed as in JniCLARO.setStateFromPreferences: ch0 0x123 and ch1 0x456 give 0x23, 0x61 (1 |
    // 6 << 4), 0x45, and ch2 0x789 with ch3 0xabc give 0x89, 0xc7, 0xab; eight channels fill
    // twelve bytes, so the last four stay 0.
    assertArrayEquals(new byte[] { 0x23, 0x61, 0x45, (byte) 0x89, (byte) 0xc7, (byte) 0xab,
        (byte) 0xef, 0x2d, 0x01, 0x45, (byte) 0x83, 0x67, 0, 0, 0, 0 }, chip(0));
  }

  @Test
  void unreadableClaroInputLeavesTheStateAsItWas() throws Exception {
    byte[] before = chip(0);
    // A missing file is caught inside setStateFromFile and changes nothing.
    tester.cla.setStateFromFile(dir.resolve("no-such.spi").toString(), 0);
    assertArrayEquals(before, chip(0));

    String good = "000102030405060708090a0b0c0d0e0f";
    File spi = Files.write(dir.resolve("bad.spi"), List.of("not hex", good)).toFile();
    // The bad first line leaves chip 0 as it was, but the chip counter still advances, so the good
    // line fills chip 1, whose byte 15 is 0x0f.
    tester.cla.setStateFromFile(spi.getPath(), 0);
    assertArrayEquals(before, chip(0));
    assertEquals(0x0f, chip(1)[15]);

    Preferences bad = Preferences.userRoot().node("RICH/preferences/bad");
    bad.put("ch2", "xyz");
    // A bad channel returns before state is assigned, so no half-built chip is stored.
    tester.cla.setStateFromPreferences(bad, 0);
    assertArrayEquals(before, chip(0));
  }

  @Test
  void statusTickLightsTheOutputs() throws Exception {
    byte[] status = new byte[16];
    // 0x81 sets bits 0 and 7 of status byte 2: row 2 turns yellow in columns 0 and 7 and stays
    // blue in column 1, while row 3 stays blue.
    status[2] = (byte) 0x81;
    tester.depp.put(0, 16, status);
    // Runs one status tick without waiting for the timer.
    tester.timerAL.actionPerformed(null);
    assertEquals(Color.yellow, color(tester.outCA, 2, 0));
    assertEquals(Color.blue, color(tester.outCA, 2, 1));
    assertEquals(Color.yellow, color(tester.outCA, 2, 7));
    assertEquals(Color.blue, color(tester.outCA, 3, 0));
  }

  @Test
  void registersWindowShowsWhatTheBoardHolds() throws Exception {
    item(frame.getJMenuBar(), "Registers...").doClick();
    assertTrue(tester.chimaera2JF.isShowing());
    assertNotNull(item(tester.chimaera2.getMenuBar(), "Import hardware..."));
    assertNotNull(item(tester.chimaera2.getMenuBar(), "Enumerate"));

    tester.depp.put(0x80, 16, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
    // The control table is the one with two rows; polling for up to three seconds covers the
    // once-a-second refresh.
    JTable control = find(tester.chimaera2, JTable.class, t -> t.getRowCount() == 2);
    long end = System.currentTimeMillis() + 3000;
    while (!"08070605".equals(control.getValueAt(1, 1)) && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    assertEquals("04030201", control.getValueAt(0, 1));
    assertEquals("08070605", control.getValueAt(1, 1));
  }

  @Test
  void exportedPreferencesImportBack() throws Exception {
    Preferences node = Preferences.userRoot().node("test/gui");
    node.put("key", "exported");
    File file = dir.resolve("exported.xml").toFile();
    // Each dialog needs its own answer, since a watcher ends after one match.
    choose(file);
    item(frame.getJMenuBar(), "Export preferences...").doClick();
    node.put("key", "changed");
    choose(file);
    item(frame.getJMenuBar(), "Import preferences...").doClick();
    // Importing restores the exported value over "changed".
    assertEquals("exported", node.get("key", null));
  }
}
