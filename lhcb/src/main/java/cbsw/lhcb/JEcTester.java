/*
 * Provides a Swing test panel for sixteen CLARO chips reached through a JniAdeptDepp connection.
 * The constructor opens the device and lays out a device selector, four buttons, a hex readback
 * area and three tabbed colour grids. It also builds a hidden register frame and starts a
 * one-second timer that paints the output grid from 16 device bytes. Configure and Check both run
 * doSpi, which pushes each chip's register bytes from the JniCLARO state and reads them back;
 * Check also colours mismatches and latch bits. That CLARO state is loaded beforehand from an SPI
 * file or a preference node, and main picks a device and shows the panel in a frame with a Main
 * menu.
 */
package cbsw.lhcb;

import cbsw.gui.ColorArray;
import cbsw.gui.GuiJPanel;
import cbsw.gui.GuiPreferences;
import cbsw.instrument.adept.JniAdeptDepp;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileNameExtensionFilter;

public class JEcTester extends GuiJPanel {
  
  /**
   * Fires timerAL; it is started at the end of the constructor and nothing in this class stops it.
   */
  Timer timer;
  JniAdeptDepp depp;
  JniCLARO cla;
  JChimaera2Depp chimaera2;
  JFrame chimaera2JF;
  JTextArea textArea;
  JScrollPane textSP;
  /**
   * Grids shown in the SPI, Latches and Outputs tabs; doSpi paints the first two and timerAL the
   * third.
   */
  ColorArray spiCA, latchCA, outCA;

  ConfiguratorFrame configuratorFrame;
  
  ActionListener timerAL = new ActionListener() {
    public void actionPerformed(ActionEvent ev) {
      byte[] b = new byte[16];
      try {
        // If the read throws, b keeps its zeros and the whole output grid turns blue.
        depp.getBytes(0, 16, b);
      } catch (JniAdeptDepp.DeppException e) {
      }
      Color[][] c = new Color[16][8];
      // Byte k of the read becomes row k and its bit j becomes column j, yellow when set and blue
      // when clear; for example b[3] = 0x05 lights row 3, columns 0 and 2. The two blocks of eight
      // cover rows 0-7 and 8-15.
      for (int block = 0; block < 2; block++) {
        for (int i = 0; i < 8; i++) {
          for (int j = 0; j < 8; j++) {
            if ((b[block * 8 + i] & (1 << j)) != 0) {
              c[block * 8 + i][j] = Color.yellow;
            } else {
              c[block * 8 + i][j] = Color.blue;
            }
          }
        }
      }
      outCA.setColor(c);
    }
  };
  
  /**
   * Passes four remote XML hardware descriptions to JniAdeptDepp.importHardware; bound to the
   * Import hardware menu item.
   */
  ActionListener importHWAL = new ActionListener() {
    public void actionPerformed(ActionEvent ev) {
      JniAdeptDepp.importHardware("http://config.example/xml/XilinxHardwarePrefs.xml");
      JniAdeptDepp.importHardware("http://config.example/xml/RICH-CLARO-BBv2.xml");
      JniAdeptDepp.importHardware("http://config.example/xml/RICH-CLARO-PD-ECH.xml");
      JniAdeptDepp.importHardware("http://config.example/xml/RICH-xy.xml");
    }
  };
  
  ActionListener exitAL = new ActionListener() {
    public void actionPerformed(ActionEvent ev) {
      System.exit(0);
    }
  };

  /**
   * The Configure and Check buttons differ only in the flag they pass to doSpi.
   */
  ActionListener configureAL = new ActionListener() {
    public void actionPerformed(ActionEvent ev) {
      doSpi(true);
    }
  };

  ActionListener checkAL = new ActionListener() {
    public void actionPerformed(ActionEvent ev) {
      doSpi(false);
    }
  };

  ActionListener fileAL = new ActionListener() {
    public void actionPerformed(ActionEvent ev) {
      // chooseCLAROFile stores nothing when the dialog is cancelled, so the file last stored under
      // claro.filename, or claro.spi by default, is loaded anyway.
      chooseCLAROFile();
      cla.setStateFromFile(prefs.get("claro.filename", "claro.spi"), 0);
    }
  };

