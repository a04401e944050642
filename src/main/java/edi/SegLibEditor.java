/*
 * Implements a modal dialog for editing a segment library, in which segments hold elements and
 * composites and composites hold elements. The left pane is an EdiTree built from the
 * SegLibParser's segment list, and the right pane is a property grid for the node chosen in the
 * tree. Every edit goes to the parser model first and is then mirrored into the tree model, so
 * that the two stay aligned. The field selectedNode is the node that grid edits, popup actions and
 * inserts act on. It is set by the tree selection listener and also directly by each method that
 * inserts, deletes or undoes a node. Saving builds the library XML by hand from the parser's
 * segment list and writes it to docPath.
 */
package edi;

import common.DJGrid;
import common.DeleteNode;
import common.DesignerSettings;
import common.Tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Runs as a modal dialog over its owner frame. The caller stays blocked until closeWindow hides
 * it.
 */
public class SegLibEditor extends JDialog {

	/**
	 * Tree view of the library: the root, then segments, then their composites and elements. Its
	 * user objects are the same instances the parser holds.
	 */
	private EdiTree docTree = null;
	/**
	 * Path used by a plain Save. Open and Save As replace it.
	 */
	private String docPath = null;
	/**
	 * Two-column grid of names and values for the selected node. Only the value column is
	 * editable.
	 */
	private DJGrid propGrid = null;
	/**
	 * Owns the library model. All reads and writes of node values and structure go through it.
	 */
	private SegLibParser docParser = null;
	private JTabbedPane tabbed = null;
	private JMenuBar menuBar = null;
	/**
	 * Set by any value edit, insert, delete or undo. Cleared only by saveLib or by newLib.
	 * closeWindow checks it to decide whether to offer a save.
	 */
	private boolean ischanged = false;
	/**
	 * DeleteNode records for the most recent delete batch only, kept in the order they were
	 * removed. undoDelete replays them.
	 */
	private Vector dellist = null;

	/**
	 * True while there is nothing to undo. Only deleteNode sets it to false, and every insert,
	 * undo or library load sets it back to true, so Undo works only directly after a delete.
	 */
	private boolean isUndo = true;
	private DefaultMutableTreeNode selectedNode = null;
	/**
	 * Clone of the last copied node. Its runtime type decides which paste items are enabled in the
	 * popup.
	 */
	private Object copynode = null;

	static final String[] optNames = { "O", "R", "C", "X" };

	private static final String[] propNames = { Tools.getResString("col.title.name"),
			Tools.getResString("col.title.value") };
	private static final String[] level1Type = { "ST", "TX", "FT", "NM", "SI", "ID", "IS", "DT", "TM", "TS", "TN" };
	private static final String[] level2Type = { "MO", "SN", "HD", "EI", "PT", "CE", "CNE", "CWE", "CF", "AD", "PN",
			"XAD", "XPN", "XTN", "CD", "MA", "NA", "FC", "QSC", "QIP", "RCD", "DLN", "JCC", "VH", "DR", "RI", "SCV",
			"CM" };
	private static final String[] level3Type = { "CQ", "VID", "RP", "PL", "CK", "CN", "CX", "XCN", "XON", "ED", "CP",
			"PPN", "TQ" };

	/**
	 * Grid column indexes. The model listener reads the edited value from column 1, so
	 * COL_PROP_VALUE must stay 1.
	 */
	static final int COL_PROP_NAME = 0;
	static final int COL_PROP_VALUE = 1;

	/**
	 * Creates the parser before the tree and the grid because both read from it. The grid starts
	 * out showing the "EDI" root values, which matches the tree selecting row 0.
	 */
	public SegLibEditor(Frame frame, String title, String filename) {
		super(frame, title, true);
		docParser = new SegLibParser(filename);
		docPath = filename;
		dellist = new Vector();

		docTree = createTree();

		propGrid = createPropGrid();

		tabbed = new JTabbedPane();
		tabbed.addTab(Tools.getResString("col.title.properties"), propGrid);

		buildMenus();

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, docTree, tabbed);
		splitPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		splitPane.setDividerLocation(300);

		JToolBar toolBar = getToolBar();
		toolBar.setRollover(true);
		getContentPane().add(toolBar, BorderLayout.NORTH);

