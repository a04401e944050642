/*
 * Modal dialog for editing a code value as free text, optionally helped by two grids fed from a
 * CodeParser. When a parser is given, a left grid lists code types, filtered by the combo box, and
 * picking a row reloads the right grid with that type's values. Checking values there and pressing
 * Add appends them to the text, joined with "|". The caller shows the dialog, then reads isOK and
 * getValue once it is hidden.
 */
package hl7;

import common.DJGrid;
import common.Tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

public class CodeEditorDlg extends JDialog
{
	private JTextArea valueField;
	private DJGrid typeGrid;
	private DJGrid valueGrid;
	private CodeParser codeParser;

	/**
	 * Static, so it is shared by every dialog; each constructor resets it to false, and closing
	 * the window without a button leaves it false.
	 */
	public static boolean isOK = false;

	//code selection table
	final static String[] codeNames = {Tools.getResString("col.title.line"),
		Tools.getResString("col.title.type"),
		Tools.getResString("col.title.table"),
		Tools.getResString("col.title.name")
	};

	//code value table
	final static String[] valueNames = {Tools.getResString("col.title.value"),
		Tools.getResString("col.title.name"),
		Tools.getResString("col.title.add2map")
	};

	/**
	 * Constructor.
	 *
	 * @param	frame		The parent for the dialog
	 * @param	title		The title for the dialog
	 * @param	value		The init value
	 * @param	codeParser		The code parser
	 */
	public CodeEditorDlg(Frame frame, String title, String value, CodeParser codeParser)
	{
		super(frame, title, true);
		isOK = false;

		this.codeParser = codeParser;
		JSplitPane splitPane = null;
		// Without a parser, no grids are built and typeGrid and valueGrid stay null, so only the
		// text area and OK/Cancel appear.
		if(codeParser != null) { //code tables only when a parser is given
			JPanel buttonPane = createButtonPanel();
			JPanel optionPane = createOptionPanel();

			typeGrid = createTypeGrid();
			valueGrid = createValueGrid();

			JPanel valuePane = new JPanel();
			valuePane.setLayout(new BorderLayout());
			valuePane.add(valueGrid, BorderLayout.CENTER);
			valuePane.add(buttonPane, BorderLayout.SOUTH);
			JPanel codePane = new JPanel();
			codePane.setLayout(new BorderLayout());
			codePane.add(typeGrid, BorderLayout.CENTER);
			codePane.add(optionPane, BorderLayout.SOUTH);

			splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true,
			codePane, valuePane);
			splitPane.setBorder(
				BorderFactory.createEmptyBorder(5, 5, 5, 5));
			splitPane.setBorder(new EtchedBorder());
			splitPane.setOneTouchExpandable(true);
			splitPane.setDividerLocation(270);
		}
		JPanel okPane = createOKPanel();

		valueField = new JTextArea(value);
		valueField.setBackground(Color.white);
		valueField.setBorder(
			BorderFactory.createEmptyBorder(20, 5, 20, 5));
		valueField.setBorder(new EtchedBorder());
		JScrollPane scrollPane = new JScrollPane(valueField);

		JPanel centerPane = new JPanel();
		// Zero rows with one column stacks the children vertically and splits the height evenly,
		// giving the text area and the grids half each.
		centerPane.setLayout(new GridLayout(0, 1));
		centerPane.add(scrollPane);

		// Added after the scroll pane so the text area sits on top.
		if(codeParser != null) {
			centerPane.add(splitPane);
		}

		JPanel mainPane = new JPanel();
		mainPane.setLayout(new BorderLayout());
		mainPane.add(centerPane, BorderLayout.CENTER);
		mainPane.add(okPane, BorderLayout.SOUTH);

