/*
 * Edits an HL7 document schema in a window, with a tree of loops, segments, fields, components and
 * subcomponents on the left and a name/value property grid for the selected tree node on the
 * right. Each tree selection refills the grid and its per-row dropdown editors and rebuilds the
 * Edit menu, so the menu items and editors follow the node type. Grid edits are written back
 * through the HL7Parser, and the tree node is then reloaded. Inserts, pastes and deletes change
 * the parser's document and the tree model together, and deletes are recorded with their positions
 * so the last delete can be undone in reverse order. Saving renders the document as schema XML,
 * writes it through a file-system repository and updates the registry of open windows; the window
 * can also build a schema from a sample HL7 message and write a sample message from the schema.
 * The code, segment and field library parsers are static, so every window of this class shares
 * them.
 */
import com.datajunction.repository.ICollection;
import com.datajunction.repository.IDocument;
import com.datajunction.repository.RepositoryManager;

import common.DJGrid;
import common.DeleteNode;
import common.DesignerSettings;
import common.EditorCommon;
import common.FileInputDlg;
import common.SaveSpecDlg;
import common.SchemaProp;
import common.Tools;

import hl7.CodeEditorDlg;
import hl7.CodeLibEditor;
import hl7.CodeParser;
import hl7.Comp;
import hl7.Field;
import hl7.FieldParser;
import hl7.FldLibDlg;
import hl7.FldLibEditor;
import hl7.HL7Doc;
import hl7.HL7File;
import hl7.HL7Parser;
import hl7.HL7Tree;
import hl7.Loop;
import hl7.SegLibDlg;
import hl7.SegLibEditor;
import hl7.SegParser;
import hl7.Segment;
import hl7.SubComp;
import hl7.SubsetDlg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import xmldb.CollectionNode;
import xmldb.RepositoryNode;
import xmldb.SaveDocumentDlg;

/**
 * An EditHL7SpecDlg represents a frame containing a split pane, a tree and a
 * table for an HL7 document schema
 */

public class EditHL7SpecDlg extends JFrame implements EditorCommon {

	private JMenuBar menuBar;

	/**
	 * Tree view of docParser's document. It is built once in createTree, and it is rebuilt with
	 * reBuildTree whenever the whole document is replaced (instance, subset or opening another
	 * schema).
	 */
	private HL7Tree docTree;

	/**
	 * Two-column name/value grid for the node selected in the tree. Its rows and its per-row
	 * dropdown editors are replaced on each tree selection, so a row number means a different
	 * property for each node type.
	 */
	private DJGrid propGrid;

	/**
	 * Holds the edited document. Every structural change is made both here and in docTree's model,
	 * and the two are kept in step by the same method, so a change to one without the other leaves
	 * the tree and the saved XML out of step.
	 */
	private HL7Parser docParser;

	/**
	 * Created once by buildEditMenu(true); later calls empty and refill this same menu for the
	 * node that is now selected.
	 */
	private JMenu edit;

	private JTabbedPane tabbed;

	// the node which is selected in tree now
	private DefaultMutableTreeNode selectedNode;

	// the node which is copied
	private Object copynode;

	// the list of nodes which are deleted
	private Vector dellist;

	// false if the last operation is a delete that can be undone
	private boolean isUndo = true;

	// file path for doc
	private String dsgDocPath = "";

	/**
	 * Path in use before the current save. saveDocSchema(boolean) restores dsgDocPath from it when
	 * writing fails, and after a save-as it removes the registry entry kept under it.
	 */
	private String olddsgDocPath = "";

	private String dsgAuthor = "";

	private String dsgDescription = "";

	private String dsgSegLib = "";

	private String dsgcodeTable = "";

	// creation date of dsd
	private String createDate = "";

	// new dsg file
	private boolean isnewdsg = false;

	// dsd is changed if changed is true
	private boolean ischanged = false;

	// indicate if this design is control by dsd system
	private boolean isdsdcontrol;

	// column names of the main grid
	private String[] colNames;

	// optionality dropdown node
	final static String[] optNames = { "O", "R", "C", "X" };

	// reorder dropdown node
	final static String[] optReorder = { "Yes", "No" };

	// property titles
	private final static String[] propNames = { Tools.getResString("col.title.name"), Tools.getResString("col.title.value") };

	/**
	 * Simple data types. They are offered for fields, components and subcomponents that have no
	 * children, and isLevel1type checks against them to decide whether components or subcomponents
	 * may be inserted or pasted below a node.
	 */
	private final static String[] level1Type = { "ST", "TX", "FT", "NM", "SI", "ID", "IS", "DT", "TM", "TS", "TN" };

	/**
	 * Data types offered for a component, and for a field that has no components or whose
	 * components have no subcomponents.
	 */
	private final static String[] level2Type = { "MO", "SN", "HD", "EI", "PT", "CE", "CNE", "CWE", "CF", "AD", "PN", "XAD", "XPN", "XTN", "CD", "MA", "NA", "FC", "QSC", "QIP", "RCD", "DLN", "JCC", "VH", "DR", "RI", "SCV", "CM" };

	/**
	 * Data types offered for every field, including one whose components have subcomponents of
	 * their own.
	 */
	private final static String[] level3Type = { "CQ", "VID", "RP", "PL", "CK", "CN", "CX", "XCN", "XON", "ED", "CP", "PPN", "TQ" };

	/**
	 * Loaded by the static block or by changeCodeTable and shared by all windows of this class. It
	 * is null when no code library file exists, and it is then passed as null to the value editor.
	 */
	private static CodeParser codeParser;

	/**
	 * Shared segment library parser. While it is null, importSegment warns and inserts nothing.
	 */
	private static SegParser segParser;

	/**
	 * Shared field library parser. While it is null, importField warns and inserts nothing.
	 */
	private static FieldParser fldParser;

	public static boolean isInitailOK = true;

	final static int COL_PROP_NAME = 0;

	final static int COL_PROP_VALUE = 1;

