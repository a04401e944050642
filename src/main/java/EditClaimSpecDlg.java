/*
 * Edits one HCFA1500 or UB92 claim specification in a Swing window: a tree of the document's
 * Header, Detail and Trailer parts with their loops, records and fields, beside a two-column
 * property grid for the selected node. Selecting a tree node fills the grid and rebuilds the Edit
 * menu. Grid edits go back through the ClaimParser, and the tree node is then reloaded so its
 * label follows. Inserts, pastes, library imports, deletes and a one-step undo change the parser
 * model and the tree model together and set ischanged. Saving turns the model into XML stored in a
 * file-system repository. Closing, or opening another schema, first offers to save, then removes
 * this window from the DJSchemaDesigner or DsdLauncher registry, chosen by isdsdcontrol.
 */
import claimform.ClaimDoc;
import claimform.ClaimLibParser;
import claimform.ClaimParser;
import claimform.ClaimTree;
import claimform.Detail;
import claimform.Field;
import claimform.Header;
import claimform.Loop;
import claimform.Record;
import claimform.SegLibDlg;
import claimform.Trailer;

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
import common.ValueEditorDlg;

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
import java.util.Hashtable;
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

public class EditClaimSpecDlg extends JFrame implements EditorCommon
{
  /**
   * Built once in buildMenus; buildEditMenu adds the edit menu to it again after every rebuild.
   */
  private JMenuBar     menuBar;
  /**
   * Wraps the JTree whose model must stay in step with docParser: every structural edit below is
   * applied to both models.
   */
  private ClaimTree    docTree;                   // doc tree
  /**
   * Two-column name/value grid for the selected node's properties; its table-model listener writes
   * edits back through docParser.
   */
  private DJGrid       propGrid;                  // property grid
  /**
   * Holds the ClaimDoc being edited; newSchema swaps in a parser for the chosen file and then
   * rebuilds the tree from its document.
   */
  private ClaimParser  docParser;                 // schema parser

  /**
   * Created on the first buildEditMenu call; every later call empties it and fills it again.
   */
  private JMenu        edit;                      // edit menu
  private JTabbedPane  tabbed;                    // tab
  /**
   * The tree node that menu, grid and insert actions work on. The tree listener updates it, and
   * insert, delete and undo also set it directly because they move the selection themselves.
   */
  private DefaultMutableTreeNode  selectedNode;   // the selected node
  /**
   * Holds a clone made by copyNode. Its runtime type decides which paste items are enabled, and
   * each paste inserts a further clone, so one copy can be pasted many times.
   */
  private Object       copynode;                  // the copied node

  /**
   * DeleteNode records from the most recent deleteNode call only, in deletion order; deleteNode
   * clears it first, so undo restores just the last delete.
   */
  private Vector       dellist;                   // save delete nodes
  /**
   * True when there is nothing to undo. deleteNode sets it false, while undo, delete-all, every
   * insert and newSchema set it true, which disables the Undo items.
   */
  private boolean      isUndo = true;

  /**
   * Empty while the design is untitled. Both save paths end it with .ds.xml, and it is the key
   * under which this window sits in openobjmap.
   */
  private String       dsgDocPath = "";           // schema document path
  /**
   * Path before the latest boolean save, so a failed write can restore it and a save-as can drop
   * the old registry key.
   */
  private String       olddsgDocPath = "";        // old schema document
  private String       dsgAuthor = "";            // author
  private String       dsgDescription = "";       // description
  private String       dsgcodeTable = "";         // doc code table
  private String       createDate = "";
  /**
   * True for a design never saved. saveDocSchema(boolean) shows the save-as dialog while it is
   * set, and closeWindow and newSchema ask about saving it first.
   */
  private boolean      isnewdsg = false;          // is new design
  /**
   * Set by each edit that changes the model and cleared by a successful save; closeWindow and
   * newSchema offer to save while it is true.
   */
  private boolean      ischanged = false;         // schema ischanged
  /**
   * Picks which registries, save dialog and callbacks are used: DsdLauncher and DsdControl when
   * true, DJSchemaDesigner when false.
   */
  private boolean      isdsdcontrol;              // is in dsd control
  /**
   * Column names handed to the main designer's parser when its schema grid is refreshed after a
   * save.
   */
  private String[]     colNames;

  /**
   * Record library parsers shared by every editor window. Each is null when its configured path is
   * empty, the file is absent or loading ran out of memory; the import actions then show a
   * warning.
   */
  private static ClaimLibParser
                       hcfa1500recParser;
  private static ClaimLibParser
                       ub92recParser;

  public  static boolean isInitailOK = true;      // intialize sucessfully
  /**
   * Choices for the combo editor that the tree listener puts on grid row 3 for each non-root node.
   */
  static final String[] reqNames = { "O", "M", "C"};

  private static final String[] propNames = {
                  Tools.getResString("col.title.name"),
                  Tools.getResString("col.title.value")};

  static final int COL_PROP_NAME      = 0;
  static final int COL_PROP_VALUE     = 1;

  /**
   * EditClaimSpecDlg initial
   */
  static {
    // Loads both record libraries once, when the class loads, from the paths in DesignerSettings;
    // the change-library menu actions can reload them later.
    String strfile = DesignerSettings.getHCFA1500RecLib();
    if (strfile != null && strfile.length() > 0) {
      File file = new File (strfile);
      try {
        if (file.exists())
          hcfa1500recParser = new ClaimLibParser (strfile);
        else
          hcfa1500recParser = null;
      }
      catch (OutOfMemoryError e) {
        // An OutOfMemoryError while parsing is only reported; the parser field keeps its default
        // null, so the class still finishes loading.
        Object[] arguments = {
          e.getMessage()
        };
        String result = MessageFormat.format(
                    Tools.getResString("msg.error.in"), arguments);
        JOptionPane.showMessageDialog( null, result,
                        "OutOfMemoryError in RecLib", JOptionPane.ERROR_MESSAGE);
      }
    }
    else
      hcfa1500recParser = null;

    // Same steps for the UB92 library, run even when the HCFA1500 load failed.
    strfile = DesignerSettings.getUB92RecLib();
    if (strfile != null && strfile.length() > 0) {
      File file = new File (strfile);
      try {
        if (file.exists())
          ub92recParser = new ClaimLibParser (strfile);
        else
          ub92recParser = null;
      }
      catch (OutOfMemoryError e) {
        Object[] arguments = {
          e.getMessage()
        };
        String result = MessageFormat.format(
                    Tools.getResString("msg.error.in"), arguments);
        JOptionPane.showMessageDialog( null, result,
                        "OutOfMemoryError in RecLib", JOptionPane.ERROR_MESSAGE);
      }
    }
    else
      ub92recParser = null;
  }

  /**
   * constructor Schema Designer
   */
  public EditClaimSpecDlg(String title, String schemafile, ClaimParser doc,
                     boolean isdsdcontrol, String[] colNames)
  {
    // set the icon image
    setIconImage(Toolkit.getDefaultToolkit().getImage(
        getClass().getResource("images/claim.gif")));

    // Both paths start equal; olddsgDocPath changes only when a boolean save runs.
    dsgDocPath = schemafile;
    olddsgDocPath = schemafile;
    this.isdsdcontrol = isdsdcontrol;
    this.colNames = colNames;
    dellist = new Vector();

    // A non-empty schemafile means an existing document is parsed from that path; an empty one
    // means a new design built on the supplied parser.
    if (dsgDocPath.length() > 0) {
      docParser = new ClaimParser (dsgDocPath);
      SchemaProp schemaprop  = docParser.getSchemaProp();
      // Records the source path and a fresh last-modified time, which generateSchema later writes
      // into the XML.
      schemaprop.setSchemaDocFile (dsgDocPath);
      schemaprop.setLastModified(Tools.getCurTime());
      isnewdsg = false;
    }
    else {
      docParser = doc;
      SchemaProp schemaprop  = docParser.getSchemaProp();
      schemaprop.setLastModified(Tools.getCurTime());
      // A new design also gets its creation date now, so CreationDate marks when the window opened
      // rather than the first save.
      schemaprop.setCreationDate(Tools.getCurTime());
      isnewdsg = true;
    }

    // set the title of a new or existing document
    if ( schemafile.length() == 0 ) {
      // Document type 0 is shown as HCFA1500 and any other value as UB92, the same split used for
      // the library and sample choices below.
      if (docParser.getDocType() == 0)
        setTitle(Tools.getResString("frame.title.untitled.HCFA1500"));
      else
        setTitle(Tools.getResString("frame.title.untitled.UB92"));
    }
    else if (docParser.getDocType() == 0)
      setTitle(title + " - " + schemafile + " NSF (HCFA1500)");
    else
      setTitle(title + " - " + schemafile + " NSF (UB92)");
    // createTree must run before buildMenus, because buildEditMenu reads selectedNode, which
    // createTree sets to the root.
    docTree   = createTree();
    propGrid  = createPropGrid();

    tabbed = new JTabbedPane();
    tabbed.addTab (Tools.getResString("col.title.properties"), propGrid);
    buildMenus();

    // create split panel
    JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, docTree, tabbed);
    splitPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    splitPane.setDividerLocation(300);

    JToolBar toolBar = getToolBar();
    toolBar.setRollover(true);

    //  add components to the Frame
    getContentPane().add(toolBar, BorderLayout.NORTH);
    getContentPane().add(splitPane, BorderLayout.CENTER);