  ActionListener prefsAL = new ActionListener() {
    public void actionPerformed(ActionEvent ev) {
      // The name of the active preference set is read from RICH/EC/TESTER (key preferences,
      // default "default"), and the CLARO state is then taken from the node of that name under
      // RICH/preferences.
      String prefName = Preferences.userRoot().node("RICH/EC/TESTER").get("preferences", "default");
      Preferences pref = Preferences.userRoot().node("RICH/preferences").node(prefName);
      cla.setStateFromPreferences(pref, 0);
    }
  };

  ActionListener c2ShowAL = new ActionListener() {
    public void actionPerformed(ActionEvent ev) {
      chimaera2JF.setVisible(true);
    }
  };

  /**
   * Frame holding a JRichEcConfigurator with its own menu bar; it is also its own listener, so the
   * Configurator menu item only shows the frame that makeMainMenu built.
   */
  private class ConfiguratorFrame extends JFrame implements ActionListener {
    public ConfiguratorFrame(String text) {
      super(text);
      JMenuBar menuBar = new JMenuBar();
      setJMenuBar(menuBar);

      add(new JRichEcConfigurator(menuBar));
      pack();
    }
    public void actionPerformed(ActionEvent ev) {
      this.setVisible(true);
    }
  }

  public JEcTester(String hardwareId) {
    // Each hardware id gets its own preference node under the package node, so claro.dir,
    // claro.filename and hardwareId are kept per device.
    super(Preferences.userNodeForPackage(JEcTester.class).node("JEcTester").node(hardwareId), "");
    System.out.println("Connecting to " + hardwareId);
    depp = new JniAdeptDepp(hardwareId);
    try {
      depp.open();
    } catch (JniAdeptDepp.DeppException e) {
    }
    cla = new JniCLARO();

    // This is the JEcTester panel
    setLayout(new GridBagLayout());
    // One constraints object is reused for every component; fill, anchor and gridwidth are changed
    // before each group is added.
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.CENTER;
    c.insets = new Insets(1,1,1,1);
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.BOTH;
    c.gridwidth = 1;

    // Device label
    c.fill = GridBagConstraints.VERTICAL;
    c.anchor = GridBagConstraints.EAST;
    JLabel deviceLabel = new JLabel("Device");
    add(deviceLabel, c);
    add(JniAdeptDepp.makeDeviceComboBox(hardwareId, new HardwareIdSelectionListener(this), "ectester"), c);

    // Buttons
    c.anchor = GridBagConstraints.CENTER;
    c.fill = GridBagConstraints.BOTH;
    JButton button;
    button = new JButton("Configure");
    button.addActionListener(configureAL);
    c.gridwidth = 1;
    add(button, c);
    
    button = new JButton("Check");
    button.addActionListener(checkAL);
    c.gridwidth = 1;
    add(button, c);
    
    button = new JButton("Read CLARO file");
    button.addActionListener(fileAL);
    c.gridwidth = 1;
    add(button, c);
    
    button = new JButton("Read preferences");
    button.addActionListener(prefsAL);
    // REMAINDER ends the first row after this button, so the label, device selector and four
    // buttons share one row.
    c.gridwidth = GridBagConstraints.REMAINDER;
    add(button, c);

    // Scroll pane for diagnostic output
    JPanel textJP = new JPanel();
    textJP.setBorder(BorderFactory.createTitledBorder("CLARO SPI readback"));
    // Sixteen rows of 32 columns match what doSpi writes: one line per chip, each 16 bytes as 32
    // hex digits.
    textArea = new JTextArea(16,32);
    textArea.setEditable(false);
    // No LineWrap!
    textSP = new JScrollPane(textArea);
    textJP.add(textSP);

    c.gridwidth = GridBagConstraints.REMAINDER;
    c.fill = GridBagConstraints.HORIZONTAL;
    add(textJP, c);

    JTabbedPane outputJTP = new JTabbedPane();
    JPanel spiJP = new JPanel();
    spiJP.setName("SPI");
    spiCA = new ColorArray(this, 16, 8, 16, 16);
    spiJP.add(spiCA);

    // JTabbedPane.add(Component) titles each tab with the component's name, which is why the
    // panels get setName calls.
    outputJTP.add(spiJP);

    JPanel latchJP = new JPanel();
    latchJP.setName("Latches");
    latchCA = new ColorArray(this, 16, 8, 16, 16);
    latchJP.add(latchCA);

    outputJTP.add(latchJP);

    JPanel outJP = new JPanel();
    outJP.setName("Outputs");
    outCA = new ColorArray(this, 16, 8, 16, 16);
    outJP.add(outCA);

    outputJTP.add(outJP);

    c.gridwidth = GridBagConstraints.REMAINDER;
    add(outputJTP, c);

    // The Chimaera2Depp panel
    chimaera2 = new JChimaera2Depp(depp, "ectester");
    // The register frame is built and packed but not shown; the Registers menu item makes it
    // visible.
    chimaera2JF = chimaera2.makeFrame("Status and configuration registers");
    chimaera2.getMenuBar().add(chimaera2.makeMainMenu("Main"));
    chimaera2JF.pack();

    timer = new Timer(1000, timerAL);
    timer.addActionListener(timerAL);
    // The first tick comes after one second; with coalescing off, ticks delayed by a busy event
    // thread are each delivered rather than merged.
    timer.setInitialDelay(1000);
    timer.setCoalesce(false);
    timer.start();
  }

