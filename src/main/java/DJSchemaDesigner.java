/*
 * Builds and runs the main window of a schema designer: a repository tree on the left, a table of
 * schema documents on the right, and menus, a toolbar and popup menus that share the same Action
 * objects. At startup the constructor checks the license, makes sure the workspace folder exists
 * and reads Repositories.xml, then builds the tree and the grid. Selecting a tree node reloads the
 * grid from that node's collection. Opening or creating a schema picks an editor dialog by a
 * numeric schema type or by a document type name, and records it in openobjmap (keyed by
 * repository path) or in opennewvec (new schemas). Closing saves window geometry, column widths
 * and the divider position, closes every recorded editor and ends the JVM.
 */
import claimform.ClaimDoc;
import claimform.ClaimParser;

import com.datajunction.repository.ICollection;
import com.datajunction.repository.RepositoryException;
import com.datajunction.repository.RepositoryManager;

import common.DJGrid;
import common.DesignerSettings;
import common.EditorCommon;
import common.FileInputDlg;
import common.License;
import common.OpenFilesDlg;
import common.Tools;

import edi.EdiParser;
import edi.GxmlDoc;

import fix.fixml.FIXMLMessage;
import fix.fixml.FIXMLParser;
import fix.flatfile.FIXDoc;
import fix.flatfile.FIXFlatParser;

import hl7.HL7Parser;

import hl7v2.HL7Doc;
import hl7v2.SchemaLibrary;

import idoc.IDocXSchemaParser;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import swift.SwiftDoc;
import swift.SwiftParser;

import renvidor.RenvidorDoc;
import renvidor.RenvidorParser;

import xmldb.CollectionNode;
import xmldb.NewCollectionDlg;
import xmldb.RepositoryNode;
import xmldb.RepositoryTree;
import xmldb.RepositoryXmlParser;
import xmldb.SaveDocumentDlg;
import xmldb.SelectRepositoryDlg;

/**
 * Much of the window's state is public static, so it can be reached without a reference to the
 * frame; methods below read and replace selectedNode, mainTree, mainGrid, mainParser and
 * repositoryparser as the user moves around.
 */
public class DJSchemaDesigner extends JFrame {
	// Custom data
	private JToolBar toolBar;
	/**
	 * Built by buildMenus and installed as this frame's menu bar; it holds only the File and Help
	 * menus.
	 */
	private JMenuBar menuBar;
	/**
	 * Holds the tree on the left and the grid on the right; its divider location is restored from
	 * DesignerSettings in loadRepository and written back in closeWindow.
	 */
	private JSplitPane splitPane;
	/**
	 * Each action is created once in createActions and added to menus, the toolbar and the popups,
	 * so one Action object drives every control that shows it; these fields are still null until
	 * createActions runs, which is why the constructor calls it before loadRepository builds menus
	 * and toolbar.
	 */
	private Action newSchemaAction, openSchemaDlgAction, openSchemaAction,
			deleteSchemaAction, workSpaceManagerAction, changeWorkSpaceAction,
			exitAction, newCollectionAction, delCollectionAction,
			browserAction, helpAction, aboutAction;
	/**
	 * Created on the first right-click over the grid in showLogPopupMenu and reused for every
	 * later right-click.
	 */
	private JPopupMenu logPopup;

	// CELL TRANSFERABLE OPTIONS
	// Determine whether the action to be taken is
	// a "move" or a "copy"
	private static final int SCHEMA_COPY = 0;
	private static final int SCHEMA_MOVE = 1;
	private static int dndAction = SCHEMA_COPY;

	/**
	 * Header texts, read from resource strings once when the class loads; their order must match
	 * the COL_ indexes and the ten width settings WD0 to WD9 that createGrid restores and
	 * closeWindow saves by the same index. The array is also handed to DesignerLogParser.getData
	 * and to every editor dialog.
	 */
	private static final String[] colLogNames = { Tools.getResString("col.title.schemafile"),
			Tools.getResString("col.title.title"), Tools.getResString("col.title.subject"), Tools.getResString("col.title.author"),
			Tools.getResString("col.title.version"), Tools.getResString("col.title.tradingpartner"),
			Tools.getResString("col.title.industrytype"), Tools.getResString("col.title.createdate"),
			Tools.getResString("col.title.lastmodified"), Tools.getResString("col.title.description"), };

	/**
	 * Column Definitions for the JTable
	 */
	static final byte COL_FILE = 0; // Schema File
	/**
	 * Indexes into colLogNames; index 0 (COL_FILE) is the column that openSchema and removeSchema
	 * read, as a literal 0, to get the schema file name of a row.
	 */
	static final byte COL_TITLE = 1;
	static final byte COL_SUBJECT = 2;
	static final byte COL_AUTHOR = 3;
	static final byte COL_VERSION = 4;
	static final byte COL_PARTNER = 5;
	static final byte COL_TYPE = 6;
	static final byte COL_CDATE = 7;
	static final byte COL_LDATE = 8;
	static final byte COL_DESC = 9;

	/**
	 * Tree node whose collection fills the grid; set from row 0 in createTree, by the selection
	 * listener, and again after changeWorkSpace, workSpaceManager and deleteCollection. The popup
	 * menu and the schema and collection commands act on this node, not on the node under the
	 * mouse.
	 */
	public static DefaultMutableTreeNode selectedNode;
	/**
	 * Repository tree shown on the left; rebuilt in place by changeWorkSpace and workSpaceManager
	 * rather than replaced.
	 */
	public static RepositoryTree mainTree;
	/**
	 * Table of schemas for the selected collection; cleared and refilled by setGrid and
	 * deleteCollection.
	 */
	public static DJGrid mainGrid;
	/**
	 * Parser for the collection now shown in the grid; replaced on every reload, and removeSchema
	 * asks it to drop a deleted file so its data stays in step with the table rows.
	 */
	public static DesignerLogParser mainParser;
	/**
	 * Reads and writes Repositories.xml in the current workspace; created in checkDefaultSettings,
	 * so every other method that uses it depends on the constructor having run.
	 */
	public static RepositoryXmlParser repositoryparser;

	/**
	 * Editors opened from existing documents, keyed by the full repository path built in
	 * openSchema; the map is used to raise an editor that is already open, to refuse deleting a
	 * document or collection in use, and to close editors on exit.
	 */
	public static Hashtable openobjmap;
	/**
	 * Editors for new schemas, which have no repository path yet; closeWindow closes each of them
	 * in index order.
	 */
	public static Vector opennewvec;

	/**
	 * Constructor.
	 * 
	 */
	public DJSchemaDesigner(String title) {
		// The title passed in by main already carries the workspace path; changeWorkSpace and
		// newWorkSpace later rewrite it in the same form.
		super(title);
		// Set an icon for the window
		setIconImage(Toolkit.getDefaultToolkit().getImage(
				getClass().getResource("images/edi.gif")));

		// The registries are static, so constructing the frame replaces any earlier map and vector
		// along with the editors they referred to.
		openobjmap = new Hashtable();
		opennewvec = new Vector();

		// executing EDI License file scan method
		if (!License.doLicCheck()) {
			// A failed license check ends the JVM with status 0 before any window is shown or any
			// settings are read.
			System.exit(0);
		}

		// checking ini file
		checkDefaultSettings();
		// Runs after the workspace check so the actions exist before loadRepository adds them to
		// menus, the toolbar and popups; the splash screen is shown between these two steps.
		createActions();

		// executes the EDI Schema Designer splash screen
		// before loading the main program components
		Tools.displaySplashScreen(this);

		// now load the main program components
		loadRepository();

	}

	/*
	 * Method to initialize various Action Listeners for use by
	 * JButtons/JMenuItems etc
	 */
	private void createActions() {
		newSchemaAction = new NewSchemaAction();
		openSchemaAction = new OpenSchemaAction();
		openSchemaDlgAction = new OpenSchemaDlgAction();
		deleteSchemaAction = new DeleteSchemaAction();
		workSpaceManagerAction = new WorkSpaceManagerAction();
		changeWorkSpaceAction = new ChangeWorkSpaceAction();
		exitAction = new ExitAction();
		newCollectionAction = new NewCollectionAction();
		delCollectionAction = new DelCollectionAction();
		browserAction = new BrowserAction();
		helpAction = new HelpAction();
		aboutAction = new AboutAction();
	}

