/*
 * Binds one register block from XML attributes and shows it as a Swing table with an offset column
 * and a hex data column, one row per group of bytes. Call init first to hand over the device, then
 * makeStatusTable to build the table. Only after that can updateStatusTable read the whole block
 * through getBytes and refill the data column. writeArray and readArray move raw bytes at the same
 * base and CSR address, and report device errors to stderr instead of throwing.
 */
package cbsw.instrument.adept;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class DeppTable {

	JniAdeptDepp depp;

	@XmlAttribute
	String title;

	@XmlAttribute
	int baseAddress;

	@XmlAttribute
	int csrAddress;

	@XmlAttribute
	int csrSize;

	@XmlAttribute
	int tableDataDisplayWidth;

	String[] tableColumnNames = { "Addr", "Data" };

	Object[][] tableData;

	JScrollPane tableSP;
	JTable statusTable;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public void setBaseAddress(int baseAddress) {
		// Keeps only bits 2 to 7, so 0x1ff becomes 0xfc. JAXB sets the annotated field directly,
		// so unmarshalled values skip this mask.
		this.baseAddress = baseAddress & 0xfc;
	}

	public void setCsrAddress(int csrAddress) {
		this.csrAddress = csrAddress;
	}

	public void setCsrSize(int csrSize) {
		this.csrSize = csrSize;
	}

	public void setTableDataDisplayWidth(int width) {
		this.tableDataDisplayWidth = width;
	}

	public void init(JniAdeptDepp depp) {
		this.depp = depp;
	}

	public JTable getStatusTable() {
		return this.statusTable;
	}
	
	/*
	 * Make status display table
	 */
	public JTable makeStatusTable() {
		// Rounds up so a partial last group still gets a row: csrSize 10 with width 4 gives 3 rows
		// at offsets 0, 4 and 8. A width of zero throws ArithmeticException.
		tableData = new Object[(csrSize+tableDataDisplayWidth-1)/tableDataDisplayWidth][];
		for (int i = 0; i < csrSize; i += tableDataDisplayWidth) {
			int j = i / tableDataDisplayWidth;
			tableData[j] = new Object[2];
			tableData[j][0] = i;
			tableData[j][1] = "";
		}
		statusTable = new JTable(tableData, tableColumnNames);
		statusTable.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
		statusTable
				.setPreferredScrollableViewportSize(new Dimension(40+tableDataDisplayWidth*16, 200));
		statusTable.getColumnModel().getColumn(0).setPreferredWidth(40);
		statusTable.getColumnModel().getColumn(1)
				.setPreferredWidth(tableDataDisplayWidth*16);
		return statusTable;
	}
	

	/*
	 * Display Updates
	 */
	public void writeArray(byte[] data) {
		try {
			depp.put(baseAddress, csrAddress, data);
		} catch (JniAdeptDepp.DeppException e) {
			System.err.println("DeppTable.writeArray(): " + title + ": " + e.getDescription());
		}
	}

	public void readArray(byte[] data) {
		try {
			depp.getBytes(baseAddress, csrAddress, data);
		} catch (JniAdeptDepp.DeppException e) {
			System.err.println("DeppTable.readArray(): " + title + ": " + e.getDescription());
		}
	}

	
	public void updateStatusTable() {
		byte[] data = new byte[csrSize];
		try {
			depp.getBytes(baseAddress, csrAddress, data);
		} catch (JniAdeptDepp.DeppException e) {
			System.err.println("DeppTable.updateStatusTable(): " + title + ": " + e.getDescription());
			// On a failed read the table keeps its previous values.
			return;
		}
		for (int i = 0; i < csrSize; i += tableDataDisplayWidth) {
			int j = i / tableDataDisplayWidth;
			String s = "";
			for (int k=0;k<tableDataDisplayWidth && i+k<csrSize;k+=1) {
				// Prepending puts the highest-address byte leftmost, so bytes 0x34, 0x12 show as
				// 1234. %02x prints a negative byte as its two unsigned hex digits.
				s = String.format("%1$02x", data[i+k])+s;
			}
			statusTable.setValueAt(s, j, 1);
		}
	}

}