  public void showText(String text) {
    // textArea is null until the constructor creates it, so earlier messages go to standard
    // output.
    if (textArea == null) {
      System.out.println(text);
    } else {
      textArea.append(text+"\n");
    }
  }

  public void chooseCLAROFile() {
    // Opens in the directory last stored under claro.dir, or the working directory.
    JFileChooser chooser = new JFileChooser(prefs.get("claro.dir", "."));
    chooser.setFileFilter(new FileNameExtensionFilter("CLARO config files (SPI)", "spi"));
    int retval = chooser.showOpenDialog(null);
    // Cancelling, or picking something that is not an existing regular file, leaves both
    // preferences untouched.
    if (retval != JFileChooser.APPROVE_OPTION) {
      return;
    }
    if (!chooser.getSelectedFile().isFile()) {
      return;
    }
    prefs.put("claro.dir", chooser.getSelectedFile().getParent());
    prefs.put("claro.filename", chooser.getSelectedFile().getAbsolutePath());
  }  

  public void doSpi(boolean write) {
    // The grids are reset before the device is touched; c0 and c1 start as all-null arrays and
    // only get colours in check mode, so after a configure run both grids receive arrays with no
    // colours set.
    textArea.setText(null);
    try {
      spiCA.setColor(Color.green);
      Color[][] c0 = new Color[16][8];
      latchCA.setColor(Color.black);
      Color[][] c1 = new Color[16][8];
      
      // One chip per pass with the same address sequence; the first DeppException ends the loop,
      // skips both grid updates and turns the SPI grid red.
      for (int cb = 0; cb < 16; cb++) {
        // Select device
        depp.put(0x80, 20, (short)(1 << cb));
        // Select SPI
        int controlByte = write? 4 : 0;
        depp.put(0x80, 16, (byte)controlByte);
        // Write SPI
        byte[] buf = new byte[20];
        // The comparison below reads the register bytes from buf[4] to buf[15].
        cla.getRegisterArray(cb, buf, 16, 4);
        depp.push(0xa0, 16, 0, buf, true);
        // Deselect
        depp.put(0x80, 20, (short)0);
        depp.put(0x80, 16, (byte)0);
        // Read back SPI
        byte[] pushBuf = new byte[4];
        // Four zero bytes are pushed to address 0x20 before 16 bytes are popped from it.
        depp.push(0x20, 16, 0, pushBuf, false);
        byte[] readBuf = new byte[16];
        depp.pop((byte)0x20, readBuf);

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < readBuf.length; i++) {
          // %02x on a Byte prints its unsigned two-digit form, so each line is exactly 32
          // lowercase hex digits.
          sb.append(String.format("%1$02x", readBuf[i]));
        }
        showText(sb.toString());
        
        // Compare the readback with the written registers
        if (!write) {
          // Each group of three read bytes holds two 12-bit fields: field i is byte n plus the low
          // nibble of byte n+1, and field i+1 is the high nibble of byte n+1 plus byte n+2. For i
          // = 4, n = 6, so readBuf[6..8] is checked against buf[10..12]. Over i = 0, 2, 4, 6 this
          // covers readBuf[0..11] against buf[4..15], and a mismatch turns that field's cell red.
          for (int i = 0; i < 8; i += 2) {
            int n = 3 * i / 2;
            if (readBuf[n] != buf[n + 4]) c0[cb][i] = Color.red;
            if ((readBuf[n + 1] & 0xf) != (buf[n + 5] & 0xf)) c0[cb][i] = Color.red;
            if ((readBuf[n + 1] & 0xf0) != (buf[n + 5] & 0xf0)) c0[cb][i + 1] = Color.red;
            if (readBuf[n + 2] != buf[n + 6]) c0[cb][i + 1] = Color.red;
          }
          for (int i = 0; i < 8; i++) {
            // Bit i of the last read byte, readBuf[15], lights latch cell i of this chip yellow.
            if ((readBuf[15] & (1 << i)) != 0) c1[cb][i] = Color.yellow;
          }
        }
      }
      spiCA.setColor(c0);
      latchCA.setColor(c1);
    } catch (JniAdeptDepp.DeppException e) {
      System.out.println("JEcTester::doSpi(): Depp exception");
      spiCA.setColor(Color.red);
    }
  }

  public JMenu makeMainMenu(String name) {
    // Main menu
    JMenu menu = new JMenu("Main");
    JMenuItem item;
    item = new JMenuItem("Registers...");
    item.addActionListener(c2ShowAL);
    menu.add(item);
    configuratorFrame = new ConfiguratorFrame("Configurator");
    item = new JMenuItem("Configurator...");
    item.addActionListener(configuratorFrame);
    menu.add(item);
    menu.addSeparator();
    item = new JMenuItem("Import hardware");
    item.addActionListener(importHWAL);
    menu.add(item);
    // GuiPreferences adds its own items between the two separators.
    GuiPreferences.addMenuItems(menu);
    menu.addSeparator();
    item = new JMenuItem("Exit");
    item.addActionListener(exitAL);
    menu.add(item);
    return menu;
  }

  // Main Window for the test environment
  public static void main(String[] args) {

    try {
      // Waits one second before any look-and-feel or window work.
      Thread.sleep(1000);
    } catch (InterruptedException e) {
      System.err.println("Warning: " + e.getMessage());
    }

    // Set Look & Feel
    String lookAndFeelClassName = UIManager.getSystemLookAndFeelClassName();
    try {
      UIManager.setLookAndFeel(lookAndFeelClassName);
    } catch (UnsupportedLookAndFeelException e) {
      System.err.println("Warning: UnsupportedLookAndFeel: " + lookAndFeelClassName);
    } catch (Exception e) {
      System.err.println("Error loading " + lookAndFeelClassName + ": " + e);
    }

    // Load preferences
    String hardwareId = JniAdeptDepp.selectDevice("ectester");
    // When selectDevice returns null, main returns without building any window.
    if (hardwareId == null) {
      return;
    }
    // The selected id is mapped to the connectionName stored under Hardware/Xilinx (default
    // ectester). That name is what the panel connects with and keys its preferences by.
    String port = Preferences.userRoot().node("Hardware/Xilinx").node(hardwareId).get("connectionName", "ectester");

    // Create main panel
    JEcTester ec = new JEcTester(port);  
    JFrame frame = ec.makeFrame("JEcTester");
    // Adding the Main menu also creates the ConfiguratorFrame, so it exists from here on.
    ec.getMenuBar().add(ec.makeMainMenu("Main"));
    
    // Show main panel
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.pack();
    frame.setVisible(true);
  }
}
