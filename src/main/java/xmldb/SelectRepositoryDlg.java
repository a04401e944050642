/*
 * Shows a modal dialog that lists repositories in a five-column grid and lets the user add, modify
 * or delete rows before confirming with OK or Cancel. The rows live in the data array, and the
 * grid is refreshed from it through updateTable after each change. Modify writes into that array
 * in place, while add and delete build a new array and swap it in. Add and modify collect their
 * values from AddRepositoryDlg and only apply them when its static isOK flag is set. After the
 * dialog closes, callers check the static isOK here and read the rows back through getEntries.
 */
package xmldb;

import common.DJGrid;
import common.Tools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.table.TableColumn;

public class SelectRepositoryDlg extends javax.swing.JDialog {
	private JLabel titleLabel;
	private JButton deleteButton;
	private JButton cancelButton;
	private JButton addButton;
	private JButton okButton;
	private JButton modifyButton;

	private DJGrid repositoryGrid;

	private Frame frame;
	private int initpos;
	private Object[][] data;
	/**
	 * Stays null when the constructor gets no enumeration, and every protected-path check is then
	 * skipped.
	 */
	private Vector notAllowedDelPaths;
	/**
	 * Static, so it is shared by all instances: the constructor resets it and OK or Cancel sets
	 * it; because the dialog is modal, a caller can read it once setVisible(true) returns.
	 */
	public static boolean isOK = false;
	/**
	 * Header order fixes the column indices used throughout: 0 name, 1 root location, 2 type, 3
	 * port, 4 server.
	 */
	private static final String[] repositoryNames = { 
		Tools.getResString("col.title.name"),
		Tools.getResString("col.title.rootloc"), 
		Tools.getResString("col.title.type"), 
		Tools.getResString("col.title.port"),
		Tools.getResString("col.title.server") 
		};		

	/**
	 * Passing true makes the dialog modal; the data array is kept by reference without copying, so
	 * edits made by modify are visible in the caller's array.
	 */
	public SelectRepositoryDlg(Frame frame, String title, Object[][] data,
			int pos, Enumeration notAllowedDelPath) {
		super(frame, title, true);
		this.frame = frame;
		this.data = data;
		initpos = pos;
		if (null != notAllowedDelPath)
			notAllowedDelPaths = new Vector(Collections.list(notAllowedDelPath));
		isOK = false;
		initComponents();
	}

