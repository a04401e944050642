/*
 * Shows a modal dialog where the user ticks which schema segments and loops from the parser to
 * keep, then removes the unticked ones from the parser's document. Each grid row holds a key in
 * column 0, which is looked up in the parser's segment table, and a Boolean tick in column 2. The
 * row number must equal the getIndex() of the Segment or Loop it shows, because tick cascades
 * write rows by that index. OK prunes the document and then sets the shared static isOK; Cancel
 * leaves the document unchanged.
 */
package hl7;

import common.DJGrid;
import common.Tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

public class SubsetDlg extends JDialog {
	
	private DJGrid segGrid;
	private HL7Parser seglibparser;
	
	/**
	 * Static, so it holds the outcome of the latest dialog for any caller; each new dialog resets
	 * it to false, and only OK sets it true.
	 */
	public static boolean isOK = false;
	
	static final String segNames[] = { 
		"    ",
		Tools.getResString("col.title.layoutrec"),
		Tools.getResString("col.title.add2layouts")
	};
	
	public SubsetDlg(Frame frame, String title, HL7Parser parser) {
		super(frame, title, true);
		isOK = false;
		
		seglibparser = parser;
		
		// Must run after the parser is stored, because createsegGrid reads the parser's schema
		// rows.
		this.segGrid = createsegGrid();
		JPanel allPane = createAllPanel();
		JPanel upPane = new JPanel();
		upPane.setLayout(new BorderLayout());
		upPane.add(segGrid, BorderLayout.CENTER);
		upPane.add(allPane, BorderLayout.SOUTH);
		
		JPanel okPane = createOKPanel();
		okPane.setBorder(BorderFactory.createEtchedBorder());
		
		JPanel mainPane = new JPanel();
		mainPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		mainPane.setLayout(new BorderLayout());
		mainPane.add(upPane, BorderLayout.CENTER);
		mainPane.add(okPane, BorderLayout.SOUTH);
		setContentPane(mainPane);
		setSize(400, 450);
	}