		getContentPane().add(splitPane, BorderLayout.CENTER);
		setBounds(36, 48, 750, 530);
	}

	/**
	 * The menu bar holds only the File menu. buildFileMenu adds to the menuBar field, so the field
	 * must be assigned first.
	 */
	protected void buildMenus() {
		menuBar = new JMenuBar();
		menuBar.setOpaque(true);

		buildFileMenu();
		this.setJMenuBar(this.menuBar);
	}

	protected void buildFileMenu() {
		JMenu file = new JMenu(Tools.getResString("menu.file"));
		file.setMnemonic('F');

		// Despite the variable name, this item opens an existing library through newLib.
		JMenuItem newlib = new JMenuItem(Tools.getResString("menu.file.open.lib"));
		newlib.setMnemonic('O');
		JMenuItem save = new JMenuItem(Tools.getResString("menu.file.save.lib"));
		save.setMnemonic('S');
		JMenuItem saveas = new JMenuItem(Tools.getResString("menu.file.save.as.lib"));
		saveas.setMnemonic('A');
		JMenuItem exit = new JMenuItem(Tools.getResString("menu.file.exitwindow"));
		exit.setMnemonic('X');

		newlib.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				newLib();
			}
		});

		save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveLib(false);
			}
		});

		saveas.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveLib(true);
			}
		});

		exit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeWindow();
			}
		});

		file.add(newlib);
		file.add(save);
		file.add(saveas);
		file.addSeparator();
		file.add(exit);

		this.menuBar.add(file);
	}

	/**
	 * Selecting and expanding row 0 happens before the selection listener is added, so it never
	 * fires while propGrid is still null in the constructor.
	 */
	private EdiTree createTree() {
		EdiTree tree = new EdiTree(docParser.getSegList(), docParser.getStandard());
		selectedNode = tree.getRootNode();
		tree.getTree().setSelectionRow(0);
		tree.getTree().expandRow(0);

		tree.getTree().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				// Any tree selection, whether by the user or by setSelectionPath in this class,
				// retargets the grid to the last path component.
				selectedNode = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
				Object node = selectedNode.getUserObject();

				// Clears the grid, any open cell editor and any per-cell editors, so a
				// half-finished edit cannot be applied to the newly selected node.
				propGrid.clear();
				propGrid.getTable().removeEditor();
				propGrid.removeAllEditors();

				// The root's user object is a String, and the parser's values for it are looked up
				// under the "EDI" key instead.
				if (node instanceof String) { // root;
					propGrid.updateTable(docParser.getNodeValues("EDI"));
				} else {
					propGrid.updateTable(docParser.getNodeValues(node));
				}
			}
		});

		// select item by right button
		tree.getTree().addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {

				// The popup always acts on selectedNode, which is the node last chosen through the
				// tree selection.
				if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
					showPopupMenu(e);
				}
			}
		});

		return tree;
	}

	/**
	 * Value edits are pushed straight into the parser for selectedNode. A change in row 0 also
	 * refreshes the tree label right away.
	 */
	private DJGrid createPropGrid() {
		final DJGrid table = new DJGrid(propNames, docParser.getNodeValues("EDI"));
		table.getTable().setShowGrid(true);
		table.getTable().setSelectionBackground(Color.green);
		table.getTable().setSelectionForeground(Color.red);
		table.setEditColFrom(COL_PROP_VALUE, true);

		TableColumn column = table.getTable().getColumnModel().getColumn(COL_PROP_NAME);
		column.setPreferredWidth(105);
		column = table.getTable().getColumnModel().getColumn(COL_PROP_VALUE);
		column.setPreferredWidth(315);

		TableModel model = table.getTable().getModel();

		model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				// Ignores inserts and deletes of rows, which happen when updateTable reloads the
				// grid, so that only real cell edits reach the parser.
				if (e.getType() != TableModelEvent.UPDATE)
					return;

				int row = table.getSelectedRow();
				int c = table.getSelectedColumn();

				// Uses the selected row, not the row in the event, as the property index. The
				// value is always read from column 1, the value column.
				docParser.setNodeValue(selectedNode.getUserObject(), row, table.getCellValueAt(row, 1).toString());
				if (row == 0) {
					docTree.getTreeModel().reload(selectedNode);
					// row = 0; column = 'Name' ==> change type-name at once
				}
				ischanged = true;
			}
		});

		// Attached to the active cell editor's component, so the tree label also refreshes while
		// typing inside the editor, before the edit is committed.
		final KeyAdapter nameKeys = new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// Action keys such as arrows and function keys do not change text, so they cause
				// no refresh.
				if (e.isActionKey()) {
					return;
				}
				int rr = table.getSelectedRow();
				if (rr == 0) {
					docTree.getTreeModel().reload(selectedNode);
					// rr==0 ==> change type-name at once
				}
			}
		};

		// refresh the tree label while the name cell is being edited
		table.getTable().addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (e.isActionKey()) {
					return;
				}

				int r = table.getSelectedRow();
				int c = table.getSelectedColumn();

				// Assumes the cell editor for the selected cell is a DefaultCellEditor; any other
				// editor type would throw on this cast.
				final DefaultCellEditor ce = (DefaultCellEditor) table.getTable().getCellEditor(r, c);
				final Component co = ce.getComponent();
				// Removing the listener before adding it keeps exactly one nameKeys listener on
				// the editor component, however many keys are released.
				co.removeKeyListener(nameKeys);
				co.addKeyListener(nameKeys);

				if (table.getTable().isCellEditable(r, c) && (co instanceof JTextField)) {
					if (r == 0) {
						docTree.getTreeModel().reload(selectedNode);
					}
				}
			}
		});

		return table;
	}

	/**
	 * Returns an empty, non-floatable toolbar. The constructor still places it at the top of the
	 * dialog.
	 */
	private JToolBar getToolBar() {
		JToolBar toolBar = new JToolBar();
		JButton button = null;

		toolBar.setFloatable(false);

		return toolBar;
	}

	/**
	 * Builds the context menu fresh on each right-click. Which items appear depends on the
	 * selected node's type, and which are enabled depends on the clipboard and the undo state.
	 */
	private void showPopupMenu(MouseEvent e) {
		JPopupMenu popup = new JPopupMenu();

		JMenuItem delete = new JMenuItem(Tools.getResString("menu.edit.del")); // delete
		delete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteNode();
			}
		});

		JMenuItem undo = new JMenuItem(Tools.getResString("menu.edit.undo")); // undo
		undo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				undoDelete();
			}
		});

		JMenuItem copy = new JMenuItem(Tools.getResString("menu.edit.copy")); // copy
		copy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				copyNode();
			}
		});

		JMenuItem pasteseg = new JMenuItem(Tools.getResString("menu.edit.paste.seg")); // Paste
																								// Segment
		pasteseg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each paste inserts a clone of the clipboard object, so the same copy can be
				// pasted more than once without two tree nodes sharing one object.
				Segment seg = (Segment) copynode;
				Object obj = seg.clone();
				insertSegment(obj);
			}
		});

		JMenuItem insertseg = new JMenuItem(Tools.getResString("menu.edit.insert.seg")); // insert
																								// Segment
		insertseg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				insertSegment(new Segment());
			}
		});

		JMenuItem composite = new JMenuItem(Tools.getResString("menu.edit.insert.composite")); // insert
																										// Composite
		composite.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				insertComposite(new Composite());
			}
		});

		JMenuItem pastecomposite = new JMenuItem(Tools.getResString("menu.edit.paste.composite")); // paste
																											// Composite
		pastecomposite.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Composite comp = (Composite) copynode;
				insertComposite(comp.clone());
			}
		});

		JMenuItem element = new JMenuItem(Tools.getResString("menu.edit.insert.element")); // insert
																									// Element
		element.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Element ele = new Element();
				// New elements in an EDIFACT library get data type "a" up front; other standards
				// leave the default value.
				if (docParser.getStandard().equals("EDIFACT")) {
					ele.setDataType("a");
				}
				insertElement(ele, false);
			}
		});

		JMenuItem pasteelement = new JMenuItem(Tools.getResString("menu.edit.paste.element")); // paste
																										// Element
		pasteelement.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Element ele = (Element) copynode;
				insertElement(ele.clone(), false);
			}
		});

		JMenuItem subelement = new JMenuItem(Tools.getResString("menu.edit.insert.subelement")); // insert
																										// SubElement
		subelement.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Element ele = new Element();
				if (docParser.getStandard().equals("EDIFACT")) {
					ele.setDataType("a");
				}
				insertElement(ele, true);
			}
		});

		JMenuItem pastesubelement = new JMenuItem(Tools.getResString("menu.edit.paste.subelement")); // paste
																										// SubElement
		pastesubelement.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Element ele = (Element) copynode;
				insertElement(ele.clone(), true);
			}
		});

		DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode) selectedNode.getParent();
		Object parentobj = null;
		if (parentnode != null) {
			parentobj = parentnode.getUserObject();
		}
		Object node = selectedNode.getUserObject();

		// All paste items start disabled. Only the one matching the clipboard's type is turned
		// back on, and Element turns on both element and sub-element paste.
		undo.setEnabled(false);

		pasteseg.setEnabled(false);
		pastecomposite.setEnabled(false);
		pasteelement.setEnabled(false);
		pastesubelement.setEnabled(false);

		if (!isUndo) {
			undo.setEnabled(true);
		}

		if (copynode instanceof Segment) {
			pasteseg.setEnabled(true);
		} else if (copynode instanceof Composite) {
			pastecomposite.setEnabled(true);
		} else if (copynode instanceof Element) {
			pasteelement.setEnabled(true);
			pastesubelement.setEnabled(true);
		}

		// A segment offers segment, composite and element items. Inserting next to a segment
		// places the new one after it, and composite or element inserts become its first child.
		if (node instanceof Segment) {
			popup.add(delete);

			popup.add(undo);

			popup.add(copy);
			popup.addSeparator();

			popup.add(pasteseg);
			popup.add(pastecomposite);
			popup.add(pasteelement);
			popup.addSeparator();

			popup.add(insertseg);
			popup.add(composite);
			popup.add(element);
		} else if (node instanceof Composite) {
			popup.add(delete);
			popup.add(undo);
			popup.add(copy);
			popup.addSeparator();

			popup.add(pastecomposite);
			popup.add(pasteelement);
			popup.add(pastesubelement);
			popup.addSeparator();

			popup.add(composite);
			popup.add(element);
			popup.add(subelement);
		} else if (node instanceof Element) {
			popup.add(delete);
			popup.add(undo);
			popup.add(copy);
			popup.addSeparator();

			// Composite items are offered under an element only when its parent is a segment, so
			// composites are never placed inside composites. With the root String selected, no
			// items are added at all.
			if (parentobj instanceof Segment) {
				popup.add(pastecomposite);
			}

			popup.add(pasteelement);
			popup.addSeparator();

			if (parentobj instanceof Segment) {
				popup.add(composite);
			}

			popup.add(element);
		}

		popup.show(e.getComponent(), e.getX(), e.getY());

	}

	/**
	 * Deletes every selected node that is not already under another selected node, recording each
	 * deletion for undo. Example: with selection [S1, S1/E1, S2/E3], S1 is removed in the loop,
	 * S1/E1 is skipped because it goes with S1, and S2/E3 is removed last.
	 */
	private void deleteNode() {
		int ret = JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.del.nodes"),Tools.getResString("msg.del.nodes"), JOptionPane.YES_NO_OPTION);
		// Any answer but Yes, including closing the dialog, cancels.
		if (JOptionPane.YES_OPTION != ret) {
			return;
		}

		// Starting a new batch discards the previous one, so Undo restores only this delete.
		dellist.clear();

		TreePath[] paths = docTree.getTree().getSelectionPaths();
		if (paths == null) {
			return;
		}
		int count = paths.length;
		int last = count - 1;
		// Walks back from the end of the selection to the last path that is not covered by another
		// selected path. If even index 0 is covered, the check before deleteLastNode skips it.
		while (last > 0 && isDescendant(paths, last)) {
			last--;
		}

		// All selected paths but the last one not under another selected node are removed without
		// touching the selection. That one goes through deleteLastNode, which moves the selection
		// and refreshes the grid.
		for (int i = 0; i < count; i++) { // except the last node
			if (i == last) {
				continue;
			}
			DefaultMutableTreeNode treenode = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
			if (!isDescendant(paths, i)) { // if it is the descendant of selected nodes, then
											// ignore it
				deleteOneNode(treenode);
			}
		}

		DefaultMutableTreeNode lastnode = (DefaultMutableTreeNode) paths[last].getLastPathComponent();
		if (!isDescendant(paths, last)) {
			deleteLastNode(lastnode);
		}
		if (count > 0) {
			// Enables Undo in the next popup.
			isUndo = false;
		}
		ischanged = true;
	}

	/**
	 * Removes one node without changing the selection. The record holds a clone of the user
	 * object, its index among its siblings before removal, and the parent tree node to reinsert
	 * under.
	 */
	private void deleteOneNode(DefaultMutableTreeNode treenode) {
		Object delnode = null;
		DefaultMutableTreeNode delparentNode = null;
		int delpos = 0;

		Object node = treenode.getUserObject();
		if (node instanceof Segment) {
			delnode = (Segment) ((Segment) node).clone();
		} else if (node instanceof Element) {
			delnode = (Element) ((Element) node).clone();
		} else if (node instanceof Composite) {
			delnode = (Composite) ((Composite) node).clone();
		}

		delparentNode = (DefaultMutableTreeNode) treenode.getParent();
		Object parentobj = delparentNode.getUserObject();
		// Under the root, the position is the segment's index in the parser's segment list. Under
		// a segment or composite, the parent object computes the sibling position itself.
		if (parentobj instanceof String) {
			delpos = docParser.getSegList().indexOf(node);
		} else if (parentobj instanceof Segment) {
			delpos = ((Segment) parentobj).getSiblingPos(node);
		} else if (parentobj instanceof Composite) {
			delpos = ((Composite) parentobj).getSiblingPos(node);
		}

		// Removes the node from the parser before detaching it from the tree, while treenode still
		// knows its parent.
		docParser.removeNode(parentobj, node);
		docTree.getTreeModel().removeNodeFromParent(treenode);

		DeleteNode delete = new DeleteNode();
		delete.setDelNode(delnode);
		delete.setDelPos(delpos);
		delete.SetParentNode(delparentNode);
		dellist.add(delete);
	}

	/**
	 * Same as deleteOneNode, but it also moves the selection away from the removed node and
	 * reloads the grid for the new selection.
	 */
	private void deleteLastNode(DefaultMutableTreeNode treenode) {
		Object delnode = null;
		DefaultMutableTreeNode delparentNode = null;
		int delpos = 0;

		Object node = treenode.getUserObject();
		if (node instanceof Segment) {
			delnode = (Segment) ((Segment) node).clone();
		} else if (node instanceof Element) {
			delnode = (Element) ((Element) node).clone();
		} else if (node instanceof Composite) {
			delnode = (Composite) ((Composite) node).clone();
		}

		delparentNode = (DefaultMutableTreeNode) treenode.getParent();
		Object parentobj = delparentNode.getUserObject();
		if (parentobj instanceof String) {
			delpos = docParser.getSegList().indexOf(node);
		} else if (parentobj instanceof Segment) {
			delpos = ((Segment) parentobj).getSiblingPos(node);
		} else if (parentobj instanceof Composite) {
			delpos = ((Composite) parentobj).getSiblingPos(node);
		}

		// The new selection is chosen before removal, while the node is still attached. It is the
		// previous sibling, or, for a first child, the previous node in preorder, which is the
		// parent. Example: deleting a segment's first element selects the segment.
		DefaultMutableTreeNode prenode = (DefaultMutableTreeNode) treenode.getPreviousSibling();
		if (prenode == null) {
			prenode = (DefaultMutableTreeNode) treenode.getPreviousNode();
		}

		docParser.removeNode(parentobj, node);
		docTree.getTreeModel().removeNodeFromParent(treenode);
		selectedNode = prenode;
		docTree.getTreeModel().reload(selectedNode);
		docTree.getTree().setSelectionPath(new TreePath(selectedNode.getPath()));
		propGrid.clear();
		propGrid.updateTable(docParser.getNodeValues(selectedNode.getUserObject()));

		DeleteNode delete = new DeleteNode();
		delete.setDelNode(delnode);
		delete.setDelPos(delpos);
		delete.SetParentNode(delparentNode);
		dellist.add(delete);
	}

	/**
	 * Only a single selected node can be copied. The clipboard gets a clone, not the live tree
	 * object.
	 */
	private void copyNode() {
		if (docTree.getTree().getSelectionCount() > 1) {
			JOptionPane.showMessageDialog(this, Tools.getResString("msg.copy.not.support.multisel"),
					Tools.getResString("msg.multi.sel"), JOptionPane.WARNING_MESSAGE);
			return;
		}

		Object node = selectedNode.getUserObject();
		if (node instanceof Segment) {
			Segment seg = (Segment) node;
			copynode = (Segment) seg.clone();
		} else if (node instanceof Element) {
			Element ele = (Element) node;
			copynode = (Element) ele.clone();
		} else if (node instanceof Composite) {
			Composite comp = (Composite) node;
			copynode = (Composite) comp.clone();
		}
	}

	/**
	 * Restores the batch in reverse order of deletion, so each recorded position is valid again
	 * when it is used. Example: for siblings [a,b,c], deleting a (pos 0) and then c (pos 1) gets
	 * undone as c at 1 giving [b,c], then a at 0 giving [a,b,c].
	 */
	private void undoDelete() {
		int count = dellist.size();
		DeleteNode delnode = null;

		for (int i = count - 1; i > 0; i--) {
			delnode = (DeleteNode) dellist.get(i);
			undoOneNode(delnode.getDelNode(), delnode.getParentNode(), delnode.getDelPos());
		}
		// Entry 0, the first node deleted, is restored last through undoLastNode, so the selection
		// and the grid end up on it.
		if (count > 0) {
			delnode = (DeleteNode) dellist.get(0);
			undoLastNode(delnode.getDelNode(), delnode.getParentNode(), delnode.getDelPos());
		}

		isUndo = true;
		ischanged = true;
	}

	/**
	 * Rebuilds a tree node for the restored object. Segments and composites go through the EdiTree
	 * factory methods so that their children come back with them, while an element becomes a leaf.
	 * The node is then inserted into both the parser and the tree at the recorded position and
	 * selected.
	 */
	private void undoLastNode(Object node, DefaultMutableTreeNode ptreenode, int pos) {
		DefaultMutableTreeNode child = null;
		if (node instanceof Segment) {
			child = docTree.createSegNode((Segment) node);
		} else if (node instanceof Element) {
			child = new DefaultMutableTreeNode(node);
		} else if (node instanceof Composite) {

			child = docTree.createCompNode((Composite) node);
		}

		selectedNode = child;
		Object parentobj = ptreenode.getUserObject();
		docParser.addNode(parentobj, node, pos);
		docTree.getTreeModel().insertNodeInto(child, ptreenode, pos);
		docTree.getTree().setSelectionPath(new TreePath(child.getPath()));
		propGrid.clear();
		propGrid.updateTable(docParser.getNodeValues(node));
	}

	/**
	 * Same reinsertion as undoLastNode, but it leaves the selection and the grid unchanged.
	 */
	private void undoOneNode(Object node, DefaultMutableTreeNode ptreenode, int pos) {
		DefaultMutableTreeNode child = null;
		if (node instanceof Segment) {
			child = docTree.createSegNode((Segment) node);
		} else if (node instanceof Element) {
			child = new DefaultMutableTreeNode(node);
		} else if (node instanceof Composite) {
			child = docTree.createCompNode((Composite) node);
		}

		Object parentobj = ptreenode.getUserObject();
		docParser.addNode(parentobj, node, pos);
		docTree.getTreeModel().insertNodeInto(child, ptreenode, pos);
	}

	/**
	 * True when some other selected path is an ancestor of paths[pos]. The path is compared
	 * against every other entry except itself.
	 */
	private boolean isDescendant(TreePath[] paths, int pos) {
		TreePath aTreePath = paths[pos];
		int count = paths.length;

		for (int i = 0; i < count; i++) {
			if (i != pos) {
				TreePath treepath = paths[i];
				if (treepath.isDescendant(aTreePath)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * With a segment selected, the composite becomes its first child; null is passed to the parser
	 * as the reference sibling. With a composite or element selected, it goes right after that
	 * node in the same parent.
	 */
	private void insertComposite(Object comp) {
		DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode) selectedNode.getParent();
		Object parentobj = null;
		if (parentnode != null) {
			parentobj = parentnode.getUserObject();
		}

		Object curobj = selectedNode.getUserObject();

		DefaultMutableTreeNode child = (DefaultMutableTreeNode) docTree.createCompNode((Composite) comp);
		if (curobj instanceof Segment) {
			docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
			docParser.addNode(curobj, null, comp);
		} else if (curobj instanceof Composite || curobj instanceof Element) {
			int index = parentnode.getIndex(selectedNode);
			docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
			docParser.addNode(parentobj, curobj, comp);
		}

		docTree.getTreeModel().reload(child);
		docTree.getTree().setSelectionPath(new TreePath(child.getPath()));

		selectedNode = child;
		propGrid.clear();
		propGrid.updateTable(docParser.getNodeValues(comp));
		// Any structural insert disables Undo for the earlier delete batch.
		isUndo = true;
		ischanged = true;
	}

	/**
	 * The issubelement flag matters only when a composite is selected: true puts the element
	 * inside it as the first child, false puts it after the composite as a sibling.
	 */
	private void insertElement(Object node, boolean issubelement) {
		DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode) selectedNode.getParent();
		Object parentobj = null;

		if (parentnode != null) {
			parentobj = parentnode.getUserObject();
		}

		Object curobj = selectedNode.getUserObject();

		DefaultMutableTreeNode child = new DefaultMutableTreeNode(node);
		if (curobj instanceof Segment) {
			docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
			docParser.addNode(curobj, null, node);
		} else if (curobj instanceof Composite) {
			if (issubelement) {
				docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
				docParser.addNode(curobj, null, node);
			} else {
				int index = parentnode.getIndex(selectedNode);
				docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
				docParser.addNode(parentobj, curobj, node);
			}
		} else if (curobj instanceof Element) {
			int index = parentnode.getIndex(selectedNode);
			docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
			docParser.addNode(parentobj, curobj, node);
		}

		docTree.getTreeModel().reload(child);
		docTree.getTree().setSelectionPath(new TreePath(child.getPath()));

		selectedNode = child;
		propGrid.clear();
		propGrid.updateTable(docParser.getNodeValues(node));
		isUndo = true;
		ischanged = true;
	}

	/**
	 * A segment is inserted only when a segment is selected, and then it goes right after that one
	 * in the parent's child list.
	 */
	private void insertSegment(Object seg) {
		DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode) selectedNode.getParent();
		Object parentobj = null;
		if (parentnode != null) {
			parentobj = parentnode.getUserObject();
		}
		Object curobj = selectedNode.getUserObject();

		DefaultMutableTreeNode child = (DefaultMutableTreeNode) docTree.createSegNode((Segment) seg);
		if (curobj instanceof Segment) {
			int index = parentnode.getIndex(selectedNode);
			docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
			docParser.addNode(parentobj, curobj, seg);
		}

		docTree.getTreeModel().reload(child);
		docTree.getTree().setSelectionPath(new TreePath(child.getPath()));

		selectedNode = child;
		propGrid.clear();
		propGrid.updateTable(docParser.getNodeValues(seg));
		isUndo = true;
		ischanged = true;
	}

	/**
	 * Offers to save the current library to its existing path, then clears ischanged whatever the
	 * answer, and only then asks which file to open.
	 */
	private void newLib() {
		int i = JOptionPane.showConfirmDialog(null, Tools.getResString("msg.ask.save.lib"),Tools.getResString("msg.save.lib"), JOptionPane.YES_NO_OPTION);
		// Yes saves the current library to its own path before switching.
		if (JOptionPane.YES_OPTION == i) {
			saveLib(false);
		}
		ischanged = false;

		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Open new segment library");
		fc.setCurrentDirectory(new File(DesignerSettings.getCurrentDir()));
		fc.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				return (f.getName().toLowerCase().endsWith(".dsl.xml") || f.isDirectory());
			}

			public String getDescription() {
				return Tools.getResString("file.ext.libfile.dsl");
			}
		});

		// Cancelling the chooser leaves the current library, its undo state and its title in
		// place.
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}

		docPath = fc.getSelectedFile().toString();
		// The old parser is dropped and a fresh one is built from the chosen file. Undo history is
		// cleared because its records point into the old tree.
		docParser = null;
		Runtime.getRuntime().gc();
		docParser = new SegLibParser(docPath);
		dellist.clear();
		isUndo = true;

		// The tree is rebuilt in place rather than replaced, so its listeners and its place in the
		// split pane stay as they are.
		docTree.reBuildTree(docParser.getSegList(), docParser.getStandard());
		selectedNode = docTree.getRootNode();

		docTree.getTreeModel().reload();

		propGrid.clear();
		propGrid.updateTable(docParser.getNodeValues("EDI"));

		Object[] arguments = new Object[] { docPath };
		// The dialog title comes from a resource pattern with the file path as its single
		// argument.
		String result = MessageFormat.format(Tools.getResString("dlg.title.edit.seglib"), arguments);
		setTitle(result);
	}

	/**
	 * as=true asks for a new path first. A plain save writes to the current docPath and never
	 * changes the extension.
	 */
	private void saveLib(boolean as) {
		if (as) {
			JFileChooser fc = new JFileChooser();
			fc.setDialogTitle("Save segment library");
			fc.setCurrentDirectory(new File(DesignerSettings.getCurrentDir()));
			fc.setFileFilter(new FileFilter() {
				public boolean accept(File f) {
					return (f.getName().toLowerCase().endsWith(".dsl.xml") || f.isDirectory());
				}

				public String getDescription() {
					return Tools.getResString("file.ext.libfile.dsl");
				}
			});

			if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
				return;
			}

			docPath = fc.getSelectedFile().toString();
		}

		// Only Save As appends the extension. Example: choosing "lib" saves to "lib.dsl.xml".
		if (!docPath.endsWith(".dsl.xml") && as) {
			docPath += ".dsl.xml";
		}

		generateLib(docPath);
		Object[] arguments = new Object[] { docPath };
		String result = MessageFormat.format(Tools.getResString("dlg.title.edit.seglib"), arguments);
		setTitle(result);
		ischanged = false;
	}

	/**
	 * Builds the whole document in memory: a MasterSegments root carrying the library standard as
	 * an attribute, then one Segment per entry in the parser's order. The result is written as
	 * UTF-8 through Tools.
	 */
	private void generateLib(String filename) {
		StringBuffer xmlbuf = new StringBuffer();

		xmlbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xmlbuf.append("<MasterSegments Standard=\"");
		xmlbuf.append(docParser.getStandard());
		xmlbuf.append("\">");
		Vector slist = docParser.getSegList();
		for (int i = 0; i < slist.size(); i++) {
			Segment seg = (Segment) slist.get(i);
			populateSegment(seg, xmlbuf);
		}
		xmlbuf.append("</MasterSegments>");

		Tools.writeUTF_8File(filename, xmlbuf, true);
	}

	/**
	 * Names are wrapped in CDATA sections; the other fields are appended as their string values.
	 * Children are written in list order, so the saved order matches the tree.
	 */
	private void populateSegment(Segment seg, StringBuffer buf) {
		buf.append("<Segment>");
		buf.append("<ID>" + seg.getID() + "</ID>");
		buf.append("<Name><![CDATA[" + seg.getName() + "]]></Name>");
		buf.append("<UsrRequirement>" + seg.getUsrRequired() + "</UsrRequirement>");
		buf.append("<Sequence>" + seg.getSeq() + "</Sequence>");
		buf.append("<MaxUse>" + seg.getMaxUse() + "</MaxUse>");
		buf.append("<ChildNodes>");
		Vector eList = seg.getElementList();
		for (int j = 0; j < eList.size(); j++) {
			Object obj = eList.get(j);
			// A segment's child list mixes elements and composites. Anything that is not an
			// Element is cast to Composite.
			if (obj instanceof Element) {
				Element ele = (Element) obj;
				populateEle(ele, buf);
			} else {
				Composite comp = (Composite) obj;
				populateComp(comp, buf);
			}
		}
		buf.append("</ChildNodes>");
		buf.append("</Segment>");
	}

	/**
	 * Composites are written without MaxUse, and every child is cast to Element because composites
	 * hold only elements.
	 */
	private void populateComp(Composite comp, StringBuffer buf) {
		buf.append("<Composite>");
		buf.append("<ID>" + comp.getID() + "</ID>");
		buf.append("<Name><![CDATA[" + comp.getName() + "]]></Name>");
		buf.append("<UsrRequirement>" + comp.getUsrRequired() + "</UsrRequirement>");
		buf.append("<Sequence>" + comp.getSeq() + "</Sequence>");
		for (int k = 0; k < comp.getElementList().size(); k++) {
			Element ele = (Element) comp.getElementList().get(k);
			populateEle(ele, buf);
		}
		buf.append("</Composite>");
	}

	/**
	 * Elements are the only nodes that carry a data type and size limits.
	 */
	private void populateEle(Element ele, StringBuffer buf) {
		buf.append("<Element>");
		buf.append("<ID>" + ele.getID() + "</ID>");
		buf.append("<Name><![CDATA[" + ele.getName() + "]]></Name>");
		buf.append("<UsrRequirement>" + ele.getUsrRequired() + "</UsrRequirement>");
		buf.append("<Sequence>" + ele.getSeq() + "</Sequence>");
		buf.append("<DataType>" + ele.getDataType() + "</DataType>");
		buf.append("<MinSize>" + ele.getMinSize() + "</MinSize>");
		buf.append("<MaxSize>" + ele.getMaxSize() + "</MaxSize>");
		buf.append("</Element>");
	}

	private void closeWindow() {
		// This hides the modal dialog, which returns control to the code that showed it. Unsaved
		// changes are offered for saving first.
		if (ischanged && JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this,
				Tools.getResString("msg.ask.save.lib"), Tools.getResString("msg.save.lib"),
				JOptionPane.YES_NO_OPTION)) {
			saveLib(false);
		}
		this.setVisible(false);
	}
}