	private void initComponents() {
		titleLabel = new JLabel(
				Tools.getResString("label.rep.current.workspace"));
		JPanel titlePane = new JPanel();
		titlePane.setLayout(new FlowLayout(FlowLayout.LEFT));
		titlePane.add(titleLabel);

		addButton = new JButton(Tools.getResString("button.add2"));
		addButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				addRepository();
			}
		});
		modifyButton = new JButton(Tools.getResString("button.modify"));
		modifyButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				modifyRepository();
			}
		});
		deleteButton = new JButton(Tools.getResString("menu.edit.del"));
		deleteButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				deleteRepository();
			}
		});

		okButton = new JButton(Tools.getResString("button.ok"));
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				setVisible(false);
				isOK = true;
			}
		});

		cancelButton = new JButton(Tools.getResString("button.cancel"));
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				setVisible(false);
				isOK = false;
			}
		});
		
		JPanel editPane = new JPanel();
		editPane.setLayout( new FlowLayout( FlowLayout.LEFT ) );
		editPane.add( addButton ); editPane.add( modifyButton ); editPane.add( deleteButton );
		JPanel okPane = new JPanel();
		okPane.setLayout( new FlowLayout( FlowLayout.RIGHT ) );
		okPane.add( okButton ); okPane.add( cancelButton );
		JPanel bottomPane = new JPanel();
		// With the row count fixed at 1, GridLayout puts the two panes side by side in equal
		// halves.
		bottomPane.setLayout( new GridLayout( 1, 1 ) );
		bottomPane.add( editPane ); bottomPane.add( okPane );
		
		repositoryGrid = createRepositoryGrid();
		
		Tools.equalizeButtonWidths( new JButton[] { deleteButton, cancelButton,
				addButton, okButton, modifyButton } );

		JPanel mainPane = new JPanel();
		mainPane.setLayout(new BorderLayout());
		mainPane.add(titlePane, BorderLayout.NORTH);
		mainPane.add(repositoryGrid, BorderLayout.CENTER);
		mainPane.add(bottomPane, BorderLayout.SOUTH);
		mainPane.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
		this.setContentPane(mainPane);
		this.setSize(650, 300);
	}
	
	private DJGrid createRepositoryGrid()
	{
		DJGrid table = new DJGrid( repositoryNames, data );
		table.getTable().setShowGrid(true);
		// A selection is applied only for a positive pos; 0 or a negative value leaves the grid's
		// own selection.
		if( initpos > 0 )
			table.getTable().setRowSelectionInterval( initpos, initpos );
				
		// The root location column gets twice the width of the others.
		TableColumn column = table.getTable().getColumnModel()
				.getColumn(0);
		column.setPreferredWidth(100);

		column = table.getTable().getColumnModel().getColumn(1);
		column.setPreferredWidth(200);

		column = table.getTable().getColumnModel().getColumn(2);
		column.setPreferredWidth(100);

		column = table.getTable().getColumnModel().getColumn(3);
		column.setPreferredWidth(100);
		
		column = table.getTable().getColumnModel().getColumn(4);
		column.setPreferredWidth(100);

		return table;
	}

	private void modifyRepository() {
		int row = repositoryGrid.getSelectedRow();
		if(-1 == row) {
			JOptionPane.showMessageDialog(null,
					Tools.getResString("msg.ask.select.rep"),
					Tools.getResString("msg.select.rep"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Locations are stored with '/' and shown with the platform separator, so on Windows
		// "C:/repos/a" is edited as "C:\repos\a".
		final AddRepositoryDlg dlg = new AddRepositoryDlg(frame,
				Tools.getResString("dlg.title.mod.repository"),
				repositoryGrid.getCellValueAt(row, 0).toString(),
				repositoryGrid.getCellValueAt(row, 2).toString(),
				repositoryGrid.getCellValueAt(row, 3).toString(),
				repositoryGrid.getCellValueAt(row, 4).toString(),
				repositoryGrid.getCellValueAt(row, 1).toString().replace('/',
						File.separatorChar), data);
		// Keeps the height fixed at the initial height while still letting the user change the
		// width.
		dlg.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension sz = dlg.getSize();
				dlg.setSize((int) sz.getWidth(), AddRepositoryDlg.getIniHeight());
			}
		});
		dlg.setVisible(true);
		// Cancelling the edit dialog leaves the row untouched.
		if(!AddRepositoryDlg.isOK)
			return;
		// Converted back to '/' so the stored form matches the other rows.
		String newlocation = dlg.getRepositoryLocation().replace(File.separatorChar,'/');
		// The protected-path check runs only when the location changes, so a row with a protected
		// path can still have its name, type, port or server edited.
		if (!data[row][1].toString().equals(newlocation)
				&& notAllowedDelPaths != null) {
			Enumeration paths = notAllowedDelPaths.elements();
			while (paths.hasMoreElements()) {
				String path = paths.nextElement().toString();
				// The row counts as protected when the path, read from character offset 13 onward,
				// begins with the row's stored location.
				if (path.startsWith(data[row][1].toString(), 13)) {
					JOptionPane.showMessageDialog(null,
							Tools.getResString("msg.ask.cannot.modify.rep"),
							Tools.getResString("msg.cannot.modify.rep"),
							JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
		}

		// Writes straight into the current data array rather than building a copy.
		data[row][0] = dlg.getName();
		data[row][1] = newlocation;
		data[row][2] = dlg.getType_2();
		data[row][3] = dlg.getPort();
		data[row][4] = dlg.getServer();
		repositoryGrid.updateTable(data);
	}

	private void deleteRepository() {
		// Deleting the last remaining row is refused, so this method never leaves data empty.
		if( repositoryGrid.getTable().getRowCount() == 1 )
		{
			JOptionPane.showMessageDialog(null,
					Tools.getResString("msg.need.one.reposiory"),
					Tools.getResString("msg.cannot.del.rep"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}			
		
		int row = repositoryGrid.getSelectedRow();
		if(-1 == row) {
			JOptionPane.showMessageDialog(null,
					Tools.getResString("msg.ask.select.rep"),
					Tools.getResString("msg.select.rep"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		if (null != notAllowedDelPaths) {
			Enumeration paths = notAllowedDelPaths.elements();
			while (paths.hasMoreElements()) {
				String path = paths.nextElement().toString();
				// Uses the same offset-13 prefix match as modifyRepository, but here it applies to
				// every delete, not only to location changes.
				if (path.startsWith(data[row][1].toString(), 13)) {
					JOptionPane.showMessageDialog(null, Tools
									.getResString("msg.ask.cannot.del.rep"),
							Tools.getResString("msg.cannot.del.rep"),
							JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
		}
		
		// Copies every row except the deleted one, with count as the next free slot; deleting row
		// 1 of 4 moves rows 0, 2 and 3 into slots 0, 1 and 2.
		Object newdata[][] = new Object[data.length - 1][5];
		for (int i = 0, count = 0; i < data.length; i++) {
			if (i != row) {
				newdata[count][0] = data[i][0];
				newdata[count][1] = data[i][1];
				newdata[count][2] = data[i][2];
				newdata[count][3] = data[i][3];
				newdata[count][4] = data[i][4];
				count++;
			}
		}
		data = newdata;
		repositoryGrid.clear();
		repositoryGrid.updateTable( data );

		// Sets the same preferred widths that createRepositoryGrid uses, once the table has been
		// cleared and refilled.
		TableColumn column = repositoryGrid.getTable().getColumnModel()
				.getColumn(0);
		column.setPreferredWidth(100);

		column = repositoryGrid.getTable().getColumnModel().getColumn(1);
		column.setPreferredWidth(200);

		column = repositoryGrid.getTable().getColumnModel().getColumn(2);
		column.setPreferredWidth(100);

		column = repositoryGrid.getTable().getColumnModel().getColumn(3);
		column.setPreferredWidth(100);
		
		column = repositoryGrid.getTable().getColumnModel().getColumn(4);
		column.setPreferredWidth(100);

		if (data.length == 0)
			return;
		// Selects the row above the deleted one; after deleting row 0, the former row 1, now at
		// index 0, is selected.
		if( --row < 0 )
			row = 0;
		repositoryGrid.getTable().setRowSelectionInterval(row, row);
	}

	private void addRepository() {
		final AddRepositoryDlg dlg = new AddRepositoryDlg(frame,
				Tools.getResString("dlg.title.add.repository"), data);
		dlg.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension sz = dlg.getSize();
				dlg.setSize((int) sz.getWidth(), AddRepositoryDlg.getIniHeight());
			}
		});
		dlg.setVisible(true);
		if( !AddRepositoryDlg.isOK )
			return;

		// Builds an array one row longer; with 3 rows, the new entry goes into index 3.
		Object newdata[][] = new Object[data.length + 1][5];
		for (int i = 0; i < data.length; i++) {
			newdata[i][0] = data[i][0];
			newdata[i][1] = data[i][1];
			newdata[i][2] = data[i][2];
			newdata[i][3] = data[i][3];
			newdata[i][4] = data[i][4];
		}
		newdata[data.length][0] = dlg.getName();
		newdata[data.length][1] = dlg.getRepositoryLocation().replace(File.separatorChar,'/');
		newdata[data.length][2] = dlg.getType_2();
		newdata[data.length][3] = dlg.getPort();
		newdata[data.length][4] = dlg.getServer();

		data = newdata;
		repositoryGrid.updateTable( data );
		// Selects the newly appended row, which is always last.
		repositoryGrid.getTable().setRowSelectionInterval(data.length - 1,
				data.length - 1);
	}

	/**
	 * Builds one entry per row in grid order, converting each cell with toString.
	 */
	public Vector getEntries() {
		Vector entries = new Vector();
		for (int i = 0; i < data.length; i++) {
			RepositoryXmlEnrty entry = new RepositoryXmlEnrty();
			entry.setName(data[i][0].toString());
			entry.setType(data[i][2].toString());
			entry.setPort(data[i][3].toString());
			entry.setServer(data[i][4].toString());

			// Only the row selected at call time gets MRU '1'; if nothing is selected,
			// getSelectedRow is -1 and every entry gets '0'.
			if (i == repositoryGrid.getTable().getSelectedRow())
				entry.setMRU('1');
			else
				entry.setMRU('0');
			entry.setLocation(data[i][1].toString());
			entries.add(entry);
		}
		return entries;
	}
}