	/**
	 * With a non-empty schemafile the document is loaded from that path and the doc argument is
	 * not used; with an empty path the given parser is edited and the schema is marked new, so the
	 * first save asks for a path.
	 */
	public EditHL7SpecDlg(String title, String schemafile, HL7Parser doc, boolean isdsdcontrol, String[] colNames) {
		super(title + " - " + schemafile + " (HL7)");
		// An empty path replaces the composed title with the untitled-schema title.
		if (schemafile.length() == 0) {
			setTitle(Tools.getResString("frame.title.untitled.HL7"));
		}

		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/hl7.gif")));
		dsgDocPath = schemafile;
		olddsgDocPath = schemafile;
		this.isdsdcontrol = isdsdcontrol;
		this.colNames = colNames;
		dellist = new Vector();
		// Only the last-modified time is stamped for a loaded file, while a new document also gets
		// a creation date, because its properties were never saved.
		if (dsgDocPath.length() > 0) {
			docParser = new HL7Parser(dsgDocPath);
			SchemaProp schemaprop = docParser.getSchemaProp();
			schemaprop.setSchemaDocFile(dsgDocPath);
			schemaprop.setLastModified(Tools.getCurTime());
			isnewdsg = false;

		} else {
			docParser = doc;
			SchemaProp schemaprop = docParser.getSchemaProp();
			schemaprop.setLastModified(Tools.getCurTime());
			schemaprop.setCreationDate(Tools.getCurTime());
			isnewdsg = true;
		}

		// The tree must be built before the menus, because buildEditMenu reads selectedNode, which
		// createTree sets to the root.
		docTree = createTree();
		propGrid = createPropGrid();
		tabbed = new JTabbedPane();
		tabbed.addTab(Tools.getResString("col.title.properties"), propGrid);
		buildMenus();
		// The tree sits on the left and the property tabs on the right; the divider starts 300
		// pixels from the left edge.
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, docTree, tabbed);
		splitPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		splitPane.setDividerLocation(300);
		JToolBar toolBar = getToolBar();
		toolBar.setRollover(true);
		getContentPane().add(toolBar, BorderLayout.NORTH);
		getContentPane().add(splitPane, BorderLayout.CENTER);
		// Closing the frame goes through closeWindow, which offers to save.
		// closeWindow disposes the window, or keeps it when a save asked for is not done.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeWindow();
			}
		});
		setBounds(36, 48, 750, 530);

	}

	public String getDocPath() {
		return dsgDocPath;
	}

	public boolean getIsChanged() {
		return ischanged;
	}

	public void setIsChanged(boolean changed) {
		ischanged = changed;
	}

	/**
	 * create the doc tree for schema
	 * 
	 * @return the doc tree object
	 */
	private HL7Tree createTree() {
		// Builds the tree from the parser's document and selects and expands the root row. It then
		// wires the selection listener that drives the property grid and the Edit menu, and the
		// right-click popup.
		HL7Tree tree = new HL7Tree(docParser.getDoc());
		tree.populateTree();
		selectedNode = tree.getRootNode();
		// The root is selected before the selection listener is added, so this first selection
		// does not run the listener while propGrid is still unassigned.
		tree.getTree().setSelectionRow(0); // select document node
		tree.getTree().expandRow(0); // expand document node
		// On each selection the grid is emptied, open editing is stopped and the old row editors
		// are dropped. Only then are the new node's values and dropdowns set, so no editor from
		// the previous node type stays on a row.
		tree.getTree().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				selectedNode = (DefaultMutableTreeNode) (e.getPath().getLastPathComponent());
				Object node = selectedNode.getUserObject();
				propGrid.clear();
				propGrid.getTable().removeEditor();
				propGrid.removeAllEditors();
				if (node instanceof HL7Doc) {
					// For the document node, row 4 holds the reorder choice; its Yes/No dropdown
					// sends each pick to setReOrderChoice, which may reset it to No.
					propGrid.updateTable(docParser.getDocProps());

					// set combobox editor
					JComboBox cb = new JComboBox(optReorder);
					cb.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							JComboBox cb = (JComboBox) e.getSource();
							setReOrderChoice((String) cb.getSelectedItem());
						}
					});

					DefaultCellEditor ed = new DefaultCellEditor(cb);
					propGrid.addEditorForRow(4, 1, ed);
				} else if (node instanceof Field) {
					// Field rows: row 4 gets the optionality dropdown and row 2 the data type
					// dropdown, whose choices depend on how deep the field's children go.
					Field fld = (Field) node;
					propGrid.updateTable(docParser.getNodeValues(node));

					// set first combobox editor
					JComboBox cb = new JComboBox(optNames);

					DefaultCellEditor ed = new DefaultCellEditor(cb);
					propGrid.addEditorForRow(4, 1, ed);

					// The list is built up from the deepest types. A field whose components have
					// subcomponents gets level 3 types only. One with components but no
					// subcomponents gets level 3 and 2. One with no components gets all three
					// levels.
					cb = new JComboBox(level3Type);

					// to avoid you put a component first
					if (fld.getCompList().size() > 0 && !fld.hasGrandChild()) {
						// Level 2 types are added only when the field has components and none of
						// them has subcomponents.
						for (int i = 0; i < level2Type.length; i++) {
							cb.addItem(level2Type[i]);
						}
					}

					// a primative field or a field without grandchild(s)
					if (fld.getCompList().size() == 0) {
						// With no components the field may take any type, so level 2 and then
						// level 1 are appended after level 3.
						for (int i = 0; i < level2Type.length; i++) {
							cb.addItem(level2Type[i]);
						}

						for (int i = 0; i < level1Type.length; i++) {
							cb.addItem(level1Type[i]);
						}
					}

					ed = new DefaultCellEditor(cb);
					propGrid.addEditorForRow(2, 1, ed);
				} else if (node instanceof Comp) {
					Comp comp = (Comp) node;
					propGrid.updateTable(docParser.getNodeValues(node));

					// set first combobox editor
					JComboBox cb = new JComboBox(level2Type);

					// a primative component or a component without subcomponent(s)
					if (comp.getSubCompList().size() == 0) {
						// A component with subcomponents is limited to level 2 types; without
						// subcomponents the simple level 1 types are appended as well.
						for (int i = 0; i < level1Type.length; i++) {
							cb.addItem(level1Type[i]);
						}
					}

					DefaultCellEditor ed = new DefaultCellEditor(cb);
					propGrid.addEditorForRow(0, 1, ed);
				} else if (node instanceof SubComp) {
					propGrid.updateTable(docParser.getNodeValues(node));

					// set first combobox editor
					JComboBox cb = new JComboBox(level1Type);

					DefaultCellEditor ed = new DefaultCellEditor(cb);
					// A subcomponent has no children, so its data type in row 0 is chosen from the
					// simple level 1 types.
					propGrid.addEditorForRow(0, 1, ed);
				} else {
					propGrid.updateTable(docParser.getNodeValues(node));
				}

				// The Edit menu is refilled for the new node, because which insert and paste items
				// apply depends on its type.
				buildEditMenu(false);
			}
		});

		tree.getTree().addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Right-click opens the popup for selectedNode; the press itself does not change
				// the tree selection.
				if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
					showPopupMenu(e);
				}
			}
		});

		return tree;
	}

	private void setReOrderChoice(String choice) {
		// Choosing Yes is refused when the document already holds a duplicated segment ID (checked
		// with an empty ID argument). The cell is then reset to No, which makes that edit go
		// through the grid like any other.
		if (choice.equals("Yes")) {
			if (docParser.getDoc().duplicatedID("")) {
				JOptionPane.showMessageDialog(this, Tools.getResString("msg.cannot.set.yes.duplicate.seg.id"), Tools.getResString("msg.duplicate.seg.id.error"),
						JOptionPane.WARNING_MESSAGE);
				propGrid.setCellValueAt("No", 4, 1);
			}
		}

	}

	/**
	 * create the property table for schema
	 * 
	 * @return the prop table object
	 */
	private DJGrid createPropGrid() {
		// Builds the grid showing the document properties, with editing allowed from column 1, the
		// value column. It adds the listener that writes edits back, a key listener that keeps the
		// tree label current while row 0 is typed, and a click handler that locks some rows and
		// opens the value editor.
		DJGrid table = new DJGrid(propNames, docParser.getDocProps());
		table.getTable().setShowGrid(true);
		table.getTable().setSelectionBackground(Color.green);
		table.getTable().setSelectionForeground(Color.red);
		table.setEditColFrom(1, true);

		// set combobox editor
		JComboBox cb = new JComboBox(optReorder);
		cb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JComboBox cb = (JComboBox) e.getSource();
				setReOrderChoice((String) cb.getSelectedItem());
			}
		});

		DefaultCellEditor ed = new DefaultCellEditor(cb);
		table.addEditorForRow(4, 1, ed);

		TableColumn column = table.getTable().getColumnModel().getColumn(0); // name
		column.setPreferredWidth(105);

		column = table.getTable().getColumnModel().getColumn(1); // val
		column.setPreferredWidth(315);

		TableModel model = table.getTable().getModel();

		// add a listener to update table data in doc when data is changed
		model.addTableModelListener(new TableModelListener() {
			// columns: property name(0) property value(1)
			public void tableChanged(TableModelEvent e) {
				Object node = selectedNode.getUserObject();
				// Only UPDATE events carry an edited value; inserts and deletes raised while the
				// grid is refilled are ignored, so refilling does not write back into the
				// document.
				if (e.getType() != TableModelEvent.UPDATE)
					return;
				int row = e.getFirstRow();
				int col = table.getSelectedColumn();
				// The value is written for the row that changed and read from column 1. The
				// tree node is then reloaded because the edit may change its label.
				docParser.setNodeValue(selectedNode.getUserObject(), row, table.getCellValueAt(row, COL_PROP_VALUE).toString());
				docTree.getTreeModel().reload(selectedNode);
				ischanged = true;
			}
		});

		// add key listener to automatically update tree
		table.getTable().addKeyListener(new KeyAdapter() {
			// Attached to the component of the active cell editor, so typing inside an open editor
			// on row 0 also reloads the selected tree node. Navigation keys are ignored.
			private final KeyAdapter editorKeyListener = new KeyAdapter() {
				public void keyReleased(KeyEvent e) {
					if (e.isActionKey()) {
						return;
					}
					int rr = table.getSelectedRow();
					if (rr == 0) {
						docTree.getTreeModel().reload(selectedNode);
					}
				}
			};

			public void keyReleased(KeyEvent e) {
				if (e.isActionKey()) {
					return;
				}

				int r = table.getSelectedRow();
				int c = table.getSelectedColumn();
				// The editor of the selected cell is assumed to be a DefaultCellEditor; both the
				// text and the dropdown editors used in this grid are.
				DefaultCellEditor ce = (DefaultCellEditor) table.getTable().getCellEditor(r, c);
				Component co = ce.getComponent();

				// Removing before adding keeps one copy of editorKeyListener on the editor
				// component, however many keys are released.
				co.removeKeyListener(editorKeyListener);
				co.addKeyListener(editorKeyListener);

				// force to reload tree
				if (table.getTable().isCellEditable(r, c) && (co instanceof JTextField) && r == 0) {
					// Only an editable text cell in row 0 triggers the reload; dropdown rows do
					// not.
					docTree.getTreeModel().reload(selectedNode);
				}
			}
		});

		table.getTable().addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent e) {
				int r = table.getSelectedRow();
				Object node = selectedNode.getUserObject();
				// Editing is first re-enabled for column 1 and then turned off per row: row 2 of a
				// segment or loop and row 3 of a field cannot be typed into.
				propGrid.setEditColFrom(1, true);
				if (r == 2) {
					// cannot input content of segment and loop
					if (node instanceof Segment || node instanceof Loop) {
						propGrid.setEditColFrom(1, false);
					}
				} else if (r == 3 && node instanceof Field) {
					propGrid.setEditColFrom(1, false);
				}

				// A right-click on the value row opens the code value editor for that row.
				if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
					editEleValue(r);
				}
			}
		});

		return table;
	}

	private void editEleValue(int row) {
		// Only the value row opens the editor: row 7 for a field, row 3 for a component or a
		// subcomponent. Any other row returns at once.
		Object node = selectedNode.getUserObject();
		String value = "";
		if (node instanceof Field && row == 7) {
			value = ((Field) node).getValue();
		} else if (node instanceof Comp && row == 3) {
			value = ((Comp) node).getValue();
		} else if (node instanceof SubComp && row == 3) {
			value = ((SubComp) node).getValue();
		} else {
			return;
		}

		// The dialog starts from the node's current value and receives the shared codeParser,
		// which is null when no code library is loaded.
		CodeEditorDlg editordlg = new CodeEditorDlg(this, Tools.getResString("dlg.title.edit.value"), value, codeParser);
		editordlg.setVisible(true);
		if (!editordlg.isOK) {
			return;
		}
		// On OK the text is put into the value cell of the same row; like any cell edit, it
		// reaches the document through the grid's model listener when the model reports an UPDATE.
		propGrid.setCellValueAt(editordlg.getValue(), row, 1);
		ischanged = true;
	}

	/**
	 * provide the toolbar for the dlg
	 * 
	 * @return the toolbar to be created
	 */
	private JToolBar getToolBar() {
		JToolBar toolBar = new JToolBar();
		JButton button = null;

		button = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/save.gif"))));
		button.setToolTipText(Tools.getResString("menu.file.savedoc"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Under dsd control the current path is saved through the launcher path; otherwise
				// a plain save is done, which still asks for a path when the schema is new.
				if (isdsdcontrol) {
					saveDocSchema(dsgDocPath);
				} else {
					saveDocSchema(false);
				}
			}
		});

		toolBar.add(button);

		button = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/del.gif"))));
		button.setToolTipText(Tools.getResString("menu.edit.del"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteNode();
			}
		});

		toolBar.add(button);

		button = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/help.gif"))));

		button.setToolTipText(Tools.getResString("menu.help.topics"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Tools.showHelpTopics();
			}
		});

		toolBar.add(button);
		toolBar.setFloatable(false);

		return toolBar;
	}

	protected void buildMenus() {
		menuBar = new JMenuBar();
		menuBar.setOpaque(true);

		buildFileMenu();
		// The Edit menu is built after File and before Help, and its true argument creates the
		// JMenu that later refills reuse.
		buildEditMenu(true);
		buildHelpMenu();
		setJMenuBar(menuBar);
	}

	protected void buildFileMenu() {
		JMenu file = new JMenu(Tools.getResString("menu.file"));
		file.setMnemonic(KeyEvent.VK_F);

		JMenuItem newschema = new JMenuItem(Tools.getResString("menu.file.opennewdoc"));
		newschema.setMnemonic(KeyEvent.VK_O);

		JMenuItem save = new JMenuItem(Tools.getResString("menu.file.savedoc"), new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/save.gif"))));
		save.setMnemonic(KeyEvent.VK_S);
		JMenuItem saveas = new JMenuItem(Tools.getResString("menu.file.saveasdoc"), new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/saveas.gif"))));
		saveas.setMnemonic(KeyEvent.VK_A);
		JMenuItem schemaprop = new JMenuItem(Tools.getResString("menu.file.change.prop"));
		schemaprop.setMnemonic(KeyEvent.VK_R);
		JMenuItem subset = new JMenuItem(Tools.getResString("menu.file.create.schema.subset"));
		subset.setMnemonic(KeyEvent.VK_C);
		JMenuItem instance = new JMenuItem(Tools.getResString("menu.file.create.schema.from.instance"));
		instance.setMnemonic(KeyEvent.VK_C);

		JMenuItem changeseg = new JMenuItem(Tools.getResString("menu.file.select.seglib"));
		changeseg.setMnemonic(KeyEvent.VK_L);
		JMenuItem editseg = new JMenuItem(Tools.getResString("menu.file.edit.seglib"));
		editseg.setMnemonic(KeyEvent.VK_S);
		JMenuItem editfld = new JMenuItem(Tools.getResString("menu.file.edit.fldlib"));
		editfld.setMnemonic(KeyEvent.VK_F);
		JMenuItem editcode = new JMenuItem(Tools.getResString("menu.file.edit.codevalue"));
		editcode.setMnemonic(KeyEvent.VK_C);
		JMenuItem changefld = new JMenuItem(Tools.getResString("menu.file.select.fldlib"));
		changefld.setMnemonic(KeyEvent.VK_F);
		JMenuItem changecode = new JMenuItem(Tools.getResString("menu.file.select.codevalue"));
		changecode.setMnemonic(KeyEvent.VK_C);
		JMenuItem sample = new JMenuItem(Tools.getResString("menu.file.create.sample"));
		sample.setMnemonic(KeyEvent.VK_S);
		JMenuItem exit = new JMenuItem(Tools.getResString("menu.file.exitwindow"));
		exit.setMnemonic(KeyEvent.VK_X);

		newschema.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				newSchema();
			}
		});

		save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (isdsdcontrol) {
					saveDocSchema(dsgDocPath);
				} else {
					saveDocSchema(false);
				}
			}
		});

		saveas.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Save as passes an empty path under dsd control, which makes
				// saveDocSchema(String) ask for a location; otherwise as is set to true.
				if (isdsdcontrol) {
					saveDocSchema("");
				} else {
					saveDocSchema(true);
				}
			}
		});

		schemaprop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeSchemaProp();
			}
		});

		subset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createSubset();
			}
		});

		instance.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createInstance();
			}
		});

		changecode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeCodeTable();
			}
		});

		editcode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editCodeTable();
			}
		});

		changeseg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeSegLib();
			}
		});

		editseg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editSegLib();
			}
		});

		changefld.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeFldLib();
			}
		});

		editfld.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editFldLib();
			}
		});

		sample.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createSample();
			}
		});

		exit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeWindow();
			}
		});

		file.add(newschema);
		file.add(save);
		file.add(saveas);
		file.add(schemaprop);
		file.addSeparator();
		file.add(subset);
		file.add(instance);
		file.addSeparator();
		file.add(changeseg);
		file.add(editseg);
		file.addSeparator();

		file.add(changefld);
		file.add(editfld);
		file.addSeparator();

		file.add(changecode);
		file.add(editcode);
		file.addSeparator();
		file.add(sample);
		file.addSeparator();
		file.add(exit);
		menuBar.add(file);
	}

	/**
	 * build the edit menu
	 * 
	 * @param isfirst
	 *            create edit menu if isfirst is true
	 */
	protected void buildEditMenu(boolean isfirst) {
		// Each call makes fresh items whose listeners read copynode and selectedNode when clicked,
		// then replaces the menu contents to fit the selected node's type.
		if (isfirst) {
			edit = new JMenu(Tools.getResString("menu.edit"));
			edit.setMnemonic(KeyEvent.VK_E);
		}

		JMenuItem delete = new JMenuItem(Tools.getResString("menu.edit.del"), new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/del.gif"))));
		delete.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		delete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteNode();
			}
		});

		JMenuItem deleteall = new JMenuItem(Tools.getResString("menu.edit.delall"), new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/del.gif"))));
		deleteall.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteAllNode();
			}
		});

		JMenuItem copy = new JMenuItem(Tools.getResString("menu.edit.copy"), new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/copy.gif"))));
		copy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				copyNode();
			}
		});

		JMenuItem undo = new JMenuItem(Tools.getResString("menu.edit.undo"), new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/undo.gif"))));
		undo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				undoDelete();
			}
		});

		JMenuItem pasteseg = new JMenuItem(Tools.getResString("menu.edit.paste.seg"));
		pasteseg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The held copy is cloned again on each paste, so pasting twice inserts two
				// separate objects rather than one object in two places.
				Object obj = ((Segment) copynode).clone();
				insertSegment(obj, false);
			}
		});

		JMenuItem insertseg = new JMenuItem(Tools.getResString("menu.edit.insert.seg"));
		insertseg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				insertSegment(new Segment(), false);
			}
		});

		JMenuItem insertsubseg = new JMenuItem(Tools.getResString("menu.edit.insert.subseg"));
		insertsubseg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				insertSegment(new Segment(), true);
			}
		});

		JMenuItem pastesubseg = new JMenuItem(Tools.getResString("menu.edit.paste.subseg"));
		pastesubseg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object obj = ((Segment) copynode).clone();
				insertSegment(obj, true);
			}
		});

		JMenuItem importseg = new JMenuItem(Tools.getResString("menu.edit.import.seg"));
		importseg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				importSegment(false);
			}
		});

		JMenuItem importsubseg = new JMenuItem(Tools.getResString("menu.edit.import.subseg"));
		importsubseg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				importSegment(true);
			}
		});

		JMenuItem loop = new JMenuItem(Tools.getResString("menu.edit.insert.loop"));
		loop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				insertLoop(new Loop(), false);
			}
		});

		JMenuItem pasteloop = new JMenuItem(Tools.getResString("menu.edit.paste.loop"));
		pasteloop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Loop loop = (Loop) copynode;
				insertLoop(loop.clone(), false);
			}
		});

		JMenuItem subloop = new JMenuItem(Tools.getResString("menu.edit.insert.subloop"));
		subloop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				insertLoop(new Loop(), true);
			}
		});

		JMenuItem pastesubloop = new JMenuItem(Tools.getResString("menu.edit.paste.subloop"));
		pastesubloop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Loop loop = (Loop) copynode;
				insertLoop(loop.clone(), true);
			}
		});

		// create basic menu items
		JMenuItem insertfield = new JMenuItem(Tools.getResString("menu.edit.insert.fld"));
		insertfield.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				insertField(new Field());
			}
		});
		JMenuItem pastefield = new JMenuItem(Tools.getResString("menu.edit.paste.fld"));
		pastefield.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Field fld = (Field) copynode;
				insertField(fld.clone());
			}
		});
		JMenuItem importfield = new JMenuItem(Tools.getResString("menu.edit.import.fld"));
		importfield.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				importField();
			}
		});

		JMenuItem insertcomp = new JMenuItem(Tools.getResString("menu.edit.insert.component"));
		insertcomp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				insertComp(new Comp());
			}
		});

		JMenuItem pastecomp = new JMenuItem(Tools.getResString("menu.edit.paste.component"));
		pastecomp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Comp comp = (Comp) copynode;
				insertComp(comp.clone());
			}
		});

		JMenuItem insertsubcomp = new JMenuItem(Tools.getResString("menu.edit.insert.subcomponent"));
		insertsubcomp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				insertSubComp(new SubComp());
			}
		});

		JMenuItem pastesubcomp = new JMenuItem(Tools.getResString("menu.edit.paste.subcomponent"));
		pastesubcomp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SubComp subcomp = (SubComp) copynode;
				insertSubComp(subcomp.clone());
			}
		});

		// build the menu
		edit.removeAll();
		// Delete, undo, delete-all and copy head the menu for every node type; type-specific items
		// follow the separator.
		edit.add(delete);
		edit.add(undo);
		edit.add(deleteall);
		edit.add(copy);
		edit.addSeparator();

		// parentobj stays null for the root, which has no parent.
		DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode) (selectedNode.getParent());
		Object parentobj = null;
		if (parentnode != null) {
			parentobj = parentnode.getUserObject();
		}
		Object node = selectedNode.getUserObject();
		// All paste items and undo start disabled and are enabled below only when they can act:
		// undo after a delete, and a paste only when copynode is of the matching type.
		undo.setEnabled(false);
		pasteloop.setEnabled(false);
		pastesubloop.setEnabled(false);
		pasteseg.setEnabled(false);
		pastesubseg.setEnabled(false);
		pastefield.setEnabled(false);
		pastecomp.setEnabled(false);
		pastesubcomp.setEnabled(false);
		if (!isUndo) {
			undo.setEnabled(true);
		}

		// A copied loop or segment can be pasted as a sibling or as a child of a loop, so both the
		// plain and the sub item are enabled.
		if (copynode instanceof Loop) {
			pasteloop.setEnabled(true);
			pastesubloop.setEnabled(true);
		} else if (copynode instanceof Segment) {
			pasteseg.setEnabled(true);
			pastesubseg.setEnabled(true);
		} else if (copynode instanceof Field) {
			pastefield.setEnabled(true);
		} else if (copynode instanceof Comp) {
			pastecomp.setEnabled(true);
		} else if (copynode instanceof SubComp) {
			pastesubcomp.setEnabled(true);
		}

		// The root offers loops and segments only; they go in as its first children.
		if (node instanceof HL7Doc) {
			edit.add(pasteloop);
			edit.add(pasteseg);
			edit.addSeparator();
			edit.add(loop);
			edit.add(insertseg);

			edit.addSeparator();
			edit.add(importseg);
		} else if (node instanceof Loop) {
			edit.add(pasteloop);
			edit.add(pastesubloop);
			edit.add(pasteseg);
			edit.add(pastesubseg);
			edit.addSeparator();
			edit.add(loop);
			edit.add(subloop);
			edit.add(insertseg);
			edit.add(insertsubseg);

			edit.addSeparator();
			edit.add(importseg);
			edit.add(importsubseg);
		} else if (node instanceof Segment) {
			edit.add(pasteloop);
			edit.add(pasteseg);
			edit.add(pastefield);
			edit.addSeparator();
			edit.add(loop);
			edit.add(insertseg);
			edit.add(insertfield);

			edit.addSeparator();
			edit.add(importseg);
			edit.add(importfield);
		} else if (node instanceof Field) {
			Field fld = (Field) node;
			edit.add(pastefield);
			// A field with a simple level 1 data type cannot hold components, so the component
			// paste and insert items are left out for it.
			if (!isLevel1type(fld.getDataType())) {
				edit.add(pastecomp);
			}

			edit.addSeparator();
			edit.add(insertfield);
			if (!isLevel1type(fld.getDataType())) {
				edit.add(insertcomp);
			}

			edit.addSeparator();
			edit.add(importfield);
		} else if (node instanceof Comp) {
			// For components and subcomponents the common items are added again here, which places
			// them again in this menu ahead of the component items.
			Comp comp = (Comp) node;
			edit.add(deleteall);
			edit.add(delete);
			edit.add(undo);
			edit.add(copy);

			edit.addSeparator();
			edit.add(pastecomp);
			if (!isLevel1type(comp.getDataType())) {
				edit.add(pastesubcomp);
			}

			edit.addSeparator();
			edit.add(insertcomp);
			if (!isLevel1type(comp.getDataType())) {
				edit.add(insertsubcomp);
			}
		} else if (node instanceof SubComp) {
			edit.add(deleteall);
			edit.add(delete);
			edit.add(undo);
			edit.add(copy);

			edit.addSeparator();
			edit.add(pastesubcomp);
			edit.addSeparator();
			edit.add(insertsubcomp);
		}
		menuBar.add(edit);
	}

	protected void buildHelpMenu() {
		JMenu help = new JMenu(Tools.getResString("menu.help"));
		help.setMnemonic(KeyEvent.VK_H);

		JMenuItem topics = new JMenuItem(Tools.getResString("menu.help.topics"), new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/help.gif"))));
		topics.setMnemonic(KeyEvent.VK_T);
		JMenuItem about = new JMenuItem(Tools.getResString("menu.help.about"));

		about.setMnemonic(KeyEvent.VK_A);
		about.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Tools.showAboutBox(0);
			}
		});

		topics.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Tools.showHelpTopics();
			}
		});

		help.add(topics);
		help.addSeparator();
		help.add(about);
		menuBar.add(help);
	}

	// delete all nodes under the root node
	private void deleteAllNode() {
		// get confirmation from user
		if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, Tools.getResString("msg.del.all.nodes"), Tools.getResString("del.all.nodes"), JOptionPane.YES_NO_OPTION)) {
			return;
		}

		// The root becomes the selection, so later inserts go to the document node.
		selectedNode = (DefaultMutableTreeNode) docTree.getRootNode();
		selectedNode.removeAllChildren();
		docTree.getTreeModel().reload();
		// The tree model is cleared first and the parser's document second, then the grid shows
		// the document properties.
		docParser.removeAllNodes();

		propGrid.clear();
		propGrid.updateTable(docParser.getDocProps());

		// Nothing is recorded in dellist, so a delete-all cannot be undone and undo is switched
		// off.
		isUndo = true;
		ischanged = true;
	}

	/**
	 * delete selected node from the tree
	 */
	private void deleteNode() {
		// Removes every selected node whose ancestor is not also selected. Each removal is
		// recorded in dellist, and the last one goes through deleteLastNode, which also moves the
		// selection to a neighbouring node.
		if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.del.nodes"), Tools.getResString("msg.del.nodes"), JOptionPane.YES_NO_OPTION)) {
			return;
		}

		// The undo list holds only this delete, so undo restores just these nodes.
		dellist.clear();
		TreePath[] paths = docTree.getTree().getSelectionPaths();
		if (paths == null)
			return;
		int count = paths.length;
		int last = count - 1;
		// Walks back from the end to the last selected node that will really be removed. Example:
		// for the selection [A, A/B], index 1 lies under A, so last becomes 0 and A is the node
		// removed last.
		while (last > 0 && isDescendant(paths, last))
			last--;
		for (int i = 0; i < count; i++) {
			DefaultMutableTreeNode treenode = (DefaultMutableTreeNode) paths[i].getLastPathComponent();

			// only delete when this node is not a descendant of others
			if (i != last && !isDescendant(paths, i)) {
				// Nodes inside another selected node are skipped, since removing their ancestor
				// takes them out too.
				deleteOneNode(treenode);
			}
		}

		// only delete when this node is not a descendant of others
		DefaultMutableTreeNode lastnode = (DefaultMutableTreeNode) paths[last].getLastPathComponent();
		// The last path may still lie under another when the walk stopped at index 0; it is then
		// left to its ancestor's removal.
		if (!isDescendant(paths, last)) {
			deleteLastNode(lastnode);
		}

		// Undo is enabled after a delete and disabled again by the next insert or undo.
		if (count > 0)
			isUndo = false;
		ischanged = true;
		buildEditMenu(false);
	}

	/**
	 * judge if paths[pos] is a descendant of others
	 * 
	 * @pos the position to be checked
	 * @return true if paths[pos] is a descendant of others
	 * 
	 */
	private boolean isDescendant(TreePath[] paths, int pos) {
		// True when another selected path equals paths[pos] or contains it. Example: with [A, A/B,
		// C], position 1 is true because A contains A/B, and positions 0 and 2 are false.
		TreePath aTreePath = paths[pos];
		int count = paths.length;
		for (int i = 0; i < count; i++) {
			if (i == pos) {
				continue;
			}
			TreePath treepath = paths[i];
			if (treepath.isDescendant(aTreePath)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * delete a node which may have children from the tree
	 * 
	 * @param treenode
	 *            delete a node which may have children from treenode
	 */
	private void deleteOneNode(DefaultMutableTreeNode treenode) {
		// The node is removed from both the document and the tree. A clone and its index under the
		// parent are recorded so undoOneNode can put it back at the same place.
		Object delnode = null;
		DefaultMutableTreeNode delparentNode = null;
		int delpos = 0;

		Object node = (treenode.getUserObject());

		// The document node cannot be removed; the warning is shown and nothing is recorded.
		if (node instanceof HL7Doc) {
			JOptionPane.showMessageDialog(this, Tools.getResString("msg.cannot.delete.root.node"), Tools.getResString("msg.root.node"), JOptionPane.WARNING_MESSAGE);
			return; // cannot delete root node
		} else if (node instanceof Loop) {
			// A clone is kept rather than the removed object, so the undo record is its own copy
			// of the node.
			delnode = ((Loop) node).clone();
		} else if (node instanceof Segment) {
			delnode = ((Segment) node).clone();
		} else if (node instanceof Field) {
			delnode = ((Field) node).clone();
		} else if (node instanceof Comp) {
			delnode = ((Comp) node).clone();
		} else if (node instanceof SubComp) {
			delnode = ((SubComp) node).clone();
		}

		delparentNode = (DefaultMutableTreeNode) (treenode.getParent());

		Object parentobj = delparentNode.getUserObject();
		// Under the document node the position is the index in its segment list; other parents
		// report it through getSiblingPos. The index is taken before removal, while the node is
		// still listed.
		if (parentobj instanceof HL7Doc) {
			delpos = ((HL7Doc) parentobj).getSegList().indexOf(node);
		} else if (parentobj instanceof Loop) {
			delpos = ((Loop) parentobj).getSiblingPos(node);
		} else if (parentobj instanceof Segment) {
			delpos = ((Segment) parentobj).getSiblingPos(node);
		} else if (parentobj instanceof Field) {
			delpos = ((Field) parentobj).getSiblingPos(node);
		} else if (parentobj instanceof Comp) {
			delpos = ((Comp) parentobj).getSiblingPos(node);
		}

		docParser.removeNode(parentobj, node);
		docTree.getTreeModel().removeNodeFromParent(treenode);

		// The record keeps the parent tree node, not the parent object, so undo can insert both
		// the tree child and the document node under it.
		DeleteNode delete = new DeleteNode();
		delete.setDelNode(delnode);
		delete.setDelPos(delpos);
		delete.SetParentNode(delparentNode);
		dellist.add(delete);
	}

	/**
	 * delete a node which may have children from the tree and select the
	 * node before it
	 * 
	 * @param treenode
	 *            delete a node which may have children from treenode
	 */
	private void deleteLastNode(DefaultMutableTreeNode treenode) {
		// Same removal and undo record as deleteOneNode. It then selects the node before the
		// removed one and shows that node's properties, so the grid never shows a node that has
		// been removed.
		Object delnode = null;
		DefaultMutableTreeNode delparentNode = null;
		int delpos = 0;
		Object node = treenode.getUserObject();
		if (node instanceof HL7Doc) {
			JOptionPane.showMessageDialog(this, Tools.getResString("msg.cannot.delete.root.node"), Tools.getResString("msg.root.node"), JOptionPane.WARNING_MESSAGE);
			return; // cannot delete root node
		} else if (node instanceof Loop) {
			delnode = ((Loop) node).clone();
		} else if (node instanceof Segment) {
			delnode = ((Segment) node).clone();
		} else if (node instanceof Field) {
			delnode = ((Field) node).clone();
		} else if (node instanceof Comp) {
			delnode = ((Comp) node).clone();
		} else if (node instanceof SubComp) {
			delnode = ((SubComp) node).clone();
		}

		delparentNode = (DefaultMutableTreeNode) (treenode.getParent());

		Object parentobj = delparentNode.getUserObject();
		if (parentobj instanceof HL7Doc) {
			delpos = ((HL7Doc) parentobj).getSegList().indexOf(node);
		} else if (parentobj instanceof Loop) {
			delpos = ((Loop) parentobj).getSiblingPos(node);
		} else if (parentobj instanceof Segment) {
			delpos = ((Segment) parentobj).getSiblingPos(node);
		} else if (parentobj instanceof Field) {
			delpos = ((Field) parentobj).getSiblingPos(node);
		} else if (parentobj instanceof Comp) {
			delpos = ((Comp) parentobj).getSiblingPos(node);
		}

		// The neighbour is found before removal, while the node still has a parent: the previous
		// sibling, or else the previous node in tree order, which for a first child is its parent.
		DefaultMutableTreeNode prenode = (DefaultMutableTreeNode) treenode.getPreviousSibling();
		if (prenode == null) {
			prenode = (DefaultMutableTreeNode) (treenode.getPreviousNode());
		}
		docParser.removeNode(parentobj, node);
		docTree.getTreeModel().removeNodeFromParent(treenode);
		// Selecting the neighbour both in selectedNode and in the tree keeps later edits away from
		// the removed node.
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

	// copy the selected node to copynode, it works only for loop, segment,
	// field, component and subcomponent
	private void copyNode() {
		// Copying works on a single node; with more than one node selected a warning is shown and
		// copynode keeps its old value.
		if (docTree.getTree().getSelectionCount() > 1) {
			JOptionPane.showMessageDialog(this, Tools.getResString("msg.copy.not.support.multisel"), Tools.getResString("msg.multi.sel"), JOptionPane.WARNING_MESSAGE);
			return;
		}

		Object node = selectedNode.getUserObject();

		// The copy is a clone, so later edits to the original do not change what is pasted.
		// Selecting the document node leaves copynode as it was.
		if (node instanceof Loop) {
			Loop loop = (Loop) node;
			copynode = loop.clone();
		} else if (node instanceof Segment) {
			Segment seg = (Segment) node;
			copynode = seg.clone();
		} else if (node instanceof Field) {
			Field fld = (Field) node;
			copynode = fld.clone();
		} else if (node instanceof Comp) {
			Comp comp = (Comp) node;
			copynode = comp.clone();
		} else if (node instanceof SubComp) {
			SubComp subcomp = (SubComp) node;
			copynode = subcomp.clone();
		}
	}

	// undo the last deletion
	private void undoDelete() {
		// Restores the recorded deletes from last to first, so every recorded position is still
		// valid when it is used. Example: [a,b,c,d], deleting c records 2 and leaves [a,b,d];
		// deleting d records 2 again. Undo puts d at 2, giving [a,b,d], then c at 2, giving
		// [a,b,c,d].
		int count = dellist.size();
		DeleteNode delnode = null;
		// Index 0 is left out here because it is restored last through undoLastNode, which also
		// selects it.
		for (int i = count - 1; i > 0; i--) {
			delnode = (DeleteNode) (dellist.get(i));
			undoOneNode(delnode.getDelNode(), delnode.getParentNode(), delnode.getDelPos());
		}

		// restore the first deleted node last and select it
		if (count > 0) {
			delnode = (DeleteNode) (dellist.get(0));
			undoLastNode(delnode.getDelNode(), delnode.getParentNode(), delnode.getDelPos());
		}

		// Undo is switched off again, so the same records are not restored twice through the menu.
		isUndo = true;
		ischanged = true;
		buildEditMenu(false);
	}

	// insert the node object into ptreenode at position pos
	// and add it into doc tree
	private void undoLastNode(Object node, DefaultMutableTreeNode ptreenode, int pos) {
		// Rebuilds a tree node for the restored object with the tree's own builders, so its
		// children show again. It adds the node to the document and the tree at the recorded
		// position, then selects it and shows its properties.
		DefaultMutableTreeNode child = null;

		if (node instanceof Loop) {
			child = docTree.createLoopNode((Loop) node);
		} else if (node instanceof Segment) {
			child = docTree.createSegNode((Segment) node);
		} else if (node instanceof Field) {
			child = docTree.createFieldNode((Field) node);
		} else if (node instanceof Comp) {
			child = docTree.createCompNode((Comp) node);
		} else if (node instanceof SubComp) {
			// A subcomponent has no children, so a plain tree node holding it is enough.
			child = new DefaultMutableTreeNode(node);
		}

		selectedNode = child;
		Object parentobj = ptreenode.getUserObject();
		// The document and the tree receive the node at the same index under the same parent,
		// which keeps the two orderings equal.
		docParser.addNode(parentobj, node, pos);
		docTree.getTreeModel().insertNodeInto(child, ptreenode, pos);
		docTree.getTree().setSelectionPath(new TreePath(child.getPath()));

		propGrid.clear();
		propGrid.updateTable(docParser.getNodeValues(node));
	}

	// insert the node object into ptreenode at position pos
	// and add it into doc tree
	private void undoOneNode(Object node, DefaultMutableTreeNode ptreenode, int pos) {
		// Same restore as undoLastNode without changing the selection or the grid; it is used for
		// every record but the first.
		DefaultMutableTreeNode child = null;

		if (node instanceof Loop) {
			child = docTree.createLoopNode((Loop) node);
		} else if (node instanceof Segment) {
			child = docTree.createSegNode((Segment) node);
		} else if (node instanceof Field) {
			child = docTree.createFieldNode((Field) node);
		} else if (node instanceof Comp) {
			child = docTree.createCompNode((Comp) node);
		} else if (node instanceof SubComp) {
			child = new DefaultMutableTreeNode(node);
		}

		Object parentobj = ptreenode.getUserObject();
		docParser.addNode(parentobj, node, pos);
		docTree.getTreeModel().insertNodeInto(child, ptreenode, pos);
	}

	/**
	 * show the popup menu
	 * 
	 * @param e
	 *            object which stores where the mouse clicked
	 * 
	 */
	private void showPopupMenu(MouseEvent e) {
		// Builds a context menu with the same enabling rules as buildEditMenu. The root gets no
		// delete or copy, because deleteOneNode refuses the document node. The menu opens at the
		// mouse position inside the tree.
		JPopupMenu popup = new JPopupMenu();

		// Delete a node
		JMenuItem delete = new JMenuItem(Tools.getResString("menu.edit.del"), new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/del.gif"))));

		delete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteNode();
			}
		});

		// Undo
		JMenuItem undo = new JMenuItem(Tools.getResString("menu.edit.undo"), new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/undo.gif"))));
		undo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				undoDelete();
			}
		});

		// Copy
		JMenuItem copy = new JMenuItem(Tools.getResString("menu.edit.copy"), new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/copy.gif"))));
		copy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				copyNode();
			}
		});

		// Paste
		JMenuItem pasteseg = new JMenuItem(Tools.getResString("menu.edit.paste.seg"));
		pasteseg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object obj = ((Segment) copynode).clone();
				insertSegment(obj, false);
			}
		});

		// insert seg
		JMenuItem insertseg = new JMenuItem(Tools.getResString("menu.edit.insert.seg"));
		insertseg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				insertSegment(new Segment(), false);
			}
		});

		// sub seg
		JMenuItem insertsubseg = new JMenuItem(Tools.getResString("menu.edit.insert.subseg"));
		insertsubseg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				insertSegment(new Segment(), true);
			}
		});

		JMenuItem pastesubseg = new JMenuItem(Tools.getResString("menu.edit.paste.subseg"));
		pastesubseg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object obj = ((Segment) copynode).clone();
				insertSegment(obj, true);
			}
		});

		// Loop
		JMenuItem loop = new JMenuItem(Tools.getResString("menu.edit.insert.loop"));
		loop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				insertLoop(new Loop(), false);
			}
		});

		JMenuItem pasteloop = new JMenuItem(Tools.getResString("menu.edit.paste.loop"));
		pasteloop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Loop loop = (Loop) copynode;
				insertLoop(loop.clone(), false);
			}
		});

		// sub loop
		JMenuItem subloop = new JMenuItem(Tools.getResString("menu.edit.insert.subloop"));
		subloop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				insertLoop(new Loop(), true);
			}
		});

		JMenuItem pastesubloop = new JMenuItem(Tools.getResString("menu.edit.paste.subloop"));
		pastesubloop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Loop loop = (Loop) copynode;
				insertLoop(loop.clone(), true);
			}
		});

		// create basic menu items
		JMenuItem insertfield = new JMenuItem(Tools.getResString("menu.edit.insert.fld"));
		insertfield.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				insertField(new Field());
			}
		});
		JMenuItem pastefield = new JMenuItem(Tools.getResString("menu.edit.paste.fld"));
		pastefield.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Field fld = (Field) copynode;
				insertField(fld.clone());
			}
		});
		JMenuItem importfield = new JMenuItem(Tools.getResString("menu.edit.import.fld"));
		importfield.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				importField();
			}
		});

		JMenuItem insertcomp = new JMenuItem(Tools.getResString("menu.edit.insert.component"));
		insertcomp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				insertComp(new Comp());
			}
		});

		JMenuItem pastecomp = new JMenuItem(Tools.getResString("menu.edit.paste.component"));
		pastecomp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Comp comp = (Comp) copynode;
				insertComp(comp.clone());
			}
		});

		JMenuItem insertsubcomp = new JMenuItem(Tools.getResString("menu.edit.insert.subcomponent"));
		insertsubcomp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				insertSubComp(new SubComp());
			}
		});

		JMenuItem pastesubcomp = new JMenuItem(Tools.getResString("menu.edit.paste.subcomponent"));
		pastesubcomp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SubComp subcomp = (SubComp) copynode;
				insertSubComp(subcomp.clone());
			}
		});
		// import seg
		JMenuItem importseg = new JMenuItem(Tools.getResString("menu.edit.import.seg"));
		importseg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				importSegment(false);
			}
		});

		JMenuItem importsubseg = new JMenuItem(Tools.getResString("menu.edit.import.subseg"));
		importsubseg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				importSegment(true);
			}
		});

		// build the menu
		DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode) (selectedNode.getParent());
		Object parentobj = null;
		if (parentnode != null) {
			parentobj = parentnode.getUserObject();
		}
		Object node = selectedNode.getUserObject();
		undo.setEnabled(false);
		pasteloop.setEnabled(false);
		pastesubloop.setEnabled(false);
		pasteseg.setEnabled(false);
		pastesubseg.setEnabled(false);
		pastefield.setEnabled(false);
		pastecomp.setEnabled(false);
		pastesubcomp.setEnabled(false);

		// if last operation is delete
		if (!isUndo) {
			undo.setEnabled(true);
		}

		if (copynode instanceof Loop) {
			pasteloop.setEnabled(true);
			pastesubloop.setEnabled(true);
		} else if (copynode instanceof Segment) {
			pasteseg.setEnabled(true);
			pastesubseg.setEnabled(true);
		} else if (copynode instanceof Field) {
			pastefield.setEnabled(true);
		} else if (copynode instanceof Comp) {
			pastecomp.setEnabled(true);
		} else if (copynode instanceof SubComp) {
			pastesubcomp.setEnabled(true);
		}

		if (node instanceof HL7Doc) {
			popup.add(undo);
			popup.addSeparator();
			popup.add(pasteloop);
			popup.add(pasteseg);
			popup.addSeparator();
			popup.add(loop);
			popup.add(insertseg);

			popup.addSeparator();
			popup.add(importseg);
		} else if (node instanceof Loop) {
			popup.add(delete);
			popup.add(undo);
			popup.add(copy);
			popup.addSeparator();
			popup.add(pasteloop);
			popup.add(pastesubloop);
			popup.add(pasteseg);
			popup.add(pastesubseg);
			popup.addSeparator();
			popup.add(loop);
			popup.add(subloop);
			popup.add(insertseg);
			popup.add(insertsubseg);

			popup.addSeparator();
			popup.add(importseg);
			popup.add(importsubseg);
		} else if (node instanceof Segment) {
			popup.add(delete);
			popup.add(undo);
			popup.add(copy);
			popup.addSeparator();
			Segment seg = (Segment) node;
			popup.add(pasteloop);
			popup.add(pasteseg);
			popup.add(pastefield);
			popup.addSeparator();
			popup.add(loop);
			popup.add(insertseg);
			popup.add(insertfield);

			popup.addSeparator();
			popup.add(importseg);
			popup.add(importfield);
		} else if (node instanceof Field) {
			popup.add(delete);
			popup.add(undo);
			popup.add(copy);
			popup.addSeparator();
			Field fld = (Field) node;
			popup.add(pastefield);
			if (!isLevel1type(fld.getDataType())) {
				popup.add(pastecomp);
			}

			popup.addSeparator();
			popup.add(insertfield);
			if (!isLevel1type(fld.getDataType())) {
				popup.add(insertcomp);
			}

			popup.addSeparator();
			popup.add(importfield);
		} else if (node instanceof Comp) {
			Comp comp = (Comp) node;
			popup.add(delete);
			popup.add(undo);
			popup.add(copy);
			popup.addSeparator();
			popup.add(pastecomp);
			if (!isLevel1type(comp.getDataType())) {
				popup.add(pastesubcomp);
			}

			popup.addSeparator();
			popup.add(insertcomp);
			if (!isLevel1type(comp.getDataType())) {
				popup.add(insertsubcomp);
			}
		} else if (node instanceof SubComp) {
			popup.add(delete);
			popup.add(undo);
			popup.add(copy);
			popup.addSeparator();
			popup.add(pastesubcomp);
			popup.addSeparator();
			popup.add(insertsubcomp);
		}
		// The menu is placed at the click point in the coordinates of the component that received
		// the press.
		popup.show((Component) (e.getComponent()), e.getX(), e.getY());
	}

	// create a schema from data instance
	private void createInstance() {
		// Builds a schema from one HL7 message in a chosen file. Each segment up to the second MSH
		// becomes a Segment, and each field becomes a Field whose components and subcomponents
		// follow what the file's field analysis reports. After confirmation the result replaces
		// the current document.
		JFileChooser fc = new JFileChooser();
		fc.setDialogType(JFileChooser.OPEN_DIALOG);
		fc.setDialogTitle("Select HL7 Data Instance");
		fc.setCurrentDirectory(new File(DesignerSettings.getSampleDir()));

		// Files ending in .hl7 or .txt are listed, in any letter case; folders stay visible for
		// navigation.
		fc.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				return (f.getName().toLowerCase().endsWith(".hl7") || f.getName().toLowerCase().endsWith(".txt") || f.isDirectory());
			}

			public String getDescription() {
				return Tools.getResString("file.ext.hl7");
			}
		});

		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}

		String filename = fc.getSelectedFile().toString();
		HL7File hl7file;
		try {
			hl7file = new HL7File(filename);
		} catch (IOException e) {
			Object[] arguments = { filename };
			String result = MessageFormat.format(Tools.getResString("msg.fail.open.file"), arguments);
			JOptionPane.showMessageDialog(this, result, Tools.getResString("msg.file.error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// A validity result of 1 makes the file count as not HL7, and nothing is changed.
		if (hl7file.isValid() == 1) {
			Object[] arguments = { filename };
			String result = MessageFormat.format(Tools.getResString("msg.file.not.HL7.file"), arguments);
			JOptionPane.showMessageDialog(this, result, Tools.getResString("msg.not.HL7.file"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		// The segment list is collected first and handed to the document only after the user
		// confirms, so an answer of No leaves the current schema untouched.
		StringBuffer id = new StringBuffer();
		Vector seglist = new Vector();
		boolean foundMSH = false;

		int position = 1;
		int idcount = 1;
		String oldid = "";
		// Each pass reads the next segment ID into id; the loop ends when getSegID returns zero or
		// less.
		while (hl7file.getSegID(id) > 0) {
			// The position right after the ID is kept so the reader can be put back there before
			// skipping to the next segment.
			int pos = hl7file.getCurPos();

			// A second MSH starts another message, so reading stops and only the first message's
			// segments are used.
			if (id.toString().equals("MSH")) {
				if (foundMSH) { // only read one transaction
					break;
				}
				foundMSH = true;

			}

			// Segments are numbered from 1 in reading order; field positions restart at 1 for each
			// segment.
			Segment seg = new Segment();
			position = 1;
			seg.setID(id);
			seg.setName("");
			seg.setSeq("" + (seglist.size() + 1));
			seglist.add(seg);

			// MSH gets one extra first field of length 1 before the fields read from the file, so
			// the later MSH fields are numbered one higher.
			if (id.toString().equals("MSH")) {
				Field fld = new Field();
				fld.setID(getIDCount(idcount));
				fld.setName(id.toString() + " field" + position);
				fld.setPosition("" + position);
				fld.setMaxLength("1");

				seg.addField(fld);
				idcount++;
				position++;
			}
			// The first nextField result is discarded before the loop; the loop then takes fields
			// while nextField returns true.
			StringBuffer fldbuf = new StringBuffer();
			hl7file.nextField(fldbuf);
			while (hl7file.nextField(fldbuf)) {
				Field fld = new Field();
				fld.setID(getIDCount(idcount));
				fld.setName(id.toString() + " field" + position);
				fld.setPosition("" + position);

				// An empty field still gets a maximum length of 1; otherwise its length is that of
				// the sample text, for example 6 for a six-character value.
				if (fldbuf.length() == 0) {
					fld.setMaxLength("1");
				} else {
					fld.setMaxLength("" + fldbuf.length());
				}

				// support MSH.2 field
				if (id.toString().equals("MSH") && position == 2) {

				} else {
					// Field 2 of MSH skips this analysis and gets no components or repetition;
					// every other field is analysed for repeats and component counts.
					hl7file.analyzeField(fldbuf);

					// The repeat count is one less than the number of occurrences, so a count of 2
					// is stored as repetition 3; with no repeats nothing is set.
					if (hl7file.getRepeat() > 0) {
						fld.setRepetition("" + (hl7file.getRepeat() + 1));
					}

					// Each entry of the components list gives the subcomponent count of one
					// component as text. Example: ["0", "2"] gives comp1 with no subcomponents and
					// comp2 with two, all typed ST.
					Vector list = hl7file.getCompsMatrix();
					for (int i = 0; i < list.size(); i++) {
						Comp comp = new Comp();
						comp.setDataType("ST");
						comp.setSeq("" + (i + 1));
						comp.setName(id.toString() + " field" + position + " comp" + (i + 1));
						fld.addComp(comp);

						String strct = (String) list.get(i);
						int ct = Integer.parseInt(strct);
						// create subnode
						for (int j = 0; j < ct; j++) {
							SubComp subcomp = new SubComp();
							subcomp.setDataType("ST");
							subcomp.setSeq("" + (j + 1));
							subcomp.setName(id.toString() + " field" + position + " comp" + (i + 1) + " subcomp"
									+ (j + 1));
							comp.addSubComp(subcomp);
						}
					}
				}

				seg.addField(fld);
				idcount++;
				position++;
			}

			// process last field
			{
				// The field still in fldbuf after the loop is the segment's last field; it is
				// added here with the same rules, and it is analysed even when it is MSH field 2.
				Field fld = new Field();
				fld.setID(getIDCount(idcount));
				fld.setName(id.toString() + " field" + position);
				fld.setPosition("" + position);
				if (fldbuf.length() == 0) {
					fld.setMaxLength("1");
				} else {
					fld.setMaxLength("" + fldbuf.length());
				}

				hl7file.analyzeField(fldbuf);

				if (hl7file.getRepeat() > 0) {
					fld.setRepetition("" + (hl7file.getRepeat() + 1));
				}

				Vector list = hl7file.getCompsMatrix();
				for (int i = 0; i < list.size(); i++) {
					Comp comp = new Comp();
					comp.setDataType("ST");
					comp.setSeq("" + (i + 1));
					comp.setName(id.toString() + " field" + position + " comp" + (i + 1));
					fld.addComp(comp);

					String strct = (String) list.get(i);
					int ct = Integer.parseInt(strct);
					// create subnode
					for (int j = 0; j < ct; j++) {
						SubComp subcomp = new SubComp();
						subcomp.setDataType("ST");
						subcomp.setSeq("" + (j + 1));
						subcomp.setName(id.toString() + " field" + position + " comp" + (i + 1) + " subcomp" + (j + 1));
						comp.addSubComp(subcomp);
					}
				}

				seg.addField(fld);
				idcount++;
				position++;
			}

			// Field reading moved the reader forward, so it is reset to the position after the ID
			// before skipping to the next segment.
			hl7file.setCurPos(pos);
			hl7file.nextSegment();
		}

		if (JOptionPane.NO_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.overwrite.schema"), Tools.getResString("msg.override.file"), JOptionPane.YES_NO_OPTION)) {
			return;
		}

		// The new document gets the ID Untitled, an empty name and the collected segments, and the
		// tree is rebuilt from it.
		docParser.getDoc().setID("Untitled");
		docParser.getDoc().setName("");
		docParser.getDoc().setSegList(seglist);

		docTree.reBuildTree(docParser.getDoc());
		selectedNode = docTree.getRootNode();
		docTree.getTreeModel().reload();

		propGrid.clear();
		propGrid.updateTable(docParser.getDocProps());
		ischanged = true;
	}

	// pad the id count to five digits
	private String getIDCount(int idcount) {
		// Left-pads the counter with zeros to five digits. Examples: 7 gives 00007 and 123 gives
		// 00123, while 12345 and higher (123456, say) are returned as they are.
		String ct = "";
		if (idcount < 10) {
			ct += "0000";
		} else if (idcount < 100) {
			ct += "000";
		} else if (idcount < 1000) {
			ct += "00";
		} else if (idcount < 10000) {
			ct += "0";
		}
		ct += idcount;

		return ct;
	}

	// create a subset from this document ds file
	private void createSubset() {
		// The subset dialog receives docParser; after OK the tree and the grid are rebuilt from
		// the parser's document and the schema is marked changed. Cancelling leaves everything as
		// it was.
		SubsetDlg dlg = new SubsetDlg(this, Tools.getResString("dlg.title.create.subset.from.schema"), docParser);
		dlg.setVisible(true);
		if (!dlg.isOK) {
			return;
		}

		docTree.reBuildTree(docParser.getDoc());
		selectedNode = docTree.getRootNode();
		docTree.getTreeModel().reload();

		propGrid.clear();
		propGrid.updateTable(docParser.getDocProps());
		ischanged = true;
	}

	private void changeSchemaProp() {
		SaveSpecDlg dlg = new SaveSpecDlg(this, Tools.getResString("menu.file.change.prop"), docParser.getSchemaProp());
		// Each resize puts the height back to the dialog's initial height, so only its width can
		// change.
		dlg.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension sz = dlg.getSize();
				dlg.setSize((int) sz.getWidth(), SaveSpecDlg.getIniHeight());
			}
		});

		dlg.setVisible(true);
		if (!dlg.isOK) {
			return;
		}
		// The schema counts as changed only after OK.
		ischanged = true;
	}

	/**
	 * Save for the standalone designer. With as set, or for a document never saved, a path is
	 * asked for. Returns false when that dialog is cancelled or nothing is written.
	 */
	public boolean saveDocSchema(boolean as) {
		// Standalone save. It chooses a path, writes through generateSchema, restores the old path
		// if writing fails, then refreshes the designer's main grid and re-keys this window in the
		// open-window registry.
		olddsgDocPath = dsgDocPath;
		String filename = dsgDocPath;
		// Untitled.ds.xml is only the name proposed in the dialog when the schema has no path yet.
		if (filename.length() == 0) {
			filename = "Untitled.ds.xml";
		}

		// A new schema is handled as a save-as: the dialog receives the repository, the keys of
		// the open windows and the designer's tree.
		if (as || isnewdsg) {
			SaveDocumentDlg dlg = new SaveDocumentDlg(this, Tools.getResString("save.doc.schema.file"), filename, DJSchemaDesigner.repositoryparser, DJSchemaDesigner.openobjmap.keys(), DJSchemaDesigner.mainTree, DesignerSettings.getWorkSpace());
			dlg.setVisible(true);
			if (!dlg.isOK) {
				return false;
			}
			// The chosen path replaces dsgDocPath, and as becomes true, so a first save writes the
			// save-as version and re-registers the window below.
			dsgDocPath = dlg.getDocPath();
			as = true;
		}

		// The schema suffix is appended when missing; for example a chosen path ending in orders
		// becomes orders.ds.xml.
		if (!dsgDocPath.endsWith(".ds.xml")) {
			dsgDocPath = dsgDocPath + ".ds.xml";
		}

		// On failure dsgDocPath goes back to the earlier path and nothing else is updated.
		if (!generateSchema(dsgDocPath, as)) {
			dsgDocPath = olddsgDocPath;
			return false;
		}

		SchemaProp schemaprop = docParser.getSchemaProp();
		setTitle(schemaprop.getTitle() + " - " + dsgDocPath + " (HL7)");

		// repopulate table
		ICollection coll = null;
		// The main grid is refilled from the collection of the node selected in the designer's
		// tree; for a node of any other type the collection passed on is null.
		Object node = DJSchemaDesigner.selectedNode.getUserObject();
		if (node instanceof CollectionNode) {
			coll = ((CollectionNode) node).getCollection();
		} else if (node instanceof RepositoryNode) {
			coll = ((RepositoryNode) node).getCollection();
		}

		DJSchemaDesigner.mainParser.setCurCollection(coll);
		DJSchemaDesigner.mainParser.getSchemaList();

		DJSchemaDesigner.mainGrid.clear();
		DJSchemaDesigner.mainGrid.updateTable(DJSchemaDesigner.mainParser.getData(colNames));

		// After a save-as the window is registered under the new path and taken off the unsaved
		// list, and the entry under the old path is removed.
		if (as || isnewdsg) {
			DJSchemaDesigner.openobjmap.put(dsgDocPath, this);
			DJSchemaDesigner.opennewvec.remove(this);
			DJSchemaDesigner.openobjmap.remove(olddsgDocPath);
		}

		isnewdsg = false;
		ischanged = false;
		return true;
	}

	// save document into a file specified by filename
	public boolean saveDocSchema(String filename) {
		// Save used under the launcher. An empty argument asks for a location; any other argument
		// saves to the current dsgDocPath. On failure the previous path is restored.
		boolean as = false;
		String prevpath = dsgDocPath;
		// The save dialog here receives no tree and uses the launcher's repository and workspace.
		if (filename.length() == 0) {
			as = true;
			filename = "Untitled.ds.xml";
			SaveDocumentDlg dlg = new SaveDocumentDlg(this, Tools.getResString("save.doc.schema.file"), filename, DsdLauncher.repositoryparser, DsdLauncher.openobjmap.keys(), null, DsdLauncher.dsdworkspace);
			dlg.setVisible(true);
			if (!dlg.isOK) {
				return false;
			}
			dsgDocPath = dlg.getDocPath();
		}

		// As in the standalone save, the schema suffix is added when missing.
		if (!dsgDocPath.endsWith(".ds.xml")) {
			dsgDocPath = dsgDocPath + ".ds.xml";
		}

		if (!generateSchema(dsgDocPath, as)) {
			dsgDocPath = prevpath;
			return false;
		}

		SchemaProp schemaprop = docParser.getSchemaProp();
		setTitle(schemaprop.getTitle() + " - " + dsgDocPath + " (HL7)");

		// The path is stored in the schema properties, and the launcher is told about the save
		// through DsdControl.designSaved.
		schemaprop.setSchemaDocFile(dsgDocPath);
		DsdLauncher.openobjmap.put(dsgDocPath, this);
		DsdLauncher.opennewvec.remove(this);
		DsdControl.designSaved(this);
		isnewdsg = false;
		ischanged = false;
		return true;
	}

	// import segment
	private void importSegment(boolean issubsegment) {
		// Importing needs the shared segment library; without it a warning is shown and nothing is
		// inserted. The chosen segment is inserted as a sibling, or as the first child of a loop.
		if (segParser == null) {
			JOptionPane.showMessageDialog(this, Tools.getResString("msg.seg.lib.not.defined"), Tools.getResString("msg.seg.lib.error"), JOptionPane.WARNING_MESSAGE);
			return;
		}

		SegLibDlg libdlg = new SegLibDlg(this, DesignerSettings.getHL7SegLib(), segParser);
		libdlg.setVisible(true);
		if (!libdlg.isOK) {
			return;
		}
		// The segment returned by the library dialog is inserted directly, with the same
		// duplicate-ID check as a new segment.
		insertSegment(libdlg.getSegment(), issubsegment);
	}

	private void importField() {
		// Same pattern as importSegment, using the shared field library and insertField.
		if (fldParser == null) {
			JOptionPane.showMessageDialog(this, Tools.getResString("msg.fld.lib.not.defined"), Tools.getResString("msg.fld.lib.error"), JOptionPane.WARNING_MESSAGE);
			return;
		}

		FldLibDlg libdlg = new FldLibDlg(this, DesignerSettings.getHL7FldLib(), fldParser);
		libdlg.setVisible(true);
		if (!libdlg.isOK) {
			return;
		}
		insertField(libdlg.getField());
	}

	/**
	 * insert a loop node to the current selected position
	 * 
	 */
	private void insertLoop(Object loop, boolean issubloop) {
		// Places the loop by the type of the selected node: as the first child of the document, as
		// the first child of a loop when issubloop is set, or right after a selected loop or
		// segment. The menus offer it only on those node types.
		DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode) (selectedNode.getParent());
		Object parentobj = null;
		if (parentnode != null) {
			parentobj = parentnode.getUserObject();
		}

		Object curobj = selectedNode.getUserObject();
		DefaultMutableTreeNode child = docTree.createLoopNode((Loop) loop);
		// addNode with a null sibling puts the node at the front of curobj's children, matching
		// index 0 in the tree.
		if (curobj instanceof HL7Doc) {
			docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
			docParser.addNode(curobj, null, loop);
		} else if (curobj instanceof Loop) {
			if (issubloop) {
				docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
				docParser.addNode(curobj, null, loop);
			} else {
				// For a sibling insert the tree index is one past the selected node, and the
				// parser receives the selected object as the sibling to insert after.
				int index = parentnode.getIndex(selectedNode);
				docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
				docParser.addNode(parentobj, curobj, loop);
			}

		} else if (curobj instanceof Segment) {
			int index = parentnode.getIndex(selectedNode);
			docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
			docParser.addNode(parentobj, curobj, loop);
		}

		// The new node becomes the selection and the grid shows its properties, so follow-up edits
		// apply to it.
		docTree.getTreeModel().reload(child);
		docTree.getTree().setSelectionPath(new TreePath(child.getPath()));

		propGrid.clear();
		propGrid.updateTable(docParser.getNodeValues(loop));

		selectedNode = child;
		// Undo is switched off, because the positions recorded for the last delete no longer match
		// once something has been inserted.
		isUndo = true;
		ischanged = true;
	}

	/**
	 * insert a segment node to the current selected position
	 * 
	 */
	private void insertSegment(Object seg, boolean issubsegment) {
		// With reordering set to Yes, a segment whose ID is already used brings up a warning, but
		// the segment is still inserted.
		if (docParser.getDoc().getReorder().equals("Yes") && docParser.getDoc().duplicatedID(((Segment) seg).getID())) {
			JOptionPane.showMessageDialog(this, Tools.getResString("msg.ask.change.seg.id"), Tools.getResString("msg.duplicate.seg.id.error"), JOptionPane.WARNING_MESSAGE);
		}

		DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode) (selectedNode.getParent());
		Object parentobj = null;
		if (parentnode != null) {
			parentobj = parentnode.getUserObject();
		}

		Object curobj = selectedNode.getUserObject();
		DefaultMutableTreeNode child = docTree.createSegNode((Segment) seg);
		if (curobj instanceof HL7Doc) {
			docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
			docParser.addNode(curobj, null, seg);
		} else if (curobj instanceof Loop) {
			if (issubsegment) {
				docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
				docParser.addNode(curobj, null, seg);
			} else {
				int index = parentnode.getIndex(selectedNode);
				docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
				docParser.addNode(parentobj, curobj, seg);
			}
		} else if (curobj instanceof Segment) {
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

	private void insertField(Object node) {
		// A field goes in as the first child of a selected segment or right after a selected
		// field, in the tree and in the document at the same place.
		DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode) (selectedNode.getParent());
		Object parentobj = null;
		if (parentnode != null) {
			parentobj = parentnode.getUserObject();
		}

		Object curobj = selectedNode.getUserObject();
		DefaultMutableTreeNode child = docTree.createFieldNode((Field) node);
		// The menus offer field insertion only on segments and fields, the two cases handled here.
		if (curobj instanceof Segment) {
			docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
			docParser.addNode(curobj, null, node);
		} else if (curobj instanceof Field) {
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

	private void insertComp(Object node) {
		// A component goes in as the first child of a field or after a selected component. The
		// menus leave this out for a field with a simple data type.
		DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode) (selectedNode.getParent());
		Object parentobj = null;
		if (parentnode != null) {
			parentobj = parentnode.getUserObject();
		}

		Object curobj = selectedNode.getUserObject();
		DefaultMutableTreeNode child = docTree.createCompNode((Comp) node);
		if (curobj instanceof Field) {
			docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
			docParser.addNode(curobj, null, node);
		} else if (curobj instanceof Comp) {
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

	private void insertSubComp(Object node) {
		// A subcomponent goes in as the first child of a component or after a selected
		// subcomponent.
		DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode) (selectedNode.getParent());
		Object parentobj = null;
		if (parentnode != null) {
			parentobj = parentnode.getUserObject();
		}

		Object curobj = selectedNode.getUserObject();
		// Subcomponents have no children, so a plain tree node holding the object is used instead
		// of a tree builder.
		DefaultMutableTreeNode child = new DefaultMutableTreeNode(node);
		if (curobj instanceof Comp) {
			docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
			docParser.addNode(curobj, null, node);
		} else if (curobj instanceof SubComp) {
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

	// create a sample data according to this schema
	private void createSample() {
		// The sample file name is the schema path plus .txt, for example a.ds.xml.txt, or
		// untitled.txt when the schema has no path.
		String filename = dsgDocPath + ".txt";
		if (dsgDocPath.length() == 0) {
			filename = "untitled.txt";
		}

		JFileChooser fc = new JFileChooser();
		// An open dialog with its button relabelled is used to pick the file to create, starting
		// in the sample folder.
		fc.setApproveButtonText(Tools.getResString("button.create"));
		fc.setDialogTitle(Tools.getResString("dlg.title.HL7.sample.file"));
		fc.setCurrentDirectory(new File(DesignerSettings.getSampleDir()));
		fc.setSelectedFile(new File(filename));

		fc.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				return f.getName().toLowerCase().endsWith(".txt") || f.isDirectory();
			}

			public String getDescription() {
				return Tools.getResString("file.ext.hl7");
			}
		});

		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}

		filename = fc.getSelectedFile().toString();
		// The chosen folder is saved as the current folder in the settings.
		DesignerSettings.setCurrentDir(fc.getSelectedFile().getParentFile().getPath());
		DesignerSettings.saveSettings();

		StringBuffer samplebuf = new StringBuffer();
		Vector slist = docParser.getDoc().getSegList();
		// The whole sample is built in memory, with loops expanded in place, before the file is
		// touched.
		for (int i = 0; i < slist.size(); i++) {
			Object obj = slist.get(i);
			if (obj instanceof Segment) {
				createSegment((Segment) obj, samplebuf);
			} else if (obj instanceof Loop) {
				createLoop((Loop) obj, samplebuf);
			}
		}

		try {
			File file = new File(filename);
			// An existing file is overwritten only after Yes; No or closing the dialog leaves it
			// as it was.
			if (file.exists()) {
				Object[] arguments = { filename };
				String result = MessageFormat.format(Tools.getResString("msg.ask.existing.overwrite.schema"), arguments);
				// Only Yes overwrites the file; No or closing the dialog cancels the write.
				if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, result, Tools.getResString("msg.override.file"), JOptionPane.YES_NO_OPTION)) {
					return;
				}
			}

			// getBytes without a charset encodes the sample in the platform's default charset.
			FileOutputStream output = new FileOutputStream(file);
			output.write(samplebuf.toString().getBytes());
			output.close();
		} catch (IOException e) {
			Object[] arguments = { filename };
			String result = MessageFormat.format(Tools.getResString("msg.fail.write.file"), arguments);
			JOptionPane.showMessageDialog(this, result, Tools.getResString("msg.file.error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	private void createLoop(Loop loop, StringBuffer buf) {
		// A loop contributes its segments once, in order, and nested loops are expanded
		// recursively; no repetitions are generated.
		Vector slist = loop.getSegList();
		for (int i = 0; i < slist.size(); i++) {
			Object obj = slist.get(i);
			if (obj instanceof Segment) {
				createSegment((Segment) obj, buf);
			} else if (obj instanceof Loop) {
				createLoop((Loop) obj, buf);
			}
		}
	}

	private void createSegment(Segment seg, StringBuffer buf) {
		// Writes the segment ID and a bar, then each field followed by a bar, with a carriage
		// return after the last field.
		buf.append(seg.getID() + "|");
		boolean isMSH = seg.getID().equals("MSH");
		Vector flist = seg.getFieldList();
		for (int i = 0; i < flist.size(); i++) {
			// For MSH the first field stands for the bar already written after the ID, so it
			// produces no text.
			if (i == 0 && isMSH) {
				continue;
			}

			// The second MSH field is written as the standard HL7 encoding characters instead of a
			// generated value.
			if (i == 1 && isMSH) {
				buf.append("^~\\&|");
				continue;
			}
			Object obj = flist.get(i);
			if (obj instanceof Field) {
				createField((Field) obj, buf);
			}

			// Example: a PID segment with an ST field of length 3 and an NM field of length 2
			// gives PID|XXX|99 followed by a carriage return.
			if (i == flist.size() - 1) {
				buf.append("\r");
			} else {
				buf.append("|");
			}
		}
	}

	private void createField(Field fld, StringBuffer buf) {
		// Builds one field's sample text from its components, or from its own data type when it
		// has none, joining components with ^.
		Vector clist = fld.getCompList();

		// One length from getAvgCompLen is used for the field and for each of its components and
		// subcomponents; below 1 the field is left empty.
		int len = fld.getAvgCompLen();
		if (len < 1) {
			return;
		}

		// A field without components is filled according to its own data type.
		if (clist.size() == 0) {
			fillValue(fld.getDataType(), len, buf);
			return;
		}

		for (int i = 0; i < clist.size(); i++) {
			Object obj = clist.get(i);
			if (obj instanceof Comp) {
				createComp((Comp) obj, buf, len);
			}

			// Separators go only between components, so two components give text^text.
			if (i != clist.size() - 1) {
				buf.append("^");
			}
		}
	}

	private void createComp(Comp comp, StringBuffer buf, int len) {
		// A component without subcomponents is filled by its own type; otherwise each subcomponent
		// is filled with the same length and joined with &.
		Vector sclist = comp.getSubCompList();
		if (sclist.size() == 0) {
			fillValue(comp.getDataType(), len, buf);
			return;
		}

		for (int i = 0; i < sclist.size(); i++) {
			Object obj = sclist.get(i);
			SubComp scomp = (SubComp) obj;
			// The list entries are cast to SubComp; the list is expected to hold nothing else.
			fillValue(scomp.getDataType(), len, buf);

			if (i != sclist.size() - 1) {
				buf.append("&");
			}
		}
	}

	private void fillValue(String dt, int len, StringBuffer buf) {

		// Fills len characters for text, numeric, sequence and ID types. Example: ST with len 4
		// gives XXXX, NM with len 2 gives 99.
		if (dt.equals("ST") || dt.equals("FT") || dt.equals("TX")) {
			for (int i = 0; i < len; i++) {
				buf.append("X");
			}
		} else if (dt.equals("NM")) {
			for (int i = 0; i < len; i++) {
				buf.append("9");
			}
		} else if (dt.equals("SI")) {
			for (int i = 0; i < len; i++) {
				buf.append("1");
			}
		} else if (dt.equals("ID") || dt.equals("IS")) {
			for (int i = 0; i < len; i++) {
				buf.append("A");
			}
		} else if (dt.equals("DT")) {
			// Date, time, timestamp and telephone types get fixed sample text whatever len is; any
			// type not listed adds nothing.
			buf.append("19991231");
		} else if (dt.equals("TM")) {
			buf.append("123030");
		} else if (dt.equals("TS")) {
			buf.append("19991231123030");
		} else if (dt.equals("TN")) {
			buf.append("999-9999");
		}
	}

	/**
	 * Writes the schema XML into the repository document named by filename and returns whether it
	 * did. Nothing is written without an author name.
	 */
	private boolean generateSchema(String filename, boolean as) {
		// check if author name is set
		SchemaProp schemaprop = docParser.getSchemaProp();
		// Keeps asking for the schema properties until an author name is set; cancelling the
		// dialog ends the save with an error and false.
		while (schemaprop.getAuthorName().length() == 0) {
			JOptionPane.showMessageDialog(null, Tools.getResString("msg.author.req.schema.def.one"), Tools.getResString("msg.author.name.error"), JOptionPane.WARNING_MESSAGE);
			SaveSpecDlg dlg = new SaveSpecDlg(this, Tools.getResString("menu.file.change.prop"), docParser.getSchemaProp());
			dlg.addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					Dimension sz = dlg.getSize();
					dlg.setSize((int) sz.getWidth(), SaveSpecDlg.getIniHeight());
				}
			});

			dlg.setVisible(true);
			// Nothing has been written at this point, so a cancelled author prompt leaves the
			// repository as it was.
			if (!dlg.isOK) {
				JOptionPane.showMessageDialog(null, Tools.getResString("msg.schema.fail.undef.author.name"), Tools.getResString("msg.author.name.error"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		// The XML is built in one buffer: properties first, then the transaction with its child
		// loops and segments, written in document order.
		StringBuffer xmlbuf = new StringBuffer();
		HL7Doc hl7doc = docParser.getDoc();
		xmlbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xmlbuf.append("<DocumentSchema>");
		xmlbuf.append("<DocumentSchemaProperties>");
		xmlbuf.append("<Title>" + Tools.escapeXml(schemaprop.getTitle()) + "</Title>");
		xmlbuf.append("<Subject>" + Tools.escapeXml(schemaprop.getSubject()) + "</Subject>");
		xmlbuf.append("<AuthorName>" + Tools.escapeXml(schemaprop.getAuthorName()) + "</AuthorName>");
		xmlbuf.append("<TradingPartner>" + Tools.escapeXml(schemaprop.getTradingPartner()) + "</TradingPartner>");
		// Save-as writes the save-as version and makes it current. A normal save bumps the version
		// when no new version was chosen, or else writes the chosen new version.
		if (as) {
			xmlbuf.append("<Version>" + schemaprop.getSaveAsVersion() + "</Version>");
			schemaprop.setVersion(schemaprop.getSaveAsVersion());
		} else {
			// If the new version equals the current one, a fresh version from Tools.getNewVersion
			// becomes both the current and the new version.
			if (schemaprop.getNewVersion().equals(schemaprop.getVersion())) {
				String ver = Tools.getNewVersion(schemaprop.getVersion());
				schemaprop.setVersion(ver);
				schemaprop.setNewVersion(ver);
				xmlbuf.append("<Version>" + ver + "</Version>");
			} else {
				// A different new version, set in the properties, is adopted as the current
				// version.
				String ver = schemaprop.getNewVersion();
				schemaprop.setVersion(ver);
				xmlbuf.append("<Version>" + ver + "</Version>");
			}
		}
		// Dates are stored converted to GMT through Tools.local2GMT.
		xmlbuf.append("<CreationDate>" + Tools.local2GMT(schemaprop.getCreationDate()) + "</CreationDate>");
		xmlbuf.append("<LastModified>" + Tools.local2GMT(schemaprop.getLastModified()) + "</LastModified>");
		xmlbuf.append("<IndustryType>" + schemaprop.getIndustryType() + "</IndustryType>");
		xmlbuf.append("<Description>" + Tools.escapeXml(schemaprop.getDescription()) + "</Description>");
		xmlbuf.append("</DocumentSchemaProperties>");

		xmlbuf.append("<Transaction>");
		xmlbuf.append("<ID>" + hl7doc.getID() + "</ID>");
		// Names are written inside CDATA sections, so they are not escaped.
		xmlbuf.append("<Name><![CDATA[" + hl7doc.getName() + "]]></Name>");

		xmlbuf.append("<Standard>" + hl7doc.getStandard() + "</Standard>");
		xmlbuf.append("<StdVersion>" + hl7doc.getVersion() + "</StdVersion>");
		xmlbuf.append("<Reorder>" + hl7doc.getReorder() + "</Reorder>");
		xmlbuf.append("<ChildNodes>");
		Vector slist = hl7doc.getSegList();
		for (int i = 0; i < slist.size(); i++) {
			// Top-level entries that are not segments are handled as loops.
			if (slist.get(i) instanceof Segment) {
				populateSegment((Segment) (slist.get(i)), xmlbuf);
			} else {
				populateLoop((Loop) (slist.get(i)), xmlbuf);
			}
		}

		xmlbuf.append("</ChildNodes>");
		xmlbuf.append("</Transaction>");
		xmlbuf.append("</DocumentSchema>");

		// save this file
		int pos = filename.lastIndexOf("/");
		// The document name is the text after the last slash.
		String docname = filename.substring(pos + 1);
		// The collection path is the text from index 13 up to that slash.
		String path = filename.substring(13, pos);

		try {
			// A file-system repository is opened with a Database= connection string holding that
			// path.
			RepositoryManager rm = new RepositoryManager();
			rm.setRepositoryType("FILESYSTEM");
			String conString = "Database=";
			conString += path;
			ICollection coll = rm.Connect(conString);

			// An existing document of the same name is overwritten; otherwise a new one is added.
			String[] names = coll.getDocumentNames();
			boolean found = false;
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(docname)) {
					found = true;
				}
			}

			IDocument idoc = null;
			if (found) {
				idoc = coll.getDocument(docname);
			} else {
				idoc = coll.AddDocument(docname);
			}

			// The content is stored as UTF-8, which matches the encoding named in the XML header.
			idoc.setContent(xmlbuf.toString().getBytes("UTF-8"));
			return true;
		} catch (Exception e) {

			// Any exception, including one from the repository, is shown with its message, and
			// false is returned.
			Object[] arguments = { e.getMessage() };
			String result = MessageFormat.format(Tools.getResString("msg.fail.create.document"), arguments);

			JOptionPane.showMessageDialog(this, result, "RepositoryException", JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}

	private void populateLoop(Loop loop, StringBuffer buf) {
		// Writes a loop's properties and then its children in order, with nested loops recursing.
		buf.append("<Loop>");
		buf.append("<ID>" + loop.getID() + "</ID>");
		buf.append("<Name><![CDATA[" + loop.getName() + "]]></Name>");
		buf.append("<MinOccurs>" + loop.getMinOccurs() + "</MinOccurs>");
		buf.append("<MaxOccurs>" + loop.getMaxOccurs() + "</MaxOccurs>");
		buf.append("<Sequence>" + loop.getSeq() + "</Sequence>");

		Vector slist = loop.getSegList();
		for (int i = 0; i < slist.size(); i++) {

			Object obj = slist.get(i);
			// Children that are not segments are handled as nested loops.
			if (obj instanceof Segment) {
				populateSegment((Segment) obj, buf);
			} else {
				populateLoop((Loop) obj, buf);
			}
		}
		buf.append("</Loop>");
	}

	private void populateSegment(Segment seg, StringBuffer buf) {
		// Writes a segment's properties, then its fields; entries of the field list that are not
		// fields are written as nested segments.
		buf.append("<Segment>");
		buf.append("<ID>" + seg.getID() + "</ID>");
		buf.append("<Name><![CDATA[" + seg.getName() + "]]></Name>");
		buf.append("<MinOccurs>" + seg.getMinOccurs() + "</MinOccurs>");
		buf.append("<MaxOccurs>" + seg.getMaxOccurs() + "</MaxOccurs>");
		buf.append("<Sequence>" + seg.getSeq() + "</Sequence>");
		Vector flist = seg.getFieldList();
		for (int i = 0; i < flist.size(); i++) {
			Object obj = flist.get(i);
			if (obj instanceof Field) {
				populateField((Field) obj, buf);
			} else {
				populateSegment((Segment) obj, buf);
			}
		}

		buf.append("</Segment>");
	}

	private void populateField(Field fld, StringBuffer buf) {
		// Writes the field properties, then its value or its components.
		buf.append("<Field>");
		buf.append("<ID>" + fld.getID() + "</ID>");
		buf.append("<Name><![CDATA[" + fld.getName() + "]]></Name>");
		buf.append("<Position>" + fld.getPosition() + "</Position>");
		buf.append("<Optionality>" + fld.getOptionality() + "</Optionality>");
		buf.append("<DataType>" + fld.getDataType() + "</DataType>");
		buf.append("<MaxLength>" + fld.getMaxLength() + "</MaxLength>");
		buf.append("<Repeat>" + fld.getRepetition() + "</Repeat>");

		// A value is written only when the field has no components and the value is non-empty;
		// with components only the components are written.
		Vector clist = fld.getCompList();

		// a primative or a field without comp(s)
		if (clist.size() == 0 && fld.getValue().length() > 0) {
			buf.append("<Value><![CDATA[" + fld.getValue() + "]]></Value>");
		}

		for (int i = 0; i < clist.size(); i++) {
			populateComp((Comp) clist.get(i), buf);
		}

		buf.append("</Field>");
	}

	private void populateComp(Comp comp, StringBuffer buf) {
		// Same rule one level down: a value is written only for a component without subcomponents.
		buf.append("<Component>");
		buf.append("<DataType>" + comp.getDataType() + "</DataType>");
		buf.append("<Sequence>" + comp.getSeq() + "</Sequence>");
		buf.append("<Name><![CDATA[" + comp.getName() + "]]></Name>");

		Vector sclist = comp.getSubCompList();
		if (sclist.size() == 0 && comp.getValue().length() > 0) {
			buf.append("<Value><![CDATA[" + comp.getValue() + "]]></Value>");
		}

		for (int i = 0; i < sclist.size(); i++) {
			populateSubComp((SubComp) sclist.get(i), buf);
		}

		buf.append("</Component>");
	}

	private void populateSubComp(SubComp subcomp, StringBuffer buf) {
		// Subcomponents have no children, so a non-empty value is always written.
		buf.append("<SubComponent>");
		buf.append("<DataType>" + subcomp.getDataType() + "</DataType>");
		buf.append("<Sequence>" + subcomp.getSeq() + "</Sequence>");
		buf.append("<Name><![CDATA[" + subcomp.getName() + "]]></Name>");
		if (subcomp.getValue().length() > 0) {
			buf.append("<Value><![CDATA[" + subcomp.getValue() + "]]></Value>");
		}
		buf.append("</SubComponent>");
	}

	// open a new hl7 schema file
	public void newSchema() {
		// Offers to save the current schema, then loads another HL7 schema file as a new untitled
		// schema. Unlike closeWindow, the result of the save is not checked before going on.
		if (isnewdsg) {
			// ask user save this if isnewdsg
			if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.schema"), Tools.getResString("menu.file.savedoc"), JOptionPane.YES_NO_OPTION)) {
				// A new schema is saved through the save-as route, because it has no path yet.
				if (isdsdcontrol) {
					saveDocSchema("");
				} else {
					saveDocSchema(true);
				}
			}

			// After the new-schema prompt, ischanged is cleared, so the changes prompt below does
			// not ask again.
			ischanged = false;
		}

		if (ischanged) {
			if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.changes"), Tools.getResString("msg.save.changes"), JOptionPane.YES_NO_OPTION)) {
				if (isdsdcontrol) {
					saveDocSchema(dsgDocPath);
				} else {
					saveDocSchema(false);
				}
			}
		}

		// The window is marked new and unchanged before the file dialog, so these flags are set
		// even when the dialog is cancelled.
		isnewdsg = true;
		ischanged = false;

		// get filename from fc
		JFileChooser fc = new JFileChooser();
		// Any .xml file can be picked; the schema type is checked after reading it.
		fc.setDialogTitle("Open new HL7 schema");
		fc.setCurrentDirectory(new File(DesignerSettings.getCurrentDir()));
		fc.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				return f.getName().toLowerCase().endsWith(".xml") || f.isDirectory();
			}

			public String getDescription() {
				return Tools.getResString("file.ext.schema");
			}
		});

		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}

		String filename = fc.getSelectedFile().toString();
		// A schema type other than 2 is rejected with an error, and the window keeps its current
		// document.
		DesignerLogParser nodeparser = new DesignerLogParser(filename);
		// schema type 2 is HL7
		if (nodeparser.getSchemaType() != 2) {
			JOptionPane.showMessageDialog(this, Tools.getResString("msg.file.not.HL7"), Tools.getResString("msg.schema.type.error"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		DesignerSettings.setCurrentDir(fc.getSelectedFile().getParentFile().getPath());
		DesignerSettings.saveSettings();

		// The old parser is dropped and a garbage collection requested before the new file is
		// loaded.
		docParser = null;
		Runtime.getRuntime().gc();
		docParser = new HL7Parser(filename);

		// Both dates are reset to now, so the loaded file is treated as a new schema and its first
		// save asks for a path.
		SchemaProp schemaprop = docParser.getSchemaProp();
		schemaprop.setLastModified(Tools.getCurTime());
		schemaprop.setCreationDate(Tools.getCurTime());

		// The window leaves the registry under its old path, or the unsaved list when it had no
		// path, and is added back to the unsaved list once its path is cleared.
		if (!isdsdcontrol) {
			if (dsgDocPath.length() > 0) {
				DJSchemaDesigner.openobjmap.remove(dsgDocPath);
			} else {
				DJSchemaDesigner.opennewvec.remove(this);
			}
		} else {
			if (dsgDocPath.length() > 0) {
				DsdLauncher.openobjmap.remove(dsgDocPath);
			} else {
				DsdLauncher.opennewvec.remove(this);
			}
		}

		// The tree, the grid and the undo records are reset for the new document, and the Edit
		// menu is refilled for the root.
		docTree.reBuildTree(docParser.getDoc());
		selectedNode = docTree.getRootNode();
		docTree.getTreeModel().reload();

		propGrid.clear();
		propGrid.updateTable(docParser.getDocProps());

		dellist.clear();
		isUndo = true;
		buildEditMenu(false);

		dsgDocPath = "";
		setTitle(Tools.getResString("frame.title.untitled.HL7"));

		if (!isdsdcontrol) {
			DJSchemaDesigner.opennewvec.add(this);
		} else {
			DsdLauncher.opennewvec.add(this);
		}
	}

	// close this dlg, judge if the schema is changed or un-saved and
	// save it when necessary
	public void closeWindow() {
		// Same prompts as newSchema. A save that was asked for and not done keeps the window open;
		// otherwise it closes after leaving the open-window registry.
		if (isnewdsg) {
			// ask user save this if isnewdsg
			if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.doc.schema"), Tools.getResString("menu.file.savedoc"), JOptionPane.YES_NO_OPTION)) {
				// Under dsd control the save receives dsgDocPath, which is empty for a new schema
				// and so makes the launcher save ask for a location.
				if (isdsdcontrol) {
					if (!saveDocSchema(dsgDocPath))
						return;
				} else {
					if (!saveDocSchema(true))
						return;
				}
			}

			// Clearing ischanged after the new-schema prompt stops the changes prompt below from
			// asking again.
			ischanged = false;
		}

		if (ischanged) {
			if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.changes"), Tools.getResString("msg.save.changes"), JOptionPane.YES_NO_OPTION)) {
				if (isdsdcontrol) {
					if (!saveDocSchema(dsgDocPath))
						return;
				} else {
					if (!saveDocSchema(false))
						return;
				}
			}
		}

		// The window leaves the registry under its path, or the unsaved list when it has none,
		// before being disposed.
		if (!isdsdcontrol) {
			if (dsgDocPath.length() > 0) {
				DJSchemaDesigner.openobjmap.remove(dsgDocPath);
			} else {
				DJSchemaDesigner.opennewvec.remove(this);
			}
		} else {
			if (dsgDocPath.length() > 0) {
				DsdLauncher.openobjmap.remove(dsgDocPath);
			} else {
				DsdLauncher.opennewvec.remove(this);
			}

			// Only under dsd control is the launcher told that the design was closed.
			DsdControl.designClosed(this);
		}
		dispose();
		Runtime.getRuntime().gc();
	}

	// select the code value library
	private void changeCodeTable() {
		// Asks for a code value library file, stores the choice in the settings, and reloads the
		// shared codeParser; a path to a missing file sets it to null.
		String strcodeLib = DesignerSettings.getHL7CodeLib();
		FileInputDlg dlg = new FileInputDlg(this, Tools.getResString("menu.file.select.codevalue"), strcodeLib, Tools.getResString("enter.codevaluelib.file"), ".dcl.xml", Tools.getResString("file.ext.codevaluelib"));
		// The resize listener keeps the dialog at its initial height, as in the other file dialogs
		// here.
		dlg.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension sz = dlg.getSize();
				dlg.setSize((int) sz.getWidth(), FileInputDlg.getIniHeight());
			}
		});

		dlg.setVisible(true);
		if (!dlg.isOK) {
			return;
		}

		strcodeLib = dlg.getFileName();
		// The setting is saved before the file is checked, so a missing file is still remembered
		// as the library path.
		DesignerSettings.setHL7CodeLib(strcodeLib);
		DesignerSettings.saveSettings();
		File file = new File(strcodeLib);

		try {
			// The reload affects all windows of this class, because codeParser is static.
			if (file.exists()) {
				codeParser = new CodeParser(strcodeLib);
			} else {
				codeParser = null;
			}
		} catch (OutOfMemoryError e) {
			// When loading runs out of memory, an error is shown and this window is hidden and
			// disposed without the save prompts of closeWindow.
			Object[] arguments = { e.getMessage() };
			String result = MessageFormat.format(Tools.getResString("msg.error.in"), arguments);
			JOptionPane.showMessageDialog(this, result, "OutOfMemoryError in changeCodeTable", JOptionPane.ERROR_MESSAGE);
			setVisible(false);
			dispose();
		}
	}

	private void editCodeTable() {
		// Picks a code library file and opens it in the library editor. The stored setting and the
		// loaded codeParser stay as they were.
		String strcodeLib = DesignerSettings.getHL7CodeLib();
		FileInputDlg dlg = new FileInputDlg(this, Tools.getResString("menu.file.select.codevalue"), strcodeLib, Tools.getResString("enter.codevaluelib.file"), ".dcl.xml", Tools.getResString("file.ext.codevaluelib"));
		dlg.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension sz = dlg.getSize();
				dlg.setSize((int) sz.getWidth(), FileInputDlg.getIniHeight());
			}
		});

		dlg.setVisible(true);
		if (!dlg.isOK) {
			return;
		}

		strcodeLib = dlg.getFileName();
		Object[] arguments = { strcodeLib };
		String result = MessageFormat.format(Tools.getResString("dlg.title.edit.codelib"), arguments);
		// The editor title is built from a message pattern with the chosen file name filled in.
		CodeLibEditor codedlg = new CodeLibEditor(this, result, strcodeLib);
		codedlg.setVisible(true);
	}

	// edit seglib
	private void editSegLib() {
		// Picks a segment library file and opens it in the segment library editor, without
		// changing the setting or segParser.
		String strsegLib = DesignerSettings.getHL7SegLib();
		FileInputDlg dlg = new FileInputDlg(this, Tools.getResString("menu.file.select.seglib"), strsegLib, Tools.getResString("enter.seglib.file"), ".dsl.xml", Tools.getResString("file.ext.seglib"));
		dlg.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension sz = dlg.getSize();
				dlg.setSize((int) sz.getWidth(), FileInputDlg.getIniHeight());
			}
		});

		dlg.setVisible(true);
		if (!dlg.isOK) {
			return;
		}

		strsegLib = dlg.getFileName();

		Object[] arguments = { strsegLib };
		String result = MessageFormat.format(Tools.getResString("dlg.title.edit.seglib"), arguments);

		SegLibEditor segdlg = new SegLibEditor(this, result, strsegLib);
		segdlg.setVisible(true);
	}

	private void changeSegLib() {
		// Same flow as changeCodeTable for the segment library: the setting is saved, then
		// segParser is reloaded or set to null.
		String strsegLib = DesignerSettings.getHL7SegLib();
		FileInputDlg dlg = new FileInputDlg(this, Tools.getResString("menu.file.select.seglib"), strsegLib, Tools.getResString("enter.seglib.file"), ".dsl.xml", Tools.getResString("file.ext.seglib"));
		dlg.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension sz = dlg.getSize();
				dlg.setSize((int) sz.getWidth(), FileInputDlg.getIniHeight());
			}
		});

		dlg.setVisible(true);
		if (!dlg.isOK) {
			return;
		}

		strsegLib = dlg.getFileName();
		DesignerSettings.setHL7SegLib(strsegLib);
		DesignerSettings.saveSettings();

		File file = new File(strsegLib);
		try {
			if (file.exists()) {
				// The new parser is shared, so imports in every window of this class use this
				// library from now on.
				segParser = new SegParser(strsegLib);
			} else {
				segParser = null;
			}
		} catch (OutOfMemoryError e) {
			Object[] arguments = { e.getMessage() };
			String result = MessageFormat.format(Tools.getResString("msg.error.in"), arguments);
			JOptionPane.showMessageDialog(this, result, "OutOfMemoryError in changeSegLib", JOptionPane.ERROR_MESSAGE);
			setVisible(false);
			dispose();
		}
	}

	// edit fldlib
	private void editFldLib() {
		// Picks a field library file and opens it in the field library editor, without changing
		// the setting or fldParser.
		String strfldLib = DesignerSettings.getHL7FldLib();
		FileInputDlg dlg = new FileInputDlg(this, Tools.getResString("menu.file.select.fldlib"), strfldLib, Tools.getResString("enter.fldlib.file"), ".dfl.xml", Tools.getResString("file.ext.fldlib"));
		dlg.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension sz = dlg.getSize();
				dlg.setSize((int) sz.getWidth(), FileInputDlg.getIniHeight());
			}
		});

		dlg.setVisible(true);
		if (!dlg.isOK) {
			return;
		}

		strfldLib = dlg.getFileName();
		Object[] arguments = { strfldLib };
		String result = MessageFormat.format(Tools.getResString("dlg.title.edit.fldlib"), arguments);

		FldLibEditor segdlg = new FldLibEditor(this, result, strfldLib);
		segdlg.setVisible(true);
	}

	private void changeFldLib() {
		// Same flow as changeSegLib for the field library, reloading the shared fldParser.
		String strfldLib = DesignerSettings.getHL7FldLib();
		FileInputDlg dlg = new FileInputDlg(this, Tools.getResString("menu.file.select.fldlib"), strfldLib, Tools.getResString("enter.fldlib.file"), ".dfl.xml", Tools.getResString("file.ext.fldlib"));
		dlg.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension sz = dlg.getSize();
				dlg.setSize((int) sz.getWidth(), FileInputDlg.getIniHeight());
			}
		});

		dlg.setVisible(true);
		if (!dlg.isOK) {
			return;
		}

		strfldLib = dlg.getFileName();
		DesignerSettings.setHL7FldLib(strfldLib);
		DesignerSettings.saveSettings();

		File file = new File(strfldLib);
		try {
			if (file.exists()) {
				fldParser = new FieldParser(strfldLib);
			} else {
				fldParser = null;
			}
		} catch (OutOfMemoryError e) {
			Object[] arguments = { e.getMessage() };
			String result = MessageFormat.format(Tools.getResString("msg.error.in"), arguments);

			JOptionPane.showMessageDialog(this, result, "OutOfMemoryError in changeFldLib", JOptionPane.ERROR_MESSAGE);
			setVisible(false);
			dispose();
		}
	}

	/**
	 * Linear search of level1Type; a type that is not in that list, null included, gives false.
	 */
	private boolean isLevel1type(String type) {
		for (int i = 0; i < level1Type.length; i++) {
			if (level1Type[i].equals(type)) {
				return true;
			}
		}

		return false;
	}

	// load the code, segment and field libraries
	static {
		// Runs once when the class is loaded. A null or empty path, or a file that does not exist,
		// leaves the parser null, and an out-of-memory error is only reported, which also leaves
		// the parser unset.
		String strfile = DesignerSettings.getHL7CodeLib();
		if (strfile != null && strfile.length() > 0) {
			File file = new File(strfile);
			try {
				if (file.exists()) {
					codeParser = new CodeParser(strfile);
				} else {
					codeParser = null;
				}
			} catch (OutOfMemoryError e) {
				Object[] arguments = { e.getMessage() };
				String result = MessageFormat.format(Tools.getResString("msg.error.in"), arguments);
				JOptionPane.showMessageDialog(null, result, "OutOfMemoryError in CodeLibTable", JOptionPane.ERROR_MESSAGE);
			}
		} else {
			codeParser = null;
		}

		// The segment library is loaded with the same checks, so importSegment warns when none is
		// available.
		strfile = DesignerSettings.getHL7SegLib();
		if (strfile != null && strfile.length() > 0) {
			File file = new File(strfile);
			try {
				if (file.exists()) {
					segParser = new SegParser(strfile);
				} else {
					segParser = null;
				}
			} catch (OutOfMemoryError e) {
				Object[] arguments = { e.getMessage() };
				String result = MessageFormat.format(Tools.getResString("msg.error.in"), arguments);
				JOptionPane.showMessageDialog(null, result, "OutOfMemoryError in CodeLibTable", JOptionPane.ERROR_MESSAGE);
			}
		} else {
			segParser = null;
		}

		// The field library is loaded last with the same checks; importField depends on it.
		strfile = DesignerSettings.getHL7FldLib();
		if (strfile != null && strfile.length() > 0) {
			File file = new File(strfile);
			try {
				if (file.exists()) {
					fldParser = new FieldParser(strfile);
				} else {
					fldParser = null;
				}
			} catch (OutOfMemoryError e) {
				Object[] arguments = { e.getMessage() };
				String result = MessageFormat.format(Tools.getResString("msg.error.in"), arguments);
				JOptionPane.showMessageDialog(null, result, "OutOfMemoryError in CodeLibTable", JOptionPane.ERROR_MESSAGE);
			}
		} else {
			fldParser = null;
		}
	}
}
