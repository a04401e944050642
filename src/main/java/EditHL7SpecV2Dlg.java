import common.DJGrid;
import common.DeleteNode;
import common.DesignerSettings;
import common.EditorCommon;
import common.SchemaProp;
import common.Tools;
import hl7v2.CodeLibTree;
import hl7v2.CodeParser;
import hl7v2.Comp;
import hl7v2.Field;
import hl7v2.Field2;
import hl7v2.FieldParser;
import hl7v2.FldLibTree;
import hl7v2.HL7Parser;
import hl7v2.HL7Tree;
import hl7v2.SegLibTree;
import hl7v2.SegParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class EditHL7SpecV2Dlg extends JFrame implements EditorCommon {

	private JMenuBar menuBar;
	private JTabbedPane maintabbed;
	private JTabbedPane tabbed2;
	private HL7Tree msgTree;
	private DJGrid msgGrid;
	private HL7Parser msgParser;
	private DJGrid segLibGrid;
	private DJGrid fldLibGrid;
	private DJGrid codeLibGrid;
	private SegLibTree segLibTree;
	private FldLibTree fldLibTree;
	private CodeLibTree codeLibTree;
	private DefaultMutableTreeNode selectedMsgNode;
	private DefaultMutableTreeNode selectedSegNode;
	private DefaultMutableTreeNode selectedFldNode;
	private DefaultMutableTreeNode selectedCodeNode;
	private DJGrid segfldsGrid;
	private Object copynode;
	private Vector dellist;
	
	private static DeleteNode delsegnode; 
	private static DeleteNode delfldnode; 
	private static DeleteNode delcodenode;

	private boolean isUndo = true;
	private static boolean isCodeUndo = true;
	private static boolean isSegUndo = true;
	private static boolean isFldUndo = true;

	private String dsgDocPath = "";
	private String olddsgDocPath = "";
	private boolean isnewmsg = false;
	private boolean ismsgchanged = false;

	private boolean isdsdcontrol;
	private String[] colNames;
	private static CodeParser codeParser;
	private static SegParser segParser;
	private static FieldParser fldParser;

	private static boolean issegchanged = false;
	private static boolean isfldchanged = false;
	private static boolean iscodechanged = false;
	private static boolean islockseglib = false;
	private static boolean islockfldlib = false;
	private static boolean islockcodelib = false;
	private JMenuItem saveseg;
	private JMenuItem savefld;
	private JMenuItem savecode;

	/**
	 * The leading empty entry allows a blank optionality.
	 */
	static final String optNames[] = { "", "O", "R", "C", "X", "B" };
	static final String tableTypes[] = { "HL7", "User" };
	static final String yesNo[] = { "Y", "N" };
	static final String[] fldNames = {"ITEM", "NAME", 
			                          "DT", "SEQ", 
			                          "OPT", "LEN", "REPEAT"};

	static final String[] verNames = { "2.1", "2.2", "2.3", "2.3.1", "2.4", "2.5" };
	private static final String[] propNames = { Tools.getResString("col.title.name"),
		                                 Tools.getResString("col.title.value") };

	static final int COL_PROP_NAME = 0;
	static final int COL_PROP_VALUE = 1;

	static int instance_count = 0;

	public EditHL7SpecV2Dlg(String title, String schemafile, HL7Parser doc, boolean isdsdcontrol,
			String[] colNames) {
		super(title + " - " + schemafile + " (HL7)");

		// Static library state is set up only when no other editor window exists yet, so a second
		// window reuses the libraries already loaded and any unsaved library edits.
		if (instance_count == 0)
			iniStaticVariables();
		instance_count++; 

		if (schemafile.length() == 0)
			setTitle(Tools.getResString("frame.title.untitled.HL7"));
		
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/hl7.gif")));

		dsgDocPath = schemafile;
		olddsgDocPath = schemafile;

		this.isdsdcontrol = isdsdcontrol;
		this.colNames = colNames;
		dellist = new Vector();

		// A non-empty path loads the message from that file. An empty path edits the passed
		// document as a new, untitled message, and only then is a creation date stamped.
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

		maintabbed = createmaintabbed();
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
	 * Runs only for the first open editor window, because the library parsers, undo holders,
	 * change flags and lock flags are static and shared by every window. Each library gets a lock
	 * file named after it plus ".flag". createNewFile is atomic and returns false if the file
	 * already exists, so only the first holder sees true, deletes the file on exit and may edit.
	 * Anyone who finds the file already there opens that library read-only. If an IOException is
	 * thrown, the lock flags keep their current values.
	 */
	private static void iniStaticVariables() {
		try {
			File flagFile = new File(DesignerSettings.getHL7SegLib()+".flag");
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
		codeParser = new CodeParser(DesignerSettings.getHL7CodeLib());
		segParser = new SegParser(DesignerSettings.getHL7SegLib());
		fldParser = new FieldParser(DesignerSettings.getHL7FldLib());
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

	private JTabbedPane createmaintabbed() {

		maintabbed = new JTabbedPane();

		/* message tree panel */
		msgTree = createMsgTree();

		/* message grid panel */
		msgGrid = createMsgGrid();

		JTabbedPane tabbed = (JTabbedPane) new JTabbedPane();
		tabbed.addTab(Tools.getResString("col.title.properties"), msgGrid);

		segfldsGrid = createMsgFldGrid();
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
		// Tab indexes 1, 2 and 3 follow the order the tabs are added: segment, field and code
		// library. Red marks a library opened read-only. Reordering the tabs would break these
		// indexes and the setSelectedIndex(2) jumps in the segment tree.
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
		if (islockcodelib)
			maintabbed.setForegroundAt(3, Color.RED);
		else
			maintabbed.setForegroundAt(3, Color.BLACK);

		return maintabbed;
	}

	private CodeLibTree createCodeLibTree() {
		/* create code library tree */
		CodeLibTree tree = new CodeLibTree(DesignerSettings.getHL7CodeLib());
		TreeSelectionModel select = new DefaultTreeSelectionModel();
		select.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.getTree().setSelectionModel(select);
		selectedCodeNode = tree.getRootNode();
		tree.populateTree(codeParser);

		// Row 0 is selected before the selection listener is added, so this first selection does
		// not fill the grid.
		tree.getTree().setSelectionRow(0);
		tree.getTree().expandRow(0);

		tree.getTree().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				selectedCodeNode = (DefaultMutableTreeNode) (e.getPath()
						.getLastPathComponent());

				// removeEditor ends any edit still open so its value cannot land in the newly
				// selected node. The per-row editors are then rebuilt for the new node's type.
				// Only column 1 and later become editable, and never when the library is locked or
				// the node's user object is a String.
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

		tree.getTree().addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// META_MASK is set on right-button mouse events, so this opens the context menu on
				// right-click.
				if ((e.getModifiers() & java.awt.Event.META_MASK) != 0)
					showCodePopupMenu(e);
			}
		});

		tree.getTree().addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Delete does nothing while the library is locked.
				if (!islockcodelib && e.getKeyCode() == KeyEvent.VK_DELETE) {
					deleteCodeNode();

				}
			}
		});

		return tree;
	}

	private FldLibTree createFldLibTree() {
		/* create field library tree */
		FldLibTree tree = new FldLibTree(DesignerSettings.getHL7FldLib());

		tree.populateTree(fldParser);

		TreeSelectionModel select = new DefaultTreeSelectionModel();
		select.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.getTree().setSelectionModel(select);
		selectedFldNode = tree.getRootNode();

		// Row 0 is selected before the selection listener is added, so this first selection does
		// not fill the grid.
		tree.getTree().setSelectionRow(0);
		tree.getTree().expandRow(0);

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

				// The row numbers passed to addEditorForRow assume the row order returned by
				// getNodeValues for each type. For Field2, row 2 picks a code table. For Comp, row
				// 3 picks an optionality and row 4 a code table. The boxes are editable, so values
				// outside the lists are still accepted.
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

			public void mouseClicked(MouseEvent e) {
				Object node = selectedFldNode.getUserObject();

				// Double-clicking a component jumps to its data type's node. No jump happens when
				// getDTNode finds none.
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

	private SegLibTree createSegLibTree() {
		/* create segment library tree */
		SegLibTree tree = new SegLibTree(DesignerSettings.getHL7SegLib());
		tree.populateTree(segParser);
		selectedSegNode = tree.getRootNode();

		TreeSelectionModel select = new DefaultTreeSelectionModel();
		select.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.getTree().setSelectionModel(select);

		// Row 0 is selected before the selection listener is added, so this first selection does
		// not fill the grid.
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

				// For Field, row 4 is optionality, row 2 the data type, row 0 the field id and row
				// 6 yes/no. The data type and optionality boxes are not editable, so only listed
				// values can be chosen. The field id and yes/no boxes accept free text.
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

			public void mouseClicked(MouseEvent e) {
				Object node = selectedSegNode.getUserObject();

				if (e.getClickCount() == 2 && (node instanceof Field)) {
					
					String fldid = ((Field)node).getID();

					// A field id the field library does not know yet: a locked library only gets a
					// message. Otherwise, after the user confirms, an empty Field2 with that id is
					// added to the parser and the tree, selected on the field tab, and the field
					// library is marked changed.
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
							
							// Switch to the field library tab before selecting there, so the
							// selected row is visible.
							maintabbed.setSelectedIndex(2);
							Field2 fld2 = new Field2();
							fld2.setID(fldid);
							fldParser.addNode("Fields", null, fld2);

							DefaultMutableTreeNode child = new DefaultMutableTreeNode(fld2);
							int index = fldParser.getFldIndex(fldParser.getFldKeys(), node.toString());
							fldLibTree.getTreeModel().insertNodeInto(child,
									fldLibTree.getFldsNode(), index);
							selectedFldNode = child;
							fldLibTree.getTree().setSelectionPath(
									new TreePath(selectedFldNode.getPath()));
							fldLibTree.getTree().scrollPathToVisible(
									new TreePath(selectedFldNode.getPath()));

							isfldchanged = true;
						}

					} else {
						// The id is known, so show its existing node on the field library tab.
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

		tree.getTree().addKeyListener(new KeyAdapter() {
			// Keeps the selected node in view after keyboard navigation.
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

}
