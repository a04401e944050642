/*
 * A Swing window for editing an HL7 v2 message definition next to three libraries it draws on:
 * segment definitions, fields with their data types, and code tables. Each of the four tabs pairs
 * a tree with a name/value grid. A tree selection listener records the chosen node, refills the
 * grid and installs combo editors, and grid edits are written back through the matching parser.
 * The message is saved as XML into a file-system repository, while each library is saved through
 * its own parser. The library parsers, lock flags, dirty flags and single-level undo records are
 * static, so every open window shares them. The first window creates ".flag" lock files, and the
 * last one to close deletes the ones it owns.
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
import hl7v2.Choice;
import hl7v2.Code;
import hl7v2.CodeLibTree;
import hl7v2.CodeParser;
import hl7v2.CodeTable;
import hl7v2.Comp;
import hl7v2.DataType;
import hl7v2.Field2;
import hl7v2.Field;
import hl7v2.FieldParser;
import hl7v2.FldLibTree;
import hl7v2.Group;
import hl7v2.HL7Doc;
import hl7v2.HL7File;
import hl7v2.HL7Parser;
import hl7v2.HL7Tree;
import hl7v2.MsgDefParser;
import hl7v2.PrintSchema;
import hl7v2.SegLibTree;
import hl7v2.SegParser;
import hl7v2.Segment2;
import hl7v2.Segment;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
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
import java.util.TreeMap;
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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import xmldb.CollectionNode;
import xmldb.RepositoryNode;
import xmldb.SaveDocumentDlg;

/**
 * Each instance edits one message definition. The selected-node fields are set only by the tree
 * selection listeners, and the grids, popups and insert/delete/undo methods read them later, so
 * they must point at nodes that are still in their trees.
 */
@SuppressWarnings("serial")
public class EditHL7SpecV2Dlg extends JFrame implements EditorCommon {

	private JMenuBar menuBar;
	/**
	 * Holds four tabs that are always added in the same order: 0 message, 1 segment library, 2
	 * field library, 3 code library. Those indices are hardcoded in setSelectedIndex,
	 * setForegroundAt and processReload.
	 */
	private JTabbedPane maintabbed;
	/**
	 * Lower tab on the message page. Its single tab title shows the ID of the selected message
	 * segment, and is empty when something else is selected.
	 */
	private JTabbedPane tabbed2;
	/**
	 * Tree over msgParser's HL7Doc. newSchema, openSchema, createInstance and the schema export
	 * rebuild it whenever the document is replaced.
	 */
	private HL7Tree msgTree;
	/**
	 * Property grid for the selected message node. What each row means depends on the node type:
	 * for the document, row 3 is the version; for segments and groups, row 0 is the ID, row 3 is
	 * min occurs and row 4 is max occurs.
	 */
	private DJGrid msgGrid;
	/**
	 * Owns the document being edited. It is replaced by newSchema and openSchema, so callers must
	 * not cache it.
	 */
	private HL7Parser msgParser;
	private DJGrid segLibGrid;
	private DJGrid fldLibGrid;
	private DJGrid codeLibGrid;
	private SegLibTree segLibTree;
	private FldLibTree fldLibTree;
	private CodeLibTree codeLibTree;
	/**
	 * Starts at the root and is then moved by the selection listener, by deletes (to the previous
	 * node), by inserts (to the new child) and by undo (to the restored node).
	 */
	private DefaultMutableTreeNode selectedMsgNode;
	private DefaultMutableTreeNode selectedSegNode;
	private DefaultMutableTreeNode selectedFldNode;
	private DefaultMutableTreeNode selectedCodeNode;
	/**
	 * Grid of the fields of the selected message segment. Its cells come from the segment library,
	 * and edits are stored there, not in the message.
	 */
	private DJGrid segfldsGrid;
	/**
	 * Clipboard for message nodes. It holds a clone made at copy time, and its runtime type
	 * decides which paste items the popup enables.
	 */
	private Object copynode;
	/**
	 * DeleteNode records from the most recent message delete, in deletion order. The next delete
	 * clears it, and undoMsgDelete replays it in reverse.
	 */
	private Vector dellist;
	
	/**
	 * Single-level undo records for the three libraries. They are static, so an undo can restore a
	 * node deleted in another window. Each new delete overwrites the record.
	 */
	private static DeleteNode delsegnode; 
	private static DeleteNode delfldnode; 
	private static DeleteNode delcodenode;

	/**
	 * True means there is nothing to undo in the message tree. deleteMsgNode sets it false; undo
	 * and every insert set it back to true, because the recorded positions predate the insert.
	 */
	private boolean isUndo = true;
	/**
	 * Per-library undo switches. They follow the same rule as isUndo and are shared by all
	 * windows.
	 */
	private static boolean isCodeUndo = true;
	private static boolean isSegUndo = true;
	private static boolean isFldUndo = true;

	/**
	 * Path of the saved schema document, or empty while the message has never been saved. After a
	 * save it ends in ".ds.xml" and is the key under which this window sits in the open-object
	 * map.
	 */
	private String dsgDocPath = "";
	/**
	 * Path before the current save attempt. saveDocSchema(boolean) restores it on failure and
	 * removes it from the open-object map after a save-as.
	 */
	private String olddsgDocPath = "";
	/**
	 * True for a document that has no file yet. The save and close paths then ask for a location.
	 */
	private boolean isnewmsg = false;
	/**
	 * Dirty flag for the message document only. Library edits use the static flags below.
	 */
	private boolean ismsgchanged = false;

	/**
	 * Chooses the host: when true, saves go through the String overload and
	 * DsdLauncher/DsdControl; otherwise through the boolean overload and DJSchemaDesigner.
	 */
	private boolean isdsdcontrol;
	/**
	 * Column names passed to the main designer grid when the schema list is refreshed after a
	 * save.
	 */
	private String[] colNames;
	/**
	 * Library parsers shared by all windows. They are created by iniStaticVariables and replaced
	 * by the change*Lib methods, and also by processReload while a locked library's file is newer
	 * on disk.
	 */
	private static CodeParser codeParser;
	private static SegParser segParser;
	private static FieldParser fldParser;

	/**
	 * Per-library dirty flags, shared across windows. Edits, inserts, deletes and undos set them;
	 * saving or switching the library clears them.
	 */
	private static boolean issegchanged = false;
	private static boolean isfldchanged = false;
	private static boolean iscodechanged = false;
	/**
	 * True when the library's ".flag" file already existed when it was checked, so another holder
	 * has the lock. The library is then shown read-only: red tab title, Save disabled, value
	 * column not editable, and editing popup items and the Delete key inactive.
	 */
	private static boolean islockseglib = false;
	private static boolean islockfldlib = false;
	private static boolean islockcodelib = false;
	/**
	 * Kept as fields so that switching or saving a library can toggle its Save item later.
	 */
	private JMenuItem saveseg;
	private JMenuItem savefld;
	private JMenuItem savecode;

	/**
	 * Choices for the optionality combos in the field grids.
	 */
	static final String optNames[] = { "", "O", "R", "C", "X", "B" };
	static final String tableTypes[] = { "HL7", "User" };
	/**
	 * Choices for the REPEAT combo. The validators also accept a plain integer.
	 */
	static final String yesNo[] = { "Y", "N" };
	/**
	 * Column headers of segfldsGrid. Their positions match the column numbers tested elsewhere: 3
	 * SEQ is read-only, 5 LEN must be an integer, and 6 REPEAT must be Y, N or an integer.
	 */
	static final String[] fldNames = {"ITEM", "NAME", 
			                          "DT", "SEQ", 
			                          "OPT", "LEN", "REPEAT"};

	/**
	 * Choices for the version row (row 3) of the document property grid.
	 */
	static final String[] verNames = { "2.1", "2.2", "2.3", "2.3.1", "2.4", "2.5" };
	private static final String[] propNames = { Tools.getResString("col.title.name"),
		                                 Tools.getResString("col.title.value") };

	static final int COL_PROP_NAME = 0;
	static final int COL_PROP_VALUE = 1;

	/**
	 * Number of open windows of this class. Going from 0 to 1 runs the static setup; dropping back
	 * to 0 in closeWindow deletes the flag files this process owns.
	 */
	static int instance_count = 0;

