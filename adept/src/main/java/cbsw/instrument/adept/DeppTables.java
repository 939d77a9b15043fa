/*
 * JAXB root holding the list of table definitions. init passes one shared device to every table,
 * makePanel puts each table in its own titled panel, and update refreshes them all, so init and
 * makePanel must run before update.
 */
package cbsw.instrument.adept;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "deppTables")
@XmlAccessorType(XmlAccessType.NONE)
public class DeppTables {

	JniAdeptDepp depp;

	@XmlElement(name = "deppTable")
	ArrayList<DeppTable> tableList;


	public void init(JniAdeptDepp depp) {
		this.depp = depp;
		for (DeppTable deppTable : tableList) {
			deppTable.init(this.depp);
		}
	}
	
	public JPanel makePanel() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridBagLayout());
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(1,1,1,1);
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		// BOTH overrides the VERTICAL fill set above, and the equal weights share spare space
		// evenly among the panels.
		gbc.fill = GridBagConstraints.BOTH;
		for (DeppTable deppTable : tableList) {
			JTable table = deppTable.makeStatusTable();
			JScrollPane scrollPane = new JScrollPane(table);
			JPanel statusPanel = new JPanel();
			statusPanel.add(scrollPane);
			statusPanel.setBorder(BorderFactory.createTitledBorder(deppTable.getTitle()));
			// With the default relative gridx, each panel lands to the right of the previous one,
			// giving a single row.
			gbc.gridwidth = 1;
			mainPanel.add(statusPanel, gbc);
		}
		return mainPanel;
	}
	
	public void update() {
		for (DeppTable deppTable : tableList) {
			// A table whose read fails only logs the error, so the remaining tables still refresh.
			deppTable.updateStatusTable();
		}
	}
		
}
