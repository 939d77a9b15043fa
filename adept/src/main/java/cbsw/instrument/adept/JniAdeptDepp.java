/*
 * Java bindings to a native library, loaded when the class initializes, covering device management
 * (dmgr), register transfers (depp) and JTAG shifting (djtg). Instance methods wrap the depp calls
 * while holding one static lock shared by every instance. Any native result other than 1 becomes a
 * DeppException that captures the native error state. Class initialization also parses a register
 * file into regMap, which set and setBoolean use to write preference values into the regBits image
 * that getByteArray returns as bytes. A Swing timer drives connections, while static helpers list,
 * choose and import hardware entries kept in the Preferences store.
 */
package cbsw.instrument.adept;

import cbsw.TapBuilder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class JniAdeptDepp {
	static {
		// If the native library cannot be found, loadLibrary throws UnsatisfiedLinkError and the
		// class cannot initialize.
		System.loadLibrary("JniAdeptDepp");
	}

	private static XMLInputFactory xmlif = javax.xml.stream.XMLInputFactory
			.newInstance();

	/**
	 * Maps a register name, taken from the first attribute of each PDMDBRegister element, to that
	 * element's child element names and texts, such as Offset and Length.
	 */
	private static HashMap<String, HashMap<String, String>> regMap;

	/**
	 * Bit image built by set and setBoolean, where bit n is register bit n. 2048 is only an
	 * initial size, since BitSet grows as needed.
	 */
	private BitSet regBits;

	public static void addMenuItems(JMenu menu) {
		JMenuItem mI;
		mI = new JMenuItem("Import hardware...");
		mI.addActionListener(importHWAL);
		menu.add(mI);
		mI = new JMenuItem("Enumerate");
		mI.addActionListener(enumerateAL);
		menu.add(mI);
	}

	public class DeppException extends Exception {
		/**
		 * These initializers run when each exception is constructed, so it records the last native
		 * error right after the failing call. Being an inner class, it needs an enclosing
		 * instance.
		 */
		int code = dmgr.getLastError();
		String name = dmgr.getLastErrorName(code);
		String description = dmgr.getLastErrorDescription(code);

		public int getCode() {
			return this.code;
		}

		public String getName() {
			return this.name;
		}

		public String getDescription() {
			return this.description;
		}
	}

	/*
	 * Timer connection control
	 * 
	 * A timer is used to periodically attempt to (re-)establish a
	 * connection to the Deppboard.
	 */
	ActionListener timerAL = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
			try {
				// Closing first lets each tick retry from a closed state. A failed open is only
				// printed, so the timer tries again on the next tick.
				close();
				open();
			} catch (DeppException e) {
				//TODO Add error message
				System.out
						.println("JniAdeptDepp.timerAL(): Exception opening "+deviceString);
			}
		}
	};

	private static ReentrantLock djtgLock;
	private static ReentrantLock deppLock;

	private Timer timer;
	private String deviceString;

	/**
	 * Native device-manager calls; the wrappers below treat an int result of 1 as success.
	 */
	public static class dmgr {
		public static native int open(String dataFile);

		public static native int close();

		public static native int enumerate();

		public static native String getEnumeratedDevice(int i);

		public static native int getLastError();

		public static native String getLastErrorName(int i);

		public static native String getLastErrorDescription(int i);

	}

	/**
	 * Native register calls: set forms take an array of address bytes, or address and data pairs
	 * for puts, while repeat forms stream many bytes to or from one address.
	 */
	public static class depp {
		public static native int enable();

		public static native int disable();

		public static native int getSet(byte[] setAddr, byte[] result);

		public static native int getRepeat(byte addr, byte[] result);

		public static native int putSet(byte[] data);

		public static native int putRepeat(byte addr, byte[] data);
	}

	/**
	 * Native JTAG calls, which report success as a boolean rather than an int code.
	 */
	public static class djtg {
		public static native boolean enable();

		public static native boolean disable();

		public static native String getProperties(int maxLength);

		public static native boolean putTmsTdi(int bitCount, byte[] tmsTdi,
				byte[] tdo);

		public static native boolean putTmsTdi(int bitCount, byte[] tmsTdi);

		public static native boolean putTms(int bitCount, byte[] tms,
				byte[] tdo, boolean flush);

		public static native boolean putTms(int bitCount, byte[] tms,
				boolean flush);

		public static native boolean putTdi(int bitCount, byte[] tdi,
				byte[] tdo, boolean flush);

		public static native boolean putTdi(int bitCount, byte[] tdi,
				boolean flush);

		public static native boolean clock(boolean tms, boolean tdi, int count);

		public static byte[] packAndGo(TapBuilder tapBuilder, boolean readBack) {
			int args = tapBuilder.length();

			// An empty builder sends nothing and returns null.
			if (args < 1)
				return null;
			tapBuilder.show();
			ByteBuffer tmsTdo = tapBuilder.tmsTdoToByteBuffer();
			tapBuilder.setDebug(false);
			byte[] tdo = null;
			boolean ok;
			if (readBack) {
				// The TDO buffer is half the size of the packed TMS/TDI buffer. It is returned
				// only when readBack is set, so a successful write-only shift also returns null.
				tdo = new byte[tmsTdo.capacity() / 2];
				ok = putTmsTdi(args, tmsTdo.array(), tdo);
			} else {
				ok = putTmsTdi(args, tmsTdo.array());
			}
			if (ok != true) {
				System.err.println("JniAdeptDepp.djtg.packAndGo(): "
						+ "putTmsTdi() failed.");
				return null;
			}
			return tdo;
		}
	}

	public boolean OK() {
		return true;
	}

	/**
	 * Streams the XML file, resolved against the working directory. For each PDMDBRegister start
	 * element it records every nested start element's name and text until the matching end
	 * element. Read errors are printed and leave regMap with whatever was stored before the
	 * failure.
	 */
	static void loadMap(String hwalFileName) {
		HashMap<String, String> hm = new HashMap<String, String>();
		String pN;
		try {
			XMLStreamReader xmlStreamReader = xmlif.createXMLStreamReader(
					hwalFileName, new FileInputStream(hwalFileName));
			while (xmlStreamReader.hasNext()) {
				int i = xmlStreamReader.next();
				if (i == XMLStreamConstants.START_ELEMENT
						&& xmlStreamReader.getLocalName()
								.equals("PDMDBRegister")) {
					pN = xmlStreamReader.getAttributeValue(0);

					hm.clear();
					while (xmlStreamReader.hasNext()) {
						i = xmlStreamReader.next();
						if (i == XMLStreamConstants.END_ELEMENT
								&& xmlStreamReader.getLocalName().equals(
										"PDMDBRegister")) {
							break;
						}
						if (i == XMLStreamConstants.START_ELEMENT) {
							hm.put(xmlStreamReader.getLocalName(),
									xmlStreamReader.getElementText());
						}
					}
					// hm is reused for every register and cleared at its start, so a copy is
					// stored.
					regMap.put(pN, new HashMap<String, String>(hm));
				}
			}
			xmlStreamReader.close();
		} catch (FileNotFoundException e) {
			System.out.println("File not found");
		} catch (XMLStreamException e) {
			System.out.println("Error reading " + hwalFileName + ": " + e.getMessage());
		}
	}

	/*
	 * Register map loading
	 */
	static {
		// Static initializers run in textual order, so xmlif already exists here. External
		// entities are turned off before the first parse, and regMap is created before loadMap
		// fills it.
		xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		regMap = new HashMap<String, HashMap<String, String>>();
		loadMap("DeppRegisters.xml");
	}

	static {
		djtgLock = new ReentrantLock();
		deppLock = new ReentrantLock();
	}

	/*
	 * Standard events
	 */
	static ActionListener importHWAL = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
			String uri = "http://prefs.example/xml/XilinxHardwarePrefs.xml";
			// Merges the preferences document at that address into the Preferences store.
			JniAdeptDepp.importHardware(uri);
		}
	};

	static ActionListener enumerateAL = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
			JniAdeptDepp.showEnumeratedDevices();
		}
	};

	public JniAdeptDepp(String deviceString) {
		regBits = new BitSet(2048);
		this.deviceString = deviceString;
		// Ticks every 1000 ms with the first tick immediate; coalescing merges ticks that queue up
		// while one is still running.
		timer = new Timer (1000,this.timerAL);
		timer.setInitialDelay(0);
		timer.setCoalesce(true);
	}

	public JniAdeptDepp(String deviceString, ActionListener linkLostAction) {
		regBits = new BitSet(2048);
		this.deviceString = deviceString;
		// Here the caller's listener runs on each tick instead of the close-and-reopen listener.
		timer = new Timer (1000,linkLostAction);
		timer.setInitialDelay(0);
		timer.setCoalesce(true);
	}

	public static void showEnumeratedDevices() {
		// rc is the number of devices found; a value below 1 prints nothing.
		int rc = dmgr.enumerate();
		for (int i = 0; i < rc; i++) {
			System.out.println(dmgr.getEnumeratedDevice(i));
		}
	}

	public void connect() {
		this.timer.start();
	}

	public void disconnect() {
		// Stopping the timer first keeps a later tick from reopening the device after it is
		// closed.
		this.timer.stop();
		close();
	}

	/*
	 * DeppBoard access commands
	 */
	public void open() throws DeppException {

		try {
			deppLock.lock();
			// The native open returns 1 on success; any other result throws with the native error
			// captured.
			if (dmgr.open(deviceString) == 1) {
				// success do nothing
			} else {
				throw new DeppException();
			}
		} finally {
			deppLock.unlock();
		}
	}

	public void close() {
		try {
			deppLock.lock();
			dmgr.close();
		} finally {
			deppLock.unlock();
		}
	}

	public void get(byte addr, byte[] result) throws DeppException {
		try {
			deppLock.lock();
			// getSet takes its addresses as an array, so the single address is wrapped in one.
			byte[] setAddr = new byte[1];
			setAddr[0] = addr;
			if (depp.getSet(setAddr, result) == 1) {
				// success do nothing
			} else {
				throw new DeppException();
			}
		} finally {
			deppLock.unlock();
		}
	}

	public void get(byte[] setupData, byte[] getData) throws DeppException {
		try {
			deppLock.lock();
			if (depp.getSet(setupData, getData) == 1) {
				// success do nothing
			} else {
				throw new DeppException();
			}
		} finally {
			deppLock.unlock();
		}
	}

	public void put(byte addr, byte data) throws DeppException {
		try {
			deppLock.lock();
			// One address byte followed by its data byte.
			byte[] setupData = new byte[2];
			setupData[0] = addr;
			setupData[1] = data;
			if (depp.putSet(setupData) == 1) {
				// success do nothing
			} else {
				throw new DeppException();
			}
		} finally {
			deppLock.unlock();
		}
	}

	public void put(byte[] setupData) throws DeppException {
		try {
			deppLock.lock();
			if (depp.putSet(setupData) == 1) {
				// success do nothing
			} else {
				throw new DeppException();
			}
		} finally {
			deppLock.unlock();
		}
	}

	public void put(int base, int addr, int data) throws DeppException {
		byte[] v = new byte[4];

		// Little endian: 0x11223344 becomes bytes 44, 33, 22, 11, all written through the
		// byte-array put.
		v[0] = (byte) (data & 0xff);
		v[1] = (byte) ((data >> 8) & 0xff);
		v[2] = (byte) ((data >> 16) & 0xff);
		v[3] = (byte) ((data >> 24) & 0xff);

		try {
			this.put(base, addr, v);
		} catch (DeppException e) {
			throw e;
		}
	}

	public void put(int base, int addr, short data) throws DeppException {
		byte[] v = new byte[2];

		v[0] = (byte) (data & 0xff);
		v[1] = (byte) ((data >> 8) & 0xff);

		try {
			this.put(base, addr, v);
		} catch (DeppException e) {
			throw e;
		}
	}

	public void put(int base, int addr, byte data) throws DeppException {
		byte[] v = new byte[1];

		v[0] = data;

		try {
			this.put(base, addr, v);
		} catch (DeppException e) {
			throw e;
		}
	}

	public void push(int addr, int len, int inc, byte[] data, boolean incR)
			throws DeppException {

		// Overwrites the first four bytes of data with a header, so data needs at least four
		// bytes. The header holds the length low and high bytes, then the increment low byte and
		// its high byte limited to 7 bits, with bit 7 set when incR is true. For len 300, inc 1
		// and incR true the header is 2c 01 01 80.
		data[0] = (byte) (len & 0xff);
		data[1] = (byte) ((len >> 8) & 0xff);

		data[2] = (byte) (inc & 0xff);
		data[3] = (byte) ((inc >> 8) & 0x7f); // forces read increment to 0
		if (incR == true) {
			data[3] |= 0xffffff80; // set sign bit of read increment
		}
		try {
			// Only the low 8 bits of addr select the register.
			this.push((byte) (addr & 0xff), data);
		} catch (DeppException e) {
			throw e;
		}
	}

	public void push(byte addr, byte[] data) throws DeppException {
		try {
			deppLock.lock();
			if (depp.putRepeat(addr, data) == 1) {
				// success do nothing
			} else {
				throw new DeppException();
			}
		} finally {
			deppLock.unlock();
		}
	}

	public void pop(byte addr, byte[] data) throws DeppException {
		try {
			deppLock.lock();
			if (depp.getRepeat(addr, data) == 1) {
				// success do nothing
			} else {
				throw new DeppException();
			}
		} finally {
			deppLock.unlock();
		}
	}

	public void put(int base, int addr, byte[] data) throws DeppException {
		// Address setup sends the low address byte to register base and the high byte to base+1;
		// for base 0x10 and addr 0x1234 this is 10 34 11 12.
		byte[] setupData = { 
			(byte) (base & 0xff), 
			(byte) (addr & 0xff),
			(byte) ((base+1) & 0xff), 
			(byte) ((addr >> 8) & 0xff), 
		};

		try {
			// Both steps run under one lock hold, so no other transfer can move the address
			// between setup and data.
			deppLock.lock();
			if (depp.putSet(setupData) == 1) {
				// success do nothing
			} else {
				throw new DeppException();
			}
			// The data bytes are then streamed to register base+2, which is 0x12 in the example.
			if (depp.putRepeat((byte) ((base+2) & 0xff), data) == 1) {
				// success do nothing
			} else {
				throw new DeppException();
			}
		} finally {
			deppLock.unlock();
		}
	}

	public void getBytes(int base, int addr, byte[] data) throws DeppException {
		// Uses the same address setup as the byte-array put.
		byte[] setupData = { 
			(byte) (base & 0xff), 
			(byte) (addr & 0xff),
			(byte) ((base+1) & 0xff), 
			(byte) ((addr >> 8) & 0xff), 
		};

		try {
			deppLock.lock();
			if (depp.putSet(setupData) == 1) {
				// success do nothing
			} else {
				throw new DeppException();
			}
			// Reads data.length bytes from register base+2 into data.
			if (depp.getRepeat((byte) ((base+2) & 0xff), data) == 1) {
				// success do nothing
			} else {
				throw new DeppException();
			}
		} finally {
			deppLock.unlock();
		}
	}


	/**
	 * Unlike getBytes, this writes a four-byte request of length and address, both little endian,
	 * to register base, then reads data.length bytes back from that same register. Reading 3 bytes
	 * at 0x0102 sends 03 00 02 01; lengths above 65535 keep only their low 16 bits.
	 */
	public void get(int base, int addr, byte[] data) throws DeppException {
		byte[] setupData = new byte[4];
		int i = 0;
		int len = data.length;

		setupData[i++] = (byte) (len & 0xff);
		setupData[i++] = (byte) ((len >> 8) & 0xff);
		setupData[i++] = (byte) (addr & 0xff);
		setupData[i++] = (byte) ((addr >> 8) & 0xff);

		try {
			deppLock.lock();
			if (depp.putRepeat((byte) (base & 0xff), setupData) == 1) {
				// success do nothing
			} else {
				throw new DeppException();
			}
			if (depp.getRepeat((byte) (base & 0xff), data) == 1) {
				// success do nothing
			} else {
				throw new DeppException();
			}
		} finally {
			deppLock.unlock();
		}
	}

	public void set(String regName, Preferences prefs) {

		// regName must be a key loaded from the register file. Offset and Length must be decimal
		// integers and count bits in regBits.
		HashMap<String, String> hm = regMap.get(regName);
		int offset = Integer.parseInt(hm.get("Offset"));
		int length = Integer.parseInt(hm.get("Length"));
		int stop = offset + length;
		// The preference value is a hex string, default "0". Digits are taken from the rightmost,
		// least significant one, and each digit's four bits are written lowest first until Length
		// bits are done. For Offset 8, Length 6 and value "2d", d sets bits 8 to 11 to 1, 0, 1, 1
		// and 2 sets bits 12 and 13 to 0, 1. Fewer digits leave higher bits unchanged, and a
		// non-hex character throws NumberFormatException.
		String s = prefs.get(regName, "0");
		for (int i = s.length() - 1; i >= 0 && offset < stop; i--) {
			int v = Integer.parseInt(s.substring(i, i + 1), 16);
			for (int j = 0; j < 4 && offset < stop; j++) {
				if (((v >> j) & 0x1) == 1) {
					regBits.set(offset++);
				} else {
					regBits.clear(offset++);
				}
			}
		}
	}

	public void setBoolean(String regName, Preferences prefs) {
		HashMap<String, String> hm = regMap.get(regName);
		int offset = Integer.parseInt(hm.get("Offset"));
		int length = Integer.parseInt(hm.get("Length"));
		// Only single-bit registers are handled; any other length returns without changing
		// regBits.
		if (length != 1)
			return;
		if (prefs.getBoolean(regName, false)) {
			regBits.set(offset);
		} else {
			regBits.clear(offset);
		}
	}

	public void set(String regName, boolean b) {
		HashMap<String, String> hm = regMap.get(regName);
		int offset = Integer.parseInt(hm.get("Offset"));
		int length = Integer.parseInt(hm.get("Length"));
		// Same single-bit rule, with the value passed in directly.
		if (length != 1)
			return;
		if (b) {
			regBits.set(offset);
		} else {
			regBits.clear(offset);
		}
	}

	public byte[] getByteArray(int length) {
		byte[] ba = new byte[length];
		// toByteArray puts bit n in byte n/8 at position n%8 and stops at the highest set bit, so
		// bytes past it stay zero. With bits up to 10 set it yields 2 bytes.
		System.arraycopy(regBits.toByteArray(), 0, ba, 0,
				Math.min(length, regBits.toByteArray().length));
		return ba;
	}

	public byte[] getByteArray(int length, int offset) {
		byte[] ba = new byte[length];
		int l = regBits.toByteArray().length;
		// offset counts bytes. If it lies past the image the result is all zeros, and a range
		// running past the end is cut short so the rest stays zero.
		if (l < offset)
			return ba;
		if ((l < (offset + length))) {
			length = l - offset; // truncate length
		}
		System.arraycopy(regBits.toByteArray(), offset, ba, 0, length);
		return ba;
	}

	public static void importHardware(String uri) {
		System.out.println("JniAdeptDepp.importHardware(): Importing " + uri);
		URL url;
		InputStream is;
		try {
			url = new URL(uri);
			if (url == null) {
				System.err.println("Error forming data source URL: " + uri);
				return;
			}
			is = url.openStream();
			Preferences.importPreferences(is);
			is.close();
		} catch (MalformedURLException e) {
			System.err.println("Warning: " + e.getMessage());
		} catch (EOFException e) {
			System.err.println("End of file");
		} catch (IOException e) {
			System.err.println("Warning: " + e.getMessage());
		} catch (InvalidPreferencesFormatException e) {
			e.printStackTrace();
		}

	}

	public static JMenu makeDeviceMenu(String label, ActionListener l) {
		JMenu m = new JMenu(label);
		try {
			// Adds one item per hardware entry, all sharing listener l. If the store cannot be
			// read, the menu stays empty.
			for (String name : Preferences.userRoot().node("Hardware/Xilinx").childrenNames()) {
				JMenuItem mI = new JMenuItem(name);
				mI.addActionListener(l);
				m.add(mI);
			}	
		}
		catch(BackingStoreException e) {
			;
		}
		return m;
	}

	public static String selectDevice(String type) {
		ArrayList<String> l = new ArrayList<String>();
		if (type == null) {
			// A null type falls back to the default type name, the same value assumed for entries
			// that have no typeName.
			type = "chimaera2v3";
		}

		try {
			for (String name : Preferences.userRoot().node("Hardware/Xilinx").childrenNames()) {
				if (Preferences.userRoot().node("Hardware/Xilinx").node(name).
						get("typeName", "chimaera2v3").
						equals(type)) {
					l.add(name);
				}
			}
		}
		catch(BackingStoreException e) {
			;
		}
		Object[] selectionValues = l.toArray();
		String initialSelection = l.isEmpty() ? null : (String)selectionValues[0];
		// The modal dialog preselects the first match and returns the chosen name, or null if it
		// is cancelled.
		String selection = (String)JOptionPane.showInputDialog(
			null,
			"Select hardware",
			"EC tester",
			JOptionPane.QUESTION_MESSAGE,
			null,
			selectionValues,
			initialSelection);
		return selection;
	}

	public static javax.swing.JComboBox<String> makeDeviceComboBox(String current, ActionListener l, String type) { 
		
		if (type == null) {
			type = "chimaera2v3";
		}
		
		JComboBox<String> cBox = new JComboBox<String>();
		if (l != null) {
			// The listener is attached before items are added, so setSelectedItem for the current
			// device already notifies it.
			cBox.addActionListener(l);
		}
		try {
			for (String name : Preferences.userRoot().node("Hardware/Xilinx").childrenNames()) {
				if (Preferences.userRoot().node("Hardware/Xilinx").node(name).
						get("typeName", "chimaera2v3").
						equals(type)) {
					cBox.addItem(name);
					if (name.equals(current)) {
						cBox.setSelectedItem(name);
					}
				}
			}
		}
		catch(BackingStoreException e) {
			;
		}
		return cBox;
	}

	public static Preferences getDevicePreferences(Class sourceClass,
			String currentChoice) {

		Preferences userPrefs = Preferences.userNodeForPackage(sourceClass);
		Preferences thisPrefs = userPrefs.node(currentChoice);
		// Reads hardwareId, default "default", from the choice node under the caller's package
		// node and returns the hardware entry of that name. node creates any missing node along
		// the way.
		String hardwareId = thisPrefs.get("hardwareId", "default");
		Preferences prefs = Preferences.userRoot().node("Hardware/Xilinx").node(
				hardwareId);
		return prefs;
	}
}