	/**
	 * Loops until the configured workspace folder exists: each round reports the missing path and
	 * asks for a folder through newWorkSpace, and a cancelled chooser ends the program. Only after
	 * the loop does it create repositoryparser, so the parser is always built for an existing
	 * folder.
	 */
	private void checkDefaultSettings() {
		// need to check if workspace entered by the user exists
		while (!new File(DesignerSettings.getWorkSpace()).exists()) {
			// The single argument fills the placeholder in the message pattern, so the dialog
			// names the folder that was not found.
			Object[] arguments = { DesignerSettings.getWorkSpace() };
			String result = MessageFormat.format(Tools
					.getResString("msg.load.new.workspace"), arguments);
			JOptionPane.showMessageDialog(this, result,
					Tools.getResString("msg.workspace.location.error"), JOptionPane.ERROR_MESSAGE);
			// newWorkSpace returns true even when the chosen folder does not exist and the setting
			// is left unchanged, so in that case the loop simply asks again.
			if (!newWorkSpace()) {
				JOptionPane
						.showMessageDialog(this, Tools.getResString("msg.workspace.error.exit"), Tools
										.getResString("msg.workspace.location.error"),
								JOptionPane.ERROR_MESSAGE);
				System.exit(0);
			}
		}
		// The repository list lives at a fixed name in the workspace root; for example workspace
		// "/ws" with separator "/" gives "/ws/Repositories.xml".
		String filename = DesignerSettings.getWorkSpace() + File.separator
				+ "Repositories.xml";
		// reading the Repositories.xml file
		repositoryparser = new RepositoryXmlParser(filename, DesignerSettings
				.getWorkSpace());
	}

	/**
	 * Order matters here: menus and toolbar need the actions, createTree sets selectedNode before
	 * the grid thread reads it, and mainGrid must exist before that thread starts because setGrid
	 * writes to it.
	 */
	private void loadRepository() {
		buildMenus();
		// The toolbar is built from the same actions as the File menu, so icon and tooltip come
		// from each Action's values.
		toolBar = getToolBar();
		toolBar.setRollover(true);

		// building a new tree
		mainTree = createTree(repositoryparser.getRepositoryEntryList());

		// Building the JTable
		mainGrid = createGrid();

		// Set the data into JTable using a separate Thread
		Thread t = new Thread() {
			public void run() {
				// Reads selectedNode when the thread runs, so it loads the collection of the node
				// selected at that moment, normally row 0 chosen in createTree.
				setGrid(selectedNode);
			}
		};
		// Starting the load on its own thread lets the constructor go on to build the split pane
		// while the grid is filled; the grid and cursor are updated from this thread as well.
		t.start();

		// Leaves a three-pixel margin on the left, right and bottom of the grid and none on top.
		mainGrid.setBorder(BorderFactory.createEmptyBorder(0, 3, 3, 3));

		// define a split pane to show the tree and table
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, mainTree,
				mainGrid);
		// Five-pixel margin around the whole split pane.
		splitPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// Restores the divider position saved by closeWindow on the previous run.
		splitPane.setDividerLocation(DesignerSettings.getDivider());