	private JPanel createAllPanel() {
		JButton allButton = new JButton(Tools.getResString("button.select.all"));
		allButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (int i=0; i< segGrid.getRowCount(); i++) {
					segGrid.setCellValueAt(Boolean.TRUE, i, 2);
				}
			}
		});
		JButton uallButton = new JButton(Tools.getResString("button.unselect.all"));
		uallButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (int i=0; i< segGrid.getRowCount(); i++) {
					segGrid.setCellValueAt(Boolean.FALSE, i, 2);
				}
			}
		});
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new FlowLayout(FlowLayout.CENTER));
		contentPane.add(allButton);
		contentPane.add(uallButton);
		Tools.equalizeButtonWidths(new JButton[] {allButton, uallButton});
		return contentPane;
	}
	
	private JPanel createOKPanel() {
		JButton okButton = new JButton(Tools.getResString("button.ok"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				// Pruning runs before isOK becomes true, so a caller that sees true finds the
				// document already pruned.
				resetParser();
				isOK = true;
			}
		});
		JButton cancelButton = new JButton(Tools.getResString("button.cancel"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				// Ticks changed in the grid are dropped, since nothing is written back to the
				// parser.
				isOK = false;
			}
		});
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new FlowLayout(FlowLayout.CENTER));
		contentPane.add(okButton);
		contentPane.add(cancelButton);
		Tools.equalizeButtonWidths(new JButton[] {okButton, cancelButton});
		return contentPane;
	}
	
	/**
	 * This method initializes segGrid
	 *
	 * @return common.DJGrid
	 */
	private DJGrid createsegGrid() {
		DJGrid table = new DJGrid(segNames, seglibparser.getSchemaSegData(segNames.length));
		table.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setEditColFrom(2, true);
		table.getTable().setSelectionBackground(Color.green);
		table.getTable().setSelectionForeground(Color.red);
		// Every click goes through resetSelection, which ignores clicks outside the tick column.
		table.getTable().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				resetSelection();
			}
		});
		TableColumn column = null;
		column = table.getTable().getColumnModel().getColumn(0);
		column.setPreferredWidth(30);
		column = table.getTable().getColumnModel().getColumn(1);
		column.setPreferredWidth(130);
		column = table.getTable().getColumnModel().getColumn(2);
		column.setPreferredWidth(70);
		return table;
	}
	/**
	 * Cascades the clicked row's tick. A ticked segment ticks its ancestor loops. A ticked loop
	 * ticks its ancestors and every descendant, and an unticked loop unticks every descendant.
	 * Unticking a segment changes no other row. Anything that is not a Segment is treated as a
	 * Loop.
	 */
	private void resetSelection() {
		if (segGrid.getSelectedColumn() != 2) return;
		int selRow = segGrid.getSelectedRow();
		Object obj0 = segGrid.getCellValueAt(selRow, 0);
		Object obj2 = segGrid.getCellValueAt(selRow, 2);
		Object segobj = seglibparser.getSegTable().get(obj0.toString());
		if (segobj instanceof Segment) {
			if (((Boolean)obj2).equals(true)) {
				setParentLoop(segobj);
			}
		} else {
			if (((Boolean)obj2).equals(true)) {
				setParentLoop(segobj);
				setChildSeg((Loop)segobj, Boolean.TRUE);
			} else {
				setChildSeg((Loop)segobj, Boolean.FALSE);
			}
		}
	}
	/**
	 * Recurses through nested loops, using each child's getIndex() as its grid row. For example, a
	 * loop holding a segment at index 3 and a loop at index 4 that holds a segment at index 5 sets
	 * rows 3, 4 and 5.
	 */
	private void setChildSeg(Loop loop, Boolean b) {
		Object obj = null;
		for (int i=0; i<loop.getSegList().size(); i++) {
			obj = loop.getSegList().get(i);
			if (obj instanceof Segment) {
				Segment seg = (Segment) obj;
				int idx = seg.getIndex();
				segGrid.setCellValueAt(b, idx, 2);
			} else {
				Loop lp = (Loop) obj;
				int idx = lp.getIndex();
				segGrid.setCellValueAt(b, idx, 2);
				setChildSeg(lp, b);
			}
		}
	}
	/**
	 * Follows getParent() until it returns null, ticking each loop's row. For a segment under a
	 * loop at row 2 that sits under a loop at row 0, this ticks rows 2 and 0. The starting
	 * object's own row is not touched.
	 */
	private void setParentLoop(Object seg) {
		Loop loop = null;
		if (seg instanceof Segment) {
			loop = ((Segment)seg).getParent();
		} else {
			loop = ((Loop)seg).getParent();
		}
		while (true) {
			if (loop != null) {
				int idx = loop.getIndex();
				segGrid.setCellValueAt(Boolean.TRUE, idx, 2);
				loop = loop.getParent();
			} else {
				break;
			}
		}
	}
	/**
	 * Detaches every row whose tick is false, from its parent loop when it has one and otherwise
	 * from the top level of the parser's document; column 2 must hold Booleans for the cast.
	 */
	private void resetParser() {
		for (int i=0; i< segGrid.getRowCount(); i++) {
			Object obj = segGrid.getCellValueAt(i, 2);
			if (((Boolean)obj).equals(false)) {
				Object obj0 = segGrid.getCellValueAt(i, 0);
				Object segobj = seglibparser.getSegTable().get(obj0.toString());
				if (segobj instanceof Segment) {
					Segment seg = (Segment) segobj;
					Loop parent = ((Segment)seg).getParent();
					if (null == parent) {
						seglibparser.getDoc().removeSegment(seg);
					} else {
						parent.removeSeg(seg);
					}
				} else {
					Loop loop = (Loop) segobj;
					Loop parent = ((Loop)loop).getParent();
					if (null == parent) {
						seglibparser.getDoc().removeSegment(loop);
					} else {
						parent.removeSeg(loop);
					}
				}
			}
		}
	}
	
	
}