		setContentPane(mainPane);
		setSize(600, 500);
	}

	/**
	 * creates a panel containing the OK and Cancel button.
	 *
	 * @return	The OK and cancel button panel.
	 */

	private JPanel createOKPanel()
	{
		JButton okButton = new JButton(Tools.getResString("button.ok"));
		okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					setVisible(false);
					isOK = true;
				}
			}
		);

		JButton cancelButton = new JButton(Tools.getResString("button.cancel"));
		cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					setVisible(false);
					isOK = false;
				}
		});

		JPanel contentPane = new JPanel();
		contentPane.setLayout(new FlowLayout(FlowLayout.CENTER));
		contentPane.add(okButton);
		contentPane.add(cancelButton);

		Tools.equalizeButtonWidths(new JButton[]{okButton, cancelButton});
		return contentPane;
	}

	private JPanel createOptionPanel()
	{
		JComboBox combbox = new JComboBox();
        // The item text is matched in the listener below, so renaming an item here means changing
        // those string comparisons too.
        combbox.addItem("All");
        combbox.addItem("User");
        combbox.addItem("HL7");

		combbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				JComboBox cb = (JComboBox)e.getSource();
                String petName = (String)cb.getSelectedItem();

                // The type grid is cleared and refilled with the column count and 0, 1 or 2 for
                // All, User and HL7.
                typeGrid.clear();
				if(petName.equals("All")) {
					typeGrid.updateTable(codeParser.getCodeData(codeNames.length, 0));
				} else if(petName.equals("User")) {
					typeGrid.updateTable(codeParser.getCodeData(codeNames.length, 1));
				} else if(petName.equals("HL7")) {
					typeGrid.updateTable(codeParser.getCodeData(codeNames.length, 2));
				}
				valueGrid.clear();
                // The value grid is reloaded for type row 0, because the type list has just
                // changed.
                valueGrid.updateTable(codeParser.getEditorValueData(valueNames.length, 0, true));
			}
		});

		JPanel contentPane = new JPanel();
		contentPane.setLayout(new FlowLayout(FlowLayout.CENTER));
		contentPane.add(new JLabel(Tools.getResString("label.type")));
		contentPane.add(combbox);

        return contentPane;
    }

	/**
	 * creates a panel containing the select all, unselect all and add buttons.
	 *
	 * @return	The value selection button panel.
	 */

	private JPanel createButtonPanel()
	{
		JButton select = new JButton(Tools.getResString("button.select.all"));
		select.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					// Column 2 is the add-to-map check column, the only editable one; this loop
					// sets it to TRUE, and the Unselect loop below sets it to FALSE.
					for(int i=0; i<valueGrid.getTable().getRowCount(); i++) {
						valueGrid.getTable().setValueAt(Boolean.TRUE, i, 2);
					}
				}
			}
		);

		JButton unselect = new JButton(Tools.getResString("button.unselect.all"));
		unselect.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					for(int i=0; i<valueGrid.getTable().getRowCount(); i++) {
						valueGrid.getTable().setValueAt(Boolean.FALSE, i, 2);
					}
				}
		});

		JButton add = new JButton(Tools.getResString("button.add"));
		add.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					addToMap();
				}
			}
		);

		JPanel contentPane = new JPanel();
		contentPane.setLayout(new FlowLayout(FlowLayout.CENTER));
		contentPane.add(select);
		contentPane.add(unselect);
		contentPane.add(add);

		Tools.equalizeButtonWidths(new JButton[]{select, unselect, add});
		return contentPane;
	}

	private DJGrid createTypeGrid()
	{
		// Starts with the All list (argument 0), matching the combo box's first item.
		DJGrid table = new DJGrid(codeNames, codeParser.getCodeData(codeNames.length, 0));

		ListSelectionModel rowSM = table.getTable().getSelectionModel();
		rowSM.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e)
				{
					ListSelectionModel lsm = (ListSelectionModel)e.getSource();
					// The minimum index is -1 when nothing is selected, for example after the grid
					// is cleared, so no value data is loaded then.
					if(lsm.getMinSelectionIndex() < 0) return; //no selection

					valueGrid.clear();
					// The first selected row index is passed to the parser, so the grid rows must
					// stay in the parser's order.
					valueGrid.updateTable(codeParser.getEditorValueData(valueNames.length,
						lsm.getMinSelectionIndex(), true));
				}
		});

		// Preferred widths 5, 10, 10 and 60 act as proportions, giving most of the space to the
		// name column.
		TableColumn column = table.getTable().getColumnModel().getColumn(0);
		column.setPreferredWidth(5);

		column = table.getTable().getColumnModel().getColumn(1);
		column.setPreferredWidth(10);

		column = table.getTable().getColumnModel().getColumn(2);
		column.setPreferredWidth(10);

		column = table.getTable().getColumnModel().getColumn(3);
		column.setPreferredWidth(60);

		return table;
	}

	private DJGrid createValueGrid()
	{
		DJGrid table = new DJGrid(valueNames, codeParser.getEditorValueData(valueNames.length, 0, true));
		table.getTable().setSelectionBackground(Color.green);
		table.getTable().setSelectionForeground(Color.red);
		// Editing begins at column 2, so only the check column can be changed and the value and
		// name stay read-only.
		table.setEditColFrom(2, true); //allow edit on the add-to-map column

		return table;
	}

	/**
	 * Joins the checked values with "|" and adds them to the text. For example, with rows A, B and
	 * C and only B and C checked, "X" becomes "X|B|C" and an empty field becomes "B|C". With
	 * nothing checked, a non-empty field still gains a trailing "|".
	 */
	private void addToMap()
	{
		StringBuffer strbuf = new StringBuffer();
		int j=0;
		for(int i=0; i<valueGrid.getTable().getRowCount(); i++) {
			// Column 2 must hold Boolean values, or the cast or booleanValue call throws.
			Boolean selected = (Boolean)valueGrid.getTable().getValueAt(i, 2);
			if(selected.booleanValue()) {
				// The counter j puts "|" only between the values collected here, never before the
				// first one.
				if(j > 0) strbuf.append("|");
				j++;
				strbuf.append(valueGrid.getTable().getValueAt(i, 0).toString());
			}
		}

		// Existing text gets a "|" before the new values, so they stay separated from what was
		// already typed.
		if(valueField.getText().length() > 0) {
			valueField.append("|");
			valueField.append(strbuf.toString());
		} else {
			valueField.setText(strbuf.toString());
		}
	}

	/**
	 * Returns the text of the value field.
	 *
	 * @return	The edited value.
	 */

	public String getValue()
	{
		// The text is returned even after Cancel, so callers should check isOK before using it.
		return valueField.getText();
	}
}