		// Add all the GUI Objects to the contentPane
		getContentPane().add(toolBar, BorderLayout.NORTH);
		// The split pane takes the rest of the frame below the toolbar, so both grow with the
		// window.
		getContentPane().add(splitPane, BorderLayout.CENTER);

	}

	/*
	 * Method to build the main Repository tree and assign it as the left
	 * component of a split pane with the log window as the right component
	 */
	private RepositoryTree createTree(Vector Entries) {
		// Builds the tree from the repository entries, selects row 0 before populating it, then
		// reads that selection back so selectedNode is set before any grid load runs.
		RepositoryTree tree = new RepositoryTree(Entries);
		// Selecting row 0 before populateTree means the selection listener added below does not
		// fire for this first selection; the grid for it is filled by the thread started in
		// loadRepository.
		tree.getTree().setSelectionRow(0);
		tree.populateTree();
		
		// The selection path comes from the row 0 selection made above; selectedNode must be set
		// before loadRepository starts the grid thread.
		selectedNode = (DefaultMutableTreeNode) tree.getTree()
				.getSelectionPath().getLastPathComponent();

		// Every selection change replaces selectedNode and reloads the grid at once on the event
		// thread.
		tree.getTree().addTreeSelectionListener(new TreeSelectionListener() {
			// Checks for a selection event in the tree
			public void valueChanged(TreeSelectionEvent e) {
				selectedNode = (DefaultMutableTreeNode) e.getPath()
						.getLastPathComponent();
				setGrid(selectedNode);
			}
		});

		tree.getTree().addTreeExpansionListener(new TreeExpansionListener() {
			// Checks for an expansion event in the tree
			public void treeExpanded(TreeExpansionEvent e) {
				// Expanding a node fills in its children; the selected node stays the one the
				// selection listener set. Nodes whose user object is a String are not expanded further.
				DefaultMutableTreeNode expandedNode = (DefaultMutableTreeNode) e.getPath()
						.getLastPathComponent();
				// Only nodes with a non-String user object are passed to expandNodes; String nodes
				// have no collection behind them.
				Object node = expandedNode.getUserObject();
				if (!(node instanceof String)) {
					tree.expandNodes(expandedNode);
				}
			}

			// Collapsing does nothing, so children loaded by expandNodes stay in the tree.
			public void treeCollapsed(TreeExpansionEvent e) {
			}
		});

		// Put up the popup Window if the right mouse button is pressed
		tree.getTree().addMouseListener(new MouseAdapter() {
			// so pop-up menu can work needed...
			public void mousePressed(MouseEvent e) {
				// In old-style modifiers Event.META_MASK uses the same bit as the right mouse
				// button, so this shows the popup on a right-button press; the menu is built for
				// selectedNode, which a press does not change here.
				if ((e.getModifiers() & Event.META_MASK) != 0) {
					showTreePopupMenu(e);
				}
			}
		});
		
		// saving the Repositories.xml file under the workspace
		// folder during the program startup
		repositoryparser.createRepositoryXmlFile();
		// Repositories.xml has already been rewritten once by the time the tree is returned,
		// during startup.
		return tree;
	}

	/**
	 * Fills the grid with the schemas of the collection behind the given tree
	 * node.
	 */
	private void setGrid(DefaultMutableTreeNode treenode) {
		// String user objects mark nodes with no collection behind them; for these the grid is
		// emptied and the method returns before any parser is created.
		Object node = treenode.getUserObject();
		if (node instanceof String) {
			mainGrid.clear();
			// Passing an array with zero rows leaves the grid showing only its headers.
			mainGrid.updateTable(new Object[0][6]);
			return;
		}
		ICollection col = null;
		// A collection node gives its collection directly; any other non-String node is treated as
		// a repository node and cast to RepositoryNode.
		if (node instanceof CollectionNode) {
			col = ((CollectionNode) node).getCollection();
		} else {
			// Choosing a repository records it as most recently used by passing the lowest
			// selected row minus two, so for example a selection on row 3 stores 1; the list is
			// then written straight back to Repositories.xml.
			repositoryparser.setMRU(this.mainTree.getTree()
					.getMinSelectionRow() - 2);
			String filename = DesignerSettings.getWorkSpace() + File.separator
					+ "Repositories.xml";
			repositoryparser.createRepositoryXmlFile(filename);
			col = ((RepositoryNode) node).getCollection();
		}

		// Change cursor to the wait cursor
		Cursor oldcs = getCursor();
		// The wait cursor covers the parse below; the previous cursor object is kept so it can be
		// put back unchanged.
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		
		mainGrid.clear();
		// A new parser is made for each load, so mainParser always belongs to the collection now
		// displayed.
		mainParser = new DesignerLogParser(col);
		// The parser builds the row data using the column names, and updateTable replaces the grid
		// contents with those rows.
		mainGrid.updateTable(mainParser.getData(colLogNames));
		// Selecting the first row gives open and delete a target without a click; an empty
		// collection leaves no row selected, and openSchema and removeSchema then report that a
		// schema must be selected.
		if (mainGrid.getTable().getRowCount() > 0) {
			mainGrid.getTable().setRowSelectionInterval(0, 0);
		}

		// Restore the previous cursor
		setCursor(oldcs);
	}

	/**
	 * Method to initialize the main log window. The new log window contains the
	 * JTable which is responsible for showing the schemas inside a collection.
	 * 
	 * @return DJGrid
	 */
	private DJGrid createGrid() {
		// No collection is known yet when the grid is first built, so mainParser starts on a null
		// collection until setGrid replaces it.
		ICollection col = null;
		mainParser = new DesignerLogParser(col);
		// The grid starts with no rows; the header names come from colLogNames.
		DJGrid table = new DJGrid(colLogNames, new Object[0][9]);

		table.getTable().addMouseListener(new MouseAdapter() {
			/*
			 * Processes double-click on individual cells in the table. A
			 * double-click opens the schema showing the current cell in the
			 * appropriate editor.
			 */
			public void mouseClicked(MouseEvent e) {
				// Requires the left button and a second click; the first click of the pair has
				// already selected the row that openSchema reads.
				if (((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0)
						&& e.getClickCount() == 2) {
					// false means open the selected row directly, with no path dialog.
					openSchema(false);
				}
			}
		});

		table.getTable().addKeyListener(new KeyAdapter() {
			/*
			 * Pressing Enter key opens a schema if selection is done using the
			 * keyboard.
			 */
			public void keyPressed(KeyEvent e) {
				// For key pressed
				if (e.getKeyCode() == e.VK_ENTER) {
					openSchema(false);
				}
			}
		});

		table.getTable().addMouseListener(new MouseAdapter() {
			/*
			 * Displaying a pop up menu if a user right-clicks on the table
			 */
			public void mousePressed(MouseEvent e) {
				// Same right-button test as on the tree; the popup appears over the table rows.
				if ((e.getModifiers() & Event.META_MASK) != 0) {
					showLogPopupMenu(e);
				}
			}
		});

		// A second listener on the scroll pane covers the empty area below the last row, so the
		// popup, including the New command, can be reached even when the collection has no
		// schemas.
		table.getScrollPane().addMouseListener(new MouseAdapter() {
			/*
			 * Displaying a pop up menu if a user right-clicks on the table
			 */
			public void mousePressed(MouseEvent e) {
				if ((e.getModifiers() & Event.META_MASK) != 0) {
					showLogPopupMenu(e);
				}
			}
		});
		
		
		// Resize individual columns
		TableColumn column = table.getTable().getColumnModel().getColumn(0);
		// Widths are set by column position 0 to 9, in the same order that closeWindow saves them,
		// so each stored width returns to the column it was read from.
		column.setPreferredWidth(DesignerSettings.getWD0());
		column = table.getTable().getColumnModel().getColumn(1);
		column.setPreferredWidth(DesignerSettings.getWD1());
		column = table.getTable().getColumnModel().getColumn(2);
		column.setPreferredWidth(DesignerSettings.getWD2());
		column = table.getTable().getColumnModel().getColumn(3);
		column.setPreferredWidth(DesignerSettings.getWD3());
		column = table.getTable().getColumnModel().getColumn(4);
		column.setPreferredWidth(DesignerSettings.getWD4());
		column = table.getTable().getColumnModel().getColumn(5);
		column.setPreferredWidth(DesignerSettings.getWD5());
		column = table.getTable().getColumnModel().getColumn(6);
		column.setPreferredWidth(DesignerSettings.getWD6());
		column = table.getTable().getColumnModel().getColumn(7);
		column.setPreferredWidth(DesignerSettings.getWD7());
		column = table.getTable().getColumnModel().getColumn(8);
		column.setPreferredWidth(DesignerSettings.getWD8());
		column = table.getTable().getColumnModel().getColumn(9);
		column.setPreferredWidth(DesignerSettings.getWD9());
		// End of columns resizing
		
		return table;
	}

	/*
	 * A method to add repository items to the popup menu
	 */
	private void showTreePopupMenu(MouseEvent e) {
		// Builds a fresh menu on each right-click from the type of selectedNode: the workspace
		// manager is always offered, a collection also gets New and Delete collection, and a
		// repository gets only New collection. Delete is never offered for a repository, which
		// deleteCollection relies on when it casts to CollectionNode.
		Object node = selectedNode.getUserObject();
		JPopupMenu treePopup = new JPopupMenu();
		treePopup.add(workSpaceManagerAction);
		if (node instanceof CollectionNode) {
			treePopup.addSeparator();
			treePopup.add(newCollectionAction);
			treePopup.add(delCollectionAction);
		} else if (node instanceof RepositoryNode) {
			treePopup.addSeparator();
			treePopup.add(newCollectionAction);
		}
		// The menu is placed at the press position inside the component that received the event.
		treePopup.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * A method to put various opening/editing options for schemas in the popup
	 * menu
	 */
	private void showLogPopupMenu(MouseEvent e) {
		// Unlike the tree popup, this menu never depends on the selection, so it is built once and
		// reused.
		if (this.logPopup == null) {
			logPopup = new JPopupMenu();
			logPopup.add(newSchemaAction);
			logPopup.add(openSchemaAction);
			logPopup.add(deleteSchemaAction);
		}
		// e.getComponent() is the table or its scroll pane, depending on which listener fired.
		logPopup.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * Creates a main menu and adds it to the Frame.
	 */
	private void buildMenus() {
		// Both menus are filled with actions created earlier, so createActions must have run
		// first.
		menuBar = new JMenuBar();
		menuBar.setOpaque(true);
		JMenu file = buildFileMenu();

		JMenu help = buildHelpMenu();
		menuBar.add(file);
		menuBar.add(help);
		// The bar must be attached to the frame to appear above the content pane.
		setJMenuBar(menuBar); // Set as the menu bar for this JFrame
	}

	/**
	 * Displays the File Menu at the top of the main window
	 */
	private JMenu buildFileMenu() {
		// Alt+F opens this menu; the three schema actions come first, then the workspace actions,
		// then Exit.
		JMenu file = new JMenu(Tools.getResString("menu.file"));
		file.setMnemonic(KeyEvent.VK_F);
		file.add(newSchemaAction);
		file.add(openSchemaDlgAction);
		file.add(deleteSchemaAction);

		file.addSeparator();
		file.add(workSpaceManagerAction);
		file.add(changeWorkSpaceAction);

		file.addSeparator();
		file.add(exitAction);
		return file;
	}

	/**
	 * Displays the Help Menu at the top of the main window
	 */
	private JMenu buildHelpMenu() {
		// Alt+H opens this menu.
		JMenu help = new JMenu(Tools.getResString("menu.help"));
		help.setMnemonic(KeyEvent.VK_H);
		help.add(helpAction);
		help.addSeparator();
		help.add(aboutAction);
		return help;
	}

	/**
	 * Returns false only when the chooser is cancelled or closed. After approval it returns true
	 * even if the chosen folder does not exist; only an existing folder is saved as the workspace,
	 * and the title then shows its absolute path.
	 */
	private boolean newWorkSpace() {
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogType(JFileChooser.OPEN_DIALOG);
		// Hidden folders are listed so they can be chosen as a workspace.
		fc.setFileHidingEnabled(false);
		fc.setDialogTitle(Tools.getResString("msg.select.workspace"));
		// The chooser opens at the configured workspace path.
		fc.setCurrentDirectory(new File(DesignerSettings.getWorkSpace()));
		// Only directories pass this filter, matching DIRECTORIES_ONLY above.
		fc.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				return f.isDirectory();
			}

			public String getDescription() {
				return Tools.getResString("file.ext.workspace.dir");
			}
		});

		int returnVal = fc.showOpenDialog(this);
		if (returnVal != JFileChooser.APPROVE_OPTION) {
			return false;
		}
		File file = fc.getSelectedFile();
		// A folder that does not exist leaves the settings unchanged.
		if (file.exists()) {
			DesignerSettings.setWorkSpace(file.getAbsolutePath());
			DesignerSettings.saveSettings();
			setTitle("Document Schema Designer - " + DesignerSettings.getWorkSpace());
		}
		return true;
	}

	/**
	 * Chooses a workspace folder and loads its "Repositories.xml" file.
	 * Also change the title of the program to reflect the new workspace.
	 */
	private void changeWorkSpace() {
		// Same chooser as newWorkSpace, but the chosen folder is saved without checking that it
		// exists, and the repository list, tree and grid are then reloaded from the new workspace.
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogType(JFileChooser.OPEN_DIALOG);
		fc.setFileHidingEnabled(false);
		fc.setDialogTitle(Tools.getResString("menu.file.changeworkspace.desc"));
		fc.setCurrentDirectory(new File(DesignerSettings.getWorkSpace()));
		fc.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				return f.isDirectory();
			}

			public String getDescription() {
				return Tools.getResString("file.ext.workspace.dir");
			}
		});

		int returnVal = fc.showOpenDialog(this);
		if (returnVal != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File file = fc.getSelectedFile();
		// The new path is written to the settings file before anything is reloaded.
		DesignerSettings.setWorkSpace(file.getAbsolutePath());
		DesignerSettings.saveSettings();
		setTitle("Document Schema Designer - " + DesignerSettings.getWorkSpace());
		String filename = DesignerSettings.getWorkSpace() + File.separator
				+ "Repositories.xml";
		// loading the Repositories.xml from the new workspace
		repositoryparser.setWorkspace(DesignerSettings.getWorkSpace());
		repositoryparser.reParse(filename);
		// The tree is rebuilt in place from the new entries, so the listeners added in createTree
		// stay attached.
		mainTree.reBuildTree(repositoryparser.getRepositoryEntryList());
		// selectedNode is reread from whatever row the rebuilt tree selects, and the grid is
		// refilled for it.
		selectedNode = (DefaultMutableTreeNode) mainTree.getTree()
				.getSelectionPath().getLastPathComponent();
		setGrid(selectedNode);

	}

	/**
	 * Lets the user pick the program used to show help; the chosen file is saved only if the
	 * dialog's static isOK flag is set once setVisible returns.
	 */
	private void setHelpBrowser() {
		String filename = DesignerSettings.getWebBrowser();
		FileInputDlg dlg = new FileInputDlg(DJSchemaDesigner.this, Tools.getResString("enter.html.browser.file"),
				filename, Tools.getResString("enter.html.browser.file"), ".exe", Tools.getResString("file.ext.browser"));
		// The width can be resized freely but the height snaps back to the dialog's initial height
		// after each resize.
		dlg.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension sz = dlg.getSize();
				dlg.setSize((int) sz.getWidth(), FileInputDlg.getIniHeight());
			}
		});
		dlg.setVisible(true);
		if (!FileInputDlg.isOK) {
			return;
		}
		filename = dlg.getFileName();
		DesignerSettings.setWebBrowser(filename);
		DesignerSettings.saveSettings();
	}

	/*
	 * A toolbar showing some icons at the top of the main window
	 */
	private JToolBar getToolBar() {
		// Four buttons made from actions already added to the File and Help menus, so each button
		// shares its icon and tooltip with the matching menu item.
		JToolBar toolBar = new JToolBar();
		JButton button = null;

		// adds the buttons of the toolbar next to each other
		toolBar.add(newSchemaAction);
		toolBar.add(openSchemaDlgAction);
		toolBar.add(deleteSchemaAction);
		toolBar.add(helpAction);
		// A toolbar that cannot float stays fixed at the north edge of the content pane.
		toolBar.setFloatable(false);
		return toolBar;
	}

	/**
	 * Runs from the Exit action and from window closing. Settings are saved first, while the grid
	 * and split pane still exist, then every recorded editor is closed, then the frame is disposed
	 * and the JVM ends.
	 */
	private void closeWindow() {
		// Save the window dimensions in DesignerSettings
		DesignerSettings.setBounds(getBounds());

		// Save the individual column widths
		TableColumn column = mainGrid.getTable().getColumnModel().getColumn(0);
		// Each width is saved under the index it was restored from in createGrid.
		DesignerSettings.setWD0(column.getPreferredWidth());
		column = mainGrid.getTable().getColumnModel().getColumn(1);
		DesignerSettings.setWD1(column.getPreferredWidth());
		column = mainGrid.getTable().getColumnModel().getColumn(2);
		DesignerSettings.setWD2(column.getPreferredWidth());
		column = mainGrid.getTable().getColumnModel().getColumn(3);
		DesignerSettings.setWD3(column.getPreferredWidth());
		column = mainGrid.getTable().getColumnModel().getColumn(4);
		DesignerSettings.setWD4(column.getPreferredWidth());
		column = mainGrid.getTable().getColumnModel().getColumn(5);
		DesignerSettings.setWD5(column.getPreferredWidth());
		column = mainGrid.getTable().getColumnModel().getColumn(6);
		DesignerSettings.setWD6(column.getPreferredWidth());
		column = mainGrid.getTable().getColumnModel().getColumn(7);
		DesignerSettings.setWD7(column.getPreferredWidth());
		column = mainGrid.getTable().getColumnModel().getColumn(8);
		DesignerSettings.setWD8(column.getPreferredWidth());
		column = mainGrid.getTable().getColumnModel().getColumn(9);
		DesignerSettings.setWD9(column.getPreferredWidth());
		// End of column widths
		
		// Save the divider position in DesignerSettings
		DesignerSettings.setDivider(splitPane.getDividerLocation());
		// One write stores bounds, column widths and the divider position together.
		DesignerSettings.saveSettings();

		// start closing all opened editors
		Enumeration e = openobjmap.keys();
		while (e.hasMoreElements()) {
			((EditorCommon) openobjmap.get(e.nextElement())).closeWindow();
		}
		for (int i = 0; i < opennewvec.size(); i++) {
			((EditorCommon) opennewvec.get(i)).closeWindow();
		}

		// Releases this frame's native resources before the JVM is ended.
		dispose(); // Close this window and its Frame and Dialog descendants

		// Ends the JVM whether or not any other windows are still open.
		System.exit(0);
	}

	/*
	 * Pops up a dialog that lets the user choose the document type or a
	 * template schema file and opens the new schema in the matching editor.
	 */
	private void newSchema() {
		// Shows a dialog for picking a document type or a template file, then builds the matching
		// parser and opens a new editor. The dialog reports OK through a static flag that is read
		// after setVisible returns.
		final OpenFilesDlg opendlg = new OpenFilesDlg(DJSchemaDesigner.this, 
				Tools.getResString("menu.file.newdoc.desc"), true);
		// Width follows the user's resize; the height is held at the dialog's initial height.
		opendlg.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension sz = opendlg.getSize();
				opendlg
						.setSize((int) sz.getWidth(), OpenFilesDlg
								.getIniHeight());
			}
		});

		// Closing the dialog from its title bar clears the static isOK flag, so it counts as
		// cancel even if an earlier use left the flag set.
		opendlg.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				OpenFilesDlg.isOK = false;
			}
		});

		opendlg.setVisible(true);

		if (!OpenFilesDlg.isOK) {
			return;
		}

		// A template file takes priority over the chosen document type. Its schema type, read by
		// DesignerLogParser, selects the parser: 0 EDI, 1 IDoc, 2 HL7, 8 HL7 v2, 3 SWIFT, 4 claim,
		// 6 FIXML, 5 FIX flat file, 7 RENVIDOR.
		if (opendlg.getTplFileName().length() > 0) {
			// A template file path decides the editor: a DesignerLogParser built on the file
			// reports its schema type, and the matching parser is made from the same file.
			DesignerLogParser parser = new DesignerLogParser(opendlg.getTplFileName());
			if (parser.getSchemaType() == 0) {
				EdiParser gxmldoc = new EdiParser(opendlg.getTplFileName());
				newEdiSchema(gxmldoc, opendlg);
			} else if (parser.getSchemaType() == 1) {
				IDocXSchemaParser idocdoc = new IDocXSchemaParser(opendlg.getTplFileName());
				newIDocSchema(idocdoc, opendlg);
			} else if (parser.getSchemaType() == 2) {
				HL7Parser hl7doc = new HL7Parser(opendlg.getTplFileName());
				newHL7Schema(hl7doc, opendlg);
			}
			else if (parser.getSchemaType() == 8) {
				hl7v2.HL7Parser hl7doc = new hl7v2.HL7Parser(opendlg.getTplFileName());
				newHL7SchemaV2(hl7doc, opendlg);
			} else if (parser.getSchemaType() == 3) {
				SwiftParser swiftdoc = new SwiftParser(opendlg.getTplFileName());
				newSwiftSchema(swiftdoc, opendlg);
			} else if (parser.getSchemaType() == 4) {
				ClaimParser doc = new ClaimParser(opendlg.getTplFileName());
				newClaimSchema(doc, opendlg);
			} else if (parser.getSchemaType() == 6) {
				FIXMLParser doc = new FIXMLParser(opendlg.getTplFileName());
				newFIXMLSchema(doc, opendlg);
			} else if (parser.getSchemaType() == 5) {
				FIXFlatParser doc = new FIXFlatParser(opendlg.getTplFileName());
				newFIXFlatSchema(doc, opendlg);
			} else if (parser.getSchemaType() == 7) {
				RenvidorParser doc = new RenvidorParser(opendlg.getTplFileName());
				newRenvidorSchema(doc, opendlg);
			} else {
				// A type code not listed above opens nothing.
				return;
			}
		}
		else if (opendlg.getDocType().compareTo("IDOC") == 0) {
			IDocXSchemaParser idocdoc = new IDocXSchemaParser();
			newIDocSchema(idocdoc, opendlg);
		} else if (opendlg.getDocType().compareTo("HL7") == 0) {
			HL7Doc doc = new HL7Doc();
			hl7v2.HL7Parser hl7parser = new hl7v2.HL7Parser(doc);
			newHL7SchemaV2(hl7parser, opendlg);
		} else if (opendlg.getDocType().compareTo("SWIFT") == 0) {
			SwiftDoc doc = new SwiftDoc();
			SwiftParser swiftparser = new SwiftParser(doc);
			newSwiftSchema(swiftparser, opendlg);
		} else if (opendlg.getDocType().compareTo("HCFA1500") == 0 || opendlg.getDocType().compareTo("UB92") == 0  ) {
			ClaimDoc doc = new ClaimDoc();
			doc.setStandard(opendlg.getDocType());
			ClaimParser claimparser = new ClaimParser(doc);
			newClaimSchema(claimparser, opendlg);
		} else if (opendlg.getDocType().compareTo("FIXML") == 0) {
			FIXMLMessage doc = new FIXMLMessage();
			FIXMLParser fixparser = new FIXMLParser(doc);
			newFIXMLSchema(fixparser, opendlg);
		} else if (opendlg.getDocType().compareTo("FIX") == 0) {
			FIXDoc doc = new FIXDoc();
			doc.setStandard(opendlg.getDocType());
			FIXFlatParser fixparser = new FIXFlatParser(doc);
			newFIXFlatSchema(fixparser, opendlg);
		} else if (opendlg.getDocType().compareTo("RENVIDOR") == 0) {
			RenvidorDoc doc = new RenvidorDoc();
			RenvidorParser parser = new RenvidorParser(doc);
			newRenvidorSchema(parser, opendlg);
		} else {
			// Any name not matched above is treated as an EDI standard: an empty GxmlDoc is given
			// that name as its standard.
			GxmlDoc doc = new GxmlDoc();
			doc.setStandard(opendlg.getDocType());
			EdiParser ediparser = new EdiParser(doc);
			newEdiSchema(ediparser, opendlg);
		}
	}

	/**
	 * Each newX method follows the same pattern: show the wait cursor while the editor is built
	 * and shown, restore it, then record the editor in opennewvec so closeWindow can close it.
	 */
	private void newRenvidorSchema(RenvidorParser parser, OpenFilesDlg opendlg) {
		final Cursor oldcs = this.getCursor();
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		EditRenvidorSpecDlg subsetdlg = new EditRenvidorSpecDlg("", "", parser, false, colLogNames);
		subsetdlg.setVisible(true);
		
		this.setCursor(oldcs);
		// The editor is recorded after setVisible returns, and only here, not in openobjmap,
		// because a new schema has no repository path to key it by.
		opennewvec.add(subsetdlg);
	}
	
	private void newEdiSchema(EdiParser gxmldoc, OpenFilesDlg opendlg) {
		final Cursor oldcs = this.getCursor();
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// The EDI editor sets a static flag while it is built; when that flag is false the editor
		// is neither shown nor recorded, and a memory error message is shown instead.
		EditEdiSpecDlg subsetdlg = new EditEdiSpecDlg("", "", gxmldoc, false, colLogNames);

		if (!EditEdiSpecDlg.isInitailOK) {
			JOptionPane.showMessageDialog(this, Tools.getResString("msg.dont.have.enough.memory"), "OutOfMemoryError",
					JOptionPane.ERROR_MESSAGE);
			// The cursor is restored on this early return as well.
			this.setCursor(oldcs);
			return;
		}		
		subsetdlg.setVisible(true);
		
		this.setCursor(oldcs);
		opennewvec.add(subsetdlg);
	}

	
	private void newSwiftSchema(SwiftParser swiftdoc, OpenFilesDlg opendlg) {
		final Cursor oldcs = this.getCursor();
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		EditSwiftSpecDlg subsetdlg = new EditSwiftSpecDlg("", "", swiftdoc, false, colLogNames);
		subsetdlg.setVisible(true);
		
		this.setCursor(oldcs);
		opennewvec.add(subsetdlg);
	}
	
	private void newClaimSchema(ClaimParser claimparser, OpenFilesDlg opendlg) {
		final Cursor oldcs = this.getCursor();
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		EditClaimSpecDlg subsetdlg = new EditClaimSpecDlg("", "", claimparser, false, colLogNames);
		subsetdlg.setVisible(true);
		
		this.setCursor(oldcs);
		opennewvec.add(subsetdlg);
	}
	
	private void newHL7Schema(HL7Parser hl7doc, OpenFilesDlg opendlg) {
		final Cursor oldcs = this.getCursor();
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		EditHL7SpecDlg subsetdlg = new EditHL7SpecDlg("", "", hl7doc, false, colLogNames);
		subsetdlg.setVisible(true);

		this.setCursor(oldcs);
		opennewvec.add(subsetdlg);
	}
	
	private void newHL7SchemaV2(hl7v2.HL7Parser hl7doc, OpenFilesDlg opendlg) {
		// When the HL7 libraries are not present the library dialog is shown first; cancelling it
		// returns before the wait cursor is set, so there is nothing to restore.
		if (!SchemaLibrary.isHL7Libs()) {
			final SchemaLibrary dlg = new SchemaLibrary(
					DJSchemaDesigner.this);
			dlg.addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					Dimension sz = dlg.getSize();
					// Same fixed-height resize rule as the other small dialogs.
					dlg.setSize((int) sz.getWidth(), SchemaLibrary.getIniHeight());
				}
			});
			dlg.setVisible(true);
			if (!SchemaLibrary.isOK) {
				return;
			}
		}
		final Cursor oldcs = this.getCursor();
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		EditHL7SpecV2Dlg subsetdlg = new EditHL7SpecV2Dlg("", "", hl7doc, false, colLogNames);
		subsetdlg.setVisible(true);
		this.setCursor(oldcs);
		opennewvec.add(subsetdlg);
	}

	private void newFIXMLSchema(FIXMLParser doc, OpenFilesDlg opendlg) {
		final Cursor oldcs = this.getCursor();
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		EditFIXMLSpecDlg subsetdlg = new EditFIXMLSpecDlg("", "", doc, false, colLogNames);
		subsetdlg.setVisible(true);
		this.setCursor(oldcs);
		opennewvec.add(subsetdlg);
	}

	private void newFIXFlatSchema(FIXFlatParser doc, OpenFilesDlg opendlg) {
		final Cursor oldcs = this.getCursor();
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		EditFIXFlatSpecDlg subsetdlg = new EditFIXFlatSpecDlg("", "", doc, false, colLogNames);
		subsetdlg.setVisible(true);
		this.setCursor(oldcs);
		opennewvec.add(subsetdlg);
	}

	/**
	 * 
	 * @param idocdoc
	 * @param opendlg
	 */
	private void newIDocSchema(IDocXSchemaParser idocdoc, OpenFilesDlg opendlg) {
		final Cursor oldcs = this.getCursor();
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		EditIDocSpecDlg subsetdlg = new EditIDocSpecDlg("", "", idocdoc, false, colLogNames);
		subsetdlg.setVisible(true);

		this.setCursor(oldcs);
		opennewvec.add(subsetdlg);
	}

	/**
	 * This method pops up a dialog containing a list of repositories based on
	 * the entries in Repositories.xml for user selection
	 */
	private void workSpaceManager() {
		// The dialog receives every repository entry, the most recently used index and the paths
		// of all open editors, and returns the entry list the user settled on.
		final SelectRepositoryDlg dlg = new SelectRepositoryDlg(DJSchemaDesigner.this,
				Tools.getResString("dlg.title.select.repository"), repositoryparser
						.getRepositoryData(), repositoryparser.getMRU(),
				openobjmap.keys());
		dlg.setVisible(true);
		// Cancelling leaves the tree, the list file and the grid as they were.
		if (!SelectRepositoryDlg.isOK) {
			return;
		}
		// Pressing the "Ok" button will refresh the JTable and tree
		// with the selected repositories
		repositoryparser.setRepositoryEntryList(dlg.getEntries());
		mainTree.reBuildTree(dlg.getEntries());
		selectedNode = (DefaultMutableTreeNode) mainTree.getTree()
				.getSelectionPath().getLastPathComponent();
		String filename = DesignerSettings.getWorkSpace() + File.separator
				+ "Repositories.xml";
		repositoryparser.createRepositoryXmlFile(filename);
		setGrid(selectedNode);
	}

	/**
	 * 
	 * @param isopendlg
	 */
	private void openSchema(boolean isopendlg) {
		// First get the row selected by the user
		int row = mainGrid.getSelectedRow();
		// With no row selected the menu path stops with an error, but the dialog path continues
		// with an empty name, so the proposed path becomes the collection path followed by "/".
		String subcolname = "";
		if (-1 == row) {
			if (!isopendlg) {
				JOptionPane.showMessageDialog(this, Tools.getResString("msg.select.doc.schema"), Tools
						.getResString("msg.error"), JOptionPane.ERROR_MESSAGE);
				return;
			}
		} else {
			// Column 0 holds the schema file name; it is read as text.
			subcolname = mainGrid.getCellValueAt(row, 0).toString();
		}
		String fullpath = "";
		ICollection coll = null;
		// Only collection and repository nodes supply a collection; for any other node coll stays
		// null and fullpath stays empty.
		Object node = selectedNode.getUserObject();
		if (node instanceof CollectionNode) {
			coll = ((CollectionNode) node).getCollection();
		}
		else if (node instanceof RepositoryNode) {
			coll = ((RepositoryNode) node).getCollection();
		}
		String path = "";
		if (coll != null) {
			try {
				path = coll.getPath();
			}
			catch (RepositoryException e) {
				Object[] arguments = { e.getMessage() };
				String result = MessageFormat.format(Tools
						.getResString("msg.fail.coll.path"), arguments);
				JOptionPane.showMessageDialog(null, result,
						"RepositoryException", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// For a collection path P and a file name N the key becomes "P/N", the same form
			// removeSchema builds when it checks for an open editor.
			fullpath = path + "/" + subcolname;
		}

		// when invoked from the open dialog action, the user picks
		// the document path in a dialog
		if (isopendlg) {
			// The dialog is offered the path found above together with the open editor keys, and
			// its chosen path replaces fullpath.
			final SaveDocumentDlg dlg = new SaveDocumentDlg(DJSchemaDesigner.this,
					Tools.getResString("menu.file.opendoc.desc"), fullpath, repositoryparser,
					openobjmap.keys(), mainTree, DesignerSettings.getWorkSpace());
			dlg.setVisible(true);
			if (!dlg.isOK) // cancel the open doc
			{
				return;
			}
			fullpath = dlg.getDocPath();
		}
		
		// Bring an already opened editor to the front
		Frame openwin = (Frame) openobjmap.get(fullpath);
		if (openwin != null) {
			openwin.setExtendedState(JFrame.NORMAL);
			openwin.toFront();
			return;
		}
		
		path = null;
		// The name after the last slash becomes docname, and the text from index 13 up to that
		// slash becomes the folder. For example "0123456789abc/ws/a.xml" has its last slash at 16,
		// giving docname "a.xml" and folder "/ws". With no slash past index 0 both stay null.
		int pos = fullpath.lastIndexOf("/");
		String docname = null;
		if (pos > 0) {
			docname = fullpath.substring(pos + 1);
			// drop the fixed-length repository prefix to get the folder
			path = fullpath.substring(13, pos);
		}
		
		// The document file must exist under the folder before anything is opened; otherwise the
		// full path is reported and the method returns before the wait cursor is set.
		if (!new File(path + "/" + docname).exists()) {
			Object[] arguments = { fullpath };
			String result = MessageFormat.format(Tools.getResString("msg.fail.coll.path"), arguments);
			JOptionPane.showMessageDialog(null, result, "RepositoryException", JOptionPane.ERROR_MESSAGE);
			return;
		}

		final Cursor oldcs = this.getCursor();
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		ICollection cnn = null;
		try {
			RepositoryManager rm = new RepositoryManager();
			// The folder is opened as a file system repository through a connection string, for
			// example "Database=/ws" for the folder "/ws".
			rm.setRepositoryType("FILESYSTEM");
			String conString = "Database=";
			conString = conString + path;
			cnn = rm.Connect(conString);
		} catch (RepositoryException e) {
			Object[] arguments = { e.getMessage() };
			String result = MessageFormat.format(Tools.getResString("msg.fail.coll.path"), arguments);
			JOptionPane.showMessageDialog(null, result, "RepositoryException", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// Reads the title and schema type of the named document from the connected folder.
		DesignerLogParser parser = new DesignerLogParser(cnn, docname);
			
		// The type codes choose editors as in newSchema's template branch. Each editor is put in
		// openobjmap under fullpath before it is shown, so later open requests find it, and
		// removeSchema and deleteCollection refuse to delete it.
		if (parser.getSchemaType() == 0) {
			EditEdiSpecDlg subdlg = new EditEdiSpecDlg(parser.getSchemaTitle(),
					fullpath, null, false, colLogNames);
			openobjmap.put(fullpath, subdlg);
			subdlg.setVisible(true);
		} else if (parser.getSchemaType() == 1) {
			EditIDocSpecDlg subdlg = new EditIDocSpecDlg(parser.getSchemaTitle(),
					fullpath, null, false, colLogNames);
			openobjmap.put(fullpath, subdlg);
			subdlg.setVisible(true);
		} else if (parser.getSchemaType() == 2) {
			EditHL7SpecDlg subdlg = new EditHL7SpecDlg(parser.getSchemaTitle(),
					fullpath, null, false, colLogNames);
			openobjmap.put(fullpath, subdlg);
			subdlg.setVisible(true);
		} else if (parser.getSchemaType() == 8) {
			// Type 8 needs the HL7 libraries; cancelling the library dialog restores the cursor
			// and returns without creating or recording an editor.
			if (!SchemaLibrary.isHL7Libs()) {
				final SchemaLibrary dlg = new SchemaLibrary(
						DJSchemaDesigner.this);
				dlg.addComponentListener(new ComponentAdapter() {
					public void componentResized(ComponentEvent e) {
						Dimension sz = dlg.getSize();
						dlg.setSize((int) sz.getWidth(), SchemaLibrary
								.getIniHeight());
					}
				});
				dlg.setVisible(true);
				if (!SchemaLibrary.isOK) {
					this.setCursor(oldcs);
					return;
				}
			}
			EditHL7SpecV2Dlg subdlg = new EditHL7SpecV2Dlg(parser.getSchemaTitle(),
					fullpath, null, false, colLogNames);
			openobjmap.put(fullpath, subdlg);
			subdlg.setVisible(true);
		} else if (parser.getSchemaType() == 3) {
			EditSwiftSpecDlg subdlg = new EditSwiftSpecDlg(parser.getSchemaTitle(),
					fullpath, null, false, colLogNames);
			openobjmap.put(fullpath, subdlg);
			subdlg.setVisible(true);
		} else if (parser.getSchemaType() == 4) {
			EditClaimSpecDlg subdlg = new EditClaimSpecDlg(parser.getSchemaTitle(),
					fullpath, null, false, colLogNames);
			openobjmap.put(fullpath, subdlg);
			subdlg.setVisible(true);
		} else if (parser.getSchemaType() == 6) {
			EditFIXMLSpecDlg subdlg = new EditFIXMLSpecDlg(parser.getSchemaTitle(),
					fullpath, null, false, colLogNames);
			openobjmap.put(fullpath, subdlg);
			subdlg.setVisible(true);
		} else if (parser.getSchemaType() == 5) {
			EditFIXFlatSpecDlg subdlg = new EditFIXFlatSpecDlg(parser.getSchemaTitle(),
					fullpath, null, false, colLogNames);
			openobjmap.put(fullpath, subdlg);
			subdlg.setVisible(true);
		} else if (parser.getSchemaType() == 7) {
			EditRenvidorSpecDlg subdlg = new EditRenvidorSpecDlg(parser.getSchemaTitle(),
					fullpath, null, false, colLogNames);
			openobjmap.put(fullpath, subdlg);
			subdlg.setVisible(true);
		} else {
			// An unknown type opens nothing.
			return;
		}
		// The wait cursor is restored once the chosen editor's setVisible call returns.
		this.setCursor(oldcs);
	}

	/**
	 * This method creates a new sub collection in an existing collection and
	 * reports repository errors raised while doing so.
	 */
	private void newCollection() {
		// Reached only from the tree popup, which offers New collection only for collection and
		// repository nodes, so the cast in the else branch meets a RepositoryNode.
		ICollection coll = null;
		Object node = selectedNode.getUserObject();
		if (node instanceof CollectionNode) {
			coll = ((CollectionNode) node).getCollection();
		} else // must be RepositoryNode
		{
			coll = ((RepositoryNode) node).getCollection();
		}

		String[] collnames = null;
		try {
			// Names of the existing subcollections are passed to the dialog.
			collnames = coll.getCollectionNames();
		} catch (RepositoryException e) {
			Object[] arguments = { e.getMessage() };
			String result = MessageFormat.format(Tools
					.getResString("msg.fail.coll.path"), arguments);
			JOptionPane.showMessageDialog(this, result,
					"RepositoryException", JOptionPane.ERROR_MESSAGE);
			return;
		}

		final NewCollectionDlg dlg = new NewCollectionDlg(DJSchemaDesigner.this, Tools
				.getResString("dlg.title.new.coll"), collnames);
		dlg.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension sz = dlg.getSize();
				dlg.setSize((int) sz.getWidth(), NewCollectionDlg
						.getIniHeight());
			}
		});
		dlg.setVisible(true);

		if (!NewCollectionDlg.isOK) {
			return;
		}

		ICollection newcoll = null;
		String path = "";
		try {
			// The collection is created in the repository first; the tree is changed only after
			// both this call and getPath succeed.
			newcoll = coll.AddCollection(dlg.getCollectionName());
			path = newcoll.getPath();
		} catch (RepositoryException e) {
			Object[] arguments = { e.getMessage() };
			String result = MessageFormat.format(Tools
					.getResString("msg.fail.coll.path"), arguments);
			JOptionPane.showMessageDialog(this, result,
					"RepositoryException", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Reloads the tree and re-expands the selected node
		DefaultMutableTreeNode child = new DefaultMutableTreeNode(
				new CollectionNode(newcoll, dlg.getCollectionName()));
		// The new path is registered with the tree, the node is inserted as the first child of the
		// selected node through the model so the view is notified, and the parent is expanded to
		// show it.
		mainTree.addPathNode(path, child);
		mainTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
		mainTree.getTree().expandPath(new TreePath(selectedNode.getPath()));
	}

	/**
	 * Deleting a collection from the main log window and the repository in the
	 * treenode. Before removing the collection, checks whether there are any
	 * schemas within that collection which are still being viewed by the editors
	 */
	private void deleteCollection() {
		// Reached only from the popup branch for collection nodes, so the cast to CollectionNode
		// matches the selected node.
		Object node = selectedNode.getUserObject();
		ICollection coll = ((CollectionNode) node).getCollection();
		String path = "";
		try {
			path = coll.getPath();
		} catch (RepositoryException e) {
			Object[] arguments = { e.getMessage() };
			String result = MessageFormat.format(Tools
					.getResString("msg.fail.coll.path"), arguments);
			JOptionPane.showMessageDialog(this, result,
					"RepositoryException", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// check if any open docs for the selected collection
		Enumeration e = openobjmap.keys();
		while (e.hasMoreElements()) {
			if (e.nextElement().toString().startsWith(path)) {
				JOptionPane.showMessageDialog(this, Tools
						.getResString("msg.fail.del.coll.used"), Tools
						.getResString("msg.fail.del.coll"),
						JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		// Anything but Yes, including closing the dialog, cancels.
		if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, Tools.getResString("msg.confirm.del.coll"),
				Tools.getResString("msg.del.coll"),
				JOptionPane.YES_NO_OPTION)) {
			return;
		}

		// Parent node and user object are read before the node is removed, since afterwards the
		// node no longer has a parent.
		DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) selectedNode
				.getParent();
		Object parentObj = parentNode.getUserObject();

		// delete it
		DefaultMutableTreeNode prenode = selectedNode.getPreviousSibling();
		if (prenode == null) {
			prenode = selectedNode.getPreviousNode();
		}

		// The tree node is removed and its path unregistered here; the repository delete follows.
		mainTree.getTreeModel().removeNodeFromParent(selectedNode);
		mainTree.getTreeModel().reload(prenode);
		// select new node
		mainTree.getTree().setSelectionPath(new TreePath(prenode.getPath()));
		mainTree.removePathNode(path);
		
		ICollection parentColl = null;
		if (parentObj instanceof CollectionNode) {
			parentColl = ((CollectionNode) parentObj).getCollection();
		} else // must be RepositoryNode
		{
			parentColl = ((RepositoryNode) parentObj).getCollection();
		}
		
		try {
			// The collection is deleted from its parent by the name its CollectionNode gives
			// through toString.
			parentColl.DeleteCollection(((CollectionNode) node).toString());
		} catch (RepositoryException e1) {
			Object[] arguments = { e1.getMessage() };
			String result = MessageFormat.format(Tools
					.getResString("msg.fail.coll.path"), arguments);
			JOptionPane.showMessageDialog(this, result,
					"RepositoryException", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// After a successful delete the grid is reloaded for the node chosen above.
		selectedNode = prenode;
		node = selectedNode.getUserObject();
		ICollection curColl = null;
		if (node instanceof CollectionNode) {
			curColl = ((CollectionNode) node).getCollection();
		} else // must be RepositoryNode
		{
			curColl = ((RepositoryNode) node).getCollection();
		}

		mainGrid.clear();
		mainParser = new DesignerLogParser(curColl);
		mainGrid.updateTable(mainParser.getData(colLogNames));
	}

	/**
	 * Removing a schema from the selected collection after checking if the
	 * schema is being viewed. It first deletes the document from the
	 * collection and then removes the schema from the main log window.
	 */
	private void removeSchema() {
		// a row must be selected first
		int row = mainGrid.getSelectedRow();
		// Without a selected row nothing is deleted and the user is told to select a schema.
		if (-1 == row) {
			JOptionPane.showMessageDialog(this, Tools.getResString("msg.select.doc.schema"), Tools
					.getResString("msg.error"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		// find the collection of the selected tree node
		ICollection coll = null;
		Object node = selectedNode.getUserObject();
		if (node instanceof CollectionNode) {
			coll = ((CollectionNode) node).getCollection();
		} else {
			coll = ((RepositoryNode) node).getCollection();
		}
		String path = "";
		try {
			path = coll.getPath();
		} catch (RepositoryException e) {
			Object[] arguments = { e.getMessage() };
			String result = MessageFormat.format(Tools
					.getResString("msg.fail.coll.path"), arguments);
			JOptionPane.showMessageDialog(null, result,
					"RepositoryException", JOptionPane.ERROR_MESSAGE);
			return;
		}

		String subcolname = mainGrid.getCellValueAt(row, 0).toString();
		String fullname = path + "/" + subcolname;
		// Uses the same path-plus-name key as openSchema, so a document whose editor is open
		// cannot be deleted.
		Window openwin = (Window) openobjmap.get(fullname);
		if (openwin != null) {
			JOptionPane.showMessageDialog(this, Tools
					.getResString("msg.cannot.remove.used.doc"), Tools
					.getResString("del.doc.schema"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Anything but Yes, including closing the dialog, cancels the delete.
		if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, Tools
				.getResString("msg.remove.doc.sdchema"), Tools
				.getResString("del.doc.schema"), JOptionPane.YES_NO_OPTION)) {
			return;
		}

		try {
			// The document is deleted from the repository first; the parser and the grid are
			// updated only if that succeeds.
			coll.DeleteDocument(mainGrid.getCellValueAt(row, 0).toString());
		} catch (RepositoryException e) {
			Object[] arguments = { e.getMessage() };
			String result = MessageFormat.format(Tools
					.getResString("msg.fail.del.doc"), arguments);
			JOptionPane.showMessageDialog(null, result,
					"RepositoryException", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// The file name is read again from the same row, and removing it from mainParser keeps the
		// parser's data in line with the table.
		mainParser.removeSchemaFile(mainGrid.getCellValueAt(row, 0).toString());
		// Removes the row still selected, which is the row read at the start.
		mainGrid.removeTableRow(mainGrid.getSelectedRow());
	}

	public static void main(String argv[]) {
		// Set the look and feel according to the current system look and feel  
		
		try {
			// Uses the platform's native look and feel; if that fails the error is printed and
			// Swing's default look is kept.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		

		// Runs the license check, workspace check, splash screen and full UI build before the
		// frame is positioned and shown.
		final DJSchemaDesigner manager = new DJSchemaDesigner(
				"Document Schema Designer - " + DesignerSettings.getWorkSpace());

		// Closing from the title bar runs closeWindow, which saves settings and ends the JVM, so
		// the frame's default close operation never gets to matter.
		WindowListener wl = new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				manager.closeWindow();
			}
		};

		manager.addWindowListener(wl);
		// The frame takes the bounds saved by closeWindow on the previous run before it is shown.
		manager.setBounds(DesignerSettings.getBounds());
		manager.setVisible(true);
	}

	/**
	 * Starts newSchema; added to the File menu, the toolbar and the grid popup, with Ctrl+N.
	 */
	private class NewSchemaAction extends AbstractAction {
		public NewSchemaAction() {
			super();
			putValue(Action.SMALL_ICON, new ImageIcon(Toolkit
					.getDefaultToolkit().getImage(
							getClass().getResource("images/new.gif"))));
			putValue(Action.NAME, Tools.getResString("menu.file.newdoc"));
			putValue(Action.SHORT_DESCRIPTION, Tools.getResString("menu.file.newdoc.desc"));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N,
					Event.CTRL_MASK, false));
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_N));
		}

		public void actionPerformed(ActionEvent e) {
			newSchema();
		}
	}

	/**
	 * Starts openSchema with the path dialog; used by the File menu and the toolbar, with Ctrl+O.
	 */
	private class OpenSchemaDlgAction extends AbstractAction {
		public OpenSchemaDlgAction() {
			super();
			putValue(Action.SMALL_ICON, new ImageIcon(Toolkit
					.getDefaultToolkit().getImage(
							getClass().getResource("images/open.gif"))));
			putValue(Action.NAME, Tools.getResString("menu.file.opendoc"));
			putValue(Action.SHORT_DESCRIPTION, Tools.getResString("menu.file.opendoc.desc"));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O,
					Event.CTRL_MASK, false));
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_O));
		}

		public void actionPerformed(ActionEvent e) {
			openSchema(true);
		}
	}

	/**
	 * Opens the selected grid row without the path dialog; used only in the grid popup, with the
	 * same Ctrl+O as the menu action.
	 */
	private class OpenSchemaAction extends AbstractAction {
		public OpenSchemaAction() {
			super();
			putValue(Action.SMALL_ICON, new ImageIcon(Toolkit
					.getDefaultToolkit().getImage(
							getClass().getResource("images/open.gif"))));
			putValue(Action.NAME, Tools.getResString("menu.file.opendoc"));
			putValue(Action.SHORT_DESCRIPTION, Tools.getResString("menu.file.opendoc.desc"));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O,
					Event.CTRL_MASK, false));
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_O));
		}

		public void actionPerformed(ActionEvent e) {
			openSchema(false);
		}
	}

	/**
	 * Starts removeSchema for the selected row, with Ctrl+D; shared by the menu, the toolbar and
	 * the grid popup.
	 */
	private class DeleteSchemaAction extends AbstractAction {
		public DeleteSchemaAction() {
			super();
			putValue(Action.SMALL_ICON, new ImageIcon(Toolkit
					.getDefaultToolkit().getImage(
							getClass().getResource("images/del.gif"))));
			putValue(Action.NAME, Tools.getResString("menu.file.deldoc"));
			putValue(Action.SHORT_DESCRIPTION, Tools.getResString("menu.file.deldoc.desc"));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_D,
					Event.CTRL_MASK, false));
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_D));
		}

		public void actionPerformed(ActionEvent e) {
			removeSchema();
		}
	}

	/**
	 * Opens the repository selection dialog from the File menu or the tree popup.
	 */
	private class WorkSpaceManagerAction extends AbstractAction {
		public WorkSpaceManagerAction() {
			super();
			putValue(Action.NAME, Tools.getResString("menu.file.workspacerep"));
			putValue(Action.SHORT_DESCRIPTION, Tools.getResString("menu.file.workspacerep.desc"));
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
		}

		public void actionPerformed(ActionEvent e) {
			workSpaceManager();
		}
	}

	/**
	 * Lets the user pick another workspace folder and reloads everything from it.
	 */
	private class ChangeWorkSpaceAction extends AbstractAction {
		public ChangeWorkSpaceAction() {
			super();
			putValue(Action.NAME, Tools.getResString("menu.file.changeworkspace"));
			putValue(Action.SHORT_DESCRIPTION, Tools.getResString("menu.file.changeworkspace.desc"));
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_C));
		}

		public void actionPerformed(ActionEvent e) {
			changeWorkSpace();
		}
	}

	/**
	 * Runs the same shutdown as closing the window.
	 */
	private class ExitAction extends AbstractAction {
		public ExitAction() {
			super();
			putValue(Action.NAME, Tools.getResString("menu.file.exit"));
			putValue(Action.SHORT_DESCRIPTION, Tools.getResString("menu.file.exit"));
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_X));
		}

		public void actionPerformed(ActionEvent e) {
			closeWindow();
		}
	}

	/**
	 * Shown only in the tree popup for collection and repository nodes.
	 */
	private class NewCollectionAction extends AbstractAction {
		public NewCollectionAction() {
			super();
			putValue(Action.NAME, Tools.getResString("dlg.title.new.coll"));
			putValue(Action.SHORT_DESCRIPTION, Tools.getResString("dlg.title.new.coll"));
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_N));
		}

		public void actionPerformed(ActionEvent e) {
			newCollection();
		}
	}

	/**
	 * Shown only in the tree popup for collection nodes.
	 */
	private class DelCollectionAction extends AbstractAction {
		public DelCollectionAction() {
			super();
			putValue(Action.NAME, Tools.getResString("nemu.file.del.coll"));
			putValue(Action.SHORT_DESCRIPTION, Tools.getResString("nemu.file.del.coll"));
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_D));
		}

		public void actionPerformed(ActionEvent e) {
			deleteCollection();
		}
	}

	/**
	 * Sets the program used to show help through setHelpBrowser.
	 */
	private class BrowserAction extends AbstractAction {
		public BrowserAction() {
			super();
			putValue(Action.NAME, Tools.getResString("menu.options.helpbr"));
			putValue(Action.SHORT_DESCRIPTION, Tools.getResString("menu.options.helpbr.desc"));
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_B));
		}

		public void actionPerformed(ActionEvent e) {
			setHelpBrowser();
		}
	}

	/**
	 * Shows the help topics; its icon also appears on the toolbar.
	 */
	private class HelpAction extends AbstractAction {
		public HelpAction() {
			super();
			putValue(Action.SMALL_ICON, new ImageIcon(Toolkit
					.getDefaultToolkit().getImage(
							getClass().getResource("images/help.gif"))));
			putValue(Action.NAME, Tools.getResString("menu.help.topics"));
			putValue(Action.SHORT_DESCRIPTION, Tools.getResString("menu.help.topics"));
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_H));
		}

		public void actionPerformed(ActionEvent e) {
			Tools.showHelpTopics();
		}
	}

	/**
	 * Shows the about box from the Help menu.
	 */
	private class AboutAction extends AbstractAction {
		public AboutAction() {
			super();
			putValue(Action.NAME, Tools.getResString("menu.help.about"));
			putValue(Action.SHORT_DESCRIPTION, Tools.getResString("menu.help.about"));
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_A));
		}

		public void actionPerformed(ActionEvent e) {
			Tools.showAboutBox(0);
		}
	}
}