    // Closing the frame goes through closeWindow, so the save prompts and registry cleanup run.
    // closeWindow disposes the window, or keeps it when a save asked for is not done.
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    this.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        closeWindow();
      }
    });

    setBounds(36,48,750,530);
  }

  /**
   * get Document Schema Path
   */
  public String getDocPath()
  {
    return dsgDocPath;
  }

  /**
   * get Schema is changed
   */
  public boolean getIsChanged()
  {
    return ischanged;
  }

  /**
   * set schema changed
   */
  public void setIsChanged(boolean changed)
  {
    ischanged = changed;
  }

  /**
   * createTree
   */
  private ClaimTree createTree( )
  {
    // Builds the tree from the parser's document, selects and expands the root row, and starts
    // selectedNode on the root so the menus built next have a node to inspect.
    ClaimTree tree = new ClaimTree(docParser.getDoc());

    tree.populateTree();
    selectedNode = tree.getRootNode();
    // The root row is selected before the listener is added, so this first selection does not
    // reach propGrid, which is not created yet.
    tree.getTree().setSelectionRow (0);
    tree.getTree().expandRow(0);

    tree.getTree().addTreeSelectionListener(
      new TreeSelectionListener() {

        public void valueChanged(TreeSelectionEvent e)
        {
          // The last component of the new path becomes the node every menu, grid and insert action
          // uses.
          selectedNode = (DefaultMutableTreeNode)e.getPath().getLastPathComponent();
          Object node = selectedNode.getUserObject();

          // Values are cleared, any open editor is removed and per-row editors are dropped, so no
          // editor set up for the previous node is left on the grid.
          propGrid.clear();
          propGrid.getTable().removeEditor();
          propGrid.removeAllEditors();

          // create combo box for mandatory
          if (node instanceof ClaimDoc)
            propGrid.updateTable(docParser.getDocProps());
          else if (node instanceof Field) {
            // Row 3's value column gets a combo limited to O, M and C; the editor is set before
            // the grid is filled with the field's values.
            JComboBox cb = new JComboBox(reqNames);
            DefaultCellEditor ed = new DefaultCellEditor(cb);
            propGrid.addEditorForRow( 3, 1, ed);
            propGrid.updateTable(docParser.getNodeValues(node));
          }
          else {
            // Every other non-root node gets the same row-3 combo as a field.
            JComboBox cb = new JComboBox(reqNames);
            DefaultCellEditor ed = new DefaultCellEditor(cb);
            propGrid.addEditorForRow( 3, 1, ed);
            propGrid.updateTable(docParser.getNodeValues(node));
          }

          // Rebuilds the Edit menu so its items fit the new node's type and the current copy and
          // undo state.
          buildEditMenu(false);
        }
      }
    );

    tree.getTree().addMouseListener(new MouseAdapter() {

      public void mousePressed(MouseEvent e)
      {
        //Right-click context menu for tree
        if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
          // Only the right button opens the popup, and its items are chosen from selectedNode
          // rather than from the row under the pointer.
          showPopupMenu (e);
        }
      }
    });


    return tree;
  }

  /**
   * Property Table Grid
   */
  private DJGrid createPropGrid( )
  {
    // Starts the grid with the document-level properties, to match the root that createTree
    // selected.
    final DJGrid table = new DJGrid(propNames, docParser.getDocProps());

    table.getTable().setShowGrid(true);

    table.getTable().setSelectionBackground(Color.green);
    table.getTable().setSelectionForeground(Color.red);

    // set edit value column
    table.setEditColFrom (1, true);

    // set preferred column width
    TableColumn column = table.getTable().getColumnModel().getColumn(0);
    column.setPreferredWidth(105);

    column = table.getTable().getColumnModel().getColumn(1);
    column.setPreferredWidth(315);

    // Listen for changes in the cell model and update repository
    TableModel model = table.getTable().getModel();

    model.addTableModelListener( new TableModelListener()
    {
      public void tableChanged( TableModelEvent e )
      {
        // Only cell updates are written back; inserted or deleted rows are ignored.
        if (e.getType() != TableModelEvent.UPDATE)
          return;

        // The row written is the grid's selected row, not the event's row, and the value is always
        // read from column 1, whatever column is selected.
        int row = table.getSelectedRow();
        int col = table.getSelectedColumn();

        // The parser gets the node's object, the row index and the new text; afterwards the node
        // is reloaded so its tree label is redrawn from the updated object.
        docParser.setNodeValue( selectedNode.getUserObject(), row,
                               table.getCellValueAt(row, 1).toString());

        // tree rename
        docTree.getTreeModel().reload(selectedNode);
        ischanged = true;
      }
    });

    // add listener for tree rename
    table.getTable().addKeyListener( new KeyAdapter()
    {
      // Placed on the cell editor's own component so that typing inside an open editor also
      // refreshes the tree when row 0 is selected; action keys such as arrows are skipped.
      private final KeyAdapter editorKeyListener = new KeyAdapter()
      {
        public void keyReleased(KeyEvent e)
        {
          if (e.isActionKey())
            return;

          int selRow = table.getSelectedRow();

          if (selRow == 0)
            docTree.getTreeModel().reload(selectedNode);
        }
      };

      // update tree node when press release
      public void keyReleased(KeyEvent e)
      {
        if (e.isActionKey())
          return;

        // Runs for keys released on the table itself: it fetches the editor of the selected cell
        // and hooks editorKeyListener onto that editor's component.
        int row = table.getSelectedRow();
        int col = table.getSelectedColumn();
        DefaultCellEditor cellEditor  = (DefaultCellEditor)table.getTable().getCellEditor(row, col);
        Component editorComp = cellEditor.getComponent();

        // Removing before adding keeps exactly one copy of the listener on the component, however
        // many keys are released; removing a listener that is not there does nothing.
        editorComp.removeKeyListener( editorKeyListener );
        editorComp.addKeyListener( editorKeyListener );

        // Row 0 refreshes the tree only when that cell is editable and its editor is a text field.
        if (table.getTable().isCellEditable(row, col) && (editorComp instanceof JTextField))
          if (row == 0)
            docTree.getTreeModel().reload(selectedNode);
      }
    });

    // add listener of Right Mouse Button
    table.getTable().addMouseListener(new MouseAdapter() {

      public void mouseClicked(MouseEvent e)
      {
        int row = table.getSelectedRow();

        // A right click opens the code-value editor for the selected row; editCodeValue ignores
        // every row except row 5 of a field.
        if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
          editCodeValue (row);
        }
      }
    });

    return table;
  }

  /**
   * Get the Toolbar
   * @return a Toolbar
   */
  private JToolBar getToolBar()
  {
    // Builds a fixed bar of save, delete and help buttons that call the same methods as the
    // matching menu items.
    JToolBar toolBar = new JToolBar();
    JButton button   = null;

   // add save button to toolbar
    button = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                    getClass().getResource("images/save.gif"))));
    button.setToolTipText(Tools.getResString("menu.file.savedoc"));
    button.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Under DSD control the String overload saves to the current path, and for an untitled
        // design that empty path opens the save-as dialog; otherwise the boolean overload saves in
        // place unless the design is new.
        if (isdsdcontrol)
          saveDocSchema (dsgDocPath);
        else
          saveDocSchema (false);

      }
    });
    toolBar.add(button);

    // add delete button to toolbar
    button = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                    getClass().getResource("images/del.gif"))));
    button.setToolTipText(Tools.getResString("menu.edit.del"));
    button.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        deleteNode();
      }
    });
    toolBar.add(button);

    // add help button to toolbar
    button = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                    getClass().getResource("images/help.gif"))));
    button.setToolTipText(Tools.getResString("menu.help.topics"));
    button.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Tools.showHelpTopics();
      }
    });
    toolBar.add(button);

    toolBar.setFloatable(false);

    return toolBar;
  }

  /**
   * Build the Menu
   */
  protected void buildMenus()
  {
    // buildEditMenu(true) also creates the edit JMenu that later rebuilds reuse, so it must run
    // once before any tree selection event.
    menuBar = new JMenuBar();
    menuBar.setOpaque(true);

    buildFileMenu();
    buildEditMenu(true);
    buildHelpMenu();

    setJMenuBar(menuBar);
  }

  /**
   * Build File Menu
   */
  protected void buildFileMenu()
  {
    JMenu file = new JMenu(Tools.getResString("menu.file"));
    file.setMnemonic(KeyEvent.VK_F);

    JMenuItem newschema = new JMenuItem(Tools.getResString("menu.file.opennewdoc"));
    newschema.setMnemonic(KeyEvent.VK_O);

    JMenuItem save = new JMenuItem(Tools.getResString("menu.file.savedoc"),
              new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                    getClass().getResource("images/save.gif"))));
    save.setMnemonic(KeyEvent.VK_S);

    JMenuItem saveas = new JMenuItem(Tools.getResString("menu.file.saveasdoc"),
              new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                    getClass().getResource("images/saveas.gif"))));
    saveas.setMnemonic(KeyEvent.VK_A);

    JMenuItem schemaprop = new JMenuItem(Tools.getResString("menu.file.change.prop"));
    schemaprop.setMnemonic(KeyEvent.VK_R);

    JMenuItem changerec = new JMenuItem(Tools.getResString("menu.file.select.rec.lib"));
    changerec.setMnemonic(KeyEvent.VK_L);

    JMenuItem sample = new JMenuItem(Tools.getResString("menu.file.create.sample"));
    sample.setMnemonic(KeyEvent.VK_S);

    JMenuItem exit = new JMenuItem(Tools.getResString("menu.file.exitwindow"));
    exit.setMnemonic(KeyEvent.VK_X);

    //
    // Set up the file menu actions
    //

    // New document schema menu item and its action
    newschema.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        newSchema();
      }
    });

    // Save document schema menu item and its action
    save.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (isdsdcontrol)
          saveDocSchema (dsgDocPath);
        else
          saveDocSchema (false);

      }
    });

    // save document schema as menu item and its action
    saveas.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Save As under DSD control passes an empty name, which is what makes
        // saveDocSchema(String) show the save-as dialog.
        if (isdsdcontrol)
          saveDocSchema ("");
        else
          saveDocSchema (true);
      }
    });

    // change shcema property menu item and its action
    schemaprop.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        changeSchemaProp();
      }
    });

    // change rec Lib menu item and its action
    changerec.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // The library is picked from the document type at click time, so after newSchema loads a
        // file of the other type, the other library is changed.
        if (docParser.getDocType() == 0)
          changeHCFA1500RecLib();
        else
          changeUB92RecLib();
      }
    });

    //  create sameple
    sample.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        createSample();
      }
    });

    // Exit menu item and its action
    exit.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        closeWindow();
      }
    });

    file.add(newschema);
    file.add(save);
    file.add(saveas);
    file.add(schemaprop);

    file.addSeparator();
    file.add(changerec);

    file.addSeparator();
    file.add(sample);

    file.addSeparator();
    file.add(exit);

    menuBar.add(file);
  }

  /**
   * Build Edit Menu
   */
  protected void buildEditMenu(boolean isfirst)
  {
    // set the edit menu
    if (isfirst) {
      // The JMenu is created only on the first call; later calls reuse it and replace its items.
      edit = new JMenu(Tools.getResString("menu.edit"));
      edit.setMnemonic(KeyEvent.VK_E);
    }

    // Items are created anew on every call, so the old items and their listeners go when removeAll
    // runs below.
    JMenuItem delete = new JMenuItem(Tools.getResString("menu.edit.del"),
                            new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                            getClass().getResource("images/del.gif"))));
    // The Delete key accelerator belongs to this item and is set up again on each rebuild.
    delete.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0));
    delete.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        deleteNode();
      }
    });

    JMenuItem deleteall = new JMenuItem(Tools.getResString("menu.edit.delall"),
        new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                getClass().getResource("images/del.gif"))));
    deleteall.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        deleteAllNode();
      }
    });

    JMenuItem copy = new JMenuItem(Tools.getResString("menu.edit.copy"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                              getClass().getResource("images/copy.gif"))));
    copy.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        copyNode();
      }
    });

    JMenuItem undo = new JMenuItem(Tools.getResString("menu.edit.undo"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                              getClass().getResource("images/undo.gif"))));
    undo.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        undoDelete();
      }
    });

    JMenuItem insertrec = new JMenuItem(Tools.getResString("menu.edit.insert.rec"));
    insertrec.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        insertRecord(new Record(), false);
      }
    });

    JMenuItem pasterec = new JMenuItem(Tools.getResString("menu.edit.paste.rec"));
    pasterec.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Record rec;

        // The cast relies on this item being enabled only while copynode is a Record; cloning
        // leaves copynode intact for further pastes.
        rec = (Record)copynode;
        insertRecord(rec.clone(), false);
      }
    });

    JMenuItem insertsubrec = new JMenuItem(Tools.getResString("menu.edit.insert.subrec"));
    insertsubrec.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        insertRecord(new Record(), true);
      }
    });

    JMenuItem pastesubrec = new JMenuItem(Tools.getResString("menu.edit.paste.subrec"));
    pastesubrec.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Record rec;

        rec = (Record)copynode;
        insertRecord(rec.clone(), true);
      }
    });

    JMenuItem importrec = new JMenuItem(Tools.getResString("menu.edit.import.rec"));
    importrec.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Type 0 imports from the HCFA1500 library; any other type uses the UB92 library.
        int docType = docParser.getDocType();
        ClaimParser parser = docParser;

        if (docType == 0)
          importHCFA1500Record(false);
        else
          importUB92Record(false);
      }
    });

    JMenuItem importsubrec = new JMenuItem(Tools.getResString("menu.edit.import.subrec"));
    importsubrec.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        int docType = docParser.getDocType();
        ClaimParser parser = docParser;

        if (docType == 0)
          importHCFA1500Record(true);
        else
          importUB92Record(true);
      }
    });

    JMenuItem loop = new JMenuItem(Tools.getResString("menu.edit.insert.loop"));
    loop.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        insertLoop(new Loop(), false);
      }
    });

    JMenuItem pasteloop = new JMenuItem(Tools.getResString("menu.edit.paste.loop"));
    pasteloop.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Loop loop = (Loop)copynode;
        insertLoop(loop.clone(), false);
      }
    });

    JMenuItem subloop = new JMenuItem(Tools.getResString("menu.edit.insert.subloop"));
    subloop.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        insertLoop(new Loop(), true);
      }
    });

    JMenuItem pastesubloop = new JMenuItem(Tools.getResString("menu.edit.paste.subloop"));
    pastesubloop.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Loop loop = (Loop)copynode;
        insertLoop(loop.clone(), true);
      }
    });

    JMenuItem insertfield = new JMenuItem(Tools.getResString("menu.edit.insert.fld"));
    insertfield.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        insertField(new Field());
      }
    });

    JMenuItem pastefield = new JMenuItem(Tools.getResString("menu.edit.paste.fld"));
    pastefield.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Field fld = (Field)copynode;
        insertField(fld.clone());
      }
    });

    // The parent is null only for the root; parentobj decides below whether a selected record may
    // take loop items.
    DefaultMutableTreeNode parentnode  = (DefaultMutableTreeNode)selectedNode.getParent();
    Object parentobj = null;

    if (parentnode != null)
      parentobj = parentnode.getUserObject();

    Object node = selectedNode.getUserObject();

    // Every state-dependent item starts disabled and is enabled only when its condition holds,
    // since new menu items are enabled by default.
    undo.setEnabled(false);
    pasteloop.setEnabled(false);
    pastesubloop.setEnabled(false);
    pasterec.setEnabled(false);
    pastesubrec.setEnabled(false);
    pastefield.setEnabled(false);

    // Undo is offered only while the last delete has not been undone or overtaken by an insert.
    if (!isUndo)
      undo.setEnabled(true);

    // The copied object's class picks what can be pasted: a Loop enables both loop pastes, a
    // Record both record pastes, a Field the field paste.
    if (copynode instanceof Loop) {
      pasteloop.setEnabled(true);
      pastesubloop.setEnabled(true);
    }
    else if (copynode instanceof Record) {
      pasterec.setEnabled(true);
      pastesubrec.setEnabled(true);
    }
    else if (copynode instanceof Field) {
      pastefield.setEnabled(true);
    }

    // Emptying the menu first stops items from earlier selections from piling up.
    edit.removeAll();

    edit.add(delete);
    edit.add(undo);
    edit.add(deleteall);
    edit.add(copy);

    edit.addSeparator();
    // Header and Trailer take records only, Detail takes loops and records, Loop also offers
    // sub-loops and sub-records, Record offers sibling records and fields, and Field offers
    // fields; the root gets only the shared items.
    if (node instanceof Header) {
      edit.add(pasterec);
      edit.addSeparator();
      edit.add(insertrec);
      edit.addSeparator();
      edit.add(importrec);
    }
    else if (node instanceof Trailer) {
      edit.add(pasterec);
      edit.addSeparator();
      edit.add(insertrec);
      edit.addSeparator();
      edit.add(importrec);
    }
    else if (node instanceof Detail) {
      edit.add(pasteloop);
      edit.add(pasterec);
      edit.addSeparator();
      edit.add(loop);
      edit.add(insertrec);
      edit.addSeparator();
      edit.add(importrec);
    }
    else if (node instanceof Loop) {
      edit.add(pasteloop);
      edit.add(pastesubloop);
      edit.add(pasterec);
      edit.add(pastesubrec);
      edit.addSeparator();
      edit.add(loop);
      edit.add(subloop);
      edit.add(insertrec);
      edit.add(insertsubrec);
      edit.addSeparator();
      edit.add(importrec);
      edit.add(importsubrec);
    }
    else if (node instanceof Record) {
      // A record under a Detail or Loop may get a sibling loop; one under a Header or Trailer may
      // not.
      if (parentobj instanceof Detail || parentobj instanceof Loop)
        edit.add(pasteloop);
      edit.add(pasterec);
      edit.add(pastefield);
      edit.addSeparator();
      if (parentobj instanceof Detail || parentobj instanceof Loop)
        edit.add(loop);
      edit.add(insertrec);
      edit.add(insertfield);
      edit.addSeparator();
      edit.add(importrec);
    }
    else if (node instanceof Field) {
      edit.add(pastefield);
      edit.addSeparator();
      edit.add(insertfield);
    }

    menuBar.add(edit);
  }

  /**
   * Build Help Menu
   */
  protected void buildHelpMenu()
  {
    // Help offers the topics viewer and the about box; the toolbar's help button calls the same
    // topics method.
    JMenu help = new JMenu(Tools.getResString("menu.help"));
    help.setMnemonic(KeyEvent.VK_H);

    JMenuItem topics = new JMenuItem(Tools.getResString("menu.help.topics"),
          new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                        getClass().getResource("images/help.gif"))));
    topics.setMnemonic(KeyEvent.VK_T);

    JMenuItem about = new JMenuItem(Tools.getResString("menu.help.about"));
    about.setMnemonic(KeyEvent.VK_A);

    about.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
         Tools.showAboutBox(0);
      }
    });

    topics.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
         Tools.showHelpTopics();
      }
    });

    help.add(topics);
    help.addSeparator();
    help.add(about);

    menuBar.add(help);
  }

  /**
   *  delete All Nodes
   */
  private void deleteAllNode()
  {
    // confirm delete?
    if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this,
                          Tools.getResString("msg.del.all.nodes"),
                          Tools.getResString("del.all.nodes"),
                          JOptionPane.YES_NO_OPTION))
      return;

    // The selection moves to the root before the model is emptied, because the rebuilt tree no
    // longer holds the old selected node.
    selectedNode = docTree.getRootNode();
    // The parser is cleared first and the tree rebuilt from its document, so the two models match.
    docParser.removeAllNodes();
    docTree.reBuildTree(docParser.getDoc());

    propGrid.clear();
    propGrid.updateTable(docParser.getDocProps());
    // A delete-all cannot be undone: dellist is left as it was, but undo is disabled.
    isUndo = true;
    ischanged = true;
  }

  /**
   * Delete the node or subtree
   */
  private void deleteNode()
  {
    // confirm delete?
    if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this,
                          Tools.getResString("msg.ask.del.nodes"),
                          Tools.getResString("msg.del.nodes"),
                          JOptionPane.YES_NO_OPTION))
      return;

    // Only this delete's nodes stay undoable; earlier records are dropped.
    dellist.clear();

    // With no selection nothing happens, even though the user already confirmed.
    TreePath[] paths = docTree.getTree().getSelectionPaths();
    if (paths == null)
      return;
    int count = paths.length;
    // Finds the last selected path not lying inside another selected path; that node is removed
    // last by deleteLastNode, which also moves the selection. If every later path is nested, last
    // stops at 0.
    int last = count - 1;
    while (last > 0 && isDescendant(paths, last))
      last--;
    DefaultMutableTreeNode treenode = null;

    // Paths inside another selected path are skipped, because removing their ancestor already
    // removes them. Example: selecting a loop and one of its records deletes only the loop.
    for (int i=0; i<count; i++) {
      treenode = (DefaultMutableTreeNode)paths[i].getLastPathComponent();

      if (i != last && !isDescendant(paths, i))
        deleteOneNode(treenode);
    }

    DefaultMutableTreeNode lastnode = (DefaultMutableTreeNode)paths[last].getLastPathComponent();
    // Checked again because last can stop at 0 while that path is still nested.
    if (!isDescendant(paths, last))
      deleteLastNode(lastnode);

    // Marks the delete as undoable and rebuilds the Edit menu so its Undo item is enabled.
    if (count > 0)
      isUndo = false;

    ischanged = true;
    buildEditMenu(false);
  }

  /**
   * is the node descendant
   */
  private boolean isDescendant(TreePath[] paths, int pos)
  {
    // True when paths[pos] lies under some other selected path; TreePath.isDescendant tests
    // whether its argument extends the path it is called on. Example: with Detail/Loop1 and
    // Detail/Loop1/RecA selected, RecA's index gives true and Loop1's gives false.
    TreePath aTreePath = paths[pos];

    int count = paths.length;
    for (int i=0; i<count; i++) {
      if (i == pos)
        continue;

      TreePath treepath = paths[i];

      if (treepath.isDescendant(aTreePath))
        return true;
    }

    return false;
  }

  /**
   * Delete one specific node and store it.
   */
  private void deleteOneNode(DefaultMutableTreeNode treenode)
  {
    // Removes one node from parser and tree without moving the selection. It records a clone of
    // the node, its sibling index and its parent tree node, and undo later reinserts that clone.
    Object node = null;
    Object delnode = null;
    DefaultMutableTreeNode delparentNode = null;
    int delpos = 0;

    // cannot delete root node
    node = treenode.getUserObject();
    // Root, Header, Detail and Trailer are fixed parts of the document; each is refused with a
    // warning and nothing is recorded for it.
    if (node instanceof ClaimDoc) {
      JOptionPane.showMessageDialog(this,
                                    Tools.getResString("msg.cannot.delete.root.node"),
                                    Tools.getResString("msg.root.node"),
                                    JOptionPane.WARNING_MESSAGE);
      return;
    }

    // cannot delete header
    if (node instanceof Header) {
      JOptionPane.showMessageDialog(this,
                                    Tools.getResString("msg.cannot.del.header.node"),
                                    Tools.getResString("msg.header.node"),
                                    JOptionPane.WARNING_MESSAGE);
      return;
    }

    // cannot delete detail
    if (node instanceof Detail) {
      JOptionPane.showMessageDialog(this,
                                    Tools.getResString("msg.cannot.del.detail.node"),
                                    Tools.getResString("msg.detail.node"),
                                    JOptionPane.WARNING_MESSAGE);
      return;
    }

    // cannot delete trailer
    if (node instanceof Trailer) {
      JOptionPane.showMessageDialog(this,
                                    Tools.getResString("msg.cannot.del.trailer.node"),
                                    Tools.getResString("msg.trailer.node"),
                                    JOptionPane.WARNING_MESSAGE);
      return;
    }

    // get the delete node object
    if (node instanceof Loop)
      delnode = ((Loop)node).clone();
    else if (node instanceof Record)
      delnode = ((Record)node).clone();
    else if (node instanceof Field)
      delnode = ((Field)node).clone();

    delparentNode = (DefaultMutableTreeNode)treenode.getParent();
    // The parent's user object decides which getSiblingPos is used; the index is read before
    // removal, so undo can put the node back at the same place.
    Object parentobj = delparentNode.getUserObject();

    // compute the sibling pos
    if (parentobj instanceof Header)
      delpos = ((Header)parentobj).getSiblingPos(node);
    else if (parentobj instanceof Detail)
      delpos = ((Detail)parentobj).getSiblingPos(node);
    else if (parentobj instanceof Trailer)
      delpos = ((Trailer)parentobj).getSiblingPos(node);
    else if (parentobj instanceof Loop)
      delpos = ((Loop)parentobj).getSiblingPos(node);
    else if (parentobj instanceof Record)
      delpos = ((Record)parentobj).getSiblingPos(node);

    // delete node
    docParser.removeNode(parentobj, node);

    // delete node
    docTree.getTreeModel().removeNodeFromParent(treenode);

    // The parent is stored as a tree node, so undo reaches both the tree parent and, through its
    // user object, the model parent.
    DeleteNode delete = new DeleteNode();
    delete.setDelNode(delnode);
    delete.setDelPos(delpos);
    delete.SetParentNode(delparentNode);
    dellist.add(delete);
  }

  /**
   * Delete the last node
   */
  private void deleteLastNode(DefaultMutableTreeNode treenode)
  {
    // Does the same checks, removal and recording as deleteOneNode, then selects the node before
    // the removed one and shows its properties.
    Object node = null;
    Object delnode = null;
    DefaultMutableTreeNode delparentNode = null;
    int delpos = 0;

    // cannot delete root node
    node = treenode.getUserObject();
    if (node instanceof ClaimDoc) {
      JOptionPane.showMessageDialog(this,
                                    Tools.getResString("msg.cannot.delete.root.node"),
                                    Tools.getResString("msg.root.node"),
                                    JOptionPane.WARNING_MESSAGE);
      return;
    }

    // cannot delete header
    if (node instanceof Header) {
      JOptionPane.showMessageDialog(this,
                                    Tools.getResString("msg.cannot.del.header.node"),
                                    Tools.getResString("msg.header.node"),
                                    JOptionPane.WARNING_MESSAGE);
      return;
    }

    // cannot delete detail
    if (node instanceof Detail) {
      JOptionPane.showMessageDialog(this,
                                    Tools.getResString("msg.cannot.del.detail.node"),
                                    Tools.getResString("msg.detail.node"),
                                    JOptionPane.WARNING_MESSAGE);
      return;
    }

    // cannot delete trailer
    if (node instanceof Trailer) {
      JOptionPane.showMessageDialog(this,
                                    Tools.getResString("msg.cannot.del.trailer.node"),
                                    Tools.getResString("msg.trailer.node"),
                                    JOptionPane.WARNING_MESSAGE);
      return;
    }

    // A clone is kept because the original object is detached from the model below.
    if (node instanceof Loop)
      delnode = ((Loop)node).clone();
    else if (node instanceof Record)
      delnode = ((Record)node).clone();
    else if (node instanceof Field)
      delnode = ((Field)node).clone();

    delparentNode = (DefaultMutableTreeNode)treenode.getParent();
    Object parentobj = delparentNode.getUserObject();

    if (parentobj instanceof Header)
      delpos = ((Header)parentobj).getSiblingPos(node);
    else if (parentobj instanceof Detail)
      delpos = ((Detail)parentobj).getSiblingPos(node);
    else if (parentobj instanceof Trailer)
      delpos = ((Trailer)parentobj).getSiblingPos(node);
    else if (parentobj instanceof Loop)
      delpos = ((Loop)parentobj).getSiblingPos(node);
    else if (parentobj instanceof Record)
      delpos = ((Record)parentobj).getSiblingPos(node);

    // Chosen before removal, since the node loses its parent and siblings afterwards: the previous
    // sibling, or else the previous node in preorder, which for a first child is its parent.
    DefaultMutableTreeNode prenode = treenode.getPreviousSibling();
    if (prenode == null)
      prenode = (DefaultMutableTreeNode)treenode.getPreviousNode();

    docParser.removeNode(parentobj, node);
    docTree.getTreeModel().removeNodeFromParent(treenode);

    // Set directly as well, because the selection change below also reaches the tree listener,
    // which sets it to the same node.
    selectedNode = prenode;
    docTree.getTreeModel().reload(selectedNode);
    docTree.getTree().setSelectionPath(new TreePath(selectedNode.getPath()));

    propGrid.clear();
    propGrid.updateTable(docParser.getNodeValues(selectedNode.getUserObject()));

    // Appended last, so in dellist this record follows those written by deleteOneNode during the
    // same delete.
    DeleteNode delete = new DeleteNode();
    delete.setDelNode(delnode);
    delete.setDelPos(delpos);
    delete.SetParentNode(delparentNode);

    dellist.add(delete);
  }

  /**
   * copy Nodes
   */
  private void copyNode()
  {
    // Copy works on one node only; with several selected it warns and leaves copynode unchanged.
    if (docTree.getTree().getSelectionCount() > 1) {
      JOptionPane.showMessageDialog(this,
                                    Tools.getResString("msg.copy.not.support.multisel"),
                                    Tools.getResString("msg.multi.sel"),
                                    JOptionPane.WARNING_MESSAGE);
      return;
    }

    // Root, Header, Detail and Trailer are not copied; copynode keeps its earlier value.
    Object node = selectedNode.getUserObject();

    if (node instanceof Loop) {
      Loop loop = (Loop)node;
      // The clone is taken now, so later edits to the source node do not reach the copied one.
      copynode = loop.clone();
    }
    else if (node instanceof Record) {
      Record rec = (Record)node;
      copynode = rec.clone();
    }
    else if (node instanceof Field) {
      Field fld = (Field)node;
      copynode = fld.clone();
    }
  }

  /**
   * undo delete node
   */
  private void undoDelete()
  {
    // Replays dellist from its end down to index 1 with undoOneNode, then index 0 with
    // undoLastNode, which also selects the restored node.
    int count = dellist.size();
    DeleteNode dnode = null;

    // Reverse order makes each stored index valid again. Example: siblings A, B, C with A and C
    // deleted store A at 0 and C at 1; putting C back at 1 in [B], then A at 0, gives A, B, C.
    for (int i=count-1; i>0; i--) {
      dnode = (DeleteNode)dellist.get(i);
      undoOneNode(dnode.getDelNode(), dnode.getParentNode(),
                  dnode.getDelPos());
    }

    if (count > 0) {
      dnode = (DeleteNode)dellist.get(0);
      undoLastNode(dnode.getDelNode(), dnode.getParentNode(),
                   dnode.getDelPos());
    }

    // dellist is not cleared, but undo is disabled, so the same records are not replayed.
    isUndo = true;
    ischanged = true;
    buildEditMenu(false);
  }

  /**
   * undo the last save delete node
   */
  private void undoLastNode(Object node, DefaultMutableTreeNode ptreenode, int pos)
  {
    // Loops and records get a full subtree from the ClaimTree builders so their children show
    // again; anything else becomes a single leaf.
    DefaultMutableTreeNode child = null;

    if (node instanceof Loop)
      child = docTree.createLoopNode((Loop)node);
    else if (node instanceof Record)
      child = docTree.createRecNode((Record)node);
    else
      child = new DefaultMutableTreeNode(node);

    // The restored node becomes the selection, and the grid shows its values, so selectedNode,
    // tree and grid all point at the same object.
    selectedNode = child;
    Object parentobj = ptreenode.getUserObject();

    // add node into docpart
    docParser.addNode(parentobj, node, pos);

    // insert tree node
    docTree.getTreeModel().insertNodeInto( child, ptreenode, pos);
    docTree.getTree().setSelectionPath(new TreePath(child.getPath()));

    propGrid.clear();
    propGrid.updateTable(docParser.getNodeValues(node));
  }

  /**
   * undo one saved delete node
   */
  private void undoOneNode(Object node, DefaultMutableTreeNode ptreenode, int pos)
  {
    // The same reinsertion as undoLastNode, without touching selection or grid.
    DefaultMutableTreeNode child = null;

    if (node instanceof Loop)
      child = docTree.createLoopNode((Loop)node);
    else if (node instanceof Record)
      child = docTree.createRecNode((Record)node);
    else
      child = new DefaultMutableTreeNode(node);

    Object parentobj = ptreenode.getUserObject();

    // add node into docpart
    docParser.addNode(parentobj, node, pos);

    // insert tree node
    docTree.getTreeModel().insertNodeInto( child, ptreenode, pos);
  }

  /**
   * show Popup Menu of Each Node in the tree
   */
  private void showPopupMenu( MouseEvent e )
  {
    // Builds a fresh popup on each right click with the same items and enabling rules as
    // buildEditMenu. Header, Detail and Trailer leave out delete and copy, and the root gets an
    // empty popup.
    JPopupMenu popup = new JPopupMenu();

    JMenuItem delete = new JMenuItem(Tools.getResString("menu.edit.del"),
                            new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                            getClass().getResource("images/del.gif"))));
    delete.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        deleteNode();
      }
    });

    JMenuItem undo = new JMenuItem(Tools.getResString("menu.edit.undo"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                              getClass().getResource("images/undo.gif"))));
    undo.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        undoDelete();
      }
    });

    JMenuItem copy = new JMenuItem(Tools.getResString("menu.edit.copy"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                              getClass().getResource("images/copy.gif"))));
    copy.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        copyNode();
      }
    });

    JMenuItem insertrec = new JMenuItem(Tools.getResString("menu.edit.insert.rec"));
    insertrec.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        insertRecord(new Record(), false);
      }
    });

    JMenuItem pasterec = new JMenuItem(Tools.getResString("menu.edit.paste.rec"));
    pasterec.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Record rec;

        rec = (Record)copynode;
        insertRecord(rec.clone(), false);
      }
    });

    JMenuItem insertsubrec = new JMenuItem(Tools.getResString("menu.edit.insert.subrec"));
    insertsubrec.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        insertRecord(new Record(), true);
      }
    });

    JMenuItem pastesubrec = new JMenuItem(Tools.getResString("menu.edit.paste.subrec"));
    pastesubrec.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Record rec;

        rec = (Record)copynode;
        insertRecord(rec.clone(), true);
      }
    });

    JMenuItem importrec = new JMenuItem(Tools.getResString("menu.edit.import.rec"));
    importrec.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        int docType = docParser.getDocType();
        ClaimParser parser = docParser;

        if (docType == 0)
          importHCFA1500Record(false);
        else
          importUB92Record(false);
      }
    });

    JMenuItem importsubrec = new JMenuItem(Tools.getResString("menu.edit.import.subrec"));
    importsubrec.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        int docType = docParser.getDocType();
        ClaimParser parser = docParser;

        if (docType == 0)
          importHCFA1500Record(true);
        else
          importUB92Record(true);
      }
    });

    JMenuItem loop = new JMenuItem(Tools.getResString("menu.edit.insert.loop"));
    loop.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        insertLoop(new Loop(), false);
      }
    });

    JMenuItem pasteloop = new JMenuItem(Tools.getResString("menu.edit.paste.loop"));
    pasteloop.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Loop loop = (Loop)copynode;
        insertLoop(loop.clone(), false);
      }
    });

    JMenuItem subloop = new JMenuItem(Tools.getResString("menu.edit.insert.subloop"));
    subloop.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        insertLoop(new Loop(), true);
      }
    });

    JMenuItem pastesubloop = new JMenuItem(Tools.getResString("menu.edit.paste.subloop"));
    pastesubloop.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Loop loop = (Loop)copynode;
        insertLoop(loop.clone(), true);
      }
    });

    JMenuItem insertfield = new JMenuItem(Tools.getResString("menu.edit.insert.fld"));
    insertfield.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        insertField(new Field());
      }
    });

    JMenuItem pastefield = new JMenuItem(Tools.getResString("menu.edit.paste.fld"));
    pastefield.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Field fld = (Field)copynode;
        insertField(fld.clone());
      }
    });

    DefaultMutableTreeNode parentnode  = (DefaultMutableTreeNode)selectedNode.getParent();
    Object parentobj = null;

    if (parentnode != null)
      parentobj = parentnode.getUserObject();

    Object node = selectedNode.getUserObject();

    undo.setEnabled(false);
    pasteloop.setEnabled(false);
    pastesubloop.setEnabled(false);
    pasterec.setEnabled(false);
    pastesubrec.setEnabled(false);
    pastefield.setEnabled(false);

    if (!isUndo)
      undo.setEnabled(true);

    if (copynode instanceof Loop) {
      pasteloop.setEnabled(true);
      pastesubloop.setEnabled(true);
    }
    else if (copynode instanceof Record) {
      pasterec.setEnabled(true);
      pastesubrec.setEnabled(true);
    }
    else if (copynode instanceof Field) {
      pastefield.setEnabled(true);
    }

    if (node instanceof Header) {

      popup.add(undo);
      popup.addSeparator();
      popup.add (pasterec);
      popup.addSeparator();
      popup.add (insertrec);
      popup.addSeparator();
      popup.add (importrec);
    }
    else if (node instanceof Trailer) {

      popup.add(undo);
      popup.addSeparator();
      popup.add (pasterec);
      popup.addSeparator();
      popup.add (insertrec);
      popup.addSeparator();
      popup.add (importrec);
    }
    else if (node instanceof Detail) {

      popup.add(undo);
      popup.addSeparator();
      popup.add (pasteloop);
      popup.add (pasterec);
      popup.addSeparator();
      popup.add (loop);
      popup.add (insertrec);
      popup.addSeparator();
      popup.add (importrec);
    }
    else if (node instanceof Loop) {

      popup.add(delete);
      popup.add(undo);
      popup.add(copy);
      popup.addSeparator();
      popup.add (pasteloop);
      popup.add (pastesubloop);
      popup.add (pasterec);
      popup.add (pastesubrec);
      popup.addSeparator();
      popup.add (loop);
      popup.add (subloop);
      popup.add (insertrec);
      popup.add (insertsubrec);

      popup.addSeparator();
      popup.add (importrec);
      popup.add (importsubrec);
    }
    else if (node instanceof Record) {

      popup.add(delete);
      popup.add(undo);
      popup.add(copy);

      popup.addSeparator();
      if (parentobj instanceof Detail || parentobj instanceof Loop)
        popup.add (pasteloop);
      popup.add (pasterec);
      popup.add (pastefield);
      popup.addSeparator();
      if (parentobj instanceof Detail || parentobj instanceof Loop)
        popup.add (loop);
      popup.add (insertrec);
      popup.add (insertfield);
      popup.addSeparator();
      popup.add (importrec);
    }
    else if (node instanceof Field) {

      //popup menu for field
      popup.add(delete);
      popup.add(undo);
      popup.add(copy);
      popup.addSeparator();
      popup.add (pastefield);

      popup.addSeparator();
      popup.add (insertfield);
    }

    // Shown at the click point, in the clicked component's coordinates.
    popup.show( e.getComponent(), e.getX(), e.getY() );
  }

  /**
   * changeSchemaProp
   */
  private void changeSchemaProp()
  {
    // Edits the parser's SchemaProp in a SaveSpecDlg; the next save writes the new values into the
    // XML.
    final SaveSpecDlg dlg = new SaveSpecDlg(this,
                Tools.getResString("menu.file.change.prop"),
                docParser.getSchemaProp());

    // add listener for dlg resize
    dlg.addComponentListener( new ComponentAdapter()
    {
      // Any resize keeps the new width but resets the height to the dialog's initial height, so
      // the dialog can only change width.
      public void componentResized(ComponentEvent e)
      {
        Dimension sz = dlg.getSize();
        int width = (int)sz.getWidth();
        int height = dlg.getIniHeight();

        dlg.setSize(width, height);
      }
    });

    dlg.setVisible(true);

    // is ok button pressed
    if (!SaveSpecDlg.isOK)
      return;

    // SaveSpecDlg.isOK is a static flag set by the dialog; only OK marks the design as changed.
    ischanged = true;
  }

  /**
   * saveDocSchema
   * @param as boolean has save as
   * @return boolean if OK clicked
   */
  public boolean saveDocSchema (boolean as)
  {
    // Used when isdsdcontrol is false. The current path is kept so a failed write can restore it
    // and a save-as can drop the old registry key.
    olddsgDocPath = dsgDocPath;

    String filename = dsgDocPath;

    // An untitled design offers Untitled.ds.xml as the name in the dialog.
    if (filename.length() == 0)
      filename = "Untitled.ds.xml";

    // save as
    if (as || isnewdsg) {

      // The save-as dialog gets the repository parser, the keys of openobjmap, the main tree and
      // the workspace; its chosen path replaces dsgDocPath.
      SaveDocumentDlg dlg = new SaveDocumentDlg(this,
                  Tools.getResString("save.doc.schema.file"),
                  filename, DJSchemaDesigner.repositoryparser,
                  DJSchemaDesigner.openobjmap.keys(), DJSchemaDesigner.mainTree,
                  DesignerSettings.getWorkSpace());
      dlg.setVisible(true);

      // check OK button pressed
      if (!dlg.isOK)
        return false;

      dsgDocPath = dlg.getDocPath();
    }

    // The suffix is added when absent, so a chosen name report becomes report.ds.xml.
    if (!dsgDocPath.endsWith(".ds.xml"))
      dsgDocPath += ".ds.xml";

    // generate xml schema
    if (!generateSchema(dsgDocPath, as)) {
      // On a failed write the old path comes back, and title and registry stay as they were.
      dsgDocPath = olddsgDocPath;
      return false;
    }

    SchemaProp schemaprop  = docParser.getSchemaProp();

    if (docParser.getDocType() == 0)
      this.setTitle(schemaprop.getTitle() + " - " + dsgDocPath + " NSF (HCFA1500)");
    else
      this.setTitle(schemaprop.getTitle() + " - " + dsgDocPath + " NSF (UB92)");

    ICollection coll = null;

    // The main designer's grid is refreshed from the collection of the node selected there; a node
    // of neither kind leaves coll null.
    Object node = DJSchemaDesigner.selectedNode.getUserObject();
    if (node instanceof CollectionNode)
      coll = ((CollectionNode)node).getCollection();
    else if (node instanceof RepositoryNode)
      coll = ((RepositoryNode)node).getCollection();

    DJSchemaDesigner.mainParser.setCurCollection(coll);
    DJSchemaDesigner.mainParser.getSchemaList();
    DJSchemaDesigner.mainGrid.clear();
    DJSchemaDesigner.mainGrid.updateTable(DJSchemaDesigner.mainParser.getData(colNames));

    // After a save-as or a first save, the window is registered under its new path, taken off the
    // untitled list, and its old key is removed.
    if (as || isnewdsg) {
      DJSchemaDesigner.openobjmap.put (dsgDocPath, this);
      DJSchemaDesigner.opennewvec.remove(this);
      DJSchemaDesigner.openobjmap.remove(olddsgDocPath);
    }

    isnewdsg  = false;
    ischanged = false;

    return true;
  }

  /**
   * saveDocSchema
   * @param filename String
   * @return boolean if OK clicked
   */
  public boolean saveDocSchema (String filename)
  {
    // Used under DSD control. An empty filename opens the save-as dialog; any other value saves to
    // the current dsgDocPath, so the argument's text is not used as the target.
    boolean as = false;
    // Kept so a failed write can restore the path.
    String prevPath = dsgDocPath;

    if (filename.length() == 0){
      as = true;
      filename = "Untitled.ds.xml";

      SaveDocumentDlg dlg = new SaveDocumentDlg(this,
                  Tools.getResString("save.doc.schema.file"),
                  filename, DsdLauncher.repositoryparser,
                  DsdLauncher.openobjmap.keys(), null,
                  DsdLauncher.dsdworkspace);
      dlg.setVisible(true);

      // check OK button pressed
      if (!dlg.isOK)
        return false;

      dsgDocPath = dlg.getDocPath();
    }

    if (!dsgDocPath.endsWith(".ds.xml"))
      dsgDocPath += ".ds.xml";

    // generate xml schema
    if (!generateSchema(dsgDocPath, as)) {
      dsgDocPath = prevPath;
      return false;
    }

    SchemaProp schemaprop  = docParser.getSchemaProp();

    if (docParser.getDocType() == 0)
      this.setTitle(schemaprop.getTitle() + " - " + dsgDocPath + " NSF (HCFA1500)");
    else
      this.setTitle(schemaprop.getTitle() + " - " + dsgDocPath + " NSF (UB92)");
    // Unlike the boolean overload, this path also records the saved file in SchemaProp.
    schemaprop.setSchemaDocFile (dsgDocPath);

    // Registers the window under the saved path and takes it off the untitled list before
    // DsdControl is told of the save.
    DsdLauncher.openobjmap.put (dsgDocPath, this);
    DsdLauncher.opennewvec.remove(this);

    // put back tree node of DSD control
    DsdControl.designSaved(this);
    isnewdsg = false;
    ischanged = false;

    return true;
  }

  /**
   * insert loop
   * @param loop Object loop
   * @param issubloop boolean is insert sub loop
   */
  private void insertLoop(Object loop, boolean issubloop)
  {
    // Adds a loop as the first child of a selected Detail, or of a Loop when issubloop is set, or
    // else as the next sibling of a selected Loop or Record; other node types change neither tree
    // nor parser.
    DefaultMutableTreeNode parentnode  = (DefaultMutableTreeNode)selectedNode.getParent();
    Object parentobj = null;

    if (parentnode != null)
      parentobj = parentnode.getUserObject();

    Object curobj = selectedNode.getUserObject();

    DefaultMutableTreeNode child = docTree.createLoopNode((Loop)loop);

    if (curobj instanceof Detail) {
      docTree.getTreeModel().insertNodeInto( child, selectedNode, 0);
      // For a first child the parser gets null as its second argument, matching tree index 0; the
      // sibling cases pass the selected object and insert at index+1.
      docParser.addNode(curobj, null, loop);
    }
    else if (curobj instanceof Loop) {

      if (issubloop) {
        docTree.getTreeModel().insertNodeInto( child, selectedNode, 0);
        docParser.addNode(curobj, null, loop);
      }
      else {
        // index+1 puts the new node right after the selected one: a selection at index 2 gives the
        // new loop index 3.
        int index = parentnode.getIndex(selectedNode);
        docTree.getTreeModel().insertNodeInto( child, parentnode, index+1);
        docParser.addNode(parentobj, curobj, loop);
      }
    }
    else if (curobj instanceof Record) {
      int index = parentnode.getIndex(selectedNode);
      docTree.getTreeModel().insertNodeInto( child, parentnode, index+1);
      docParser.addNode(parentobj, curobj, loop);
    }

    docTree.getTreeModel().reload(child);
    docTree.getTree().setSelectionPath(new TreePath(child.getPath()));

    propGrid.clear();
    propGrid.updateTable(docParser.getNodeValues(loop));

    selectedNode = child;
    // Undo is turned off after any insert, since the indexes saved in dellist may no longer match
    // the siblings.
    isUndo = true;
    ischanged = true;
  }

  /**
   * insert record
   * @param rec Object record
   * @param issubrec boolean is insert sub record
   */
  private void insertRecord(Object rec, boolean issubrec)
  {
    // Works like insertLoop for records: first child of a Header, Detail or Trailer, first child
    // of a Loop when issubrec is set, otherwise next sibling of a selected Loop or Record. Records
    // picked in the library dialogs arrive here as well.
    DefaultMutableTreeNode parentnode  = (DefaultMutableTreeNode)selectedNode.getParent();
    Object parentobj = null;

    if (parentnode != null)
      parentobj = parentnode.getUserObject();

    Object curobj = selectedNode.getUserObject();

    DefaultMutableTreeNode child = docTree.createRecNode((Record)rec);

    if (curobj instanceof Header) {
      docTree.getTreeModel().insertNodeInto( child, selectedNode, 0);
      docParser.addNode(curobj, null, rec);
    }
    else if (curobj instanceof Detail) {
      docTree.getTreeModel().insertNodeInto( child, selectedNode, 0);
      docParser.addNode(curobj, null, rec);
    }
    else if (curobj instanceof Trailer) {
      docTree.getTreeModel().insertNodeInto( child, selectedNode, 0);
      docParser.addNode(curobj, null, rec);
    }
    else if (curobj instanceof Loop) {

      // issubrec only matters for a Loop; under a selected Record the new record is always a
      // sibling.
      if (issubrec) {
        docTree.getTreeModel().insertNodeInto( child, selectedNode, 0);
        docParser.addNode(curobj, null, rec);
      }
      else {
        int index = parentnode.getIndex(selectedNode);
        docTree.getTreeModel().insertNodeInto( child, parentnode, index+1);
        docParser.addNode(parentobj, curobj, rec);
      }
    }
    else if (curobj instanceof Record) {
      int index = parentnode.getIndex(selectedNode);
      docTree.getTreeModel().insertNodeInto( child, parentnode, index+1);
      docParser.addNode(parentobj, curobj, rec);
    }

    docTree.getTreeModel().reload(child);
    docTree.getTree().setSelectionPath( new TreePath(child.getPath()));

    selectedNode = child;
    propGrid.clear();
    propGrid.updateTable(docParser.getNodeValues(rec));
    isUndo = true;
    ischanged = true;
  }

  /**
   * insert field
   * @param node Object field
   */
  private void insertField(Object node)
  {
    // A selected Record takes the field as its first child, and a selected Field gets it as the
    // next sibling; fields are single leaves, so no subtree builder is needed.
    DefaultMutableTreeNode parentnode  = (DefaultMutableTreeNode)selectedNode.getParent();
    Object parentobj = null;

    if (parentnode != null)
      parentobj = parentnode.getUserObject();

    Object curobj = selectedNode.getUserObject();

    DefaultMutableTreeNode child = new DefaultMutableTreeNode(node);

    if (curobj instanceof Record) {
      docTree.getTreeModel().insertNodeInto( child, selectedNode, 0);
      docParser.addNode(curobj, null, node);
    }
    else if (curobj instanceof Field) {
      int index = parentnode.getIndex(selectedNode);
      docTree.getTreeModel().insertNodeInto( child, parentnode, index+1);
      docParser.addNode(parentobj, curobj, node);
    }

    docTree.getTreeModel().reload(child);
    docTree.getTree().setSelectionPath( new TreePath(child.getPath()));

    selectedNode = child;

    propGrid.clear();
    propGrid.updateTable(docParser.getNodeValues(node));
    isUndo = true;
    ischanged = true;
  }

  /**
   * change HCFA1500 rectLib
   */
  private void changeHCFA1500RecLib()
  {
    // Asks for a library path, starting from the current setting, stores it in DesignerSettings
    // and reloads the shared parser, which changes imports in every open editor.
    String strrecLib = DesignerSettings.getHCFA1500RecLib();

    final FileInputDlg dlg = new FileInputDlg (this,
                Tools.getResString("dlg.title.select.rec.lib"),
                strrecLib, Tools.getResString("enter.reclib.file"),
                ".dsl.xml",
                Tools.getResString("file.ext.reclib"));

    // add listener for dlg resize
    dlg.addComponentListener( new ComponentAdapter()
    {
      public void componentResized(ComponentEvent e)
      {
        Dimension sz = dlg.getSize();
        int width = (int)sz.getWidth();
        int height = dlg.getIniHeight();

        dlg.setSize(width, height);
      }
    });

    dlg.setVisible(true);

    // is ok button pressed
    if (!FileInputDlg.isOK)
      return;

    // The setting is saved before the file is checked, so an absent file is still remembered while
    // the parser becomes null.
    strrecLib = dlg.getFileName();
    DesignerSettings.setHCFA1500RecLib(strrecLib);
    DesignerSettings.saveSettings();

    File file = new File (strrecLib);
    try {
      if (file.exists())
        hcfa1500recParser = new ClaimLibParser (strrecLib);
      else
        hcfa1500recParser = null;
    }
    catch (OutOfMemoryError e) {
      Object[] arguments = {
        e.getMessage()
      };
      String result = MessageFormat.format(
                  Tools.getResString("msg.error.in"), arguments);
      JOptionPane.showMessageDialog( this, result,
                      "OutOfMemoryError in changeRceLib",
                      JOptionPane.ERROR_MESSAGE);

      // Running out of memory while loading closes this editor window.
      this.setVisible(false);
      this.dispose();
    }
  }

  /**
   * change UB92 rectLib
   */
  private void changeUB92RecLib()
  {
    // Same flow as changeHCFA1500RecLib, for the UB92 library and its parser.
    String strrecLib = DesignerSettings.getUB92RecLib();

    final FileInputDlg dlg = new FileInputDlg (this,
                Tools.getResString("dlg.title.select.rec.lib"),
                strrecLib, Tools.getResString("enter.reclib.file"),
                ".dsl.xml",
                Tools.getResString("file.ext.reclib"));

    // add listener for dlg resize
    dlg.addComponentListener( new ComponentAdapter()
    {
      public void componentResized(ComponentEvent e)
      {
        Dimension sz = dlg.getSize();
        int width = (int)sz.getWidth();
        int height = dlg.getIniHeight();

        dlg.setSize(width, height);
      }
    });

    dlg.setVisible(true);

    // is ok button pressed
    if (!FileInputDlg.isOK)
      return;

    strrecLib = dlg.getFileName();
    DesignerSettings.setUB92RecLib(strrecLib);
    DesignerSettings.saveSettings();

    File file = new File (strrecLib);
    try {
      if (file.exists())
        ub92recParser = new ClaimLibParser (strrecLib);
      else
        ub92recParser = null;
    }
    catch (OutOfMemoryError e) {
      Object[] arguments = {
        e.getMessage()
      };
      String result = MessageFormat.format(
                  Tools.getResString("msg.error.in"), arguments);
      JOptionPane.showMessageDialog( this, result,
                      "OutOfMemoryError in changeRceLib",
                      JOptionPane.ERROR_MESSAGE);

      this.setVisible(false);
      this.dispose();
    }
  }

  /**
   * import HCFA1500 record
   */
  private void importHCFA1500Record(boolean issubrec)
  {
    // Without a loaded library the import is refused with a warning.
    if (hcfa1500recParser == null) {
      JOptionPane.showMessageDialog(this,
                      Tools.getResString("msg.rec.lib.not.def"),
                      Tools.getResString("msg.rec.lib"),
                      JOptionPane.WARNING_MESSAGE);
      return;
    }

    // SegLibDlg lets the user pick a record from the loaded library; its static isOK flag tells
    // whether OK was pressed.
    SegLibDlg libdlg = new SegLibDlg (this,
                          DesignerSettings.getHCFA1500RecLib(),
                          hcfa1500recParser);

    libdlg.setVisible(true);

    if (!SegLibDlg.isOK)
      return;

    // The chosen record is inserted as a sibling or, with issubrec and a Loop selected, as that
    // loop's first child.
    insertRecord (libdlg.getRecord(), issubrec);
  }

  /**
   * import UB92 record
   */
  private void importUB92Record(boolean issubrec)
  {
    // Same flow as importHCFA1500Record, using the UB92 library.
    if (ub92recParser == null) {
      JOptionPane.showMessageDialog(this,
                      Tools.getResString("msg.rec.lib.not.def"),
                      Tools.getResString("msg.rec.lib"),
                      JOptionPane.WARNING_MESSAGE);
      return;
    }

    SegLibDlg libdlg = new SegLibDlg (this,
                          DesignerSettings.getUB92RecLib(),
                          ub92recParser);

    libdlg.setVisible(true);

    if (!SegLibDlg.isOK)
      return;

    insertRecord (libdlg.getRecord(), issubrec);
  }

  /**
   * editCodeValue use in HCFA1500 & UB92
   */
  private void editCodeValue(int row)
  {
    // Only row 5 of a Field's grid opens the editor; it starts from the field's code value, and
    // the result goes into that row's value cell.
    Object node = selectedNode.getUserObject();
    String value = "";

    // field code value
    if (node instanceof Field && row == 5) {
      value = ((Field)node).getCodeValue();

      ValueEditorDlg editordlg = new ValueEditorDlg (this,
                      Tools.getResString("dlg.title.edit.code.value"),
                      value, (String[][])null);

      editordlg.setVisible(true);

      if (!ValueEditorDlg.isOK)
        return;

      propGrid.setCellValueAt (editordlg.getValue(), row, 1);
      ischanged = true;

      return;
    }
  }

  /**
   * generateSchema
   * @param filename String
   * @return boolean if the document was written
   */
  private boolean generateSchema(String filename, boolean as)
  {
    // get schema property
    SchemaProp schemaprop  = docParser.getSchemaProp();

    // Loops until an author name exists: each pass warns and opens the property dialog, and Cancel
    // ends the save with an error and a false return.
    while (schemaprop.getAuthorName().length() == 0) {
      JOptionPane.showMessageDialog( null, 
                 Tools.getResString("msg.author.req.schema.def.one"),
                 Tools.getResString("msg.author.name.error"), 
                 JOptionPane.WARNING_MESSAGE);

      final SaveSpecDlg dlg = new SaveSpecDlg(this,
                                Tools.getResString("menu.file.change.prop"),
                                docParser.getSchemaProp()
                                          );

      // add listener for dlg resize
      dlg.addComponentListener( new ComponentAdapter()
      {
        public void componentResized(ComponentEvent e)
        {
          Dimension sz = dlg.getSize();
          int width = (int)sz.getWidth();
          int height = dlg.getIniHeight();

          dlg.setSize(width, height);
        }
      });

      dlg.setVisible(true);

      // is ok button pressed
      if (!SaveSpecDlg.isOK) {
        JOptionPane.showMessageDialog( null, 
                 Tools.getResString("msg.schema.fail.undef.author.name"),
                 Tools.getResString("msg.author.name.error"), 
                 JOptionPane.ERROR_MESSAGE);
        return false;
      }
    }

    // The whole XML is built in memory before the repository is touched.
    StringBuffer xmlbuf = new StringBuffer();

    // get the document
    ClaimDoc claimdoc   = docParser.getDoc();

    xmlbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    xmlbuf.append("<DocumentSchema>");
    xmlbuf.append("<DocumentSchemaProperties>");
    xmlbuf.append("<Title>"+ Tools.escapeXml(schemaprop.getTitle()) + "</Title>");
    xmlbuf.append("<Subject>"+ Tools.escapeXml(schemaprop.getSubject()) + "</Subject>");
    xmlbuf.append("<AuthorName>"+ Tools.escapeXml(schemaprop.getAuthorName()) + "</AuthorName>");
    xmlbuf.append("<TradingPartner>"+ Tools.escapeXml(schemaprop.getTradingPartner()) + "</TradingPartner>");

    // Save-as writes the save-as version. Otherwise a new version equal to the current one is
    // raised by Tools.getNewVersion and stored as both, and a new version that differs is used as
    // it is.
    if (as) {
      xmlbuf.append("<Version>" + Tools.escapeXml(schemaprop.getSaveAsVersion()) + "</Version>");
      schemaprop.setVersion (schemaprop.getSaveAsVersion());
    }
    else if (schemaprop.getNewVersion().equals(schemaprop.getVersion())) {
      String ver = Tools.getNewVersion(schemaprop.getVersion());
      schemaprop.setVersion (ver);
      schemaprop.setNewVersion (ver);
      xmlbuf.append("<Version>" + Tools.escapeXml(ver) + "</Version>");
    }
    else {
      String ver = schemaprop.getNewVersion();
      schemaprop.setVersion (ver);
      xmlbuf.append("<Version>" + Tools.escapeXml(ver) + "</Version>");
    }

    // Both dates are converted from local time to GMT for the file.
    xmlbuf.append("<CreationDate>" +
          Tools.local2GMT(schemaprop.getCreationDate()) + "</CreationDate>");
    xmlbuf.append("<LastModified>" +
          Tools.local2GMT(schemaprop.getLastModified()) + "</LastModified>");
    xmlbuf.append("<IndustryType>"+ Tools.escapeXml(schemaprop.getIndustryType()) + "</IndustryType>");
    xmlbuf.append("<Description>"+ Tools.escapeXml(schemaprop.getDescription()) + "</Description>");
    xmlbuf.append("</DocumentSchemaProperties>");
    xmlbuf.append("<Transaction>");
    xmlbuf.append("<ID>"+ Tools.escapeXml(claimdoc.getID()) + "</ID>");
    // The name goes into a CDATA section, while the other text values go through escapeXml.
    xmlbuf.append("<Name><![CDATA["+ claimdoc.getName() + "]]></Name>");
    xmlbuf.append("<Standard>"+ Tools.escapeXml(claimdoc.getStandard()) + "</Standard>");
    xmlbuf.append("<StdVersion>"+ Tools.escapeXml(claimdoc.getVersion()) + "</StdVersion>");
    xmlbuf.append("<ChildNodes>");

    // Header, Detail and Trailer each write their list in order, and any element that is not a
    // Record is written as a Loop.
    Header header = claimdoc.getHeader();
    Vector reclist = header.getRecList();
    xmlbuf.append("<Header>");

    for (int i=0; i<reclist.size(); i++) {

      if (reclist.get(i) instanceof Record)
        populateRecord ((Record)reclist.get(i), xmlbuf);
      else
        populateLoop ((Loop)reclist.get(i), xmlbuf);
    }

    xmlbuf.append("</Header>");

    Detail detail = claimdoc.getDetail();
    reclist = detail.getRecList();
    xmlbuf.append("<Detail>");

    for (int i=0; i<reclist.size(); i++) {

      if (reclist.get(i) instanceof Record)
        populateRecord ((Record)reclist.get(i), xmlbuf);
      else
        populateLoop ((Loop)reclist.get(i), xmlbuf);
    }

    xmlbuf.append("</Detail>");

    Trailer trailer = claimdoc.getTrailer();
    reclist = trailer.getRecList();
    xmlbuf.append("<Trailer>");

    for (int i=0; i<reclist.size(); i++) {

      if (reclist.get(i) instanceof Record)
        populateRecord ((Record)reclist.get(i), xmlbuf);
      else
        populateLoop ((Loop)reclist.get(i), xmlbuf);
    }

    xmlbuf.append("</Trailer>");
    xmlbuf.append("</ChildNodes>");
    xmlbuf.append("</Transaction>");
    xmlbuf.append("</DocumentSchema>");

    // generate XML or Document schema
    // get document name
    int pos = filename.lastIndexOf("/");
    // docname is the text after the last slash, such as x.ds.xml for a path ending in
    // /claims/x.ds.xml; the part before that slash becomes the repository path.
    String docname = filename.substring(pos + 1);

    // get repository Path, skipping the 13-character repository prefix
    String path = filename.substring(13, pos);

    try {
      // A FILESYSTEM repository is opened with a Database= connection string naming that folder.
      RepositoryManager rm = new RepositoryManager();
      rm.setRepositoryType("FILESYSTEM");

      String conString = "Database=";
      conString = conString + path;

      ICollection coll = rm.Connect(conString);

      String names[] = coll.getDocumentNames();

      // Checks every name in the collection; a document of the same name is overwritten, otherwise
      // a new one is added.
      boolean found = false;
      for (int i=0; i<names.length; i++) {

        if (names[i].equals(docname)) {
          found = true;
        }
      }

      IDocument idoc = null;
      if (found) {
        idoc = coll.getDocument(docname);
      }
      else {
        idoc = coll.AddDocument(docname);
      }

      // Stored as UTF-8 bytes, matching the encoding declared in the XML prolog.
      idoc.setContent(xmlbuf.toString().getBytes("UTF-8"));
      return true;
    }
    catch(Exception e) {
      // Any exception is shown and turns into a false return, so both callers restore the previous
      // path.
      Object[] arguments = {
        e.getMessage()
      };

      String result = MessageFormat.format(
                  Tools.getResString("msg.fail.create.document"), arguments);
      JOptionPane.showMessageDialog( this, result, "RepositoryException",
                        JOptionPane.ERROR_MESSAGE);
    }
    return false;
  }

  /**
    * Populate Loop into StringBuffer
    */
  private void populateLoop(Loop loop, StringBuffer buf)
  {
    // Writes the loop's own values, then its children in order, recursing for nested loops; unlike
    // a record, a loop's children are not wrapped in ChildNodes.
    buf.append("<Loop>");
    buf.append("<ID>" + loop.getID() + "</ID>");
    buf.append("<Name><![CDATA[" + loop.getName() + "]]></Name>");
    buf.append("<StdRequirement>" + loop.getStdRequired() + "</StdRequirement>");
    buf.append("<Sequence>" + loop.getSeq() + "</Sequence>");
    buf.append("<MaxUse>" + loop.getMaxUse() + "</MaxUse>");

    // get record list
    Vector reclist = loop.getRecList();

    for (int i=0; i<reclist.size(); i++) {

      Object obj = reclist.get(i);

      if (obj instanceof Record)
        populateRecord ((Record)obj, buf);
      else
        populateLoop ((Loop)obj, buf);
    }

    buf.append("</Loop>");
  }

  /**
    * Populate Record into StringBuffer
    */
  private void populateRecord(Record rec, StringBuffer buf)
  {
    // Writes the record's values and its fields inside ChildNodes; list elements that are not
    // Field objects are skipped.
    buf.append("<Record>");
    buf.append("<ID>" + rec.getID() + "</ID>");
    buf.append("<Name><![CDATA[" + rec.getName() + "]]></Name>");
    buf.append("<StdRequirement>" + rec.getStdRequired() + "</StdRequirement>");
    buf.append("<Sequence>" + rec.getSeq() + "</Sequence>");
    buf.append("<MaxUse>" + rec.getMaxUse() + "</MaxUse>");
    buf.append("<ChildNodes>");

    // get field list
    Vector  flist = rec.getFldList();

    for (int i=0; i<flist.size(); i++) {

      Object obj = flist.get(i);

      if (obj instanceof Field)
        populateField((Field)obj, buf);
    }

    buf.append("</ChildNodes>");
    buf.append("</Record>");
  }

  /**
    * Populate Field into StringBuffer
    */
  private void populateField(Field fld, StringBuffer buf)
  {
    // The CodeValue element is written only for a non-null, non-empty code value.
    buf.append("<Field>");
    buf.append("<ID>" + fld.getID() + "</ID>");
    buf.append("<Name><![CDATA[" + fld.getName() + "]]></Name>");
    buf.append("<StdRequirement>" + fld.getStdRequired() + "</StdRequirement>");
    buf.append("<Picture>" + fld.getPicture() + "</Picture>");
    buf.append("<Length>" + fld.getLength() + "</Length>");

    if (fld.getCodeValue() != null && fld.getCodeValue().length() > 0) {
      buf.append("<CodeValue>" + fld.getCodeValue() + "</CodeValue>");
    }

    buf.append("</Field>");
  }

  /**
    * open new schema
    */
  public void newSchema()
  {
    // A never-saved design is offered a save first, and its changes count as handled whatever the
    // answer.
    if (isnewdsg) {
      if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this,
                            Tools.getResString("msg.ask.save.schema"),
                            Tools.getResString("menu.file.savedoc"),
                            JOptionPane.YES_NO_OPTION)) {

        if (isdsdcontrol)
          saveDocSchema (dsgDocPath);
        else
          saveDocSchema(true);
      }

      ischanged = false;
    }

    // A saved design with changes gets the usual prompt; answering No discards them.
    if (ischanged) {

      if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this,
                       Tools.getResString("msg.ask.save.changes"),
                       Tools.getResString("msg.save.changes"),
                       JOptionPane.YES_NO_OPTION)) {

        if (isdsdcontrol)
          saveDocSchema (dsgDocPath);
        else
          saveDocSchema (false);
      }
    }

    // The flags are reset before the file chooser opens, so cancelling keeps the current document
    // with ischanged cleared and isnewdsg set.
    isnewdsg = true;
    ischanged = false;

    JFileChooser fc = new JFileChooser();

    fc.setDialogTitle("Open new NSF schema");
    fc.setCurrentDirectory(new File(DesignerSettings.getCurrentDir()));

    // create filter
    FileFilter filter = new FileFilter()
    {
      // Accepts any .xml file and directories; the schema type is checked only after the choice.
      public boolean accept(File f) {
        return f.getName().toLowerCase().endsWith(".xml") ||
                f.isDirectory();
      }

      public String getDescription() {
        return Tools.getResString("file.ext.schema");
      }
    };

    fc.setFileFilter(filter);

    // check open button pressed
    if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
      return;

    String filename = fc.getSelectedFile().toString();

    // DesignerLogParser reports the chosen file's schema type; only type 4 is accepted, anything
    // else gets an error and the current document stays.
    DesignerLogParser logparser = new DesignerLogParser (filename);

    // check file schema has NSF type?
    if (logparser.getSchemaType() != 4) {
      JOptionPane.showMessageDialog(this,
                                    Tools.getResString("msg.file.not.NSF"),
                                    Tools.getResString("msg.schema.type.error"),
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }

    // save current dir to settings
    DesignerSettings.setCurrentDir (
        fc.getSelectedFile().getParentFile().getPath());
    DesignerSettings.saveSettings();

    // The old parser is dropped and a garbage collection requested before the new file is parsed.
    docParser = null;
    Runtime.getRuntime().gc();

    docParser = new ClaimParser (filename);

    SchemaProp schemaprop  = docParser.getSchemaProp();
    // The loaded schema is treated as a new design, so both of its dates are reset to now.
    schemaprop.setLastModified(Tools.getCurTime());
    schemaprop.setCreationDate(Tools.getCurTime());

    // The window leaves the registry under its old key, or the untitled list, and is added back as
    // untitled at the end.
    if (!isdsdcontrol) {

      if (dsgDocPath.length() > 0)
        DJSchemaDesigner.openobjmap.remove(dsgDocPath);
      else
        DJSchemaDesigner.opennewvec.remove(this);
    }
    else {

      if (dsgDocPath.length() > 0)
        DsdLauncher.openobjmap.remove(dsgDocPath);
      else
        DsdLauncher.opennewvec.remove(this);
    }

    // Tree, selection, grid, undo list and Edit menu are all reset to the new document's root.
    docTree.reBuildTree(docParser.getDoc());
    selectedNode = docTree.getRootNode();
    docTree.getTreeModel().reload();

    propGrid.clear();
    propGrid.updateTable(docParser.getDocProps());

    dellist.clear();
    isUndo = true;
    buildEditMenu(false);

    // Clearing the path makes the design untitled, so the next save asks for a name.
    dsgDocPath = "";

    // Only types 0 and 1 change the title; any other value keeps the old one.
    if (docParser.getDocType() == 0)
      this.setTitle(Tools.getResString("frame.title.untitled.HCFA1500"));
    else if (docParser.getDocType() == 1)
      this.setTitle(Tools.getResString("frame.title.untitled.UB92"));

    if (!isdsdcontrol) {
      DJSchemaDesigner.opennewvec.add(this);
    }
    else {
      DsdLauncher.opennewvec.add(this);
    }
  }

  /**
    * createSample
    */
  private void createSample()
  {
    // Offers the schema path plus .txt as the file name, or untitled.txt for an untitled design.
    String filename = dsgDocPath + ".txt";
    if ( dsgDocPath.length() == 0 )
      filename = "untitled.txt";

    JFileChooser fc = new JFileChooser();

    // set approve button text
    fc.setApproveButtonText(Tools.getResString("button.create"));

    if (docParser.getDocType() == 0)
      fc.setDialogTitle(Tools.getResString("dlg.title.HCFA1500.sample.file"));
    else
      fc.setDialogTitle(Tools.getResString("dlg.title.UB92.sample.file"));

    fc.setCurrentDirectory(new File(DesignerSettings.getSampleDir()));
    fc.setSelectedFile(new File(filename));

    // create filter
    FileFilter filter = new FileFilter()
    {
      public boolean accept(File f) {
        return f.getName().toLowerCase().endsWith(".txt") ||
            f.isDirectory();
      }

      public String getDescription() {
        if (docParser.getDocType() == 0)
          return Tools.getResString("file.ext.hcfa1500");
        else
          return Tools.getResString("file.ext.ub92");
      }
    };

    fc.setFileFilter(filter);

    // check create button pressed
    if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
      return;

    filename = fc.getSelectedFile().toString();

    // save current dir to settings
    DesignerSettings.setCurrentDir (
        fc.getSelectedFile().getParentFile().getPath());
    DesignerSettings.saveSettings();

    // The whole sample is built before the target file is checked.
    StringBuffer samplebuf = new StringBuffer();
    createSample (samplebuf);

    try {
      File file = new File(filename);

      if (file.exists()) {
        Object[] arguments = {
          filename
        };

        String result = MessageFormat.format(
                      Tools.getResString("msg.ask.existing.overwrite.schema"),
                      arguments);

        // Any answer but Yes keeps the existing file and writes nothing.
        if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, result,
                              Tools.getResString("msg.override.file"),
                              JOptionPane.YES_NO_OPTION))
          return;
      }

      // The text is encoded with the platform's default charset; an IOException is reported
      // together with the file name.
      FileOutputStream output = new FileOutputStream (file);
      output.write (samplebuf.toString().getBytes());
      output.close();
    }
    catch (IOException e) {
      Object[] arguments = {
        filename
      };

      String result = MessageFormat.format(
                      Tools.getResString("msg.fail.write.file"),
                      arguments);
      JOptionPane.showMessageDialog( this, result,
                      Tools.getResString("msg.file.error"),
                      JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
    * createSample
    */
  private void createSample(StringBuffer samplebuf)
  {
    // ids holds each record ID already written, so every ID gives one sample line even when it
    // appears in several parts or loops.
    Hashtable ids = new Hashtable();

    // get header record list
    Header header = docParser.getDoc().getHeader();
    Vector hlist  = header.getRecList();

    for(int i=0; i<hlist.size(); i++) {
      // Header and Trailer lists are read as records only, while the Detail list goes through
      // createRecs, which also descends into loops.
      Record rec = (Record)hlist.get(i);

      if (ids.get(rec.getID()) != null)
        continue;

      ids.put (rec.getID(), "true");
      createRec (samplebuf, rec);
    }

    // get detail record list
    Detail detail = docParser.getDoc().getDetail();
    Vector dlist  = detail.getRecList();

    createRecs (samplebuf, ids, dlist);

    // get trailer record list
    Trailer trailer = docParser.getDoc().getTrailer();
    Vector tlist  = trailer.getRecList();

    for(int i=0; i<tlist.size(); i++) {
      Record rec = (Record)tlist.get(i);

      if (ids.get(rec.getID()) != null)
        continue;

      ids.put (rec.getID(), "true");
      createRec (samplebuf, rec);
    }
  }

  /**
    * create sample for the records of a Detail or Loop list, nested loops included
    */
  private void createRecs(StringBuffer samplebuf, Hashtable ids, Vector list)
  {
    // Recurses into each loop's list in place, so nested records come out where their loop sits
    // and share the same ids table.
    for(int i=0; i<list.size(); i++) {

      if (list.get(i) instanceof Loop) {
        createRecs (samplebuf, ids, ((Loop)list.get(i)).getRecList());
        continue;
      }

      Record rec = (Record)list.get(i);

      if (ids.get(rec.getID()) != null)
        continue;

      ids.put (rec.getID(), "true");
      createRec (samplebuf, rec);
    }
  }

  /**
    * create sample for rec
    */
  private void createRec(StringBuffer samplebuf, Record rec)
  {
    // create sample for one record
    Vector flist = rec.getFldList();

    // Builds one fixed-width line: the first field is replaced by the record ID, and each later
    // field is padded to its length parsed as an integer.
    for(int i=0; i<flist.size(); i++) {

      Field fld = (Field)flist.get(i);

      // get rec id
      if (i == 0)
        samplebuf.append (rec.getID());
      else {

        // A picture starting with 9 is numeric: a code value is left-padded with zeros, so length
        // 5 and code 12 gives 00012, and with no code the field is all nines.
        if (fld.getPicture().startsWith("9")) {

          if (fld.getCodeValue().length() > 0) {
            // A code longer than the length gives a negative count, so fillChars adds nothing and
            // the full code is written.
            fillChars (samplebuf, '0', Integer.parseInt(fld.getLength()) -
                      fld.getCodeValue().length() );
            samplebuf.append(fld.getCodeValue());
          }
          else
            fillChars (samplebuf, '9', Integer.parseInt(fld.getLength()));
        }
        else {

          // Other pictures left-align the code value and pad with spaces, so length 4 and code AB
          // gives AB plus two spaces; with no code the field is filled with X.
          if (fld.getCodeValue().length() > 0) {
            samplebuf.append(fld.getCodeValue());
            fillChars (samplebuf, ' ', Integer.parseInt(fld.getLength()) -
                       fld.getCodeValue().length() );
          }
          else
            fillChars (samplebuf, 'X', Integer.parseInt(fld.getLength()));
        }
      }
    }

    // Each record line ends with CR LF.
    samplebuf.append("\r\n");
  }

  /**
    * fill char into string buffer for length of len
    */
  private void fillChars(StringBuffer samplebuf, char ch, int len)
  {
    // Appends len copies of ch; zero or a negative len appends nothing.
    for(int i=0; i<len; i++)
      samplebuf.append(ch);
  }

  /**
   * closeWindow
   */
  public void closeWindow()
  {
    // if it is a new design save it
    if (isnewdsg) {

      // A never-saved design is offered a save. If the user agrees but the save is cancelled or
      // fails, the method returns and the window stays open.
      if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this,
                               Tools.getResString("msg.ask.save.doc.schema"),
                               Tools.getResString("menu.file.savedoc"),
                               JOptionPane.YES_NO_OPTION)) {

        if (isdsdcontrol ? !saveDocSchema("") : !saveDocSchema(true))
          return;
      }
      // Once the new-design prompt is answered, its changes are not asked about again.
      ischanged = false;
    }

    // A saved design with changes follows the same rule: the window stays open when the save
    // agreed to does not complete.
    if (ischanged) {

      if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this,
                       Tools.getResString("msg.ask.save.changes"),
                       Tools.getResString("msg.save.changes"),
                       JOptionPane.YES_NO_OPTION)) {

        if (isdsdcontrol ? !saveDocSchema(dsgDocPath) : !saveDocSchema(false))
          return;
      }
    }

    // The window is taken out of the owning launcher's registry, by path or from the untitled
    // list, before it is disposed.
    if (!isdsdcontrol) {

      if (dsgDocPath.length() > 0)
        DJSchemaDesigner.openobjmap.remove(dsgDocPath);
      else
        DJSchemaDesigner.opennewvec.remove(this);
    }
    else {

      if (dsgDocPath.length() > 0)
        DsdLauncher.openobjmap.remove(dsgDocPath);
      else
        DsdLauncher.opennewvec.remove(this);

      // get back tree node of DSD control
      DsdControl.designClosed(this);
    }

    dispose();
    Runtime.getRuntime().gc();
  }

}
