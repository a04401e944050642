import common.DJGrid;
import common.DesignerSettings;
import common.EditorCommon;
import common.Tools;
import hl7v2.CodeLibTree;
import hl7v2.CodeParser;
import hl7v2.Comp;
import hl7v2.DataType;
import hl7v2.Field2;
import hl7v2.FieldParser;
import hl7v2.FldLibTree;
import hl7v2.HL7Doc;
import hl7v2.HL7Parser;
import hl7v2.HL7Tree;
import hl7v2.SegLibTree;
import hl7v2.SegParser;
import hl7v2.Segment;
import hl7v2.Segment2;

import java.awt.Color;
import java.awt.Event;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

@SuppressWarnings("serial")
public class EditHL7SpecV2Dlg extends JFrame implements EditorCommon {
	private JTabbedPane  		maintabbed;
	private DJGrid 				msgGrid;
	private HL7Parser 			msgParser;        
	private DJGrid 				fldLibGrid; 
	private SegLibTree			segLibTree;
	private FldLibTree			fldLibTree;
	private CodeLibTree         codeLibTree;
	private DefaultMutableTreeNode selectedMsgNode, selectedSegNode, selectedFldNode, selectedCodeNode;
	private DJGrid 				segfldsGrid;
	/**
	 * These parsers and change flags are static, so every instance of this dialog shares them.
	 */
	private static CodeParser	codeParser;       
	private static SegParser	segParser;
	private static FieldParser	fldParser;       
	private static boolean		issegchanged = false;
	private static boolean		isfldchanged = false;
	private static boolean		iscodechanged = false;
	private static boolean      islockseglib = false;
	private static boolean      islockfldlib = false;
	private JTabbedPane 		tabbed2;
	/**
	 * The leading empty entry lets OPT be cleared.
	 */
	final static String[] optNames = {"", "O", "R", "C", "X", "B"};
	final static String[] yesNo = {"Y", "N"};
	final static String[] fldNames = { "ITEM", "NAME", "DT", "SEQ", "OPT", "LEN", "REPEAT" };
	final static String[] verNames = { "2.1","2.2","2.3","2.3.1","2.4","2.5" };
	private static final String propNames[] = { Tools.getResString("col.title.name"), Tools.getResString("col.title.value") };
	
	
	private HL7Tree createMsgTree() {
        HL7Tree tree = new HL7Tree(msgParser.getDoc());
        tree.populateTree();
        // Set before any listener is added, because the mouse handlers dereference it without a
        // null check.
        selectedMsgNode = tree.getRootNode();
		tree.getTree().setSelectionRow(0);
		tree.getTree().expandRow(0);
		tree.getTree().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				selectedMsgNode = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
				Object selectedObj = selectedMsgNode.getUserObject();
				reloadMsgFldGrid();
				msgGrid.clear();
				// The active editor is removed before the grid is refilled, so a half-finished
				// edit does not land on the new rows.
				msgGrid.getTable().removeEditor();
				msgGrid.removeAllEditors();
				
				if (selectedObj instanceof HL7Doc) {
					msgGrid.updateTable(msgParser.getDocProps());
					JComboBox cb = new JComboBox(verNames);
					DefaultCellEditor ed = new DefaultCellEditor(cb);
					// Only row 3, column 1 of the document properties gets the version list.
					msgGrid.addEditorForRow(3, 1, ed);
				} else if (selectedObj instanceof Segment) {
					msgGrid.updateTable(msgParser.getNodeValues(selectedObj));
					if(segParser != null) {
						JComboBox cb = new JComboBox(segParser.getSegKeys());
						// The combo is editable, so segment IDs missing from the library can still
						// be typed.
						cb.setEditable(true);
						DefaultCellEditor ed = new DefaultCellEditor(cb);
						msgGrid.addEditorForRow(0, 1, ed);
					}					
				}else {
					msgGrid.updateTable(msgParser.getNodeValues(selectedObj));
				}
			}
		});
		
		
		tree.getTree().addMouseListener(new MouseAdapter() {
			public void mousePressed( MouseEvent e ){
				if ( (e.getModifiers() & Event.META_MASK) != 0 ) {
					showMsgPopupMenu(e);
				}
			}
			public void mouseClicked( MouseEvent e ){
				Object node = selectedMsgNode.getUserObject();
				
				// The target is selectedMsgNode, which the selection listener updates before the
				// double-click arrives.
				if (e.getClickCount() == 2) {
					if (node instanceof Segment) {
						String segid = ((Segment)node).getID();
						Segment2 seg2;
						int index;
						if (segParser.getSeglib().get(segid) == null){
							// A locked library only reports the missing segment and never creates
							// one.
							if (islockseglib) {
								Object[] arguments = {segid};
								JOptionPane.showMessageDialog(null, MessageFormat.format(Tools.getResString("msg.no.seg.found.in.lib"),arguments), 
										Tools.getResString("msg.no.seg.found"), JOptionPane.INFORMATION_MESSAGE);
								return;
							}
							Object[] arguments = {segid};
							int ans = JOptionPane.showConfirmDialog(null, MessageFormat.format(Tools.getResString("msg.create.one.seg"),arguments), 
									Tools.getResString("msg.create.new.seg"), JOptionPane.YES_NO_OPTION);
							// A result of 1 is NO_OPTION, so the user declined and the library is
							// left untouched.
							if (ans == 1) return;
							maintabbed.setSelectedIndex(1);
							seg2 = new Segment2();
							seg2.setID(segid);
							segParser.addNode("Root",null, seg2);
							DefaultMutableTreeNode child = new DefaultMutableTreeNode(seg2);
							// The index is looked up only after addNode has added seg2 to the
							// library.
							index = segParser.getSegIndex(segParser.getSegKeys(), node.toString());
							segLibTree.getTreeModel().insertNodeInto(child, segLibTree.getRootNode(), index);
							selectedSegNode = child;
							segLibTree.getTree().setSelectionPath(new TreePath(selectedSegNode.getPath()));
							segLibTree.getTree().scrollPathToVisible(new TreePath(selectedSegNode.getPath()));
							issegchanged = true;
						} else {
							maintabbed.setSelectedIndex(1);
							selectedSegNode = segLibTree.getSegNode(segid);
							segLibTree.getTree().setSelectionPath(new TreePath(selectedSegNode.getPath()));
							segLibTree.getTree().scrollPathToVisible(new TreePath(selectedSegNode.getPath()));
						}
					}					
				}
			}
		});
		
		tree.getTree().addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// delete
				    if(e.getKeyCode() == KeyEvent.VK_DELETE) {
				    	deleteMsgNode();
				    }				
			}
		});
		
		return tree;
	}
	
	private void reloadMsgFldGrid(){
		segfldsGrid.clear();
		segfldsGrid.getTable().removeEditor();
		segfldsGrid.removeAllEditors();
		// A locked segment library makes every column read-only, starting at column 0.
		if (islockseglib) {
			segfldsGrid.setEditColFrom(0,false);
		} else {
			segfldsGrid.setEditColFrom(0,true);
		}
		// The grid is reset to an empty 7-column table and a blank title first. Any node other
		// than a Segment is left showing nothing.
		segfldsGrid.updateTable(new Object[0][7]);
		tabbed2.setTitleAt(0, "");
		Object node = selectedMsgNode.getUserObject();
		if (node instanceof Segment) {
			Segment seg = (Segment) node;
			tabbed2.setTitleAt(0, seg.getID());
			segfldsGrid.updateTable(segParser.getNodeFldValues(seg.getID()));
			if(segfldsGrid.getRowCount() > 0)
				segfldsGrid.getTable().setRowSelectionInterval(0, 0);
			TableColumn column = segfldsGrid.getTable().getColumnModel().getColumn(0);
			// Field IDs can be typed as well as picked.
			JComboBox cb = new JComboBox(fldParser.getFldKeys());
			cb.setEditable(true);
			column.setCellEditor(new DefaultCellEditor(cb));
			column = segfldsGrid.getTable().getColumnModel().getColumn(2);
			cb = new JComboBox(fldParser.getDTKeys());
			column.setCellEditor(new DefaultCellEditor(cb));				
			column = segfldsGrid.getTable().getColumnModel().getColumn(4);
			cb = new JComboBox(optNames);
			column.setCellEditor(new DefaultCellEditor(cb));
			column = segfldsGrid.getTable().getColumnModel().getColumn(6);
			cb = new JComboBox(yesNo);
			cb.setEditable(true);
			column.setCellEditor(new DefaultCellEditor(cb));				
		} 
        // This check runs on every selection, whether or not a Segment is selected.
        msgParser.checkSegDefinition(segParser.getSeglib());
	}
	
	
	private DJGrid createMsgFldGrid() { 
        final DJGrid table = new DJGrid(fldNames, new Object[0][7]);
        table.setEditColFrom(0,true);
		table.getTable().setSelectionBackground(Color.green);
		table.getTable().setSelectionForeground(Color.red);
		// Column 3 (SEQ) is never editable.
		table.setEditCol(3, false);
		TableModel model = table.getTable().getModel();		
		model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				// Only cell edits are handled, not the row inserts and deletes caused by
				// updateTable. The edited cell is taken from the current selection, not from the
				// event.
				if (e.getType() != TableModelEvent.UPDATE ) return;
				int row = table.getSelectedRow();
				int col = table.getSelectedColumn();
				if (row < 0 || col < 0) return;
				String value = table.getCellValueAt(row, col).toString();
				// Column 5 is LEN. A value that does not parse as an integer is reported and never
				// written to segParser.
				if (col == 5) {
					try{
						Integer.parseInt(value); // verify LEN
					} catch (NumberFormatException ept){
						JOptionPane.showMessageDialog(null, Tools.getResString("msg.LEN.integer"), Tools.getResString("msg.need.integer"), JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				// REPEAT accepts "Y", "N" or a count such as "3". Anything else is rejected before
				// it reaches segParser.
				if (col == 6) { //REPEAT
					if (!value.equals("Y") && !value.equals("N")){
						try{
							Integer.parseInt(value); // verify REPEAT
						} catch (NumberFormatException ept){
							JOptionPane.showMessageDialog(null, Tools.getResString("msg.REPEAT.integer"), Tools.getResString("msg.need.integer"), JOptionPane.ERROR_MESSAGE);
							return;
						}
					}
				}
				Object node = selectedMsgNode.getUserObject();
				if (node instanceof Segment) {
					segParser.setNodeFldValue(((Segment)node).getID(), row, col, value);
					issegchanged = true;
				}
			}
		});
		
		table.getTable().addMouseListener(new MouseAdapter() {
			public void mousePressed ( MouseEvent e ){ 
				Object node = selectedMsgNode.getUserObject();
				int row = table.getSelectedRow();
				if (row < 0) return;
				// META_MASK is set on a mouse event when the right button is used, so this opens
				// the row menu only on right-click, and only when a row is selected.
				if ( (e.getModifiers() & Event.META_MASK) != 0 ) {
					showSegFldPopupMenu(e, (Segment)node, row);                         
				}
			}
		});
		
		table.getTable().getTableHeader().addMouseListener(new MouseAdapter() {
			public void mousePressed ( MouseEvent e ){ 
				Object node = selectedMsgNode.getUserObject();
				int row = table.getSelectedRow();
				// The header menu appears only when no row or row 0 is selected. Its insert always
				// goes to position 0.
				if (row > 0) return;
				if ( (e.getModifiers() & Event.META_MASK) != 0 ) {
					if (node instanceof Segment) 
						showInsertFldPopupMenu(e, (Segment)node);                         
				}
			}
		});

		return table;
	}
	
	private void showInsertFldPopupMenu (MouseEvent e, final Segment seg) {
		JPopupMenu popup = new JPopupMenu();
		JMenuItem insert = new JMenuItem(Tools.getResString("menu.edit.insert"));
		insert.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (segParser.getSeglib().get(seg.getID()) == null){
					int ans = JOptionPane.showConfirmDialog(null, Tools.getResString("msg.create.one.seg2"), 
							Tools.getResString("msg.create.new.seg"), JOptionPane.YES_NO_OPTION);
					if (ans == 1) return;
					Segment2 seg2 = new Segment2();
					seg2.setID(seg.getID());
					segParser.addNode("Root",null, seg2);
				}
				// If the segment was missing it is created first, so the insert always has a
				// target.
				segParser.insertNodeFld(seg.getID(), 0);
				reloadMsgFldGrid();
				issegchanged = true;
				if(segfldsGrid.getRowCount() > 0)
					segfldsGrid.getTable().setRowSelectionInterval(0, 0);
			}
		});
		// With the segment library locked the menu still appears, but its item is disabled.
		if (islockseglib) insert.setEnabled(false);
		popup.add(insert);
		popup.show( e.getComponent(), e.getX(), e.getY() );
	}
	
	private void showSegFldPopupMenu (MouseEvent e, final Segment seg, final int row) {
		JPopupMenu popup = new JPopupMenu();
		JMenuItem before = new JMenuItem(Tools.getResString("menu.edit.insert.before"));
		before.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				segParser.insertNodeFld(seg.getID(), row);
				reloadMsgFldGrid();
				issegchanged = true;
				// The new field takes index row, so it is selected.
				if(segfldsGrid.getRowCount() > 0)
					segfldsGrid.getTable().setRowSelectionInterval(row, row);
			}
		});
		JMenuItem after = new JMenuItem(Tools.getResString("menu.edit.insert.after"));
		after.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				segParser.insertNodeFld(seg.getID(), row + 1);
				reloadMsgFldGrid();
				issegchanged = true;
				// The new field sits just below the clicked row.
				if(segfldsGrid.getRowCount() > 0)
					segfldsGrid.getTable().setRowSelectionInterval(row + 1, row + 1);
			}
		});        
		JMenuItem delete = new JMenuItem(Tools.getResString("menu.edit.del"));
		delete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				segParser.deleteNodeFld(seg.getID(), row);
				reloadMsgFldGrid();
				issegchanged = true;
				if(segfldsGrid.getRowCount() > 0){
				    // After a delete the previous row is selected. Deleting row 0 keeps row 0
				    // selected, as long as rows remain.
				    int newrow = row - 1;
				    if (newrow < 0) newrow = 0;
					segfldsGrid.getTable().setRowSelectionInterval(newrow, newrow);
				}
			}
		});
		// A locked library shows all three items disabled.
		if (islockseglib) {
			before.setEnabled(false);
			after.setEnabled(false);
			delete.setEnabled(false);				
		}
		popup.add(before);
		popup.add(after);
		popup.add(delete);
		popup.show( e.getComponent(), e.getX(), e.getY() );
	}

	private DJGrid createCodeLibGrid() { 
	    DJGrid table = new DJGrid(propNames, codeParser.getNodeValues(DesignerSettings.getHL7CodeLib()));
        table.getTable().setShowGrid(true);
		table.getTable().setSelectionBackground(Color.green);
		table.getTable().setSelectionForeground(Color.red);
		table.setEditColFrom(1,true);
		
		TableColumn column = table.getTable().getColumnModel().getColumn(0);    
		column.setPreferredWidth(105);
		
		
		column = table.getTable().getColumnModel().getColumn(1);
		column.setPreferredWidth(315);

		TableModel model = table.getTable().getModel();
		
		model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				if (e.getType() != TableModelEvent.UPDATE ) return;
				int row = table.getSelectedRow();
				codeParser.setNodeValue(selectedCodeNode.getUserObject(),row, table.getCellValueAt(row,1).toString());
 		     codeLibTree.getTreeModel().reload(selectedCodeNode);
 		     iscodechanged = true;
				// An edit to row 0 also triggers processReload. The row comes from the selection,
				// not from the event.
				if (row == 0 ) processReload();
			}
		});
		
		return table;
	}
	
	
	private DJGrid createFldLibGrid() { 
		DJGrid table = new DJGrid(propNames, fldParser.getNodeValues(DesignerSettings.getHL7FldLib()));
		table.getTable().setShowGrid(true);
		table.getTable().setSelectionBackground(Color.green);
		table.getTable().setSelectionForeground(Color.red);
		table.setEditColFrom(1,true);
		
		TableColumn column = table.getTable().getColumnModel().getColumn(0);    
		column.setPreferredWidth(105);
		
		
		column = table.getTable().getColumnModel().getColumn(1);
		column.setPreferredWidth(315);

		TableModel model = table.getTable().getModel();
		
		model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				// The node is read before the event type is checked, so selectedFldNode must be
				// set before any model event fires.
				Object node = selectedFldNode.getUserObject();
				if (e.getType() != TableModelEvent.UPDATE ) return;
				int row = table.getSelectedRow();
				fldParser.setNodeValue(selectedFldNode.getUserObject(),row, table.getCellValueAt(row,1).toString());
 		     fldLibTree.getTreeModel().reload(selectedFldNode);
 		     isfldchanged = true;               
				// processReload runs only when row 0 of a Field2 or DataType is edited. Edits to
				// other rows only refresh that tree node.
				if (row == 0 && (node instanceof Field2 || node instanceof DataType)) processReload();
			}
		});
		
	       
		table.getTable().addMouseListener(new MouseAdapter() {
			public void mousePressed( MouseEvent e ){
				Object node = selectedFldNode.getUserObject();
				int row = table.getSelectedRow();
				// A right-click on row 2 of a Field2 or row 4 of a Comp offers to jump to the code
				// table named in that cell.
				if (((node instanceof Field2 && row == 2)||
						(node instanceof Comp && row == 4)) && 
					    ((e.getModifiers() & Event.META_MASK) != 0 ))
								showTBPopupMenu(e, table.getCellValueAt(row,1).toString());
				// The lock check must stay after the row 2 rule, because it overrides it. With the
				// library locked, every row of a Comp stays read-only.
				if(node instanceof Comp){
					if (row == 2) 
						fldLibGrid.setEditColFrom(1,false);
					else 
						fldLibGrid.setEditColFrom(1,true);

					if (islockfldlib) {
						fldLibGrid.setEditColFrom(1,false);
					}
				}
			}                     
		});
		
		return table;
	}
	
	private void showTBPopupMenu (MouseEvent e, final String id) {
		// An empty id gives no menu.
		if (id.equals("")) return;
		JPopupMenu popup = new JPopupMenu();
		JMenuItem showdt = new JMenuItem(Tools.getResString("menu.edit.goto") + "'" + id + "'");
		showdt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				maintabbed.setSelectedIndex(3);
        		selectedCodeNode = codeLibTree.getTableNode(id);
				// If no table node has that id, the tab still switches but the selection is left
				// as it was.
				if (selectedCodeNode != null) {
        			codeLibTree.getTree().setSelectionPath(new TreePath(selectedCodeNode.getPath()));
        			codeLibTree.getTree().scrollPathToVisible(new TreePath(selectedCodeNode.getPath()));
        		}
			}
		});
		popup.add(showdt);
		popup.show( e.getComponent(), e.getX(), e.getY() );
	}
}
