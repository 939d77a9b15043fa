/*
 * Exercises JniAdeptDepp against a board enumerated as "ectester": block and register transfers,
 * errors from a missing board, the name-to-bit register map, JTAG shifting through TapBuilder,
 * register table panels, imported hardware preferences with the device choosers, and automatic
 * reconnection. Tests share user preferences nodes such as Hardware/Xilinx and read hardware files
 * from the stubs folder, so their results depend on that state.
 */
package cbsw.instrument.adept;

import static org.junit.jupiter.api.Assertions.*;

import cbsw.TapBuilder;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.Timer;
import javax.xml.bind.JAXB;

import org.junit.jupiter.api.Test;

class JniAdeptDeppTest {

	/**
	 * Opens before returning so callers get a live connection; tests that need a closed or
	 * never-opened instance construct one directly.
	 */
	JniAdeptDepp board() throws Exception {
		JniAdeptDepp depp = new JniAdeptDepp("ectester");
		depp.open();
		return depp;
	}

	@Test
	void putThenGetBytesGivesTheDataBack() throws Exception {
		JniAdeptDepp depp = board();
		// The three writes fill 0x1234 to 0x123c back to back; the expected 4,5 from 0x0504 and
		// 6,7,8,9 from 0x09080706 show short and int values are stored low byte first.
		depp.put(0x80, 0x1234, new byte[] { 1, 2, 3 });
		depp.put(0x80, 0x1237, (short) 0x0504);
		depp.put(0x80, 0x1239, 0x09080706);
		byte[] data = new byte[9];
		depp.getBytes(0x80, 0x1234, data);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }, data);

		// The one-byte form addresses a single register, apart from the 0x80 block addressing
		// above.
		depp.put((byte) 0x40, (byte) 0x5a);
		byte[] reg = new byte[1];
		depp.get((byte) 0x40, reg);
		assertEquals(0x5a, reg[0]);
	}

	@Test
	void failuresThrowTheRuntimeError() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream listing = new ByteArrayOutputStream();
		// System.out is redirected to capture the listing and restored before asserting, so a
		// failed assertion doesn't leave output swallowed.
		System.setOut(new PrintStream(listing, true));
		JniAdeptDepp.showEnumeratedDevices();
		System.setOut(out);
		assertEquals("ectester", listing.toString().trim());

		JniAdeptDepp missing = new JniAdeptDepp("no-such-board");
		// A failed open surfaces as DeppException with a nonzero code and a non-empty name and
		// description.
		JniAdeptDepp.DeppException e = assertThrows(JniAdeptDepp.DeppException.class, missing::open);
		assertNotEquals(0, e.getCode());
		assertFalse(e.getName().isEmpty());
		assertFalse(e.getDescription().isEmpty());

		// An instance whose open failed still throws on transfers.
		assertThrows(JniAdeptDepp.DeppException.class, () -> missing.getBytes(0, 0, new byte[1]));
	}

	@Test
	void registerMapPacksBitsAtTheirOffsets() throws Exception {
		// Never opened: the register map calls below work on the in-memory image only.
		JniAdeptDepp depp = new JniAdeptDepp("ectester");
		Preferences prefs = Preferences.userRoot().node("test/registers");
		prefs.put("Threshold", "abc");
		prefs.putBoolean("TestPulse", true);
		depp.set("Threshold", prefs);
		depp.setBoolean("TestPulse", prefs);
		depp.set("Enable", true);
		// A register of several bits takes no boolean.
		depp.set("Mask", true);
		// "abc" is read as hex 0xabc and lands low byte first in bytes 1 and 2 (0xbc, 0x0a); the
		// two accepted booleans together give byte 0 the value 0x03.
		assertArrayEquals(new byte[] { 0x03, (byte) 0xbc, 0x0a, 0 }, depp.getByteArray(4));
		// Two bytes taken from offset 1.
		assertArrayEquals(new byte[] { (byte) 0xbc, 0x0a }, depp.getByteArray(2, 1));
		assertArrayEquals(new byte[] { 0x03 }, depp.getByteArray(1));
	}

	@Test
	void packAndGoReturnsTdiOnePairLate() throws Exception {
		JniAdeptDepp depp = board();
		boolean[] tdi = { true, false, true, true, false, false, true, false, true };
		TapBuilder tap = new TapBuilder();
		for (boolean b : tdi) {
			tap.add(false, b);
		}
		// Nine pairs with TMS low; TDO comes back as (9 + 7) / 8 = 2 bytes.
		byte[] tdo = JniAdeptDepp.djtg.packAndGo(tap, true);
		assertEquals(2, tdo.length);
		for (int k = 0; k < tdi.length; k++) {
			// TDO bit k echoes the TDI of pair k - 1, so bit 0 is 0; tdi[0] = true shows up in bit
			// 1, and bit 8 sits in tdo[1] bit 0.
			boolean expected = k > 0 && tdi[k - 1];
			assertEquals(expected, (tdo[k / 8] >> (k % 8) & 1) == 1, "TDO bit " + k);
		}
		depp.close();
		// With the board closed packAndGo returns null instead of throwing.
		assertNull(JniAdeptDepp.djtg.packAndGo(tap, true));
	}

	@Test
	void registerTablesShowWhatTheBoardHolds() throws Exception {
		// Two tables over the same base 128 and CSR address 32; the second has csrSize 6 to show a
		// short last row.
		DeppTables tables = JAXB.unmarshal(new StringReader("<deppTables>"
				+ "<deppTable title='Control' baseAddress='128' csrAddress='32' csrSize='8' tableDataDisplayWidth='4'/>"
				+ "<deppTable title='Short' baseAddress='128' csrAddress='32' csrSize='6' tableDataDisplayWidth='4'/>"
				+ "</deppTables>"), DeppTables.class);
		tables.init(board());
		tables.makePanel();
		DeppTable table = tables.tableList.get(0);
		table.writeArray(new byte[] { 1, 2, 3, 4, 5, 6, 7, (byte) 0xf8 });
		tables.update();
		// Each row shows four bytes as hex, highest address first: bytes 1,2,3,4 read as
		// "04030201".
		assertEquals("04030201", table.getStatusTable().getValueAt(0, 1));
		assertEquals("f8070605", table.getStatusTable().getValueAt(1, 1));
		// Six bytes leave only two for the second row, so it shows "0605".
		assertEquals("0605", tables.tableList.get(1).getStatusTable().getValueAt(1, 1));
		byte[] data = new byte[2];
		table.readArray(data);
		assertArrayEquals(new byte[] { 1, 2 }, data);

		// Once closed, writeArray and readArray print "no board is open" to System.err instead of
		// throwing; the split count minus one counts the two messages.
		table.depp.close();
		PrintStream err = System.err;
		ByteArrayOutputStream messages = new ByteArrayOutputStream();
		System.setErr(new PrintStream(messages, true));
		table.writeArray(data);
		table.readArray(data);
		System.setErr(err);
		assertEquals(2, messages.toString().split("no board is open").length - 1);
	}

	@Test
	void importedHardwareIsListedByType() throws Exception {
		// A file URI lets importHardware load a local XML file into the Hardware/Xilinx
		// preferences.
		JniAdeptDepp.importHardware(new File("stubs/XilinxHardwarePrefs.xml").toURI().toString());
		Preferences xilinx = Preferences.userRoot().node("Hardware/Xilinx");
		assertEquals("ectester-b", xilinx.node("EC-B").get("connectionName", null));

		JComboBox<String> combo = JniAdeptDepp.makeDeviceComboBox("EC-B", null, "ectester");
		assertEquals(2, combo.getItemCount());
		assertEquals("EC-B", combo.getSelectedItem());
		assertEquals(1, JniAdeptDepp.makeDeviceComboBox(null, null, null).getItemCount());
		assertEquals(3, JniAdeptDepp.makeDeviceMenu("Devices", null).getItemCount());

		// The hardwareId stored under this class's "tester" node is resolved to the
		// Hardware/Xilinx node of that id.
		Preferences.userNodeForPackage(JniAdeptDeppTest.class).node("tester").put("hardwareId", "EC-B");
		assertEquals(xilinx.node("EC-B"), JniAdeptDepp.getDevicePreferences(JniAdeptDeppTest.class, "tester"));

		// With no hardware of the type the dialog still asks; closing it chooses none.
		Timer closer = new Timer(100, ev -> {
			// The Timer runs on the event thread every 100 ms and disposes every window, which
			// ends the modal dialog selectDevice waits on.
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
		closer.start();
		assertNull(JniAdeptDepp.selectDevice("no-such-type"));
		closer.stop();
	}

	@Test
	void connectReopensTheBoardUntilDisconnect() throws Exception {
		JniAdeptDepp depp = new JniAdeptDepp("ectester");
		depp.close();
		// Reopening happens in the background, so the loop retries a one-byte read for up to three
		// seconds, sleeping after each DeppException.
		depp.connect();
		long end = System.currentTimeMillis() + 3000;
		boolean open = false;
		while (!open && System.currentTimeMillis() < end) {
			try {
				depp.getBytes(0, 0, new byte[1]);
				open = true;
			} catch (JniAdeptDepp.DeppException e) {
				Thread.sleep(100);
			}
		}
		assertTrue(open);
		depp.disconnect();
		// After disconnect the connection is gone and transfers throw again.
		assertThrows(JniAdeptDepp.DeppException.class, () -> depp.getBytes(0, 0, new byte[1]));

		CountDownLatch linkLost = new CountDownLatch(1);
		// Expects the listener to fire at least once within three seconds of connect.
		JniAdeptDepp watched = new JniAdeptDepp("ectester", ev -> linkLost.countDown());
		watched.connect();
		assertTrue(linkLost.await(3, TimeUnit.SECONDS));
		watched.disconnect();
	}
}