	/**
	 * Opens an editor either on an existing schema file or, when schemafile is empty, on the
	 * caller's document as a new, unsaved message. isdsdcontrol and colNames select the host
	 * registries and the designer grid columns used after saving.
	 */
	public EditHL7SpecV2Dlg(String title, String schemafile, HL7Parser doc, boolean isdsdcontrol,
			String[] colNames) {
		super(title + " - " + schemafile + " (HL7)");

		// Only the first window sets up the shared parsers, locks and undo records. Later windows
		// reuse them, so their views match edits made elsewhere.
		if (instance_count == 0)
			iniStaticVariables();
		instance_count++; 

		// An empty path replaces the title built by the super call with the untitled title.
		if (schemafile.length() == 0)
			setTitle(Tools.getResString("frame.title.untitled.HL7"));
		
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/hl7.gif")));

		dsgDocPath = schemafile;
		olddsgDocPath = schemafile;

		this.isdsdcontrol = isdsdcontrol;
		this.colNames = colNames;
		dellist = new Vector();

		// A non-empty path is parsed from disk, and its file and a fresh modified time are
		// recorded in the schema properties. Otherwise the passed document is used as is and
		// stamped with both creation and modified time.
		if (dsgDocPath.length() > 0) {
			msgParser = new HL7Parser(dsgDocPath);
			SchemaProp schemaprop = msgParser.getSchemaProp();
			schemaprop.setSchemaDocFile(dsgDocPath);
			schemaprop.setLastModified(Tools.getCurTime());			
			isnewmsg = false;
		} else {
			msgParser = doc;
			SchemaProp schemaprop = msgParser.getSchemaProp();
			schemaprop.setLastModified(Tools.getCurTime());	
			schemaprop.setCreationDate(Tools.getCurTime());	
			isnewmsg = true;
		}

		// Must run after msgParser is set, because createMsgTree and createMsgGrid read its
		// document.
		maintabbed = createmaintabbed();
		// Switching tabs refreshes the newly visible tab from the shared parsers.
		maintabbed.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				processReload();
			}
		});

		buildMenus();
		JToolBar toolBar = getToolBar();
		toolBar.setRollover(true);

		getContentPane().add(toolBar, BorderLayout.NORTH);
		getContentPane().add(maintabbed, BorderLayout.CENTER);

		// closeWindow disposes the window, or keeps it when a save asked for is not done.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// Activation also reloads the visible tab, so edits another window made to the shared
		// libraries show up when focus returns.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeWindow();
			}

			public void windowActivated(WindowEvent e) {
				processReload();
				msgTree.getTree().updateUI();
			}
		});

		setBounds(36, 48, 750, 530);
	}
	
	/**
	 * Takes the library locks with File.createNewFile, which creates the file only if it is absent
	 * and reports whether it did. Example: the first process creates "X.dsl.xml.flag" and owns the
	 * lock; a second finds the file already there and marks the library locked. An IOException
	 * skips the remaining checks and leaves those lock flags as they were.
	 */
	private static void iniStaticVariables() {
		try {
			File flagFile = new File(DesignerSettings.getHL7SegLib()+".flag");
			// Owned flags are registered with deleteOnExit, so they also go away when the JVM
			// exits without closeWindow.
			if (true == flagFile.createNewFile()) {
				islockseglib = false;
				flagFile.deleteOnExit();
			} else
				islockseglib = true;
			flagFile=new File(DesignerSettings.getHL7FldLib()+".flag");
			if (true == flagFile.createNewFile()) {
				islockfldlib = false;
				flagFile.deleteOnExit();
			} else
				islockfldlib = true;
			flagFile=new File(DesignerSettings.getHL7CodeLib()+".flag");
			if (true == flagFile.createNewFile()) {
				islockcodelib = false;
				flagFile.deleteOnExit();
			} else
				islockcodelib = true;	
		}catch(IOException e) {
		}	
		// Parsers load even for locked libraries; the lock only blocks editing and saving.
		codeParser = new CodeParser(DesignerSettings.getHL7CodeLib());
		segParser = new SegParser(DesignerSettings.getHL7SegLib());
		fldParser = new FieldParser(DesignerSettings.getHL7FldLib());
		// Fresh undo records with every undo switch off, so no popup offers Undo before a delete.
		delsegnode = new DeleteNode();
		delfldnode = new DeleteNode();
		delcodenode = new DeleteNode();
		issegchanged = false;
		isfldchanged = false;
		iscodechanged = false;
		isCodeUndo = true;
		isSegUndo = true;
		isFldUndo = true;
	}

	/**
	 * Builds the four tabs in the order the rest of the class assumes. The message page is a tree
	 * on the left and, on the right, a vertical split of the property grid over the segment-field
	 * grid.
	 */
	private JTabbedPane createmaintabbed() {

		maintabbed = new JTabbedPane();

		/* message tree panel */
		msgTree = createMsgTree();

		/* message grid panel */
		msgGrid = createMsgGrid();

		JTabbedPane tabbed = (JTabbedPane) new JTabbedPane();
		tabbed.addTab(Tools.getResString("col.title.properties"), msgGrid);

		segfldsGrid = createMsgFldGrid();
		// The empty title is set per selection by reloadMsgFldGrid.
		tabbed2 = (JTabbedPane) new JTabbedPane();
		tabbed2.addTab("", segfldsGrid);

		JSplitPane splitmsgPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true,
				tabbed, tabbed2);
		splitmsgPane.setDividerLocation(300);

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true,
				msgTree, splitmsgPane);
		splitPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		splitPane.setDividerLocation(400);

		maintabbed.addTab(Tools.getResString("col.title.msg.def"), splitPane);

		/* segment library panel */
		segLibTree = createSegLibTree();

		segLibGrid = createSegLibGrid();
		tabbed = (JTabbedPane) new JTabbedPane();
		tabbed.addTab(Tools.getResString("col.title.properties"), segLibGrid);

		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true,
				segLibTree, tabbed);
		splitPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		splitPane.setDividerLocation(400);

		maintabbed.addTab(Tools.getResString("col.title.seglib"), splitPane);
		// Tab 1 must be the segment library; a red title marks a library locked by another holder.
		if (islockseglib)
			maintabbed.setForegroundAt(1, Color.RED);
		else
			maintabbed.setForegroundAt(1, Color.BLACK);

		/* field library panel */
		fldLibTree = createFldLibTree();

		fldLibGrid = createFldLibGrid();
		tabbed = (JTabbedPane) new JTabbedPane();
		tabbed.addTab(Tools.getResString("col.title.properties"), fldLibGrid);

		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true,
				fldLibTree, tabbed);
		splitPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		splitPane.setDividerLocation(400);

		maintabbed.addTab(Tools.getResString("col.title.fldlib"), splitPane);
		// Same marking for the field library at tab 2.
		if (islockfldlib)
			maintabbed.setForegroundAt(2, Color.RED);
		else
			maintabbed.setForegroundAt(2, Color.BLACK);

		/* code library panel */
		codeLibTree = createCodeLibTree();

		codeLibGrid = createCodeLibGrid();
		tabbed = (JTabbedPane) new JTabbedPane();
		tabbed.addTab(Tools.getResString("col.title.properties"), codeLibGrid);

		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true,
				codeLibTree, tabbed);
		splitPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		splitPane.setDividerLocation(400);

		maintabbed.addTab(Tools.getResString("col.title.codelib"), splitPane);
		// Same marking for the code library at tab 3.
		if (islockcodelib)
			maintabbed.setForegroundAt(3, Color.RED);
		else
			maintabbed.setForegroundAt(3, Color.BLACK);

		return maintabbed;
	}

	/**
	 * Builds the code library tree with single selection. The initial row is selected before the
	 * listener is attached, so that selection sends no event to grids that are not built yet.
	 */
	private CodeLibTree createCodeLibTree() {
		/* create code library tree */
		CodeLibTree tree = new CodeLibTree(DesignerSettings.getHL7CodeLib());
		TreeSelectionModel select = new DefaultTreeSelectionModel();
		select.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.getTree().setSelectionModel(select);
		selectedCodeNode = tree.getRootNode();
		tree.populateTree(codeParser);

		tree.getTree().setSelectionRow(0);
		tree.getTree().expandRow(0);

		// On each selection, removeEditor drops any cell edit in progress so it is not written
		// into the newly selected node. The value column becomes editable only for unlocked,
		// non-String nodes (String nodes are category labels), and then the node's values are
		// loaded.
		tree.getTree().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				selectedCodeNode = (DefaultMutableTreeNode) (e.getPath()
						.getLastPathComponent());

				Object userObject = selectedCodeNode.getUserObject();
				codeLibGrid.clear();
				codeLibGrid.getTable().removeEditor();
				codeLibGrid.removeAllEditors();
				if (islockcodelib)
					codeLibGrid.setEditColFrom(1, false);
				else if (userObject instanceof String) {
					codeLibGrid.setEditColFrom(1, false);
				} else {
					codeLibGrid.setEditColFrom(1, true);
				}

				codeLibGrid.updateTable(codeParser.getNodeValues(userObject));

			}
		});

		// In AWT, META_MASK is set for right-button presses, so this opens the popup on
		// right-click.
		tree.getTree().addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if ((e.getModifiers() & java.awt.Event.META_MASK) != 0)
					showCodePopupMenu(e);
			}
		});

		// Delete works from the keyboard only while this process owns the code library lock.
		tree.getTree().addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (!islockcodelib && e.getKeyCode() == KeyEvent.VK_DELETE) {
					deleteCodeNode();

				}
			}
		});

		return tree;
	}

	/**
	 * Builds the field library tree. The row 0 selection happens before the listener is attached,
	 * as in the code tree.
	 */
	private FldLibTree createFldLibTree() {
		/* create field library tree */
		FldLibTree tree = new FldLibTree(DesignerSettings.getHL7FldLib());

		tree.populateTree(fldParser);

		TreeSelectionModel select = new DefaultTreeSelectionModel();
		select.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.getTree().setSelectionModel(select);
		selectedFldNode = tree.getRootNode();

		tree.getTree().setSelectionRow(0);
		tree.getTree().expandRow(0);

		// After loading values, this adds editable combos: for a Field2, row 2 lists code table
		// keys; for a Comp, row 3 lists optionality and row 4 lists table keys. Because the combos
		// are editable, free text is accepted too.
		tree.getTree().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				selectedFldNode = (DefaultMutableTreeNode) (e.getPath()
						.getLastPathComponent());

				Object userObject = selectedFldNode.getUserObject();
				fldLibGrid.clear();
				fldLibGrid.getTable().removeEditor();
				fldLibGrid.removeAllEditors();
				if (islockfldlib)
					fldLibGrid.setEditColFrom(1, false);
				else if (userObject instanceof String) {
					fldLibGrid.setEditColFrom(1, false);
				} else {
					fldLibGrid.setEditColFrom(1, true);
				}

				fldLibGrid.updateTable(fldParser.getNodeValues(userObject));

				if (userObject instanceof Field2) {
					JComboBox cb = new JComboBox(codeParser.getTableKeys());
					cb.setEditable(true);
					DefaultCellEditor ed = new DefaultCellEditor(cb);
					fldLibGrid.addEditorForRow(2, 1, ed);
				} else if (userObject instanceof Comp) {
					JComboBox cb = new JComboBox(optNames);
					cb.setEditable(true);
					DefaultCellEditor ed = new DefaultCellEditor(cb);
					fldLibGrid.addEditorForRow(3, 1, ed);
					
					cb = new JComboBox(codeParser.getTableKeys());
					cb.setEditable(true);
					ed = new DefaultCellEditor(cb);
					fldLibGrid.addEditorForRow(4, 1, ed);
				}
			}
		});

		tree.getTree().addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if ((e.getModifiers() & java.awt.Event.META_MASK) != 0)
					showFldPopupMenu(e);
			}

			// mouseClicked follows the press that already moved the selection, so on a
			// double-click selectedFldNode is the clicked node. A Comp jumps to its data type's
			// node; if getDTNode finds none, nothing changes.
			public void mouseClicked(MouseEvent e) {
				Object node = selectedFldNode.getUserObject();

				if (e.getClickCount() == 2 && (node instanceof Comp)) {
					selectedFldNode = fldLibTree
							.getDTNode(((Comp) node).getDataType());
					if (selectedFldNode != null) {
						fldLibTree.getTree().setSelectionPath(
								new TreePath(selectedFldNode.getPath()));
						fldLibTree.getTree().scrollPathToVisible(
								new TreePath(selectedFldNode.getPath()));
					}
				}
			}
		});

		tree.getTree().addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (!islockfldlib && e.getKeyCode() == KeyEvent.VK_DELETE) {
					deleteFldNode();
					
				}
			}
		});
		return tree;
	}

	/**
	 * Builds the segment library tree. Its selection listener installs row combos only for Field
	 * nodes.
	 */
	private SegLibTree createSegLibTree() {
		/* create segment library tree */
		SegLibTree tree = new SegLibTree(DesignerSettings.getHL7SegLib());
		tree.populateTree(segParser);
		selectedSegNode = tree.getRootNode();

		TreeSelectionModel select = new DefaultTreeSelectionModel();
		select.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.getTree().setSelectionModel(select);

		tree.getTree().setSelectionRow(0);
		tree.getTree().expandRow(0);

		tree.getTree().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				selectedSegNode = (DefaultMutableTreeNode) (e.getPath()
						.getLastPathComponent());

				Object userObject = selectedSegNode.getUserObject();
				segLibGrid.clear();
				segLibGrid.getTable().removeEditor();
				segLibGrid.removeAllEditors();

				segLibGrid.updateTable(segParser.getNodeValues(userObject));

				// Field rows: 4 optionality, 2 data type keys, 0 field keys (editable), 6 yes/no
				// (editable). Only the editable combos allow values outside their lists.
				if (userObject instanceof Field) {
					JComboBox cb = new JComboBox(optNames);
					DefaultCellEditor ed = new DefaultCellEditor(cb);
					segLibGrid.addEditorForRow(4, 1, ed);

					cb = new JComboBox(fldParser.getDTKeys());
					ed = new DefaultCellEditor(cb);
					segLibGrid.addEditorForRow(2, 1, ed);
					
					cb = new JComboBox(fldParser.getFldKeys());
					ed = new DefaultCellEditor(cb);
					cb.setEditable(true);
					segLibGrid.addEditorForRow(0, 1, ed);	
					
					cb = new JComboBox(yesNo);
					ed = new DefaultCellEditor(cb);
					cb.setEditable(true);
					segLibGrid.addEditorForRow(6, 1, ed);
				}
			}
		});

		tree.getTree().addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if ((e.getModifiers() & java.awt.Event.META_MASK) != 0)
					showSegPopupMenu(e);
			}

			// Double-clicking a segment field opens its definition on the field tab. When the
			// definition is missing, a locked library only reports it, while an unlocked one
			// offers to create an empty Field2 with that ID.
			public void mouseClicked(MouseEvent e) {
				Object node = selectedSegNode.getUserObject();

				if (e.getClickCount() == 2 && (node instanceof Field)) {
					
					String fldid = ((Field)node).getID();

					if (fldParser.getFldlib().get(fldid) == null) {			
						if (islockfldlib) {
							Object[] arguments = { fldid };
							JOptionPane.showMessageDialog(null,
									MessageFormat.format(Tools.getResString("msg.no.fld.found.in.lib"),
											arguments), Tools.getResString("msg.no.fld.found"),
									JOptionPane.INFORMATION_MESSAGE);

							return;
						} else {
							Object[] arguments = { fldid };
							int msgbox = JOptionPane.showConfirmDialog(null,
									MessageFormat.format(Tools.getResString("msg.create.one.fld"),
											arguments), Tools.getResString("msg.create.new.fld"),
									JOptionPane.YES_NO_OPTION);
							
							if (msgbox == JOptionPane.NO_OPTION)
								return;
							
							// Switching to tab 2 fires the change listener, which reloads the
							// field tab before the new entry is added to the parser and the tree.
							maintabbed.setSelectedIndex(2);
							Field2 fld2 = new Field2();
							fld2.setID(fldid);
							fldParser.addNode("Fields", null, fld2);

							DefaultMutableTreeNode child = new DefaultMutableTreeNode(fld2);
							// The index is looked up after addNode, so the sorted key list already
							// contains the new ID and the tree position matches it.
							int index = fldParser.getFldIndex(fldParser.getFldKeys(), node.toString());
							fldLibTree.getTreeModel().insertNodeInto(child,
									fldLibTree.getFldsNode(), index);
							selectedFldNode = child;
							fldLibTree.getTree().setSelectionPath(
									new TreePath(selectedFldNode.getPath()));
							fldLibTree.getTree().scrollPathToVisible(
									new TreePath(selectedFldNode.getPath()));

							// Marks the shared field library dirty so closeWindow and changeFldLib
							// ask about saving it.
							isfldchanged = true;
						}

					} else {
						maintabbed.setSelectedIndex(2);

						selectedFldNode = fldLibTree
								.getFldNode(((Field)node).getID());
						fldLibTree.getTree().setSelectionPath(
								new TreePath(selectedFldNode.getPath()));
						fldLibTree.getTree().scrollPathToVisible(
								new TreePath(selectedFldNode.getPath()));
					}
				}
			}
		});

		// After arrow-key navigation, keeps the selected segment node scrolled into view.
		tree.getTree().addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				segLibTree.getTree().scrollPathToVisible(
						new TreePath(selectedSegNode.getPath()));
			}

			public void keyPressed(KeyEvent e) {
				if (!islockseglib && e.getKeyCode() == KeyEvent.VK_DELETE) {
					deleteSegNode();
					
				}
			}
		});

		return tree;
	}
	
	
	/**
	 * Builds the message tree. Selection refreshes the segment-field grid and the property grid;
	 * right-click opens the edit popup; double-click on a segment jumps to its library definition;
	 * Delete removes the selected nodes.
	 */
	private HL7Tree createMsgTree() {
        HL7Tree tree = new HL7Tree(msgParser.getDoc());
        tree.populateTree();
        selectedMsgNode = tree.getRootNode();
		tree.getTree().setSelectionRow(0);
		tree.getTree().expandRow(0);
		tree.getTree().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				selectedMsgNode = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
				Object selectedObj = selectedMsgNode.getUserObject();
				// Runs first so the lower grid always reflects the new selection, even when the
				// property grid fails to load.
				reloadMsgFldGrid();
				msgGrid.clear();
				msgGrid.getTable().removeEditor();
				msgGrid.removeAllEditors();
				
				// The document root gets the version combo on row 3. A segment gets an editable
				// combo of library segment IDs on row 0, its ID row, so IDs outside the library
				// can still be typed.
				if (selectedObj instanceof HL7Doc) {
					msgGrid.updateTable(msgParser.getDocProps());
					JComboBox cb = new JComboBox(verNames);
					DefaultCellEditor ed = new DefaultCellEditor(cb);
					msgGrid.addEditorForRow(3, 1, ed);
				} else if (selectedObj instanceof Segment) {
					msgGrid.updateTable(msgParser.getNodeValues(selectedObj));
					if(segParser != null) {
						JComboBox cb = new JComboBox(segParser.getSegKeys());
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
				
				if (e.getClickCount() == 2) {
					if (node instanceof Segment) {
						String segid = ((Segment)node).getID();
						Segment2 seg2;
						int index;
						// A segment ID missing from the library can be added as an empty Segment2
						// under the "Root" category, unless the library is locked.
						if (segParser.getSeglib().get(segid) == null){
							if (islockseglib) {
								Object[] arguments = {segid};
								JOptionPane.showMessageDialog(null, MessageFormat.format(Tools.getResString("msg.no.seg.found.in.lib"),arguments), 
										Tools.getResString("msg.no.seg.found"), JOptionPane.INFORMATION_MESSAGE);
								return;
							}
							Object[] arguments = {segid};
							int ans = JOptionPane.showConfirmDialog(null, MessageFormat.format(Tools.getResString("msg.create.one.seg"),arguments), 
									Tools.getResString("msg.create.new.seg"), JOptionPane.YES_NO_OPTION);
							// No leaves the library untouched.
							if (ans == JOptionPane.NO_OPTION) return;
							// Selecting tab 1 triggers processReload on the segment tab before the
							// new segment is inserted into it.
							maintabbed.setSelectedIndex(1);
							seg2 = new Segment2();
							seg2.setID(segid);
							segParser.addNode("Root",null, seg2);
							DefaultMutableTreeNode child = new DefaultMutableTreeNode(seg2);
							// Position in the sorted segment keys, computed after the add so it
							// includes the new entry.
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
		
		// The message belongs only to this window, so Delete needs no lock check here.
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
	
	/**
	 * Resets the lower grid to zero rows of seven columns with a blank title, then, for a selected
	 * segment, loads that segment's library fields and installs column editors. Column edit rights
	 * follow the segment library lock, because edits go into that library.
	 */
	private void reloadMsgFldGrid(){
		segfldsGrid.clear();
		segfldsGrid.getTable().removeEditor();
		segfldsGrid.removeAllEditors();
		if (islockseglib) {
			segfldsGrid.setEditColFrom(0,false);
		} else {
			segfldsGrid.setEditColFrom(0,true);
		}
		segfldsGrid.updateTable(new Object[0][7]);
		tabbed2.setTitleAt(0, "");
		Object node = selectedMsgNode.getUserObject();
		if (node instanceof Segment) {
			Segment seg = (Segment) node;
			tabbed2.setTitleAt(0, seg.getID());
			// Rows come from the library definition with the same ID, not from the message
			// segment. Two message segments with one ID therefore show and edit the same rows.
			segfldsGrid.updateTable(segParser.getNodeFldValues(seg.getID()));
			if(segfldsGrid.getRowCount() > 0)
				segfldsGrid.getTable().setRowSelectionInterval(0, 0);
			// Column editors: 0 editable field-key combo, 2 data type combo, 4 optionality combo,
			// 6 editable yes/no combo. Columns 1, 3 and 5 keep the default text editor.
			TableColumn column = segfldsGrid.getTable().getColumnModel().getColumn(0);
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
        // Re-checks the message's segments against the library on every reload, including when no
        // segment is selected.
        msgParser.checkSegDefinition(segParser.getSeglib());
	}
	
	
	/**
	 * Builds the segment-field grid. Its model listener validates and stores each edit into the
	 * segment library, and its mouse listeners open the row and header popups.
	 */
	private DJGrid createMsgFldGrid() { 
        final DJGrid table = new DJGrid(fldNames, new Object[0][7]);
        table.setEditColFrom(0,true);
		table.getTable().setSelectionBackground(Color.green);
		table.getTable().setSelectionForeground(Color.red);
		// Column 3 (SEQ) stays read-only, even when setEditColFrom later turns the others on or
		// off.
		table.setEditCol(3, false);
		TableModel model = table.getTable().getModel();		
		model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				// Reacts only to cell updates. The edited cell is located through the table's
				// current selection.
				if (e.getType() != TableModelEvent.UPDATE ) return;
				int row = table.getSelectedRow();
				int col = table.getSelectedColumn();
				if (row < 0 || col < 0) return;
				String value = table.getCellValueAt(row, col).toString();
				// LEN must parse as an int. "12" passes; "12a" shows an error and nothing is
				// stored.
				if (col == 5) {
					try{
						Integer.parseInt(value); // verify LEN
					} catch (NumberFormatException ept){
						JOptionPane.showMessageDialog(null, Tools.getResString("msg.LEN.integer"), Tools.getResString("msg.need.integer"), JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				// REPEAT accepts "Y", "N" or an int. "3" passes; "many" is rejected without
				// storing.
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
				// Stores the value into the library segment with the selected segment's ID at the
				// same row and column, and marks the segment library dirty rather than the
				// message.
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
				// Rows exist only while a Segment is selected, so once a row is selected the cast
				// to Segment holds.
				int row = table.getSelectedRow();
				if (row < 0) return;
				if ( (e.getModifiers() & Event.META_MASK) != 0 ) {
					showSegFldPopupMenu(e, (Segment)node, row);                         
				}
			}
		});
		
		table.getTable().getTableHeader().addMouseListener(new MouseAdapter() {
			public void mousePressed ( MouseEvent e ){ 
				Object node = selectedMsgNode.getUserObject();
				int row = table.getSelectedRow();
				// The header popup opens only when the selected row is 0 or no row is selected.
				if (row > 0) return;
				if ( (e.getModifiers() & Event.META_MASK) != 0 ) {
					if (node instanceof Segment) 
						showInsertFldPopupMenu(e, (Segment)node);                         
				}
			}
		});

		return table;
	}
	
	/**
	 * Offers "insert" from the header of the segment-field grid. If the library has no definition
	 * with this segment's ID, it first asks to create an empty Segment2 for it; then it inserts a
	 * blank field at position 0, reloads the grid and selects row 0. The item is disabled while
	 * the segment library is locked.
	 */
	private void showInsertFldPopupMenu (MouseEvent e, final Segment seg) {
		JPopupMenu popup = new JPopupMenu();
		JMenuItem insert = new JMenuItem(Tools.getResString("menu.edit.insert"));
		insert.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (segParser.getSeglib().get(seg.getID()) == null){
					int ans = JOptionPane.showConfirmDialog(null, Tools.getResString("msg.create.one.seg2"), 
							Tools.getResString("msg.create.new.seg"), JOptionPane.YES_NO_OPTION);
					if (ans == JOptionPane.NO_OPTION) return;
					Segment2 seg2 = new Segment2();
					seg2.setID(seg.getID());
					segParser.addNode("Root",null, seg2);
				}
				segParser.insertNodeFld(seg.getID(), 0);
				reloadMsgFldGrid();
				issegchanged = true;
				if(segfldsGrid.getRowCount() > 0)
					segfldsGrid.getTable().setRowSelectionInterval(0, 0);
			}
		});
		if (islockseglib) insert.setEnabled(false);
		popup.add(insert);
		popup.show( e.getComponent(), e.getX(), e.getY() );
	}
	
	/**
	 * Row popup for the segment-field grid. Before inserts at the clicked row, after inserts at
	 * row + 1, and delete removes the row and then selects the row above it, clamped to 0.
	 * Example: deleting row 0 leaves row 0 selected if any rows remain. All three items are
	 * disabled while the segment library is locked.
	 */
	private void showSegFldPopupMenu (MouseEvent e, final Segment seg, final int row) {
		JPopupMenu popup = new JPopupMenu();
		JMenuItem before = new JMenuItem(Tools.getResString("menu.edit.insert.before"));
		before.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				segParser.insertNodeFld(seg.getID(), row);
				reloadMsgFldGrid();
				issegchanged = true;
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
				    int newrow = row - 1;
				    if (newrow < 0) newrow = 0;
					segfldsGrid.getTable().setRowSelectionInterval(newrow, newrow);
				}
			}
		});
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

	/**
	 * Code library property grid. It starts with the values for the library path, and each edit is
	 * written into the selected node through codeParser.
	 */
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
				// Writes the edited row's value column back and refreshes the node's tree label. A
				// change in row 0 reloads the visible tab, so the tree is rebuilt from the parser.
				codeParser.setNodeValue(selectedCodeNode.getUserObject(),row, table.getCellValueAt(row,1).toString());
 		     codeLibTree.getTreeModel().reload(selectedCodeNode);
 		     iscodechanged = true;
				if (row == 0 ) processReload();
			}
		});
		
		return table;
	}
	
	
	/**
	 * Field library property grid. Edits are written back through fldParser, and a row 0 change on
	 * a Field2 or DataType reloads the visible tab so the tree follows the new value.
	 */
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
				Object node = selectedFldNode.getUserObject();
				if (e.getType() != TableModelEvent.UPDATE ) return;
				int row = table.getSelectedRow();
				fldParser.setNodeValue(selectedFldNode.getUserObject(),row, table.getCellValueAt(row,1).toString());
 		     fldLibTree.getTreeModel().reload(selectedFldNode);
 		     isfldchanged = true;               
				if (row == 0 && (node instanceof Field2 || node instanceof DataType)) processReload();
			}
		});
		
	       
		// Right-click on a Field2's row 2 or a Comp's row 4 offers a jump to the code table named
		// in that cell. For a Comp, row 2 is made read-only. A locked library turns the value
		// column off regardless.
		table.getTable().addMouseListener(new MouseAdapter() {
			public void mousePressed( MouseEvent e ){
				Object node = selectedFldNode.getUserObject();
				int row = table.getSelectedRow();
				if (((node instanceof Field2 && row == 2)||
						(node instanceof Comp && row == 4)) && 
					    ((e.getModifiers() & Event.META_MASK) != 0 ))
								showTBPopupMenu(e, table.getCellValueAt(row,1).toString());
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
	
	/**
	 * Jump-to-table popup; an empty table ID shows nothing. The action switches to tab 3 and
	 * selects the table node when getTableNode finds one.
	 */
	private void showTBPopupMenu (MouseEvent e, final String id) {
		if (id.equals("")) return;
		JPopupMenu popup = new JPopupMenu();
		JMenuItem showdt = new JMenuItem(Tools.getResString("menu.edit.goto") + "'" + id + "'");
		showdt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				maintabbed.setSelectedIndex(3);
        		selectedCodeNode = codeLibTree.getTableNode(id);
				if (selectedCodeNode != null) {
        			codeLibTree.getTree().setSelectionPath(new TreePath(selectedCodeNode.getPath()));
        			codeLibTree.getTree().scrollPathToVisible(new TreePath(selectedCodeNode.getPath()));
        		}
			}
		});
		popup.add(showdt);
		popup.show( e.getComponent(), e.getX(), e.getY() );
	}
	
	
	/**
	 * Segment library property grid. For a Field, LEN (row 5) and REPEAT (row 6) are validated
	 * before storing. An invalid value shows an error and puts the field's stored value back into
	 * the cell.
	 */
	private DJGrid createSegLibGrid() {
		DJGrid table = new DJGrid(propNames, segParser.getNodeValues(DesignerSettings.getHL7SegLib()));
		table.getTable().setShowGrid(true);
		table.getTable().setSelectionBackground(Color.green);
		table.getTable().setSelectionForeground(Color.red);
		// set column width for display
		TableColumn column;
		// set cells of value for edit
		table.setEditColFrom(1, true);
		column = table.getTable().getColumnModel().getColumn(0);
		column.setPreferredWidth(105);
		column = table.getTable().getColumnModel().getColumn(1);
		column.setPreferredWidth(315);
		TableModel model = table.getTable().getModel();
		model.addTableModelListener(new TableModelListener() {

			public void tableChanged(TableModelEvent e) {
				if (e.getType() != TableModelEvent.UPDATE)
					return;
				// find out the node
				int p = table.getSelectedRow();
				String val = table.getCellValueAt(p, 1).toString();
				// Example: "abc" in LEN fails new Integer, so the cell is reset to getMaxLength()
				// and the parser is not updated.
				if (p == 5) {
					try {
						new Integer(val);
					} catch (NumberFormatException ept) {
						JOptionPane.showMessageDialog(null, 
								Tools.getResString("msg.LEN.integer"), 
								Tools.getResString("msg.need.integer"), JOptionPane.ERROR_MESSAGE);
						Field fld =  (Field)selectedSegNode.getUserObject();
						table.setCellValueAt(fld.getMaxLength(), p, 1);
						return;
					}
				}
				if (p == 6) {
					if (!val.equals("Y") && !val.equals("N")) {
						try {
							new Integer(val);
						} catch (NumberFormatException ept) {
							JOptionPane.showMessageDialog(null, 
									Tools.getResString("msg.REPEAT.integer"), 
									Tools.getResString("msg.need.integer"), JOptionPane.ERROR_MESSAGE);
							Field fld =  (Field)selectedSegNode.getUserObject();
							table.setCellValueAt(fld.getRepetition(), p, 1);
							return;
						}
					}
				}
				// After storing, re-checks the segment library's field references against the
				// field library and marks the segment library dirty.
				segParser.setNodeValue(selectedSegNode.getUserObject(), p, table.getCellValueAt(p, 1).toString());
				segLibTree.getTreeModel().reload(selectedSegNode);
				segParser.checkFldDefinition(fldParser.getFldlib());
				issegchanged = true;
				if (p == 0) // the segment name has been changed
					if (selectedSegNode.getUserObject() instanceof Segment2) {
						processReload();
					}

			}
		});
		// A right-button press on a Field's row 2 (data type) offers a jump to that type. While
		// unlocked, a Field's row 3 is read-only and String category nodes are read-only; while
		// locked, the whole value column is.
		table.getTable().addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				Object node = selectedSegNode.getUserObject();
				int row = table.getSelectedRow();
				if (node instanceof Field) {
					if (row == 2) {
						// right click the mouse!
						if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
							// show popup menu to jump to the datatype
							// definition
							showDTPopupMenu(e, 
									table.getCellValueAt(row, 1).toString());
						}
					}
				}
				if (!islockseglib) {
					if (node instanceof Field && row == 3) {
						segLibGrid.setEditColFrom(1, false); }
					else {
						segLibGrid.setEditColFrom(1, true); }
					if (node instanceof String) {
						segLibGrid.setEditColFrom(1, false); }
                } else {
                	segLibGrid.setEditColFrom(1, false); }
			}
		});
		
		return table;
	}

	/**
	 * Jump-to-data-type popup: switches to tab 2 and selects the type's node if getDTNode finds
	 * it.
	 */
	private void showDTPopupMenu(MouseEvent e, final String id) {
		JPopupMenu popup = new JPopupMenu();
		JMenuItem showdt = new JMenuItem(Tools.getResString("menu.edit.goto") + "'" + id + "'");

		showdt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				maintabbed.setSelectedIndex(2); // fld
				DefaultMutableTreeNode dtnode = fldLibTree.getDTNode(id);
				if (dtnode != null) {
					selectedFldNode = dtnode;
					fldLibTree.getTree().setSelectionPath(new TreePath(selectedFldNode.getPath()));
					fldLibTree.getTree().scrollPathToVisible(new TreePath(selectedFldNode.getPath()));
				}
			}
		});

		popup.add(showdt);
		popup.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * Property grid for the selected message node. It starts with the document properties and the
	 * version combo on row 3, and validates edits before storing them through msgParser.
	 */
	private DJGrid createMsgGrid() {
		final DJGrid table = new DJGrid(propNames, msgParser.getDocProps());
		table.getTable().setShowGrid(true);
		table.getTable().setSelectionBackground(Color.green);
		table.getTable().setSelectionForeground(Color.red);

		// set column width for display
		TableColumn column;

		// set cells of value for edit
		table.setEditColFrom(1, true);

		// set combobox for version
		JComboBox cb = new JComboBox(verNames);
		DefaultCellEditor ed = new DefaultCellEditor(cb);
		table.addEditorForRow(3, 1, ed);

		column = table.getTable().getColumnModel().getColumn(0);
		column.setPreferredWidth(105);
		column = table.getTable().getColumnModel().getColumn(1);
		column.setPreferredWidth(315);
		TableModel model = table.getTable().getModel();
		model.addTableModelListener(new TableModelListener() {

			public void tableChanged(TableModelEvent e) {
				if (e.getType() != TableModelEvent.UPDATE)
					return;
				// find out the node
				int p = table.getSelectedRow();
				String val = table.getCellValueAt(p, 1).toString();
				Object obj = selectedMsgNode.getUserObject();
				// ID and min-occurs checks apply only to segments and groups. On a failure the
				// cell is reset to the node's stored value and nothing is written.
				if (obj instanceof Segment || obj instanceof Group) {
					if (p == 0) { // ID of the node
						// Example: "A-1" contains '-', so it is rejected and the old ID is put
						// back.
						if (isSpecialChar(val)) {
							JOptionPane.showMessageDialog(null, Tools.getResString("msg.ID.invalid"),
								Tools.getResString("HL7.msg.invalid.character"), 
								JOptionPane.ERROR_MESSAGE);
							if (obj instanceof Segment) {
								val = ((Segment) obj).getID();
							} else if (obj instanceof Group) {
								val = ((Group) obj).getID();
							}
							table.setCellValueAt(val, p, 1);
							return;
						}
					}
					if (p == 3) { // min occurs
						try {
							new Integer(val);
						} catch (NumberFormatException ept) {
							JOptionPane.showMessageDialog(null, 
									Tools.getResString("msg.MINOCCURS.integer"), 
									Tools.getResString("msg.need.integer"), JOptionPane.ERROR_MESSAGE);
							if (obj instanceof Segment) {
								val = ((Segment) obj).getMinOccurs();
							} else if (obj instanceof Group) {
								val = ((Group) obj).getMinOccurs();
							}
							table.setCellValueAt(val, p, 1);
							return;
						}
					}

				}

				// Max occurs accepts ">1" or an int. "3" passes; "many" is rejected and reset to
				// the stored value.
				if (p == 4) { // max occurs
					if (!val.equals(">1")) {
						try {
							new Integer(val);
						} catch (NumberFormatException ept) {
							JOptionPane.showMessageDialog(null, 
									Tools.getResString("msg.MAXOCCURS.integer"), 
									Tools.getResString("msg.need.integer"), JOptionPane.ERROR_MESSAGE);
							if (obj instanceof Segment) {
								val = ((Segment) obj).getMaxOccurs();
							} else if (obj instanceof Group) {
								val = ((Group) obj).getMaxOccurs();
							}
							table.setCellValueAt(val, p, 1);
							return;
						}
					}
				}
				// Stores the value, refreshes the node's tree label and the field grid (which
				// depends on a segment's ID), and marks the message dirty.
				msgParser.setNodeValue(selectedMsgNode.getUserObject(), p, val);
				msgTree.getTreeModel().reload(selectedMsgNode);
				reloadMsgFldGrid();
				ismsgchanged = true;
			}
		});
		// Row 2 is read-only for every node type; any other row re-enables the value column.
		table.getTable().addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				int r = table.getSelectedRow();
				if (r == 2) {
					msgGrid.setEditColFrom(1, false);
				} else {
					msgGrid.setEditColFrom(1, true);
				}
			}
		});
		// On each non-action key release in the grid, attaches editorKeyListener to the cell
		// editor's component. Removing it first keeps exactly one copy attached. While row 0 is
		// typed, the tree label is then refreshed with each key.
		table.getTable().addKeyListener(new KeyAdapter() {
			private final KeyAdapter editorKeyListener = new KeyAdapter() {
				public void keyReleased(KeyEvent e) {
					if (e.isActionKey()) {
						return;
					}
					int rr = table.getSelectedRow();
					if (rr == 0) {
						// the segment/message name has been changed?
						msgTree.getTreeModel().reload(selectedMsgNode);
					}
				}
			};

			public void keyReleased(KeyEvent e) {
				if (e.isActionKey()) {
					return;
				}

				final int r = table.getSelectedRow();
				final int c = table.getSelectedColumn();

				DefaultCellEditor ce = (DefaultCellEditor) table.getTable()
						.getCellEditor(r, c);
				Component co = ce.getComponent();

				co.removeKeyListener(editorKeyListener);
				co.addKeyListener(editorKeyListener);
				if (table.getTable().isCellEditable(r, c)) {
					if (co instanceof JTextField) {
						if (r == 0) {
							// the segment/message name has been changed?
							msgTree.getTreeModel().reload(selectedMsgNode);
						}
					}
				}
			}
		});

		return table;
	}

	/**
	 * Toolbar with Save and Help. Save picks the overload that matches the host, as the File menu
	 * does.
	 */
	private JToolBar getToolBar() {

		JToolBar toolBar = new JToolBar();
		toolBar.setRollover(true);
		JButton button = null;

		button = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/save.gif"))));
		button.setToolTipText(Tools.getResString("menu.file.savedoc"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// save the doc
				if (isdsdcontrol) {
					saveDocSchema(dsgDocPath);
				} else {
					saveDocSchema(false);
				}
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

	public String getDocPath() {
		return dsgDocPath;
	}

	/**
	 * Exposes the message dirty flag; library dirty flags are handled only inside this class.
	 */
	public boolean getischanged() {
		return ismsgchanged;
	}
	public void setischanged(boolean isChanged) {
		this.ismsgchanged = isChanged;
	}
	protected void buildMenus() {
		menuBar = new JMenuBar();
		menuBar.setOpaque(true);

		buildFileMenu();
		buildHelpMenu();
		setJMenuBar(menuBar);

	}

	/**
	 * Builds the File menu. The three library Save items are stored in fields and disabled when
	 * their library is locked. Their Save As items stay enabled, so a locked library can still be
	 * written under a new name.
	 */
	protected void buildFileMenu() {
		JMenu file = new JMenu(Tools.getResString("menu.file"));
		file.setMnemonic(KeyEvent.VK_F);

		JMenuItem createnew = new JMenuItem(Tools.getResString("menu.file.create.new.schema"));
		createnew.setMnemonic(KeyEvent.VK_O);

		JMenuItem openschema = new JMenuItem(Tools.getResString("menu.file.opendoc.desc"));
		openschema.setMnemonic(KeyEvent.VK_O);

		JMenuItem save = new JMenuItem(Tools.getResString("menu.file.savedoc"), new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/save.gif"))));
		save.setMnemonic(KeyEvent.VK_S);

		JMenuItem saveas = new JMenuItem(Tools.getResString("menu.file.saveasdoc"), new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/saveas.gif"))));
		saveas.setMnemonic(KeyEvent.VK_A);

		JMenuItem schemaprop = new JMenuItem(Tools.getResString("menu.file.change.prop"));
		schemaprop.setMnemonic(KeyEvent.VK_R);

		JMenuItem printschema = new JMenuItem(Tools.getResString("menu.file.abstrcat.msg.def"));
		printschema.setMnemonic(KeyEvent.VK_P);
		
		JMenuItem instance = new JMenuItem(Tools.getResString("menu.file.create.schema.from.instance"));
		instance.setMnemonic(KeyEvent.VK_C);
		
		JMenuItem changeseg = new JMenuItem(Tools.getResString("menu.file.select.seglib"));
		changeseg.setMnemonic(KeyEvent.VK_L);

		saveseg = new JMenuItem(Tools.getResString("menu.file.save.seglib"));
		JMenuItem saveasseg = new JMenuItem(Tools.getResString("menu.file.saveas.seglib"));

		JMenuItem changefld = new JMenuItem(Tools.getResString("menu.file.select.fldlib"));
		changefld.setMnemonic(KeyEvent.VK_F);

		savefld = new JMenuItem(Tools.getResString("menu.file.save.fldlib"));
		JMenuItem saveasfld = new JMenuItem(Tools.getResString("menu.file.saveas.fldlib"));

		JMenuItem changecode = new JMenuItem(Tools.getResString("menu.file.select.codevalue"));
		changecode.setMnemonic(KeyEvent.VK_C);

		savecode = new JMenuItem(Tools.getResString("menu.file.save.codelib"));
		JMenuItem saveascode = new JMenuItem(Tools.getResString("menu.file.saveas.codelib"));

		JMenuItem sample = new JMenuItem(Tools.getResString("menu.file.create.sample"));
		sample.setMnemonic(KeyEvent.VK_S);

		JMenuItem exit = new JMenuItem(Tools.getResString("menu.file.exitwindow"));
		exit.setMnemonic(KeyEvent.VK_X);

		// add listener
		createnew.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				newSchema();
			}
		});
		openschema.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openSchema();
			}
		});
		save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// save the doc
				if (isdsdcontrol) {
					saveDocSchema(dsgDocPath);
				} else {
					saveDocSchema(false);
				}
			}
		});
		// Save As forces the location dialog: the String overload does so on an empty name, the
		// boolean overload on true.
		saveas.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// save the doc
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
		printschema.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				printSchema();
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
		savecode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveCodeTable(false);
			}
		});
		saveascode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveCodeTable(true);
			}
		});
		changeseg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeSegLib();
			}
		});
		saveseg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveSegLib(false);
			}
		});
		saveasseg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveSegLib(true);
			}
		});
		changefld.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeFldLib();
			}
		});
		savefld.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveFldLib(false);
			}
		});
		saveasfld.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveFldLib(true);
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

		file.add(createnew);
		file.add(openschema);
		file.add(save);
		file.add(saveas);
		file.add(schemaprop);
		file.add(printschema);
		file.addSeparator();
		file.add(instance);
		file.addSeparator();
		file.add(changeseg);
		file.add(saveseg);
		file.add(saveasseg);
		file.addSeparator();
		file.add(changefld);
		file.add(savefld);
		file.add(saveasfld);
		file.addSeparator();
		file.add(changecode);
		file.add(savecode);
		file.add(saveascode);
		file.addSeparator();
		file.add(sample);
		file.addSeparator();
		file.add(exit);

		// Save items of locked libraries start disabled. saveXxxLib(true) and changeXxxLib turn
		// them back on when the lock is taken.
		if (islockseglib) {
			saveseg.setEnabled(false);
		}
		if (islockfldlib) {
			savefld.setEnabled(false);
		}
		if (islockcodelib) {
			savecode.setEnabled(false);
		}

		menuBar.add(file);
	}

	protected void buildHelpMenu() {
		JMenu help = new JMenu(Tools.getResString("menu.help"));
		help.setMnemonic(KeyEvent.VK_H);

		JMenuItem topics = new JMenuItem(Tools.getResString("menu.help.topics"), new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/help.gif"))));
		topics.setMnemonic(KeyEvent.VK_T);
		JMenuItem about = new JMenuItem(Tools.getResString("menu.help.about"));
		about.setMnemonic(KeyEvent.VK_A);

		// add listener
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

	/**
	 * Deletes every selected message node after confirmation. Nodes inside another selected node
	 * are skipped, because removing the ancestor already removes them. The last non-nested path is
	 * handled separately so the selection can move to its neighbour. Each removal is recorded in
	 * dellist for undo.
	 */
	private void deleteMsgNode() {
		if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this,
				Tools.getResString("msg.ask.del.nodes"), 
				Tools.getResString("msg.del.nodes"), JOptionPane.YES_NO_OPTION)) {
			return;
		}

		dellist.clear(); // start a new deletion list
		TreePath[] paths = msgTree.getTree().getSelectionPaths();
		if (paths == null)
			return;
		int count = paths.length;
		int last = count - 1;
		// Walks back from the end to the last path that is not inside another selected path.
		// Example: [group G, segment S inside G, segment T] gives last = 2 (T). G is deleted in
		// the loop, S is skipped, and T goes through deleteLastNode.
		while (last > 0 && isDescendant(paths, last))
			last--;
		// Check and delete the non-descendant nodes
		for (int i = 0; i < count; i++) {
			// last one is especial, do it later
			DefaultMutableTreeNode treenode = (DefaultMutableTreeNode) paths[i]
					.getLastPathComponent();
			if (i != last && !isDescendant(paths, i)) {
				deleteOneMsgNode(treenode);
			}
		}
		// Now, last one
		DefaultMutableTreeNode lastnode = (DefaultMutableTreeNode) paths[last]
				.getLastPathComponent();
		if (!isDescendant(paths, last)) {
			deleteLastNode(lastnode);
		}
		// Enables Undo in the popup once something was selected for deletion.
		if (count > 0) {
			isUndo = false;
		}
		ismsgchanged = true;
	}

	/**
	 * Reports whether any other selected path contains paths[pos]. A single selection never counts
	 * as nested.
	 */
	private boolean isDescendant(TreePath[] paths, int pos) {
		TreePath targetPath = paths[pos];
		int count = paths.length;
		for (int i = 0; i < count; i++) {
			if (i != pos) {
				TreePath treepath = paths[i];
				if (treepath.isDescendant(targetPath)) {
					// another selected path is an ancestor of the target
					return true;
				}
			}
		}
		return false;
	}

      /**
       * Removes one message node without touching the selection. It records a clone, the parent
       * tree node and the position so undoOneMsgNode can put it back. The document root is refused
       * with a warning.
       */
      private void deleteOneMsgNode(DefaultMutableTreeNode treenode)
      {
            Object delnode = null;
            DefaultMutableTreeNode delparentNode = null;
            int delpos = 0;
            Object node = treenode.getUserObject();
            if (node instanceof HL7Doc)
             {
                   JOptionPane.showMessageDialog(this, Tools.getResString("msg.cannot.delete.root.node"),
                               Tools.getResString("msg.root.node"), JOptionPane.WARNING_MESSAGE);
                   return;
            } 
             //1. Save node and parent node and pos.
             else if (node instanceof Segment)
             {
                    delnode = ((Segment)node).clone();
             } 
             else if (node instanceof Choice)
             {
                   delnode = ((Choice)node).clone();
             } 
             else if (node instanceof Group)
             {
                   delnode = ((Group)node).clone();
             }//else if
               
               // The position is read before removal: the index in the document's segment list
               // under the root, or the sibling position under a group or choice.
               delparentNode = (DefaultMutableTreeNode)treenode.getParent();
               Object parentobj = delparentNode.getUserObject();
               if (parentobj instanceof HL7Doc)
               {
                   delpos = ((HL7Doc)parentobj).getSegList().indexOf(node);
               } 
               else if (parentobj instanceof Group)
               {
                   delpos = ((Group)parentobj).getSiblingPos(node);
               } 
               else if (parentobj instanceof Choice)
               {
                    delpos = ((Choice)parentobj).getSiblingPos(node);
               }//else if
            
               //2. delete from bean
               msgParser.removeNode(parentobj, node);
     
               //3.delete from tree
               msgTree.getTreeModel().removeNodeFromParent(treenode);
               
            
                // Appended in deletion order; undoMsgDelete replays the list from the end.
                DeleteNode delete = new DeleteNode();
                delete.setDelNode(delnode);
                delete.setDelPos(delpos);
                delete.SetParentNode(delparentNode);
                dellist.add(delete);
            
      }

      /**
       * Same as deleteOneMsgNode, but it also moves the selection to the previous sibling, or to
       * the previous node in tree order when the node is the first child, and shows that node's
       * properties.
       */
      private void deleteLastNode(DefaultMutableTreeNode treenode)
      {
            Object delnode = null;
            DefaultMutableTreeNode delparentNode = null;
            int delpos = 0;
            Object node = treenode.getUserObject();
            if (node instanceof HL7Doc)
             {

                   JOptionPane.showMessageDialog(this, Tools.getResString("msg.cannot.delete.root.node"),
                               Tools.getResString("msg.root.node"), JOptionPane.WARNING_MESSAGE);
                   return;
             } 
             //1. Save node and parent node and pos.
             else if (node instanceof Segment)
             {
                    delnode = ((Segment)node).clone();
             } 
             else if (node instanceof Choice)
             {
                   delnode = ((Choice)node).clone();
             } 
             else if (node instanceof Group)
             {
                   delnode = ((Group)node).clone();
             }//else if
               
 
               delparentNode = (DefaultMutableTreeNode)treenode.getParent();
               Object parentobj = delparentNode.getUserObject();
               if (parentobj instanceof HL7Doc)
               {
                   delpos = ((HL7Doc)parentobj).getSegList().indexOf(node);
               } 
               else if (parentobj instanceof Group)
               {
                   delpos = ((Group)parentobj).getSiblingPos(node);
               } 
               else if (parentobj instanceof Choice)
               {
                    delpos = ((Choice)parentobj).getSiblingPos(node);
               }//else 
                 
                 //0. get previous Sibling node
                 // if cannot get it ,get previous node
                 DefaultMutableTreeNode prenode = treenode.getPreviousSibling();
                 // The neighbour is found before removal, because the removed node is detached
                 // afterwards and can no longer answer.
                 if(prenode == null)
                 {
                      prenode = treenode.getPreviousNode();
                 }//if
 
                 
                 //2. delete from bean
                 msgParser.removeNode(parentobj, node);

                 //3.delete from tree
                 msgTree.getTreeModel().removeNodeFromParent(treenode);
                 
                 selectedMsgNode=prenode; //point to the previous node.
                 msgTree.getTreeModel().reload(selectedMsgNode);
                 msgTree.getTree().setSelectionPath(new TreePath(selectedMsgNode.getPath()));
                 msgGrid.clear();
                 msgGrid.updateTable(msgParser.getNodeValues(selectedMsgNode.getUserObject()));

                  DeleteNode delete = new DeleteNode();
                  delete.setDelNode(delnode);
                  delete.setDelPos(delpos);
                  delete.SetParentNode(delparentNode);
                  dellist.add(delete);

      }

      /**
       * Copies the single selected group, choice or segment as a clone, so later edits to the
       * original do not change the clipboard. Multiple selection is refused; other node types
       * leave copynode as it was.
       */
      private void copyNode()
      {
           if(msgTree.getTree().getSelectionCount() > 1)
           {
                JOptionPane.showMessageDialog(this, Tools.getResString("msg.copy.not.support.multisel"),
                               Tools.getResString("msg.multi.sel"), JOptionPane.WARNING_MESSAGE);
                return;
           }//if
           Object node = selectedMsgNode.getUserObject();
           if(node instanceof Group)
           {
              Group group  = (Group)node;
              copynode = group.clone();
           }
           else if(node instanceof Choice)
           {
              Choice choice = (Choice)node;
              copynode= choice.clone();
           }//else if
           else if(node instanceof Segment)
           {
              Segment seg = (Segment)node;
              copynode = seg.clone();
           }// else if
       }
                  
      /**
       * Re-inserts the recorded nodes in reverse deletion order, so each position recorded while
       * deleting is valid again when its node returns. Indices count-1 down to 1 go through
       * undoOneMsgNode; index 0 goes last through undoLastMsgNode, which also selects it and
       * refreshes the grid.
       */
      private void undoMsgDelete()
      {
              int count = dellist.size();
              DeleteNode delnode = null;
              for(int i = count -1;i > 0; i--)
              {
                    delnode = (DeleteNode)(dellist.get(i));
                    undoOneMsgNode(delnode.getDelNode(), delnode.getParentNode(),delnode.getDelPos());

              } //for
              
              if(count > 0)
              {
                  //the seq is important.
                  delnode = (DeleteNode)(dellist.get(0));
                  undoLastMsgNode(delnode.getDelNode(), delnode.getParentNode(),delnode.getDelPos());
               }//if
              
              isUndo = true;
              ismsgchanged = true;
       }//undoMsgDelete

       /**
        * Rebuilds a tree node from the stored clone, inserts the object into the parser and the
        * tree at the recorded position under the recorded parent, then selects it and shows its
        * properties.
        */
       private void undoLastMsgNode(Object node, DefaultMutableTreeNode ptreenode,int pos)
       {

               DefaultMutableTreeNode child = null;
               if (node instanceof Group)
               {
                   child = msgTree.createGroupNode((Group)node);
               } 
               else if (node instanceof Choice)
               {
                   child = msgTree.createChoiceNode((Choice)node);
               }
               else if (node instanceof Segment)
               {
                   child = msgTree.createSegNode((Segment)node);
               }//else if

               selectedMsgNode = child;

               Object parentobj = ptreenode.getUserObject();

                msgParser.addNode(parentobj, node,pos);

                msgTree.getTreeModel().insertNodeInto(child, ptreenode, pos);
                msgTree.getTree().setSelectionPath(new TreePath(child.getPath()));

                msgGrid.clear();
                msgGrid.updateTable(msgParser.getNodeValues(node));

      }//undoLastMsgNode

       /**
        * Same re-insertion as undoLastMsgNode, without changing the selection or the grid.
        */
       private void undoOneMsgNode(Object node, DefaultMutableTreeNode ptreenode,int pos)
       {

               DefaultMutableTreeNode child = null;
               if (node instanceof Group)
               {
                   child = msgTree.createGroupNode((Group)node);
               } 
               else if (node instanceof Choice)
               {
                   child = msgTree.createChoiceNode((Choice)node);
               }
               else if (node instanceof Segment)
               {
                   child = msgTree.createSegNode((Segment)node);
               }//else if

               Object parentobj = ptreenode.getUserObject();

               msgParser.addNode(parentobj, node,pos);

               msgTree.getTreeModel().insertNodeInto(child, ptreenode, pos);

       }//undoOneMsgNode

      /**
       * Builds the code library popup for the selected node type. The root offers undo and new
       * table; a table offers delete, undo, new table and new code; a code offers delete, undo and
       * new code. Undo is enabled only while a deleted record is pending, and every item is
       * disabled while the code library is locked.
       */
      private void showCodePopupMenu(MouseEvent e)
      {
               JPopupMenu popup = new JPopupMenu();

               JMenuItem delete = new JMenuItem(Tools.getResString("menu.edit.del"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/del.gif"))));
               delete.addActionListener(new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                       deleteCodeNode();
                   }
               });

               JMenuItem undo = new JMenuItem(Tools.getResString("menu.edit.undo"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/undo.gif"))));
               undo.addActionListener(new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                      undoCodeNode();
                   }
               });


               JMenuItem table = new JMenuItem(Tools.getResString("menu.file.insert.table"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/copy.gif"))));
               table.addActionListener(new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                        InsertCodeTable(new CodeTable());
                   }
               });

               JMenuItem code = new JMenuItem(Tools.getResString("menu.file.insert.code"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/copy.gif"))));
               code.addActionListener(new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                        InsertCodeTable(new Code());
                   }
               });

               DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedCodeNode.getParent();

               Object parentobj= null;
               if(parentnode != null)
                     parentobj = parentnode.getUserObject();

               Object node = selectedCodeNode.getUserObject();
               if(isCodeUndo)
               {
                  undo.setEnabled(false);
                 //as operate undo  ok, disable undo,as have undo the last delete op, cannot undo other op.
               }
               else
               {
                  undo.setEnabled(true);
               }//if

               if(node instanceof String)
               {
                    popup.add(undo);
                    popup.addSeparator();
                    popup.add(table);
               }
               else if(node instanceof CodeTable)
               {
                    popup.add(delete);
                    popup.add(undo);
                    popup.addSeparator();
                    popup.add(table);
                    popup.add(code);
               }
               else if(node instanceof Code)
               {
                    popup.add(delete);
                    popup.add(undo);
                    popup.addSeparator();
                    popup.add(code);

               }//else if
               //lock code lib. if locked, you cannot edit it.
               if(islockcodelib)
               {
                          delete.setEnabled(false);
                          undo.setEnabled(false);
                          table.setEnabled(false);
                          code.setEnabled(false);
               }//if

               popup.show(e.getComponent(), e.getX(), e.getY());
      }


      /**
       * Field library popup. The "Fields" category offers a new field and "DataTypes" a new data
       * type; a Field2 offers delete, undo and a new field; a DataType adds new data type and
       * component; a Comp offers component. Undo follows isFldUndo, and a lock disables
       * everything.
       */
      private void showFldPopupMenu(MouseEvent e)
      {
               JPopupMenu popup = new JPopupMenu();

               JMenuItem delete = new JMenuItem(Tools.getResString("menu.edit.del"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/del.gif"))));
               delete.addActionListener(new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                       deleteFldNode();
                   }
               });

               JMenuItem undo = new JMenuItem(Tools.getResString("menu.edit.undo"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/undo.gif"))));
               undo.addActionListener(new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                    undoFldNode();
                   }
               });


               JMenuItem field = new JMenuItem(Tools.getResString("menu.edit.insert.fld"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/copy.gif"))));
               field.addActionListener(new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                        InsertField(new Field2());
                   }
               });

               JMenuItem datatype = new JMenuItem(Tools.getResString("menu.edit.insert.datatype"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/copy.gif"))));
               datatype.addActionListener(new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                        InsertField(new DataType());
                   }
               });

              JMenuItem comp = new JMenuItem(Tools.getResString("menu.edit.insert.component"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/copy.gif"))));
               comp.addActionListener(new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                        InsertField(new Comp());
                   }
               });


               DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)(selectedFldNode.getParent());

               Object parentobj= null;
               if(parentnode != null)
                     parentobj = parentnode.getUserObject();

               Object node = selectedFldNode.getUserObject();

               if(isFldUndo)
               {
                  undo.setEnabled(false);
                  //as operate undo  ok, disable undo,as have undo the last delete op, cannot undo other op.
               }
               else
               {
                  undo.setEnabled(true);
               }//if

               if(node instanceof String)
               {
                   if(node.toString().equals("Fields"))
                   {
                         popup.add(undo);
                         popup.addSeparator();
                         popup.add(field);
                   }
                   else if(node.toString().equals("DataTypes"))
                   {
                        popup.add(undo);
                        popup.addSeparator();
                        popup.add(datatype);
                   }//if


               }
               else if(node instanceof Field2)
               {
                    popup.add(delete);
                    popup.add(undo);
                    popup.addSeparator();
                    popup.add(field);
               }
               else if(node instanceof DataType)
               {
                    popup.add(delete);
                    popup.add(undo);
                    popup.addSeparator();
                    popup.add(datatype);
                    popup.add(comp);

               }
               else if(node instanceof Comp)
               {
                    popup.add(delete);
                    popup.add(undo);
                    popup.addSeparator();
                    popup.add(comp);

               }//else if
               //lock field lib.if locked, you cannot edit the field lib.
               if(islockfldlib)
               {
                          delete.setEnabled(false);
                          undo.setEnabled(false);
                          comp.setEnabled(false);
                          field.setEnabled(false);
                          datatype.setEnabled(false);
               }//if
               popup.show(e.getComponent(), e.getX(), e.getY());
      }

      /**
       * Segment library popup. String nodes offer undo and a new segment; a Segment2 offers
       * delete, undo, new segment and new field; a Field offers delete, undo and a new field. Undo
       * follows isSegUndo, and a lock disables everything.
       */
      private void showSegPopupMenu(MouseEvent e)
      {
               JPopupMenu popup = new JPopupMenu();

               JMenuItem delete = new JMenuItem(Tools.getResString("menu.edit.del"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/del.gif"))));
               delete.addActionListener(new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                       deleteSegNode();
                   }
               });

               JMenuItem undo = new JMenuItem(Tools.getResString("menu.edit.undo"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/undo.gif"))));
               undo.addActionListener(new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                    undoSegNode();
                   }
               });


               JMenuItem segment = new JMenuItem(Tools.getResString("menu.edit.insert.seg"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/copy.gif"))));
               segment.addActionListener(new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                        InsertSegment(new Segment2());
                   }
               });


               JMenuItem field = new JMenuItem(Tools.getResString("menu.edit.insert.fld"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/copy.gif"))));
               field.addActionListener(new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                        InsertSegment(new Field());
                   }
               });


               DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedSegNode.getParent();

               Object parentobj= null;
               if(parentnode != null)
                     parentobj = parentnode.getUserObject();
                     
               Object node = selectedSegNode.getUserObject();

               if(isSegUndo)
               {
                  undo.setEnabled(false);
                  //as operate undo  ok, disable undo,as have undo the last delete op, cannot undo other op.
               }
               else
               {
                  undo.setEnabled(true);
               }//if
               if(node instanceof String)
               {
                         popup.add(undo);
                         popup.addSeparator();
                         popup.add(segment);
               }
               else if(node instanceof Segment2)
               {
                    popup.add(delete);
                    popup.add(undo);
                    popup.addSeparator();
                    popup.add(segment);
                    popup.add(field);
               }
               else if(node instanceof Field)
               {
                    popup.add(delete);
                    popup.add(undo);
                    popup.addSeparator();
                    popup.add(field);

               }//else if
               //lock segment lib. if locked, you cannot edit segment lib.
               if(islockseglib)
               {
                          delete.setEnabled(false);
                          undo.setEnabled(false);
                          segment.setEnabled(false);
                          field.setEnabled(false);
               }//if
        
               popup.show(e.getComponent(), e.getX(), e.getY());
      }


      /**
       * Restores the single deleted code library node: rebuilds its tree node from the stored
       * clone, adds it to the parser and the tree at the recorded position under the recorded
       * parent, and selects it.
       */
      private void undoCodeNode()
      {
           DefaultMutableTreeNode child = null;
           Object node = delcodenode.getDelNode();

           DefaultMutableTreeNode ptreenode = delcodenode.getParentNode();
           int pos = delcodenode.getDelPos();


           if(node instanceof CodeTable)
           {
               child = codeLibTree.createCodeTableNode((CodeTable)node);
           }
           else if(node instanceof Code)
           {
                   child = codeLibTree.createCodeNode((Code)node);
           }//else if

           selectedCodeNode = child;
           Object parentobj = ptreenode.getUserObject();
           codeParser.addNode(parentobj, node,pos);

           codeLibTree.getTreeModel().insertNodeInto(child, ptreenode, pos);
           codeLibTree.getTree().setSelectionPath(new TreePath(child.getPath()));

           codeLibGrid.clear();
           codeLibGrid.updateTable(codeParser.getNodeValues(node));

           // Disables Undo again. The library stays marked changed.
           isCodeUndo = true;
           iscodechanged = true;
       }


       /**
        * Deletes the selected code table or code, except tables of type "HL7" and codes whose
        * fixed marker is "1". It records a clone and its position for a one-step undo, then moves
        * the selection to the previous node.
        */
       private void deleteCodeNode()
       {
            Object delnode = null;
            DefaultMutableTreeNode delparentNode = null;
            int delpos = 0;
            Object node = selectedCodeNode.getUserObject();

            if (node instanceof CodeTable)
            {
                    if(((CodeTable)node).getType().equals("HL7"))
                    {
                          JOptionPane.showMessageDialog(null, Tools.getResString("msg.you.cannot.del.hl7.table"),
                          Tools.getResString("msg.cannot.del.hl7.table"), JOptionPane.ERROR_MESSAGE);
                          return;
                    }//if
            } 
            else if (node instanceof Code)
            {
                   if(((Code)node).getIsFixed().equals("1"))
                    {
                          JOptionPane.showMessageDialog(null, Tools.getResString("msg.you.cannot.del.hl7.code"),
                          Tools.getResString("msg.cannot.del.hl7.code"), JOptionPane.ERROR_MESSAGE);
                          return;
                    }//if
            }//else if

             //1. Save node and parent node and pos.
             if (node instanceof CodeTable)
             {
                    delnode = ((CodeTable)node).clone();
             } 
             else if (node instanceof Code)
             {
                   delnode = ((Code)node).clone();
             } 
            //2. get parent node and position
               delparentNode = (DefaultMutableTreeNode)selectedCodeNode.getParent();
               Object parentobj = delparentNode.getUserObject();
               // A table directly under the root is located by its index in the sorted table keys,
               // read before removal. A code inside a table is located by its sibling position.
               if (parentobj instanceof String)
               {
                   delpos = codeParser.getTableIndex(codeParser.getTableKeys(),((CodeTable)node).getTable());
               } 
               else if (parentobj instanceof CodeTable)
               {
                   delpos = ((CodeTable)parentobj).getSiblingPos(node);
               }//else if
            

                 //3. get previous Sibling node
                 // if cannot get it ,get previous node
                 DefaultMutableTreeNode prenode = selectedCodeNode.getPreviousSibling();
                 if(prenode == null)
                 {
                      prenode = selectedCodeNode.getPreviousNode();
                 }//if



                 //4. delete from bean
                 codeParser.removeNode(parentobj, node);

                 //5.delete from tree
                 codeLibTree.getTreeModel().removeNodeFromParent(selectedCodeNode);

                //6. set select node as previous node.
                 selectedCodeNode=prenode;
                 codeLibTree.getTreeModel().reload(selectedCodeNode);
                 codeLibTree.getTree().setSelectionPath(new TreePath(selectedCodeNode.getPath()));

                //7. update grid
                 codeLibGrid.clear();
                 codeLibGrid.updateTable(codeParser.getNodeValues(selectedCodeNode.getUserObject()));


                 //8. save to internal vector
                 delcodenode.setDelNode(delnode);
                 delcodenode.setDelPos(delpos);
                 delcodenode.SetParentNode(delparentNode);

                 isCodeUndo = false;
                 iscodechanged = true;

        } //deleteCode


       /**
        * Restores the single deleted field library node (Field2, DataType or Comp) at its recorded
        * position and selects it.
        */
       private void undoFldNode()
       {
           DefaultMutableTreeNode child = null;
           Object node = delfldnode.getDelNode();

           DefaultMutableTreeNode ptreenode = delfldnode.getParentNode();
           int pos = delfldnode.getDelPos();


           if(node instanceof Field2)
           {
               child = fldLibTree.createFieldNode((Field2)node);
           }
           else if(node instanceof DataType)
           {
               child = fldLibTree.createDataTypeNode((DataType)node);
           }
           else if(node instanceof Comp)
           {
               child = fldLibTree.createCompNode((Comp)node);
           }//else if

           selectedFldNode = child;
           Object parentobj = ptreenode.getUserObject();
           fldParser.addNode(parentobj, node,pos);
           fldLibTree.getTreeModel().insertNodeInto(child, ptreenode, pos);
           fldLibTree.getTree().setSelectionPath(new TreePath(child.getPath()));

           fldLibGrid.clear();
           fldLibGrid.updateTable(fldParser.getNodeValues(node));

           // Disables Undo so the same record is not inserted twice. The library stays marked
           // changed.
           isFldUndo = true;
           isfldchanged = true;
       }


       /**
        * Deletes the selected Field2, DataType or Comp from the field library, records a clone and
        * its position for undo, and selects the previous node.
        */
       private void deleteFldNode()
       {
            Object delnode = null;
            DefaultMutableTreeNode delparentNode = null;
            int delpos = 0;
            Object node = selectedFldNode.getUserObject();


            //1. Save node and parent node and pos.
            if (node instanceof Field2)
             {
                    delnode = ((Field2)node).clone();
             } 
             else if (node instanceof DataType)
             {
                   delnode = ((DataType)node).clone();
             } 
             else if (node instanceof Comp)
             {
                   delnode = ((Comp)node).clone();
             }//else

           //2. get parent node and position
               delparentNode = (DefaultMutableTreeNode)selectedFldNode.getParent();
               Object parentobj = delparentNode.getUserObject();
               // Under a category label, the position is the index in the sorted field keys or
               // data type keys, according to the node's type. A Comp's position is its sibling
               // position inside its DataType.
               if (parentobj instanceof String)
               {
                  if(node instanceof Field2)
                  {
                      delpos = fldParser.getFldIndex(fldParser.getFldKeys(),node.toString());
                  }
                  else if(node instanceof DataType)
                  {
                      delpos = fldParser.getFldIndex(fldParser.getDTKeys(),node.toString());
                  }

               }
               else if (parentobj instanceof DataType)
               {
                   delpos = ((DataType)parentobj).getSiblingPos(node);
               }//else if


                 // 0. get previous Sibling node
                 // if cannot get it ,get previous node
                 DefaultMutableTreeNode prenode = selectedFldNode.getPreviousSibling();
                 if(prenode == null)
                 {
                      prenode = selectedFldNode.getPreviousNode();
                 }//if

                 //1. delete from bean
                 fldParser.removeNode(parentobj, node);

                 //2.delete from tree
                 fldLibTree.getTreeModel().removeNodeFromParent(selectedFldNode);

                // 3. set select node as previous node.
                 selectedFldNode=prenode;
                 fldLibTree.getTreeModel().reload(selectedFldNode);
                 fldLibTree.getTree().setSelectionPath(new TreePath(selectedFldNode.getPath()));

                // 4. update grid
                 fldLibGrid.clear();
                 fldLibGrid.updateTable(fldParser.getNodeValues(selectedFldNode.getUserObject()));


                 //5. save to internal vector
                 delfldnode.setDelNode(delnode);
                 delfldnode.setDelPos(delpos);
                 delfldnode.SetParentNode(delparentNode);

                 isFldUndo = false;
                 isfldchanged = true;

        } //deleteFld
	
	
	
	
	/**
	 * Restores the single deleted segment library node (Segment2 or Field) at its recorded
	 * position and selects it.
	 */
	private void undoSegNode(){
		DefaultMutableTreeNode child = null;
		Object node = delsegnode.getDelNode();
		DefaultMutableTreeNode ptreenode = delsegnode.getParentNode();
		int pos = delsegnode.getDelPos();
		
		if(node instanceof Segment2)
			child = segLibTree.createSegNode((Segment2)node);
		else if(node instanceof Field)
			child = segLibTree.createFieldNode((Field)node);
		
		selectedSegNode = child;
		Object parentobj = ptreenode.getUserObject();
		segParser.addNode(parentobj, node,pos);
		segLibTree.getTreeModel().insertNodeInto(child,ptreenode,pos);
		segLibTree.getTree().setSelectionPath(new TreePath(child.getPath()));
		segLibGrid.clear();
		segLibGrid.updateTable(segParser.getNodeValues(node));
		isSegUndo = true;
		issegchanged = true;
	}
	
	/**
	 * Deletes the selected Segment2 or Field from the segment library, records a clone and its
	 * position for undo, and selects the previous node.
	 */
	private void deleteSegNode(){
		Object delnode = null;
		DefaultMutableTreeNode delparentNode = null;
		int delpos = 0;
		Object node = selectedSegNode.getUserObject();
		if(node instanceof Segment2)
			delnode = ((Segment2)node).clone();
		else if(node instanceof Field)
			delnode = ((Field)node).clone();
		
		delparentNode = (DefaultMutableTreeNode)selectedSegNode.getParent();
		Object parentobj = delparentNode.getUserObject();
		
		// A segment under the root category is located in the sorted segment keys; a field by its
		// sibling position within its Segment2.
		if(parentobj instanceof String){
			delpos = segParser.getSegIndex(segParser.getSegKeys(), node.toString());
		}else if(parentobj instanceof Segment2){
			delpos = ((Segment2)parentobj).getSiblingPos(node);
		}
		
		DefaultMutableTreeNode prenode = selectedSegNode.getPreviousSibling();
		if(prenode == null)
			prenode = selectedSegNode.getPreviousNode();
		segParser.removeNode(parentobj, node);
		segLibTree.getTreeModel().removeNodeFromParent(selectedSegNode);
		selectedSegNode = prenode;
		segLibTree.getTreeModel().reload(selectedSegNode);
		segLibTree.getTree().setSelectionPath(new TreePath(selectedSegNode.getPath()));
		segLibGrid.clear();
		segLibGrid.updateTable(segParser.getNodeValues(selectedSegNode.getUserObject()));
		
		delsegnode.setDelNode(delnode);
		delsegnode.setDelPos(delpos);
		delsegnode.SetParentNode(delparentNode);

		isSegUndo = false;
		issegchanged = true;
	}
	
	/**
	 * Adds a new code table or code next to the current selection, then selects it and shows its
	 * values. On the root, the item goes in as a child at its sorted table position; on a table, a
	 * new table becomes a sorted sibling and a new code becomes the first child; on a code, the
	 * new code goes right after it.
	 */
	private void InsertCodeTable(Object node){
		DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedCodeNode.getParent();
		Object parentobj = null;
		if(parentnode != null)			
			parentobj = parentnode.getUserObject();
					
		Object curobj = selectedCodeNode.getUserObject();
		DefaultMutableTreeNode child = new DefaultMutableTreeNode(node);
				
		if(curobj instanceof String){		
			codeParser.addNode(curobj, null, node);
			// The sorted index is read after addNode, so the key list already contains the new
			// entry.
			int index = codeParser.getTableIndex(codeParser.getTableKeys(), node.toString());
			codeLibTree.getTreeModel().insertNodeInto(child, selectedCodeNode,index);
		}else if(curobj instanceof CodeTable){
			if(node instanceof CodeTable){
				codeParser.addNode(parentobj, null, node);
				int index = codeParser.getTableIndex(codeParser.getTableKeys(), node.toString());
				codeLibTree.getTreeModel().insertNodeInto(child, parentnode,index);
			}
			else{
				codeLibTree.getTreeModel().insertNodeInto(child, selectedCodeNode,0);
				codeParser.addNode(curobj, null, node);
			}
		}else if(curobj instanceof Code){
				
			int index = parentnode.getIndex(selectedCodeNode);
			codeLibTree.getTreeModel().insertNodeInto(child, parentnode,index+1);
			// The current code is passed as an anchor so the parser places the new code after it,
			// matching the tree position index + 1.
			codeParser.addNode(parentobj, curobj, node);
		}
		codeLibTree.getTreeModel().reload(child);
		codeLibTree.getTree().setSelectionPath(new TreePath(child.getPath()));
		selectedCodeNode = child;
		codeLibGrid.clear();
		codeLibGrid.updateTable(codeParser.getNodeValues(node));
		codeLibTree.getTree().scrollPathToVisible(new TreePath(selectedCodeNode.getPath()));
		iscodechanged = true;
	}
	
	/**
	 * Rebuilds the field tree from the parser in the parser's order, then selects and expands the
	 * root.
	 */
	private void sortField(){
		fldLibTree.reBuildTree(fldParser, DesignerSettings.getHL7FldLib());
		fldLibTree.getTree().setSelectionRow(0);
		fldLibTree.getTree().expandRow(0);
	}
	/**
	 * Adds a Field2, DataType or Comp relative to the selected field library node, using the same
	 * placement rules as InsertCodeTable. Categories and fields or types use sorted positions; a
	 * Comp goes first inside a DataType or right after the selected Comp.
	 */
	private void InsertField(Object node){
		DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedFldNode.getParent();
		Object parentobj = null;
		if(parentnode != null)			
			parentobj = parentnode.getUserObject();			
		Object curobj = selectedFldNode.getUserObject();
		DefaultMutableTreeNode child = new DefaultMutableTreeNode(node);
		
		if(curobj instanceof String){
			if(curobj.toString().equals("Fields")){
				fldParser.addNode(curobj, null, node);
				int index = fldParser.getFldIndex(fldParser.getFldKeys(), node.toString());
				fldLibTree.getTreeModel().insertNodeInto(child, selectedFldNode,index);				
			}
			else if(curobj.toString().equals("DataTypes")){
				fldParser.addNode(curobj, null, node);
				int index = fldParser.getFldIndex(fldParser.getDTKeys(), node.toString());
				fldLibTree.getTreeModel().insertNodeInto(child, selectedFldNode,index);
			}
		}else if(curobj instanceof Field2){
			fldParser.addNode(parentobj, null, node);
			int index = fldParser.getFldIndex(fldParser.getFldKeys(), node.toString());
			fldLibTree.getTreeModel().insertNodeInto(child, parentnode,index);
				
		}else if(curobj instanceof DataType){
				
			if(node instanceof DataType){
				fldParser.addNode(parentobj, null, node);
				int index = fldParser.getFldIndex(fldParser.getDTKeys(), node.toString());
				fldLibTree.getTreeModel().insertNodeInto(child, parentnode,index);
			}
			else{
				fldLibTree.getTreeModel().insertNodeInto(child, selectedFldNode,0);
				fldParser.addNode(curobj, null, node);
			}
		}else if(curobj instanceof Comp){
			int index = parentnode.getIndex(selectedFldNode);
			fldLibTree.getTreeModel().insertNodeInto(child, parentnode,index+1);
			fldParser.addNode(parentobj, curobj, node);
				
		}
		fldLibTree.getTreeModel().reload(child);
		fldLibTree.getTree().setSelectionPath(new TreePath(child.getPath()));
		selectedFldNode = child;
		fldLibGrid.clear();
		fldLibGrid.updateTable(fldParser.getNodeValues(node));
		fldLibTree.getTree().scrollPathToVisible(new TreePath(selectedFldNode.getPath()));

		isfldchanged = true;
	}
	
	/**
	 * Adds a Segment2 or Field relative to the selected segment library node. Segments take their
	 * sorted position under the root; a field goes first inside a Segment2 or right after the
	 * selected Field.
	 */
	private void InsertSegment(Object node){
		DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedSegNode.getParent();
		Object parentobj = null;
		if(parentnode != null)			
			parentobj = parentnode.getUserObject();			
		Object curobj = selectedSegNode.getUserObject();
		DefaultMutableTreeNode child = new DefaultMutableTreeNode(node);
		
		if(curobj instanceof String){
			segParser.addNode(curobj, null, node);
			int index = segParser.getSegIndex(segParser.getSegKeys(), node.toString());
			segLibTree.getTreeModel().insertNodeInto(child, selectedSegNode,index);
		}else if(curobj instanceof Segment2){
			
			if(node instanceof Segment2){
				segParser.addNode(parentobj, null, node);
				int index = segParser.getSegIndex(segParser.getSegKeys(), node.toString());
				segLibTree.getTreeModel().insertNodeInto(child, parentnode,index);
			}
			else{
				segLibTree.getTreeModel().insertNodeInto(child, selectedSegNode,0);
				segParser.addNode(curobj, null, node);
			}
		}else if(curobj instanceof Field){
			int index = parentnode.getIndex(selectedSegNode);
			segLibTree.getTreeModel().insertNodeInto(child, parentnode,index+1);
			segParser.addNode(parentobj, curobj, node);
		}
		segLibTree.getTreeModel().reload(child);
		segLibTree.getTree().setSelectionPath(new TreePath(child.getPath()));
		selectedSegNode = child;
		segLibGrid.clear();
		segLibGrid.updateTable(segParser.getNodeValues(node));
		segLibTree.getTree().scrollPathToVisible(new TreePath(selectedSegNode.getPath()));
		issegchanged = true;
	}
	
	/**
	 * Builds the message tree popup. The items offered depend on the selected node's type and its
	 * parent, paste items are enabled by the type of copynode, and Undo is enabled only after a
	 * delete.
	 */
	private void showMsgPopupMenu(MouseEvent e){
		JPopupMenu popup = new JPopupMenu();
		JMenuItem delete = new JMenuItem(Tools.getResString("menu.edit.del"),new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/del.gif"))));
		delete.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent arg0) {
				deleteMsgNode();
			}
		});
		JMenuItem undo = new JMenuItem(Tools.getResString("menu.edit.undo"),new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/undo.gif"))));
		undo.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent arg0) {
				undoMsgDelete();
			}
		});
		JMenuItem copy = new JMenuItem(Tools.getResString("menu.edit.copy"),new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/copy.gif"))));
		copy.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent arg0) {
				copyNode();
			}
		});
		
		JMenuItem pasteseg = new JMenuItem(Tools.getResString("menu.edit.paste.seg"));
		pasteseg.addActionListener(new ActionListener() {			
			public void actionPerformed(ActionEvent arg0) {
				// Each paste clones the clipboard again, so repeated pastes insert independent
				// objects. The cast holds because this item is enabled only while copynode is a
				// Segment.
				Object obj = ((Segment)copynode).clone();
				insertSegment(obj,false);
			}
		});
		
		JMenuItem insertseg = new JMenuItem(Tools.getResString("menu.edit.insert.seg"));
		insertseg.addActionListener(new ActionListener() {		
			public void actionPerformed(ActionEvent arg0) {				
				insertSegment(new Segment(),false);
			}
		});
		JMenuItem insertsubseg = new JMenuItem(Tools.getResString("menu.edit.insert.subseg"));
		insertsubseg.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent arg0) {				
				insertSegment(new Segment(),true);
			}
		});
		
		JMenuItem pastesubseg = new JMenuItem(Tools.getResString("menu.edit.paste.subseg"));
		pastesubseg.addActionListener(new ActionListener() {			
			public void actionPerformed(ActionEvent arg0) {
				Object obj = ((Segment)copynode).clone();
				insertSegment(obj,true);
			}
		});
		
		JMenuItem group = new JMenuItem(Tools.getResString("menu.edit.insert.group"));
		group.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				insertGroup(new Group(),false);
			}
		});
		JMenuItem pastegroup = new JMenuItem(Tools.getResString("menu.edit.paste.group"));
		pastegroup.addActionListener(new ActionListener() {		
			public void actionPerformed(ActionEvent arg0) {
				Group group = (Group)copynode;				
				insertGroup(group.clone(),false);
			}
		});
		JMenuItem subgroup = new JMenuItem(Tools.getResString("menu.edit.insert.subgroup"));
		subgroup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				insertGroup(new Group(),true);
			}
		});
		JMenuItem pastesubgroup = new JMenuItem(Tools.getResString("menu.edit.paste.subgroup"));
		pastesubgroup.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent arg0) {
				Group group = (Group)copynode;				
				insertGroup(group.clone(),true);
			}
		});
		
		JMenuItem choice = new JMenuItem(Tools.getResString("menu.edit.insert.choice"));
		choice.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent arg0) {
				insertChoice(new Choice(),false);
			}
		});
		
		JMenuItem pastechoice = new JMenuItem(Tools.getResString("menu.edit.paste.choice"));
		pastechoice.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent arg0) {
				Choice choice = (Choice)copynode;
				insertChoice(choice.clone(),false);
			}
		});
		
		JMenuItem subchoice = new JMenuItem(Tools.getResString("menu.edit.insert.subchoice"));
		subchoice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				insertChoice(new Choice(),true);
			}
		});
		
		JMenuItem pastesubchoice = new JMenuItem(Tools.getResString("menu.edit.paste.subchoice"));
		pastesubchoice.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent arg0) {
				Choice choice = (Choice)copynode;
				insertChoice(choice.clone(),true);
			}
		});
		
		DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedMsgNode.getParent();
		Object parentobj = null;
		if(parentnode != null)			
			parentobj = parentnode.getUserObject();		
		Object node = selectedMsgNode.getUserObject();
		
		// Everything optional starts disabled and is then enabled only by the current undo state
		// and clipboard type.
		undo.setEnabled(false);
		pastegroup.setEnabled(false);
		pastesubgroup.setEnabled(false);
		pasteseg.setEnabled(false);
		pastesubseg.setEnabled(false);
		pastechoice.setEnabled(false);
		pastesubchoice.setEnabled(false);
		
		if(!isUndo)
			undo.setEnabled(true);
		
		if(copynode instanceof Group){
			pastegroup.setEnabled(true);
			pastesubgroup.setEnabled(true);
		}else if(copynode instanceof Segment){
			pasteseg.setEnabled(true);
			pastesubseg.setEnabled(true);
		}else if(copynode instanceof Choice){
			pastechoice.setEnabled(true);
			pastesubchoice.setEnabled(true);
		}
		
		if(node instanceof HL7Doc){
			popup.add(undo);
			popup.addSeparator();
			popup.add(pastegroup);
			popup.add(pasteseg);
			popup.addSeparator();
			popup.add(group);
			popup.add(insertseg);
		}else if(node instanceof Group){
			popup.add(delete);
			popup.add(undo);
			popup.add(copy);
			popup.addSeparator();
			popup.add(pastegroup);
			popup.add(pastesubgroup);
			popup.add(pastechoice);
			popup.add(pastesubchoice);
			popup.add(pasteseg);
			popup.add(pastesubseg);
			popup.addSeparator();
			popup.add(group);
			popup.add(subgroup);
			popup.add(choice);
			popup.add(subchoice);
			popup.add(insertseg);
			popup.add(insertsubseg);
		}else if(node instanceof Segment){
			popup.add(delete);
			popup.add(undo);
			popup.add(copy);
			popup.addSeparator();
			// A segment inside a choice is not offered group or choice insertion, so a choice's
			// members stay segments, as printChoice's cast expects.
			if(!(parentobj instanceof Choice)){
				popup.add(pastegroup);
				popup.add(pastechoice);
			}
			popup.add(pasteseg);
			popup.addSeparator();
			if(!(parentobj instanceof Choice)){
				popup.add(group);
				popup.add(choice);
			}
			popup.add(insertseg);
		}else if(node instanceof Choice){
			popup.add(delete);
			popup.add(undo);
			popup.add(copy);
			popup.addSeparator();
			popup.add(pastegroup);
			popup.add(pastechoice);
			popup.add(pasteseg);
			popup.add(pastesubseg);
			popup.addSeparator();
			popup.add(group);
			popup.add(choice);
			popup.add(insertseg);
			popup.add(insertsubseg);
		}
		popup.show(e.getComponent(), e.getX(), e.getY());
	}
	
	/**
	 * Writes the message as bracket notation in a text dialog. The dialog's export action parses
	 * edited text back into the document, replacing its structure.
	 */
	private void printSchema(){
		StringBuffer buf = new StringBuffer();
		buf.append("#Standard: "+msgParser.getDoc().getStandard()+"\r\n");
		buf.append("#Version: "+msgParser.getDoc().getVersion()+"\r\n");
		buf.append("#Message: "+msgParser.getDoc().getID()+"\r\n");
		buf.append("#Description: "+msgParser.getDoc().getName()+"\r\n\r\n");
		Vector seglist = msgParser.getDoc().getSegList();
		for(int i=0;i<seglist.size();i++){
			Object obj = seglist.get(i);
			if(obj instanceof Segment)
				printSegment((Segment)obj,buf);
			else if(obj instanceof Group)
				printGroup((Group)obj, buf, 0);
			else if(obj instanceof Choice)
				printChoice((Choice)obj, buf);
		}
		

		final PrintSchema printdlg = new PrintSchema(buf.toString(),this);		
		printdlg.exportSchema.addActionListener(new ActionListener() {		
			public void actionPerformed(ActionEvent arg0) {
				Object[] options = { "OK", "CANCEL" };
				// Closing the dialog or picking CANCEL leaves the message unchanged.
				if (JOptionPane.OK_OPTION != JOptionPane.showOptionDialog(null,
						Tools.getResString("msg.overwrite.msg2"),
						Tools.getResString("msg.overwrite.msg"),
						JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
						null, options, options[0])) {
					return;
				}
				if(!printdlg.checkFile())
					return;
				// The segment list is cleared before MsgDefParser fills the document from the
				// dialog text, so the text replaces the structure rather than adding to it.
				msgParser.getDoc().getSegList().clear();
				MsgDefParser.parserMsg(printdlg.getText(), msgParser.getDoc());
				// One-element arrays act as mutable counters that resetSeq can advance while it
				// renumbers segments and loops from 1.
				int[] countseg = new int[1];
				int[] countloop = new int[1];
				countseg[0] = 1;
				countloop[0] = 1;
		
				msgParser.getDoc().resetSeq(msgParser.getDoc().getSegList(), countseg, countloop);
				msgTree.reBuildTree(msgParser.getDoc());
				selectedMsgNode = msgTree.getRootNode();
				msgTree.getTreeModel().reload();
				msgGrid.clear();
				msgGrid.updateTable(msgParser.getDocProps());
				processReload();
				ismsgchanged = true;
			}
		});
		printdlg.setVisible(true);		
	}
	/**
	 * Writes a choice's members on one line between angle brackets. Example: members A and B give
	 * "< A|B >". Every member is cast to Segment.
	 */
	private void printChoice(Choice choice,StringBuffer buf){
		buf.append("< ");
		Vector seglist = choice.getSegList();
		for(int i=0;i<seglist.size();i++){
			Segment seg = (Segment)seglist.get(i);
			buf.append(seg.getID());
			if(i<seglist.size()-1)
				buf.append('|');
		}
		buf.append(" >\r\n");
	}
	
	/**
	 * Maps occurrence to brackets: min "1" and max ">1" give "{XYZ}"; "0" and "1" give "[XYZ]";
	 * "0" and ">1" give "[{XYZ}]". Any other pair prints the bare ID.
	 */
	private void printSegment(Segment seg,StringBuffer buf){
		if(seg.getMinOccurs().equals("1")&&seg.getMaxOccurs().equals(">1")){
			buf.append('{');
			buf.append(seg.getID());
			buf.append('}');
			buf.append("\r\n");
		}else if(seg.getMinOccurs().equals("0")&&seg.getMaxOccurs().equals("1")){
			buf.append('[');
			buf.append(seg.getID());
			buf.append(']');
			buf.append("\r\n");
		}else if(seg.getMinOccurs().equals("0")&&seg.getMaxOccurs().equals(">1")){
			buf.append("[{");
			buf.append(seg.getID());
			buf.append("}]");
			buf.append("\r\n");
		}else{
			buf.append(seg.getID());
			buf.append("\r\n");			
		}			
	}

	/** Prints a group in HL7 message structure notation.
	 * Optional groups are enclosed in [ ], repeating groups in { }.
	 * @param group The group to print
	 * @param buf The output string buffer
	 * @param scount The indentation level
	 */
	private void printGroup(Group group, StringBuffer buf, int scount) {
		// Same occurrence rule as printSegment, but the opening and closing brackets go on their
		// own lines around the members. A group with min "1" and max "1" gets no bracket lines.
		if (group.getMinOccurs().equals("1") && group.getMaxOccurs().equals(">1"))
			buf.append("{\r\n");
		else if (group.getMinOccurs().equals("0") && group.getMaxOccurs().equals("1"))
			buf.append("[\r\n");
		else if (group.getMinOccurs().equals("0") && group.getMaxOccurs().equals(">1"))
			buf.append("[{\r\n");

		Vector seglist = group.getSegList();
		for (int i=0; i < seglist.size(); i++) {
			// Each member line is prefixed with two spaces per level. Top-level groups are called
			// with level 0, so their direct members are unindented and nested groups start at
			// level 1.
			for (int j=0; j < scount; j++)
				buf.append("  ");
			Object obj = seglist.get(i);
			if (obj instanceof Segment)
				printSegment((Segment)obj, buf);
			else if (obj instanceof Group) {
				int newcount = scount + 1;
				printGroup((Group)obj, buf, newcount++);
			}
			else if (obj instanceof Choice)
				printChoice((Choice)obj, buf);
		}

		if (group.getMinOccurs().equals("1") && group.getMaxOccurs().equals(">1"))
			buf.append("}\r\n");
		else if (group.getMinOccurs().equals("0") && group.getMaxOccurs().equals("1"))
			buf.append("]\r\n");
		else if (group.getMinOccurs().equals("0") && group.getMaxOccurs().equals(">1"))
			buf.append("}]\r\n");
	}

	/** Inserts a segment into hl7 message.
	 * @param seg The segment to add
     * @param issubsegment Is it a subsegment
	 */
	private void insertSegment(Object seg, boolean issubsegment) {
		// Placement rules: under the root, the new segment becomes the first child. A group or
		// choice takes it as its first child when issubsegment is true, and otherwise as the next
		// sibling. A selected segment always gets it as its next sibling. The tree and the parser
		// are updated with the same placement.
		DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedMsgNode.getParent();
		Object parentobj = null;
		if (parentnode != null)
			parentobj = parentnode.getUserObject();
		Object curobj = selectedMsgNode.getUserObject();

		DefaultMutableTreeNode child = msgTree.createSegNode((Segment)seg);
		if (curobj instanceof HL7Doc) {
			msgTree.getTreeModel().insertNodeInto(child,
				(DefaultMutableTreeNode)selectedMsgNode, 0);
			msgParser.addNode(curobj, null, seg);
		}
		else if (curobj instanceof Group) {
			if (issubsegment) {
				msgTree.getTreeModel().insertNodeInto(child,
					(DefaultMutableTreeNode)selectedMsgNode, 0);
				msgParser.addNode(curobj, null, seg);
			}
			else {
				int index = parentnode.getIndex((DefaultMutableTreeNode)selectedMsgNode);
				msgTree.getTreeModel().insertNodeInto(child, parentnode, index+1);
				msgParser.addNode(parentobj, curobj, seg);
			}
		}
		else if (curobj instanceof Choice) {
			if (issubsegment) {
				msgTree.getTreeModel().insertNodeInto(child,
					(DefaultMutableTreeNode)selectedMsgNode, 0);
				msgParser.addNode(curobj, null, seg);
			}
			else {
				int index = parentnode.getIndex((DefaultMutableTreeNode)selectedMsgNode);
				msgTree.getTreeModel().insertNodeInto(child, parentnode, index+1);
				msgParser.addNode(parentobj, curobj, seg);
			}
		}
		else if (curobj instanceof Segment) {
			int index = parentnode.getIndex((DefaultMutableTreeNode)selectedMsgNode);
			msgTree.getTreeModel().insertNodeInto(child, parentnode, index+1);
			msgParser.addNode(parentobj, curobj, seg);
		}
		msgTree.getTreeModel().reload(child);
		msgTree.getTree().setSelectionPath(new TreePath(child.getPath()));
		selectedMsgNode = child;
		msgGrid.clear();
		msgGrid.updateTable(msgParser.getNodeValues(seg));
		// Inserting disables message Undo, since dellist positions were recorded before this
		// insert.
		isUndo = true;
		ismsgchanged = true;
	}

	/** Inserts a group into hl7 message.
	 * @param group The group to add
	 * @param issubgroup Is the group added into the selected group?
	 */
	private void insertGroup(Object group, boolean issubgroup) {
		// Same placement rules as insertSegment, for groups. A selected segment or choice always
		// gets the group as its next sibling.
		DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedMsgNode.getParent();
		Object parentobj = null;
		if (parentnode != null)
			parentobj = parentnode.getUserObject();
		Object curobj = selectedMsgNode.getUserObject();

		DefaultMutableTreeNode child = msgTree.createGroupNode((Group)group);
		if (curobj instanceof HL7Doc) {
			msgTree.getTreeModel().insertNodeInto(child,
				(DefaultMutableTreeNode)selectedMsgNode, 0);
			msgParser.addNode(curobj, null, group);
		}
		else if (curobj instanceof Group) {
			if (issubgroup) {
				msgTree.getTreeModel().insertNodeInto(child,
					(DefaultMutableTreeNode)selectedMsgNode, 0);
				msgParser.addNode(curobj, null, group);
			}
			else {
				int index = parentnode.getIndex((DefaultMutableTreeNode)selectedMsgNode);
				msgTree.getTreeModel().insertNodeInto(child, parentnode, index+1);
				msgParser.addNode(parentobj, curobj, group);
			}
		}
		else if (curobj instanceof Segment) {
			int index = parentnode.getIndex((DefaultMutableTreeNode)selectedMsgNode);
			msgTree.getTreeModel().insertNodeInto(child, parentnode, index+1);
			msgParser.addNode(parentobj, curobj, group);
		}
		else if (curobj instanceof Choice) {
			int index = parentnode.getIndex((DefaultMutableTreeNode)selectedMsgNode);
			msgTree.getTreeModel().insertNodeInto(child, parentnode, index+1);
			msgParser.addNode(parentobj, curobj, group);
		}
		msgTree.getTreeModel().reload(child);
		msgTree.getTree().setSelectionPath(new TreePath(child.getPath()));
		msgGrid.clear();
		msgGrid.updateTable(msgParser.getNodeValues(group));
		selectedMsgNode = child;
		isUndo = true;
		ismsgchanged = true;
	}

	/** Inserts a choice into hl7 message.
	* @param choice The choice to add
    * @param issubchoice Is this choice added into the selected group?
	*/
	private void insertChoice(Object choice, boolean issubchoice) {
		// Places a choice after a selected segment or choice, or in a group as its first child or
		// next sibling. The popup offers choice items only on those three node types.
		DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedMsgNode.getParent();
		Object parentobj = null;
		if (parentnode != null)
			parentobj = parentnode.getUserObject();
		Object curobj = selectedMsgNode.getUserObject();

		DefaultMutableTreeNode child = msgTree.createChoiceNode((Choice)choice);
		if (curobj instanceof Segment) {
			int index = parentnode.getIndex((DefaultMutableTreeNode)selectedMsgNode);
			msgTree.getTreeModel().insertNodeInto(child, parentnode, index+1);
			msgParser.addNode(parentobj, curobj, choice);
		}
		else if (curobj instanceof Choice) {
			int index = parentnode.getIndex((DefaultMutableTreeNode)selectedMsgNode);
			msgTree.getTreeModel().insertNodeInto(child, parentnode, index+1);
			msgParser.addNode(parentobj, curobj, choice);
		}
		else if (curobj instanceof Group) {
			if (issubchoice) {
				msgTree.getTreeModel().insertNodeInto(child,
					(DefaultMutableTreeNode)selectedMsgNode, 0);
				msgParser.addNode(curobj, null, choice);
			}
			else {
				int index = parentnode.getIndex((DefaultMutableTreeNode)selectedMsgNode);
				msgTree.getTreeModel().insertNodeInto(child, parentnode, index+1);
				msgParser.addNode(parentobj, curobj, choice);
			}
		}
		msgTree.getTreeModel().reload(child);
		msgTree.getTree().setSelectionPath(new TreePath(child.getPath()));
		msgGrid.clear();
		msgGrid.updateTable(msgParser.getNodeValues(choice));
		selectedMsgNode = child;
		isUndo = true;
		ismsgchanged = true;
	}

	/** Builds the message segments from an HL7 instance file.
	 */
	private void createInstance() {
		// Replaces the message structure with the segment IDs read from one HL7 instance file,
		// after confirmation. Each segment gets an empty name and its 1-based position as its
		// sequence.
		JFileChooser fc = new JFileChooser();
		fc.setDialogType(JFileChooser.OPEN_DIALOG);
		fc.setDialogTitle(Tools.getResString("dlg.title.select.hl7.instance"));
		fc.setCurrentDirectory(new File(DesignerSettings.getSampleDir()));
		fc.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				return (f.getName().toLowerCase().endsWith(".hl7") ||
					(f.getName().toLowerCase().endsWith(".txt")) ||
					(f.isDirectory()));
			}
			public String getDescription() {
				return Tools.getResString("file.ext.hl7");
			}
		});
		// Show HL7 instance opening dialog
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		String filename = fc.getSelectedFile().toString();
		HL7File hl7file;
		try {
			hl7file = new HL7File(filename);
		} catch (IOException e) {
			Object[] arguments = {filename};
			String result = MessageFormat.format(Tools.getResString("msg.fail.open.file"), arguments);
			JOptionPane.showMessageDialog(this, result, Tools.getResString("msg.file.error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// isValid() returning 1 is treated as "not an HL7 file".
		if (hl7file.isValid() == 1) { // not a hl7 file
			Object[] arguments = {filename};
			String result = MessageFormat.format(Tools.getResString("msg.file.not.HL7.file"), arguments);
			JOptionPane.showMessageDialog(this, result, Tools.getResString("msg.not.HL7.file"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		StringBuffer id = new StringBuffer();
		Vector seglist = new Vector();
		boolean foundMSH = false;
		int position = 1;
		int idcount = 1;
		String oldid = "";

		// get all segment ids up to the next message header
		while (hl7file.getSegID(id) > 0) {
			hl7file.getCurPos();

			// Example: an instance with segments MSH, PID, MSH yields MSH with seq 1 and PID with
			// seq 2; reading stops at the second MSH.
			if (id.toString().equals("MSH")) {
				if (foundMSH)
					break;
				else
					foundMSH = true;
			}

			Segment seg = new Segment();
			seg.setID(id);
			seg.setName("");
			seg.setSeq("" + (seglist.size() + 1));
			seglist.add(seg);
			hl7file.nextSegment();
		}

		// The question comes after the file is read; answering No leaves the current document
		// untouched.
		if (JOptionPane.NO_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.overwrite.schema"),
			Tools.getResString("msg.override.file"), JOptionPane.YES_NO_OPTION)) // NO option
			return;

		// The document ID becomes "Untitled", the name is cleared, and the segment list is
		// replaced; the tree and grid are rebuilt from the new list.
		msgParser.getDoc().setID("Untitled");
		msgParser.getDoc().setName("");
		msgParser.getDoc().setSegList(seglist);
		ismsgchanged = true;
		msgTree.reBuildTree(msgParser.getDoc());
		selectedMsgNode = msgTree.getRootNode();
		msgTree.getTreeModel().reload();
		msgGrid.clear();
		msgGrid.updateTable(msgParser.getDocProps());
	}

	/** Changes the properties of a message.
	 */
	private void changeSchemaProp() {
		// Opens the properties dialog on the message's SchemaProp. The resize listener holds the
		// height at the dialog's initial height, so only the width can change. The message is
		// marked dirty only when the dialog reports OK.
		final SaveSpecDlg dlg = new SaveSpecDlg(this,
			Tools.getResString("menu.file.change.prop"), msgParser.getSchemaProp());
		dlg.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension sz = dlg.getSize();
				int i = (int) sz.getWidth();
				dlg.setSize(i, SaveSpecDlg.getIniHeight());
			}
		});
		dlg.setVisible(true);
		if (!SaveSpecDlg.isOK)
			return;
		ismsgchanged = true;
	}

	/** Saves the HL7 schema document.
	 * @param as If true, or if the message is new, it will open a dialog to
	 * choose where to save the document, otherwise, use the current location
 	 */
	public boolean saveDocSchema(boolean as) {
		olddsgDocPath = dsgDocPath;
		String filename = dsgDocPath;
		if (filename.length() == 0) {
			filename = "Untitled.ds.xml";
		}

		if (as || isnewmsg) {
			SaveDocumentDlg dlg = new SaveDocumentDlg(this,
				Tools.getResString("save.doc.schema.file"), filename,
				DJSchemaDesigner.repositoryparser, DJSchemaDesigner.openobjmap.keys(),
				DJSchemaDesigner.mainTree, DesignerSettings.getWorkSpace());
			dlg.setVisible(true);
			if (!dlg.isOK)
				return false;

			// as is forced to true so generateSchema writes the save-as version for a first save.
			dsgDocPath = dlg.getDocPath();
			as = true;
		}

		// Example: "orders" becomes "orders.ds.xml"; a path already ending in the suffix is left
		// alone.
		if (!dsgDocPath.endsWith(".ds.xml"))
			dsgDocPath += ".ds.xml";

		if (!generateSchema(dsgDocPath, as)) {
			dsgDocPath = olddsgDocPath;
			return false;
		}

		SchemaProp schemaprop = msgParser.getSchemaProp();
		setTitle(schemaprop.getTitle() + " - " + dsgDocPath + " (HL7)");

		// update the design list
		ICollection coll = null;
		// Refreshes the main designer's schema list from the collection of the node selected in
		// its tree, which can be a collection or a repository node.
		Object node = DJSchemaDesigner.selectedNode.getUserObject();
		if (node instanceof CollectionNode)
			coll = ((CollectionNode)node).getCollection();
		else if (node instanceof RepositoryNode)
			coll = ((RepositoryNode)node).getCollection();
		DJSchemaDesigner.mainParser.setCurCollection(coll);
		DJSchemaDesigner.mainParser.getSchemaList();
		DJSchemaDesigner.mainGrid.clear();
		DJSchemaDesigner.mainGrid.updateTable(DJSchemaDesigner.mainParser.getData(colNames));

		// Moves this window from the new-documents list to the open-object map under the new path,
		// and drops any entry under the old path.
		if (as || isnewmsg) {
			DJSchemaDesigner.openobjmap.put(dsgDocPath, this);
			DJSchemaDesigner.opennewvec.remove(this);
			DJSchemaDesigner.openobjmap.remove(olddsgDocPath);
		}
		isnewmsg = false;
		ismsgchanged = false;
		return true;
	}

	/** Saves the HL7 schema document.
	 * @param filename If it is empty, open a dialog to choose where to save
	 * the document, otherwise, use the current location.
 	*/
	public boolean saveDocSchema(String filename) {
		boolean as = false;
		String prevDocPath = dsgDocPath;
		if (filename.length() == 0) {
			as = true;
			filename = "Untitled.ds.xml";
			SaveDocumentDlg dlg = new SaveDocumentDlg(this,
				Tools.getResString("save.doc.schema.file"), filename,
				DsdLauncher.repositoryparser, DsdLauncher.openobjmap.keys(),
				null, DsdLauncher.dsdworkspace);
			dlg.setVisible(true);
			if (!dlg.isOK)
				return false;

			dsgDocPath = dlg.getDocPath();
		}

		if (!dsgDocPath.endsWith(".ds.xml"))
			dsgDocPath += ".ds.xml";
		if (!generateSchema(dsgDocPath, as)) {
			dsgDocPath = prevDocPath;
			return false;
		}

		SchemaProp schemaprop = msgParser.getSchemaProp();
		setTitle(schemaprop.getTitle() + " - " + dsgDocPath + " (HL7)");
		schemaprop.setSchemaDocFile(dsgDocPath);
		DsdLauncher.openobjmap.put(dsgDocPath, this);
		DsdLauncher.opennewvec.remove(this);
		DsdControl.designSaved(this);

		isnewmsg = false;
		ismsgchanged = false;
		return true;
	}

	/** Exports HL7 message into HL7 instance format.
	 */
	private void createSample() {
		String filename = dsgDocPath + ".txt";
		if (dsgDocPath.length() == 0)
			filename = "untitled.txt";
		JFileChooser fc = new JFileChooser();
		fc.setApproveButtonText(Tools.getResString("button.create"));
		fc.setDialogTitle(Tools.getResString("dlg.title.HL7.sample.file"));
		fc.setCurrentDirectory(new File(DesignerSettings.getSampleDir()));
		fc.setSelectedFile(new File(filename));
		fc.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				return (f.getName().toLowerCase().endsWith(".txt"))
						|| (f.isDirectory());
			}
			public String getDescription() {
				return Tools.getResString("file.ext.hl7");
			}
		});
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		filename = fc.getSelectedFile().toString();
		DesignerSettings.setCurrentDir(fc.getSelectedFile().getParentFile().getPath());
		DesignerSettings.saveSettings();

		StringBuffer samplebuf = new StringBuffer();
		try {
			Vector slist = msgParser.getDoc().getSegList();
			for (int i=0; i < slist.size(); i++) {
				Object obj = slist.get(i);
				if (obj instanceof Segment)
					createSegment((Segment)obj, samplebuf);
				// A choice contributes only its first member segment; an empty choice contributes
				// nothing.
				if (obj instanceof Choice) {
					Choice choice = (Choice)obj;
					if (0 < choice.getSegList().size())
						createSegment((Segment)choice.getSegList().get(0), samplebuf);
				}
				else if (obj instanceof Group) {
					createGroup((Group)obj, samplebuf);
				}
			}

			File file = new File(filename);
			if (file.exists()) {
				Object[] arguments = {filename};
				String result = MessageFormat.format(
					Tools.getResString("msg.ask.existing.overwrite.schema"), arguments);
				if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, result,
					Tools.getResString("msg.override.file"), JOptionPane.YES_NO_OPTION)) {
					return;
				}
			}

			// getBytes() with no argument encodes with the platform default charset. An existing
			// file is overwritten only after the user answers Yes.
			FileOutputStream output = new FileOutputStream(file);
			output.write(samplebuf.toString().getBytes());
			output.close();
		}
		catch(IOException e) {
            Object[] arguments = {filename};
			String result = MessageFormat.format(
				Tools.getResString("msg.fail.write.file"), arguments);
            JOptionPane.showMessageDialog(this, result,
                Tools.getResString("msg.file.error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Creates a sample group.
	* @param group The group node
	* @param buf The output sample string buffer
	*/
	private void createGroup(Group group, StringBuffer buf) {
		Vector slist = group.getSegList();
		for (int i=0; i < slist.size(); i++) {
			Object obj = slist.get(i);
			if (obj instanceof Segment)
				createSegment((Segment)obj, buf);
			else if (obj instanceof Group)
				createGroup((Group)obj, buf);
			else if (obj instanceof Choice) {
				Choice choice = (Choice)obj;
				if (0 < choice.getSegList().size())
					createSegment((Segment)choice.getSegList().get(0), buf);
			}
		}
	}

	/** Creates a sample segment.
	* @param seg The segment node
	* @param buf The output sample string buffer
	*/
	private void createSegment(Segment seg, StringBuffer buf) {
		buf.append(seg.getID() + "|");
		boolean isMSH = seg.getID().equals("MSH");
		if (segParser == null)
			return;

		TreeMap seglib = segParser.getSeglib();
		if (!seglib.containsKey(seg.getID()))
			return;

		Segment2 seg2 = (Segment2)seglib.get(seg.getID());
		Vector flist = seg2.getFieldList();
		for (int i=0; i < flist.size(); i++) {
			// For MSH, the "|" written after the ID serves as the first field, so index 0 is
			// skipped with no separator, and index 1 writes the fixed encoding characters with
			// their own separator.
			if (i == 0 && isMSH) // the first field for segment MSH at index 0
				continue;
			else if (i == 1 && isMSH) {
				buf.append("^~\\&|");
				continue;
			}

			Object obj = flist.get(i);
			if (obj instanceof Field)
				createField((Field)obj, buf);

			if (i == flist.size() - 1)
				buf.append("\r");
			else
				buf.append("|");
		}
	}

	/** Creates a sample field.
	* @param fld The field node
	* @param buf The output sample string buffer
	*/
	private void createField(Field fld, StringBuffer buf) {
		if (fldParser == null) {
			fillValue(fld.getDataType(), fld.getIntLen(), buf);
			return;
		}

		TreeMap fldlib = fldParser.getFldlib();
		if (!fldlib.containsKey(fld.getID()))
			return;
		TreeMap dtlib = fldParser.getDTlib();
		if (!dtlib.containsKey(fld.getDataType()))
			return;

		DataType dtype = (DataType)dtlib.get(fld.getDataType());
		Vector clist = dtype.getCompList();
		if (clist.size() == 0) {
			fillValue(fld.getDataType(), fld.getIntLen(), buf);
			return;
		}

		// len below 1 means the length budget is used up, so the field is left empty.
		int len = getAvgCompLen(fld.getIntLen(), clist);
		if (len < 1)
			return;
		for (int i=0; i < clist.size(); i++) {
			Object obj = clist.get(i);
			if (obj instanceof Comp)
				createComp((Comp)obj, buf, len);
			if (i != clist.size() - 1)
				buf.append("^");
		}
	}

	/** Creates a sample component.
	* @param comp The component node
	* @param buf The output sample string buffer
	* @param len The average component length
	*/
	private void createComp(Comp comp, StringBuffer buf, int len) {
		TreeMap dtlib = fldParser.getDTlib();
		if (!dtlib.containsKey(comp.getDataType()))
			return;

		DataType dtype = (DataType)dtlib.get(comp.getDataType());
		Vector clist = dtype.getCompList();
		if (clist.size() == 0) {
			fillValue(comp.getDataType(), len, buf);
			return;
		}
		for (int i=0; i < clist.size(); i++) {
			Object obj = clist.get(i);
			Comp ccomp = (Comp)obj;
			fillValue(ccomp.getDataType(), len, buf);
			if (i != clist.size() - 1)
				buf.append("&");
		}
	}

	/** Fills a sample component value.
	* @param dt The data type
	* @param len The average component length
	* @param buf The output sample string buffer
	*/
	private void fillValue(String dt, int len, StringBuffer buf) {
		if (dt.equals("ST") || dt.equals("FT") || dt.equals("TX")) {
			for (int i=0; i<len; i++)
				buf.append("X");
		}
		else if (dt.equals("NM")) {
			for (int i=0; i<len; i++)
				buf.append("9");
		}
		else if (dt.equals("SI")) {
			for (int i=0; i<len; i++)
				buf.append("1");
		}
		else if (dt.equals("ID") || dt.equals("IS")) {
			for (int i=0; i<len; i++)
				buf.append("A");
		}
		else if (dt.equals("DT")) {
			buf.append("19991231");
		}
		else if (dt.equals("TM")) {
			buf.append("123030");
		}
		else if (dt.equals("TS")) {
			buf.append("19991231123030");
		}
		else if (dt.equals("TN")){
			buf.append("999-9999");
		}
		else {
			for (int i=0; i<len; i++)
				buf.append("X");
		}
	}

	/** Gets the average component length
	* @param maxlen The field maximum length
	* @param compList The component list
	*/
	public int getAvgCompLen(int maxlen, Vector compList) {
		int count = 1;
		int csize = compList.size();
		if (csize > 0) {
			count += csize - 1; // for the separators
			maxlen -= csize - 1;
		}

		for (int i=0; i < csize; i++) {
			Comp comp = (Comp)compList.get(i);
			if (comp.getDataType().equals("DT")) {
				maxlen -= 8;
				count--;
			}
			else if (comp.getDataType().equals("TM")) {
				maxlen -= 6;
				count--;
			}
			else if (comp.getDataType().equals("TS")) {
				maxlen -= 14;
				count--;
			}
			else if (comp.getDataType().equals("TN")) {
				maxlen -= 8;
				count--;
			}

			TreeMap dtlib = fldParser.getDTlib();
			if (dtlib.containsKey(comp.getDataType())) {
				DataType dtype = (DataType)dtlib.get(comp.getDataType());
				int scsize = dtype.getCompList().size();
				if (scsize > 0) {
					count += scsize - 1;
					maxlen -= scsize - 1;
				}
				for (int j=0; j < scsize; j++) {
					Comp scomp = (Comp)dtype.getCompList().get(j);
					if (scomp.getDataType().equals("DT")) {
						maxlen -= 8;
						count--;
					}
					else if (scomp.getDataType().equals("TM")) {
						maxlen -= 6;
						count--;
					}
					else if (scomp.getDataType().equals("TS")) {
						maxlen -= 14;
						count--;
					}
					else if (scomp.getDataType().equals("TN")) {
						maxlen -= 8;
						count--;
					}
				}
			}
		}
		// count is floored at 1, so the integer division never divides by zero; the result can
		// still be 0 or negative.
		if (count < 1)
			count = 1;
		return (maxlen/count);
	}



	/**
	* Generate document schema
	*/
	private boolean generateSchema(String filename, boolean as){
		// make sure an author name is set first	
		SchemaProp schemaprop = msgParser.getSchemaProp();
		while(schemaprop.getAuthorName().length() == 0){
			JOptionPane.showMessageDialog(null, Tools.getResString("msg.author.req.schema.def.one"), Tools.getResString("msg.author.name.error"), JOptionPane.WARNING_MESSAGE);
			SaveSpecDlg dlg = new SaveSpecDlg(this, Tools.getResString("menu.file.change.prop"), msgParser.getSchemaProp());
			dlg.addComponentListener(new ComponentAdapter(){
				public void componentResized(ComponentEvent e){
					Dimension sz = dlg.getSize();
					dlg.setSize((int)sz.getWidth(), SaveSpecDlg.getIniHeight());
				}
			});
			dlg.setVisible(true);
			if(!SaveSpecDlg.isOK){
				JOptionPane.showMessageDialog(null, Tools.getResString("msg.schema.fail.undef.author.name"), Tools.getResString("msg.author.name.error"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		StringBuffer xmlbuf = new StringBuffer();	
		HL7Doc hl7doc = msgParser.getDoc();

		xmlbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xmlbuf.append("<DocumentSchema Version=\"2.0\">");

		xmlbuf.append("<DocumentSchemaProperties>");
		xmlbuf.append("<Title>" + Tools.escapeXml(schemaprop.getTitle()) + "</Title>");
		xmlbuf.append("<Subject>" + Tools.escapeXml(schemaprop.getSubject()) + "</Subject>");
		xmlbuf.append("<AuthorName>" + Tools.escapeXml(schemaprop.getAuthorName()) + "</AuthorName>");
		xmlbuf.append("<TradingPartner>" + Tools.escapeXml(schemaprop.getTradingPartner()) + "</TradingPartner>");
    	// Version rule: a save-as writes the save-as version. Otherwise, if the new version equals
    	// the current one, Tools.getNewVersion derives the next one and both are set to it; if
    	// not, the pending new version is written and becomes current.
    	if(as){
			xmlbuf.append("<Version>" + schemaprop.getSaveAsVersion() + "</Version>");
			schemaprop.setVersion(schemaprop.getSaveAsVersion());
		}
		else if(schemaprop.getNewVersion().equals(schemaprop.getVersion())){
			String ver = Tools.getNewVersion(schemaprop.getVersion());
			schemaprop.setVersion(ver);
			schemaprop.setNewVersion(ver);
			xmlbuf.append("<Version>" + ver + "</Version>");
		}
		else{
			String ver = schemaprop.getNewVersion();
			schemaprop.setVersion(ver);
			xmlbuf.append("<Version>" + ver + "</Version>");
		}

		xmlbuf.append("<CreationDate>" + Tools.local2GMT(schemaprop.getCreationDate()) + "</CreationDate>");
		xmlbuf.append("<LastModified>" + Tools.local2GMT(schemaprop.getLastModified()) + "</LastModified>");
		xmlbuf.append("<IndustryType>" + schemaprop.getIndustryType() + "</IndustryType>");
		xmlbuf.append("<Description>" + Tools.escapeXml(schemaprop.getDescription()) + "</Description>");
		xmlbuf.append("</DocumentSchemaProperties>");

		// generate child nodes and their child nodes
		xmlbuf.append("<Transaction>");
		xmlbuf.append("<ID>" + Tools.escapeXml(hl7doc.getID()) + "</ID>");
		xmlbuf.append("<Name><![CDATA[" + hl7doc.getName() + "]]></Name>");
		xmlbuf.append("<Standard>" + hl7doc.getStandard() + "</Standard>"); 
		xmlbuf.append("<StdVersion>" + hl7doc.getVersion() + "</StdVersion>"); 
		xmlbuf.append("<ChildNodes>");
		Vector slist = hl7doc.getSegList();
		// Top-level entries that are neither Segment nor Choice are written as groups.
		for(int i=0; i<slist.size(); i++){
			if(slist.get(i) instanceof Segment)
				populateSegment((Segment)slist.get(i), xmlbuf);
			else if(slist.get(i) instanceof Choice)
				populateChoice((Choice)slist.get(i), xmlbuf);
			else
				populateGroup((Group)slist.get(i), xmlbuf);
		}
		xmlbuf.append("</ChildNodes>");
		xmlbuf.append("</Transaction>");
		xmlbuf.append("</DocumentSchema>");

		// save to Repository
		int pos = filename.lastIndexOf("/");
		// The document name is the text after the last "/", and the rest locates the repository
		// folder used in the connection string.
		String docname = filename.substring(pos+1);
		String path = filename.substring(13, pos);		
		try{
		    RepositoryManager rm = new RepositoryManager();
			rm.setRepositoryType("FILESYSTEM");		
			String conString = "Database=";	
			conString += path;
			ICollection coll = rm.Connect(conString);
			String[] names = coll.getDocumentNames();
			boolean found = false;
			// An existing document with the same name is overwritten in place; otherwise a new
			// document is added.
			for(int i=0; i<names.length; i++)
				if(names[i].equals(docname))
					found = true;
			IDocument idoc = null;
			if(found)
				idoc = coll.getDocument(docname);
			else
				idoc = coll.AddDocument(docname); 
			idoc.setContent(xmlbuf.toString().getBytes("UTF-8"));
			return true;
		}
		catch (Exception e) {
			// Any failure in connecting or writing is shown with the exception message, and the
			// method returns false.
			Object[] arguments = {e.getMessage()};
			String result = MessageFormat.format(Tools.getResString("msg.fail.create.document"), arguments);
			JOptionPane.showMessageDialog(this, result, "RepositoryException", JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}

	/**
	 * Writes a choice's ID and its segment members; members of other types are left out.
	 */
	private void populateChoice(Choice choice, StringBuffer buf){
		buf.append("<Choice>");
		buf.append("<ID>" + choice.getID() + "</ID>");
		Vector slist = choice.getSegList();
		for(int i=0; i<slist.size(); i++){
			Object obj = slist.get(i);
			if(obj instanceof Segment)
				populateSegment((Segment)obj, buf);
		}
		buf.append("</Choice>");
	}

	/**
	 * Writes a group's ID, name, occurrences and sequence, then its members recursively in list
	 * order.
	 */
	private void populateGroup(Group group, StringBuffer buf){
		buf.append("<Group>");
		buf.append("<ID>" + group.getID() + "</ID>");
		buf.append("<Name><![CDATA[" + group.getName() + "]]></Name>");
		buf.append("<MinOccurs>" + group.getMinOccurs() + "</MinOccurs>"); 
		buf.append("<MaxOccurs>" + group.getMaxOccurs() + "</MaxOccurs>"); 
		buf.append("<Sequence>" + group.getSeq() + "</Sequence>"); 

		Vector slist = group.getSegList();
		for(int i=0; i<slist.size(); i++){
			Object obj = slist.get(i);
			if(obj instanceof Segment)
				populateSegment((Segment)obj, buf);
			else if(obj instanceof Group)
				populateGroup((Group)obj, buf);
			else if(obj instanceof Choice)
				populateChoice((Choice)obj, buf);
		}
		buf.append("</Group>");
	}

	/**
	 * Writes one segment reference. The name goes in CDATA; the other values are written as they
	 * are.
	 */
	private void populateSegment(Segment seg, StringBuffer buf){
		buf.append("<Segment>");
		buf.append("<ID>" + seg.getID() + "</ID>");
		buf.append("<Name><![CDATA[" + seg.getName() + "]]></Name>");
		buf.append("<MinOccurs>" + seg.getMinOccurs() + "</MinOccurs>");
		buf.append("<MaxOccurs>" + seg.getMaxOccurs() + "</MaxOccurs>");
		buf.append("<Sequence>" + seg.getSeq() + "</Sequence>");
		buf.append("</Segment>");
	}

	/**
	*
	* Create new document schema
	*/
	public void newSchema(){
		if(isnewmsg){
       	 	if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.schema"), Tools.getResString("menu.file.savedoc"), JOptionPane.YES_NO_OPTION)){
        		// save schema file
        		if(isdsdcontrol)
	        		saveDocSchema(""); //force to save as
	    		else
	        		saveDocSchema(true); //force to save as	
        	}
			// Once the user has been asked about a new document, the change prompt below is not
			// shown again, whatever the answer.
			ismsgchanged = false;
        }
		if(ismsgchanged){
	        if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.changes"), Tools.getResString("msg.save.changes"), JOptionPane.YES_NO_OPTION)){
				// save schema file
        		if(isdsdcontrol)
	        		saveDocSchema(dsgDocPath); //save in current file
	    		else
	        		saveDocSchema(false); //save in current file
        	}
        }

		isnewmsg = true;
		ismsgchanged = false;
		// A fresh HL7Doc with current creation and modified times replaces the old parser; the
		// tree and grid are rebuilt from it.
		msgParser = new HL7Parser(new HL7Doc());
		SchemaProp schemaprop = msgParser.getSchemaProp();
		schemaprop.setLastModified(Tools.getCurTime());
		schemaprop.setCreationDate(Tools.getCurTime());
		// remove old schema record
		if(!isdsdcontrol){
	    	if(dsgDocPath.length()>0)	
				DJSchemaDesigner.openobjmap.remove(dsgDocPath);
			else		
				DJSchemaDesigner.opennewvec.remove(this);
		}
		else{
	    	if(dsgDocPath.length()>0)	
				DsdLauncher.openobjmap.remove(dsgDocPath);
			else		
				DsdLauncher.opennewvec.remove(this);
		}

		// build tree and display document properties
		msgTree.reBuildTree(msgParser.getDoc());
		selectedMsgNode = msgTree.getRootNode();
		msgTree.getTreeModel().reload();
		msgGrid.clear();
		msgGrid.updateTable(msgParser.getDocProps());
		dsgDocPath = "";
		setTitle(Tools.getResString("frame.title.untitled.HL7"));

		// add new record
		if(!isdsdcontrol)
			DJSchemaDesigner.opennewvec.add(this);
		else
			DsdLauncher.opennewvec.add(this);		
	}

	/**
	* Open a document schema 
	*
	*/
	private void openSchema(){
		if(isnewmsg){
       	 	if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.schema"), Tools.getResString("menu.file.savedoc"), JOptionPane.YES_NO_OPTION)){
        		// save schema file
        		if(isdsdcontrol)
	        		saveDocSchema(""); //force to save as
	    		else
	        		saveDocSchema(true); //force to save as	
        	}
			ismsgchanged = false;
        }
		if(ismsgchanged){
	        if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.changes"), Tools.getResString("msg.save.changes"), JOptionPane.YES_NO_OPTION)){
				// save schema file
        		if(isdsdcontrol)
	        		saveDocSchema(dsgDocPath); //save in current file
	    		else
	        		saveDocSchema(false); //save in current file
        	}
        }

		isnewmsg = true;
		ismsgchanged = false;
		final JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(Tools.getResString("dlg.title.open.new.hl7.schema"));
		fc.setCurrentDirectory(new File(DesignerSettings.getCurrentDir()));
		fc.setFileFilter(new FileFilter(){
			public boolean accept(File f){
				return (f.getName().toLowerCase().endsWith(".ds.xml") || f.isDirectory());
			}    
			public String getDescription(){
				return Tools.getResString("file.ext.schema");
			}
		});
		int retval = fc.showOpenDialog(this);
	
		if(retval != JFileChooser.APPROVE_OPTION)
			return;		
		String filename = fc.getSelectedFile().toString();
		// A missing file or a file whose schema type is not the HL7 one is rejected before the
		// current document is replaced.
		if(!new File(filename).exists()){
			JOptionPane.showMessageDialog(this, Tools.getResString("msg.file.not.exist"), Tools.getResString("msg.file.not.exist"), JOptionPane.ERROR_MESSAGE);
			return;
		}	
	
		// 8 is the HL7 schema type
		if(new DesignerLogParser(filename).getSchemaType() != 8){
			JOptionPane.showMessageDialog(this, Tools.getResString("msg.not.HL7.file"), Tools.getResString("msg.schema.type.error"), JOptionPane.ERROR_MESSAGE);
			return;
		}	

		DesignerSettings.setCurrentDir(fc.getSelectedFile().getParentFile().getPath());
		DesignerSettings.saveSettings();

		// The old parser is dropped and a collection is requested before the new file is parsed.
		msgParser = null;
		Runtime.getRuntime().gc();
		msgParser = new HL7Parser(filename);

		SchemaProp schemaprop = msgParser.getSchemaProp();
		schemaprop.setLastModified(Tools.getCurTime());
		schemaprop.setCreationDate(Tools.getCurTime());
		// remove old schema record
		if(!isdsdcontrol){
	    	if(dsgDocPath.length()>0)	
				DJSchemaDesigner.openobjmap.remove(dsgDocPath);
			else		
				DJSchemaDesigner.opennewvec.remove(this);
		}
		else{
	    	if(dsgDocPath.length()>0)	
				DsdLauncher.openobjmap.remove(dsgDocPath);
			else		
				DsdLauncher.opennewvec.remove(this);
		}	

		// build tree and display document properties
		msgTree.reBuildTree(msgParser.getDoc());
		selectedMsgNode = msgTree.getRootNode();
		msgTree.getTreeModel().reload();
		msgGrid.clear();
		msgGrid.updateTable(msgParser.getDocProps());
		dsgDocPath = "";
		setTitle(Tools.getResString("frame.title.untitled.HL7"));

		// add new record
		if(!isdsdcontrol)
			DJSchemaDesigner.opennewvec.add(this);
		else
			DsdLauncher.opennewvec.add(this);		
	}


	/**
	* Process reload
	*
	*/
	public void processReload(){
		if(maintabbed.getSelectedIndex() == 0){
			reloadMsgFldGrid();
			msgTree.getTree().requestFocusInWindow();
		}
		else if(maintabbed.getSelectedIndex() == 1){
			// if locked and the file on disk is newer, reload it
			if(islockseglib && (new File(DesignerSettings.getHL7SegLib())).lastModified() > segParser.getlastModified())
				segParser = new SegParser(DesignerSettings.getHL7SegLib());	
			// Segment library field references are re-checked against the current field library
			// before the tree is redrawn.
			segParser.checkFldDefinition(fldParser.getFldlib());
			segLibTree.reloadTree(segParser, DesignerSettings.getHL7SegLib(), selectedSegNode); 
			segLibGrid.clear();
			segLibGrid.updateTable(segParser.getNodeValues(selectedSegNode.getUserObject()));
			segLibTree.getTree().requestFocusInWindow();
		}
		else if(maintabbed.getSelectedIndex() == 2){
			if(islockfldlib && (new File(DesignerSettings.getHL7FldLib())).lastModified() > fldParser.getlastModified())
				fldParser = new FieldParser(DesignerSettings.getHL7FldLib());	
			fldLibTree.reloadTree(fldParser, DesignerSettings.getHL7FldLib(), selectedFldNode); 
			fldLibGrid.clear();
			fldLibGrid.updateTable(fldParser.getNodeValues(selectedFldNode.getUserObject()));
			fldLibTree.getTree().requestFocusInWindow();
		}
		else if(maintabbed.getSelectedIndex() == 3){
			if(islockcodelib && (new File(DesignerSettings.getHL7CodeLib())).lastModified() > codeParser.getlastModified())
				codeParser = new CodeParser(DesignerSettings.getHL7CodeLib());	
			codeLibTree.reloadTree(codeParser, DesignerSettings.getHL7CodeLib(), selectedCodeNode); 
			codeLibGrid.clear();
			codeLibGrid.updateTable(codeParser.getNodeValues(selectedCodeNode.getUserObject()));
			codeLibTree.getTree().requestFocusInWindow();
		}
	}


	/**
	* Ask to save pending changes, then close the window
	*/
	public void closeWindow(){
        	if(isnewmsg){
        	 if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.doc.schema"), Tools.getResString("menu.file.savedoc"), JOptionPane.YES_NO_OPTION)){
        		// save schema file
        		if (isdsdcontrol ? !saveDocSchema(dsgDocPath) : !saveDocSchema(true))
        			return;
        	    }
			// After the new-document prompt, the change prompt is skipped.
			ismsgchanged = false;
        	}
        		
		if(ismsgchanged){
	        if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.changes"), Tools.getResString("msg.save.changes"), JOptionPane.YES_NO_OPTION)){
				// save schema file
        		if (isdsdcontrol ? !saveDocSchema(dsgDocPath) : !saveDocSchema(false))
        			return;
        	}
        }

		// Library saves are in place. A Yes clears the shared flag, so other windows do not ask
		// again.
		if(issegchanged){
	        if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.seglib.changes"), Tools.getResString("msg.save.changes"), JOptionPane.YES_NO_OPTION)){
				saveSegLib(false); //save seg in current file
				issegchanged = false;
        	}
        }

		if(isfldchanged){
	        if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.fldlib.changes"), Tools.getResString("msg.save.changes"), JOptionPane.YES_NO_OPTION)){
				saveFldLib(false); //save fld in current file
				isfldchanged = false;
        	}
        }

		if(iscodechanged){
	        if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.codelib.changes"), Tools.getResString("msg.save.changes"), JOptionPane.YES_NO_OPTION)){
				saveCodeTable(false); //save code in current file
				iscodechanged = false;
        	}
        }

		if(!isdsdcontrol){	
	    	if(dsgDocPath.length()>0)	
				DJSchemaDesigner.openobjmap.remove(dsgDocPath);
			else		
				DJSchemaDesigner.opennewvec.remove(this);
		}
		else{
	    	if(dsgDocPath.length()>0)	
				DsdLauncher.openobjmap.remove(dsgDocPath);
			else		
				DsdLauncher.opennewvec.remove(this);
			DsdControl.designClosed(this);
		}

		// the last editor removes the lock files it owns
		instance_count--;
		// Flags of libraries found locked belong to another holder and are left in place.
		if(instance_count == 0){
			if(!islockseglib)	
				new File(DesignerSettings.getHL7SegLib() + ".flag").delete();
			if(!islockfldlib)	
				new File(DesignerSettings.getHL7FldLib() + ".flag").delete();
			if(!islockcodelib)	
				new File(DesignerSettings.getHL7CodeLib() + ".flag").delete();
		}	
		dispose();
		Runtime.getRuntime().gc();
	}

	/**
	*
	* Save field library
	*
	*/
	private void saveFldLib(boolean as){
		if(as){
			String strfldLib = DesignerSettings.getHL7FldLib();
			FileInputDlg dlg = new FileInputDlg(this, Tools.getResString("menu.file.saveas.fldlib"), strfldLib, Tools.getResString("enter.fldlib.file"), ".dfl.xml", Tools.getResString("file.ext.fldlib"));
			dlg.addComponentListener(new ComponentAdapter(){
				public void componentResized(ComponentEvent e){
					Dimension sz = dlg.getSize();
					dlg.setSize((int)sz.getWidth(), FileInputDlg.getIniHeight());
				}
			});
			dlg.setVisible(true);
			if(!FileInputDlg.isOK)
				return;
			strfldLib = dlg.getFileName();
			// A save-as onto the same, unlocked file needs no lock change and just saves in place.
			if(islockfldlib || !strfldLib.equals(DesignerSettings.getHL7FldLib())){
				if(new File(strfldLib + ".flag").exists()){
					JOptionPane.showMessageDialog(null, strfldLib + Tools.getResString("msg.cannot.save.file.locked"), Tools.getResString("msg.file.locked"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				if(!islockfldlib)
					new File(DesignerSettings.getHL7FldLib() + ".flag").delete();
				if(!strfldLib.endsWith("dfl.xml"))
					strfldLib += ".dfl.xml";
				DesignerSettings.setHL7FldLib(strfldLib);
				DesignerSettings.saveSettings();

				// create lock file
				try{
					File newflagfile = new File(strfldLib + ".flag");
					newflagfile.createNewFile();	
					newflagfile.deleteOnExit();
				}
				catch(IOException e){
				}	
				islockfldlib = false;
				savefld.setEnabled(true);
				maintabbed.setForegroundAt(2, Color.BLACK);
			}
		}
		fldParser.saveFldLib(DesignerSettings.getHL7FldLib(), as);
		isfldchanged = false;
	}




	/**
	 * Save segment lib
	 */
	private void saveSegLib(boolean as) {
		if (true == as) {
			String strsegLib = DesignerSettings.getHL7SegLib();
			final FileInputDlg dlg = new FileInputDlg(this, Tools.getResString("menu.file.saveas.seglib"), strsegLib, 
				Tools.getResString("enter.seglib.file"), ".dsl.xml", Tools.getResString("file.ext.seglib"));
			dlg.addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					Dimension sz = dlg.getSize();
					dlg.setSize((int)sz.getWidth(), FileInputDlg.getIniHeight());
				}
			});
			dlg.setVisible(true);
			if (false == FileInputDlg.isOK)
				return;
			strsegLib = dlg.getFileName();
			if (true == islockseglib ||!strsegLib.equals(DesignerSettings.getHL7SegLib())) {
				if (new File(strsegLib + ".flag").exists()) {
					JOptionPane.showMessageDialog(null, strsegLib + Tools.getResString("msg.cannot.save.file.locked"), Tools.getResString("msg.file.locked"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				if (true != islockseglib) {
					new File(DesignerSettings.getHL7SegLib() + ".flag").delete();
				}
				
				if (false == strsegLib.endsWith("dsl.xml")) {
					strsegLib = strsegLib + ".dsl.xml";
				}
				
				DesignerSettings.setHL7SegLib(strsegLib);
				DesignerSettings.saveSettings();
				
				try {
					File newflagfile = new File(strsegLib + ".flag");
					newflagfile.createNewFile();
					newflagfile.deleteOnExit();
				} catch (IOException e) {
				}
				islockseglib = false;
				saveseg.setEnabled(true);
				maintabbed.setForegroundAt(1, Color.BLACK);
			}
		}
		
		
		segParser.saveSegLib(DesignerSettings.getHL7SegLib(), false);
		issegchanged = false;
	}


	/**
	 * Save code table
	 */
	private void saveCodeTable(boolean as) {
		if (true == as) {
			String strcodeLib = DesignerSettings.getHL7CodeLib();
			final FileInputDlg dlg = new FileInputDlg(this, Tools.getResString("menu.file.saveas.codevalue"), strcodeLib, 
				Tools.getResString("enter.codevaluelib.file"), ".dcl.xml", Tools.getResString("file.ext.codevaluelib"));
			dlg.addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					Dimension sz = dlg.getSize();
					dlg.setSize((int)sz.getWidth(), FileInputDlg.getIniHeight());
				}
			});
			dlg.setVisible(true);
			if (false == FileInputDlg.isOK)
				return;
			strcodeLib = dlg.getFileName();
			if (true == islockcodelib || !strcodeLib.equals(DesignerSettings.getHL7CodeLib())) {
				if (new File(strcodeLib + ".flag").exists()) {
					JOptionPane.showMessageDialog(null, strcodeLib + Tools.getResString("msg.cannot.save.file.locked"), Tools.getResString("msg.file.locked"), JOptionPane.ERROR_MESSAGE);
					return;
				
				}
				if (true != islockcodelib) {
					new File(DesignerSettings.getHL7CodeLib() + ".flag").delete();
				}
				
				if (false == strcodeLib.endsWith("dcl.xml")) {
					strcodeLib = strcodeLib + ".dcl.xml";
				}
				DesignerSettings.setHL7CodeLib(strcodeLib);
				
				DesignerSettings.saveSettings();
				
				try {
					File newflagfile = new File(strcodeLib + ".flag");
					newflagfile.createNewFile();
					newflagfile.deleteOnExit();
				} catch (IOException e) {
				}
				
				islockcodelib = false;
				savecode.setEnabled(true);
				maintabbed.setForegroundAt(3, Color.BLACK);
			}
		}
		codeParser.saveCodeLib(DesignerSettings.getHL7CodeLib(), false);
		iscodechanged = false;
	}

	/**
	 * Change code table
	 */
	private void changeCodeTable() {
		
		if (true == iscodechanged) {
			// Answering No drops the pending changes when the new lib loads.
			if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.codelib.changes"), Tools.getResString("msg.save.changes"), JOptionPane.YES_NO_OPTION)) {
				saveCodeTable(false);
			}
		}
		String strcodeLib = DesignerSettings.getHL7CodeLib();
		final FileInputDlg dlg = new FileInputDlg(this, Tools.getResString("menu.file.select.codevalue"), strcodeLib, 
			Tools.getResString("enter.codevaluelib.file"), ".dcl.xml", Tools.getResString("file.ext.codevaluelib"));
		dlg.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension sz = dlg.getSize();
				dlg.setSize((int)sz.getWidth(), FileInputDlg.getIniHeight());
			}
		});
		dlg.setVisible(true);
		if (false == FileInputDlg.isOK)
			return;
		strcodeLib = dlg.getFileName();
		if (!new File(strcodeLib).exists()) {
			JOptionPane.showMessageDialog(null, Tools.getResString("msg.open.invalid.lib.file"), Tools.getResString("msg.open.invalid.file"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (strcodeLib.equals(DesignerSettings.getHL7CodeLib())) {
			return;
		}
		
		
		
		if (true != islockcodelib) {
			new File(DesignerSettings.getHL7CodeLib() + ".flag").delete();
		}
		
		
		try {
			File flagFile = new File(strcodeLib + ".flag");
			// createNewFile returns false when the flag already exists, so another holder keeps
			// the lock and this library opens read-only.
			if (true == flagFile.createNewFile()) {	// user becomes the lock
				islockcodelib = false;
				flagFile.deleteOnExit();
			} else {	//the file is locked
				islockcodelib = true;
			}
		} catch (IOException e) {
		}
		
		if (true == islockcodelib) {
			savecode.setEnabled(false);
			maintabbed.setForegroundAt(3, Color.RED);
		} else {
			savecode.setEnabled(true);
			maintabbed.setForegroundAt(3, Color.BLACK);
		}
		DesignerSettings.setHL7CodeLib(strcodeLib);
		DesignerSettings.saveSettings();

		File file = new File(strcodeLib);
		
		try {
			if (file.exists()) {
				codeParser = new CodeParser(strcodeLib);
			} else {
				codeParser = null;
			}

		}
		catch (OutOfMemoryError e) {
			Object arguments[] = { e.getMessage() };
			String result = MessageFormat.format(Tools.getResString("msg.error.in"), arguments);
			JOptionPane.showMessageDialog(this, result, "OutOfMemoryError in changeCodeTable", JOptionPane.ERROR_MESSAGE);
			setVisible(false);
			dispose();
		}
		
		codeLibTree.reBuildTree(codeParser, strcodeLib);
		codeLibTree.getTree().setSelectionRow(0);
		codeLibTree.getTree().expandRow(0);
		// Unsaved changes that the user declined to save are dropped here, since the tree now
		// shows the new file.
		iscodechanged = false;
	}

	/**
	 * Change seg lib
	 */
	private void changeSegLib() {
		if (true == issegchanged) {
			if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.seglib.changes"), Tools.getResString("msg.save.changes"), JOptionPane.YES_NO_OPTION)) {
				saveSegLib(false);
			}
		}
		String strsegLib = DesignerSettings.getHL7SegLib();
		final FileInputDlg dlg = new FileInputDlg(this, Tools.getResString("menu.file.select.seglib"), strsegLib, 
			Tools.getResString("enter.seglib.file"), ".dsl.xml", Tools.getResString("file.ext.seglib"));
		dlg.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension sz = dlg.getSize();
				dlg.setSize((int)sz.getWidth(), FileInputDlg.getIniHeight());
			}
		});
		dlg.setVisible(true);
		if (false == FileInputDlg.isOK)
			return;
		strsegLib = dlg.getFileName();
		if (!new File(strsegLib).exists()) {
			JOptionPane.showMessageDialog(null, Tools.getResString("msg.open.invalid.lib.file"), Tools.getResString("msg.open.invalid.file"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (strsegLib.equals(DesignerSettings.getHL7SegLib())) {
			return;
		}
		
		
		if (true != islockseglib) {
			new File(DesignerSettings.getHL7SegLib() + ".flag").delete();
		}

			try {
				File flagFile = new File(strsegLib + ".flag");
				if (true == flagFile.createNewFile()) {	// user becomes the lock
					islockseglib = false;
					flagFile.deleteOnExit();
				} else {	//the file is locked
					islockseglib = true;
				}
			} catch (IOException e) {
			}
		
		if (true == islockseglib) {
			saveseg.setEnabled(false);
			maintabbed.setForegroundAt(1, Color.RED);
		} else {
			saveseg.setEnabled(true);
			maintabbed.setForegroundAt(1, Color.BLACK);
		}
		
		DesignerSettings.setHL7SegLib(strsegLib);
		DesignerSettings.saveSettings();
		File file = new File(strsegLib);
		try {
			if (file.exists()) {
				segParser = new SegParser(strsegLib);
			}
		}
		catch (OutOfMemoryError e) {
			Object arguments[] = { e.getMessage() };
			String result = MessageFormat.format(Tools.getResString("msg.error.in"), arguments);
			JOptionPane.showMessageDialog(this, result, "OutOfMemoryError in changeSegLib", JOptionPane.ERROR_MESSAGE);
			setVisible(false);
			dispose();
		}
		segLibTree.reBuildTree(segParser, strsegLib);
		segLibTree.getTree().setSelectionRow(0);
		segLibTree.getTree().expandRow(0);
		issegchanged = false;
	}

	/**
	 * Change field lib
	 */
	private void changeFldLib() {
		if (true == isfldchanged) {
			if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.fldlib.changes"), Tools.getResString("msg.save.changes"), JOptionPane.YES_NO_OPTION)) {
				saveFldLib(false);
				isfldchanged = false;
			}
		}

		String strfldLib = DesignerSettings.getHL7FldLib();
		final FileInputDlg dlg = new FileInputDlg(this, Tools.getResString("menu.file.select.fldlib"), strfldLib, 
			Tools.getResString("enter.fldlib.file"), ".dfl.xml", Tools.getResString("file.ext.fldlib"));
		dlg.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension sz = dlg.getSize();
				dlg.setSize((int)sz.getWidth(), FileInputDlg.getIniHeight());
			}
		});
		dlg.setVisible(true);
		if (false == FileInputDlg.isOK)
			return;
		strfldLib = dlg.getFileName();
		if (!new File(strfldLib).exists()) {
			JOptionPane.showMessageDialog(null, Tools.getResString("msg.open.invalid.lib.file"), Tools.getResString("msg.open.invalid.file"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (strfldLib.equals(DesignerSettings.getHL7FldLib())) {
			return;
		}
		
		
		if (true != islockfldlib) {
			new File(DesignerSettings.getHL7FldLib() + ".flag").delete();
		}
		
		try {
			File flagFile = new File(strfldLib + ".flag");
			if (true == flagFile.createNewFile()) {	// user becomes the lock
				islockfldlib = false;
				flagFile.deleteOnExit();
			} else {	//the file is locked
				islockfldlib = true;
			}
		} catch (IOException e) {
		}
		
		if (true == islockfldlib) {
			savefld.setEnabled(false);
			maintabbed.setForegroundAt(2, Color.RED);
		} else {
			savefld.setEnabled(true);
			maintabbed.setForegroundAt(2, Color.BLACK);
		}
		
		DesignerSettings.setHL7FldLib(strfldLib);
		DesignerSettings.saveSettings();
		File file = new File(strfldLib);
		try {
			if (file.exists()) {
				fldParser = new FieldParser(strfldLib);
			} else {
				fldParser = null;
			}

		}
		catch (OutOfMemoryError e) {
			Object arguments[] = { e.getMessage() };
			String result = MessageFormat.format(Tools.getResString("msg.error.in"), arguments);
			JOptionPane.showMessageDialog(this, result, "OutOfMemoryError in changeFldLib", JOptionPane.ERROR_MESSAGE);
			setVisible(false);
			dispose();
		}
		fldLibTree.reBuildTree(fldParser, strfldLib);
		fldLibTree.getTree().setSelectionRow(0);
		fldLibTree.getTree().expandRow(0);
		isfldchanged = false;
	}

	/**
	 * Returns true when any character of input appears in the set "~!@#$%^&*()-+". Example: "A-1"
	 * is rejected because of '-', "ADT_A01" passes because '_' is not in the set, and an empty
	 * input returns false.
	 */
	public boolean isSpecialChar(String input) {
		char ch;
		String spechar = "~!@#$%^&*()-+";
		for (int i = 0; i < input.length(); i++) {
			ch = input.charAt(i);
			if (spechar.lastIndexOf(ch) >= 0) {
				return true;
			}
		}
		return false;
	}
}
