/*
 * Swing editor window for a FIX flat-file document schema: a tree of the document's fields, groups
 * and sequences on the left, and a two-column property grid on the right, both backed by one
 * FIXFlatParser. Selecting a tree node loads that node's values into the grid, and each grid edit
 * is written back through the parser, then the tree node is reloaded. Insert, paste, delete and a
 * one-step undo change the tree model and the parser model side by side, so their child order
 * stays matched. Saving turns the parser's document into DocumentSchema XML stored as a repository
 * document. The window registers itself with DJSchemaDesigner or DsdLauncher, chosen by
 * isdsdcontrol.
 */
import com.datajunction.repository.ICollection;
import com.datajunction.repository.IDocument;
import com.datajunction.repository.RepositoryManager;

import common.DJGrid;
import common.DeleteNode;
import common.DesignerSettings;
import common.EditorCommon;
import common.SaveSpecDlg;
import common.SchemaProp;
import common.Tools;
import common.ValueEditorDlg;

import fix.flatfile.FIXDoc;
import fix.flatfile.FIXFlatParser;
import fix.flatfile.FIXFlatTree;
import fix.flatfile.Field;
import fix.flatfile.Group;
import fix.flatfile.Sequence;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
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
 * Handlers act on selectedNode. Each method that restructures the tree reassigns it: to the root,
 * to the newly inserted or restored node, or to the node before a deleted one.
 */
public class EditFIXFlatSpecDlg extends JFrame implements EditorCommon
{
  private JMenuBar menuBar;
  /**
   * Tree view over the parser's FIXDoc; each structural change is applied to its model and to
   * docParser together.
   */
  private FIXFlatTree docTree;
  private DJGrid propGrid;
  /**
   * Holds the schema model and its SchemaProp; newSchema replaces it with a parser for another
   * file.
   */
  private FIXFlatParser docParser;
  /**
   * Created once by buildEditMenu(true) and emptied and refilled on every later call.
   */
  private JMenu edit;
  private JTabbedPane tabbed;                  // right
  /**
   * Node whose values the grid shows and that edits, inserts and copies act on; starts at the tree
   * root.
   */
  private DefaultMutableTreeNode selectedNode;
  /**
   * Null until the first Copy; afterwards the last copied Field or Group, whose type decides which
   * Paste item is enabled.
   */
  private Object copynode;
  /**
   * DeleteNode records of the most recent delete, in deletion order. deleteNode clears it once the
   * user confirms, and newSchema clears it too.
   */
  private Vector dellist;
  /**
   * True means Undo is disabled. Only deleteNode sets it false; undo, insert, delete-all and
   * newSchema set it back to true.
   */
  private boolean isUndo = true;

  private String dsgDocPath = "";
  private String olddsgDocPath = "";          // old path for replace objmap list
  private String dsgAuthor = "";
  private String dsgDescription = "";
  private String dsgSegLib = "";
  private String dsgcodeTable = "";

  private String createDate = "";

  /**
   * True while the schema has no saved path. It makes Save behave as Save As, and closeWindow
   * offers a save-as before closing.
   */
  private boolean isnewdsg = false;
  /**
   * Set by grid edits, structural edits and property changes; cleared by a successful save.
   */
  private boolean ischanged = false;
  /**
   * Chooses the DsdLauncher/DsdControl registries and the String saveDocSchema overload instead of
   * DJSchemaDesigner and the boolean overload.
   */
  private boolean isdsdcontrol;
  /**
   * Column names handed to DJSchemaDesigner.mainParser.getData when the main schema grid is
   * refreshed after a save.
   */
  private String[] colNames;

  private JSplitPane splitPane;

  private static FIXFlatParser segParser;
  static public boolean isInitailOK = true;

  /**
   * Localized headers of the two property-grid columns.
   */
  private static final String[] propNames =
  {
    Tools.getResString("col.title.name"),
    Tools.getResString("col.title.value")
  };
  /**
   * Choices in the combo editor for a Field's format row. createField writes a sample value for
   * each name here; any other format produces no output.
   */
  private static final String[] formatNames =
    {
      "Amt",
      "Boolean",
      "char",
      "Country",
      "Currency",
      "data",
      "day-of-month",
      "Exchange",
      "float",
      "int",
      "Length",
      "LocalMktDate",
      "month-year",
      "MultipleValueString",
      "NumInGroup",
      "Percentage",
      "Price",
      "PriceOffset",
      "Qty",
      "SeqNum",
      "String",
      "TagNum",
      "UTCDate",
      "UTCTimeOnly",
      "UTCTimestamp"};

  /**
   * Choices in the combo editor for a Field's requirement row; the chosen text is written as is
   * into the Requirement element.
   */
  private static final String[] reqNames =
    {
      "O",
      "R",
      "C"};

  // Table column index
  final static int COL_PROP_NAME = 0;
  /**
   * Column indexes in the property grid; the value column is passed to setEditColFrom and holds
   * the text read back in the model listener.
   */
  final static int COL_PROP_VALUE = 1;

  /**
   * With a non-empty schemafile, the schema is loaded from that path and the doc argument is not
   * used. With an empty path, the supplied parser becomes the document and the window starts as a
   * new, unsaved schema.
   */
  public EditFIXFlatSpecDlg(String title,String schemafile,FIXFlatParser doc,boolean isdsdcontrol,String[] colNames)
  {

    // The frame title takes the form "title - path (FIX)"; an empty path switches to the localized
    // untitled title.
    super(title + " - " + schemafile + " (FIX)");
    if (schemafile.length() == 0)
      setTitle(Tools.getResString("frame.title.untitled.FIX"));
    setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/fix.gif")));

    this.dsgDocPath = schemafile;
    this.olddsgDocPath = schemafile;
    this.isdsdcontrol = isdsdcontrol;
    this.colNames = colNames;

    dellist = new Vector();

    // Both branches stamp last-modified with the current time. Only the new-document branch also
    // resets the creation date, and only a loaded file records its path in the SchemaProp.
    if (dsgDocPath.length() > 0)
    {
      docParser = new FIXFlatParser(dsgDocPath);
      SchemaProp schemaprop = docParser.getSchemaprop();
      schemaprop.setSchemaDocFile(dsgDocPath);
      schemaprop.setLastModified(Tools.getCurTime());
      isnewdsg = false;
    } else
    {
      docParser = doc;
      SchemaProp schemaprop = docParser.getSchemaprop();
      schemaprop.setLastModified(Tools.getCurTime());
      schemaprop.setCreationDate(Tools.getCurTime());
      isnewdsg = true;
    }

    // docParser must be set before this point, because createTree and createPropGrid both read it.
    // The tree is built before the grid, and buildMenus comes after both because buildEditMenu
    // reads selectedNode, which createTree sets.
    docTree = createTree();
    propGrid = createPropGrid();
    tabbed = new JTabbedPane();

    tabbed.addTab(Tools.getResString("col.title.properties"), propGrid);
    buildMenus();

    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                               true,
                               docTree,
                               tabbed);
    splitPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    // Gives the tree pane 300 pixels of width initially.
    splitPane.setDividerLocation(300);

    JToolBar toolBar = getToolBar();
    toolBar.setRollover(true);
    getContentPane().add(toolBar, BorderLayout.NORTH);

    getContentPane().add(splitPane, BorderLayout.CENTER);
    // closeWindow disposes the window, or keeps it when a save asked for is not done.
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    this.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        closeWindow();
      }
    }
    );
    // Initial window position and size in pixels.
    this.setBounds(36, 48, 750, 530);
  }

  public String getDocPath()
  {
    return dsgDocPath;
  }

  public boolean getIsChanged()
  {
    return ischanged;
  }

  public void setIsChanged(boolean changed)
  {
    ischanged = changed;
  }

  /**
   * Builds the tree from the parser's FIXDoc and hooks selection and right-press handling. The
   * selection handler refreshes both the property grid and the Edit menu for the chosen node.
   */
  private FIXFlatTree createTree()
  {
    FIXFlatTree tree = new FIXFlatTree(docParser.getFixDoc());
    tree.populateTree();
    // Starts with the root selected, matching the document properties that createPropGrid loads
    // first.
    this.selectedNode = tree.getRootNode();

    // The row is selected before the selection listener is attached, so the listener does not fire
    // while propGrid is still null.
    tree.getTree().setSelectionRow(0);
    tree.getTree().expandRow(0);

    tree.getTree().addTreeSelectionListener(new TreeSelectionListener()
    {
      public void valueChanged(TreeSelectionEvent e)
      {
        selectedNode = (DefaultMutableTreeNode)
                       e.getPath().getLastPathComponent();

        Object node = selectedNode.getUserObject();
        // Per-row combo editors installed for a Field would otherwise remain on rows 2 and 3 when
        // another node type is shown. JTable.removeEditor drops any cell edit in progress without
        // applying it.
        propGrid.clear();
        propGrid.getTable().removeEditor();
        propGrid.removeAllEditors();
        // The root shows the document properties; every other node type shows its own values from
        // getNodeValues.
        if (node instanceof FIXDoc)
          propGrid.updateTable(docParser.getDocProps());
        else if (node instanceof Field)
        {
          propGrid.updateTable(docParser.getNodeValues(node));
          JComboBox cb = new JComboBox(formatNames);
          DefaultCellEditor ed = new DefaultCellEditor(cb);
          // For a Field, row 2 of the value column gets the format list and row 3 the requirement
          // list; other rows keep the default editor.
          propGrid.addEditorForRow(2, 1, ed);
          cb = new JComboBox(reqNames);
          ed = new DefaultCellEditor(cb);
          propGrid.addEditorForRow(3, 1, ed);
        } else
          propGrid.updateTable(docParser.getNodeValues(node));
        // Rebuilds the Edit menu so its items match the new selection.
        buildEditMenu(false);
      }
    }
    );
    tree.getTree().addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
        // AWT sets META_MASK for a right-button press, so a right press opens the context menu
        // built for the current selectedNode.
        if ((e.getModifiers() & Event.META_MASK) != 0)
          showPopupMenu(e);
      }
    }
    );

    return tree;
  }

  /**
   * Builds the property grid, initially filled with the document properties, and wires value edits
   * back into the parser.
   */
  private DJGrid createPropGrid()
  {
    final DJGrid table = new DJGrid(propNames, docParser.getDocProps());
    table.getTable().setShowGrid(true);
    table.getTable().setSelectionBackground(Color.green);
    table.getTable().setSelectionForeground(Color.red);
    table.setEditColFrom(COL_PROP_VALUE, true);

    TableColumn column = table.getTable().getColumnModel().getColumn(COL_PROP_NAME);
    column.setPreferredWidth(105);
    column = table.getTable().getColumnModel().getColumn(COL_PROP_VALUE);
    column.setPreferredWidth(315);

    TableModel model = table.getTable().getModel();
    // Every committed cell change goes through this listener, which is what keeps the parser model
    // in step with the grid.
    model.addTableModelListener(new TableModelListener()
    {
      public void tableChanged(TableModelEvent e)
      {
        // Only UPDATE events are applied; other event types, such as row inserts, are ignored.
        if (e.getType() != TableModelEvent.UPDATE)
          return;
        // The table's selected row is used as the row index for setNodeValue, so grid row order
        // must match the order of getNodeValues for the node. The value is always read from column
        // 1.
        int row = table.getSelectedRow();
        table.getSelectedColumn();
        Object node = selectedNode.getUserObject();
        String value = table.getCellValueAt(row, 1).toString();
        docParser.setNodeValue(node, row, value);
        // Reloading the node lets the tree redraw its label after a value such as a name changes.
        docTree.getTreeModel().reload(selectedNode);
        ischanged = true;
      }
    }
    );
    table.getTable().addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        // r is -1 when no row is selected; editCodeValue acts only on row 4, so other rows do
        // nothing.
        int r = table.getSelectedRow();
        // right click opens the value editor
        if ((e.getModifiers() & Event.META_MASK) != 0)
          editCodeValue(r);
      }
    }
    );
    return table;
  }

  /**
   * Opens the multi-line value editor for row 4 of a Field and writes the result into that grid
   * cell. Every other row, and every non-Field node, leaves the grid unchanged.
   */
  private void editCodeValue(int row)
  {
    Object node = selectedNode.getUserObject();
    String value = "";
    if (node instanceof Field)
    {
      if (row == 4)
      {
        value = ((Field)node).getValue();
        ValueEditorDlg editordlg = new ValueEditorDlg(this,
            Tools.
            getResString(
            "dlg.title.edit.code.value"), value, (String[][]) null);
        editordlg.setVisible(true);
        // If the dialog is cancelled, the cell and ischanged are left as they were.
        if (!ValueEditorDlg.isOK)
          return;
        propGrid.setCellValueAt(editordlg.getValue(), row, 1);
        ischanged = true;
        return;
      }
    }
  }

  /**
   * Builds the non-floating toolbar with Save, Delete and Help buttons that call the same methods
   * as the matching menu items.
   */
  private JToolBar getToolBar()
  {

    JToolBar toolBar = new JToolBar();
    JButton button = null;
    button = new JButton(new ImageIcon(Toolkit.
                                       getDefaultToolkit().
                                       getImage(getClass().
        getResource("images/save.gif"))));
    button.setToolTipText(Tools.getResString("menu.file.savedoc"));
    button.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // In DSD mode the current path is passed in, so an untitled document (empty path) still
        // goes through the save dialog. Otherwise false requests a plain save, which isnewdsg can
        // still turn into a save-as.
        if (isdsdcontrol)
          saveDocSchema(dsgDocPath);
        else
          saveDocSchema(false);
      }
    }
    );
    toolBar.add(button);

    button = new JButton(new ImageIcon(Toolkit.
                                       getDefaultToolkit().
                                       getImage(getClass().
        getResource("images/del.gif"))));
    button.setToolTipText(Tools.getResString("menu.edit.del"));
    button.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        deleteNode();
      }
    }
    );
    toolBar.add(button);

    button = new JButton(new ImageIcon(Toolkit.
                                       getDefaultToolkit().
                                       getImage(getClass().
        getResource("images/help.gif"))));
    button.setToolTipText(Tools.getResString("menu.help.topics"));
    button.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Tools.showHelpTopics();
      }
    }
    );
    toolBar.add(button);

    // Keeps the toolbar fixed at the top of the frame.
    toolBar.setFloatable(false);

    return toolBar;
  }

  /**
   * Menus are added in the order File, Edit, Help. buildEditMenu(true) is the only call that
   * creates the Edit menu object.
   */
  protected void buildMenus()
  {
    menuBar = new JMenuBar();
    menuBar.setOpaque(true);

    buildFileMenu();
    buildEditMenu(true);
    buildHelpMenu();

    setJMenuBar(menuBar);
  }

  /**
   * Builds the File menu, whose items route to newSchema, save, save-as, changeSchemaProp,
   * createSample and closeWindow.
   */
  protected void buildFileMenu()
  {
    JMenu file = new JMenu(Tools.getResString("menu.file"));
    file.setMnemonic(KeyEvent.VK_F);

    JMenuItem newschema = new JMenuItem(Tools.getResString(
        "menu.file.opennewdoc"));
    newschema.setMnemonic(KeyEvent.VK_O);
    JMenuItem save = new JMenuItem(Tools.getResString("menu.file.savedoc"),
                                   new ImageIcon(
        Toolkit.
        getDefaultToolkit().getImage(getClass().getResource("images/save.gif")))
        );
    save.setMnemonic(KeyEvent.VK_S);
    JMenuItem saveas = new JMenuItem(Tools.getResString("menu.file.saveasdoc"),
                                     new ImageIcon(
        Toolkit.
        getDefaultToolkit().getImage(getClass().getResource("images/saveas.gif")))
        );
    saveas.setMnemonic(KeyEvent.VK_A);
    JMenuItem schemaprop = new JMenuItem(Tools.getResString(
        "menu.file.change.prop"));
    schemaprop.setMnemonic(KeyEvent.VK_R);
    JMenuItem sample = new JMenuItem(Tools.getResString(
        "menu.file.create.sample"));
    sample.setMnemonic(KeyEvent.VK_S);
    JMenuItem exit = new JMenuItem(Tools.getResString(
        "menu.file.exitwindow"));
    exit.setMnemonic(KeyEvent.VK_X);

    newschema.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        newSchema();
      }
    }
    );
    save.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (isdsdcontrol)
          saveDocSchema(dsgDocPath);
        else
          saveDocSchema(false);
      }
    }
    );
    saveas.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Save As passes an empty path in DSD mode, which forces the dialog, or true in the
        // boolean overload.
        if (isdsdcontrol)
          saveDocSchema("");
        else
          saveDocSchema(true);
      }
    }
    );
    schemaprop.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        changeSchemaProp();
      }
    }
    );
    sample.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        createSample();
      }
    }
    );
    exit.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        closeWindow();
      }
    }
    );

    file.add(newschema);
    file.add(save);
    file.add(saveas);
    file.add(schemaprop);
    file.addSeparator();
    file.add(sample);
    file.addSeparator();
    file.add(exit);

    menuBar.add(file);
  }

  /**
   * Rebuilds the Edit items on every call, so their set and enabled state follow the current
   * selection, the copy buffer and isUndo. With isfirst false it reuses the existing JMenu, which
   * must already have been created by the first call.
   */
  protected void buildEditMenu(boolean isfirst)
  {
    if (isfirst)
    {
      edit = new JMenu(Tools.getResString("menu.edit"));
      edit.setMnemonic(KeyEvent.VK_E);
    }

    JMenuItem delete = new JMenuItem(Tools.getResString("menu.edit.del"),
                                     new ImageIcon(
        Toolkit.
        getDefaultToolkit().getImage(getClass().getResource("images/del.gif")))
        );
    delete.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    delete.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        deleteNode();
      }
    }
    );
    JMenuItem deleteall = new JMenuItem(Tools.getResString("menu.edit.delall"),
                                        new ImageIcon(
        Toolkit.
        getDefaultToolkit().getImage(getClass().getResource("images/del.gif")))
        );
    deleteall.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        deleteAllNode();
      }
    }
    );
    JMenuItem copy = new JMenuItem(Tools.getResString("menu.edit.copy"),
                                   new ImageIcon(
        Toolkit.
        getDefaultToolkit().getImage(getClass().getResource("images/copy.gif")))
        );
    copy.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        copyNode();
      }
    }
    );
    JMenuItem undo = new JMenuItem(Tools.getResString("menu.edit.undo"),
                                   new ImageIcon(
        Toolkit.
        getDefaultToolkit().getImage(getClass().getResource("images/undo.gif")))
        );
    undo.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        undoDelete();
      }
    }
    );
    JMenuItem insertfield = new JMenuItem(Tools.getResString(
        "menu.edit.insert.fld"));
    insertfield.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        insertField(new Field());
      }
    }
    );
    JMenuItem pastefield = new JMenuItem(Tools.getResString(
        "menu.edit.paste.fld"));
    pastefield.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Each paste inserts the result of copynode.clone() rather than copynode itself, so the
        // same buffer can be pasted repeatedly.
        Field fld = (Field)copynode;
        insertField(fld.clone());
      }
    }
    );
    JMenuItem insertgroup = new JMenuItem(Tools.getResString(
        "menu.edit.insert.group"));
    insertgroup.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        insertGroup(new Group());
      }
    }
    );
    JMenuItem pastegroup = new JMenuItem(Tools.getResString(
        "menu.edit.paste.group"));
    pastegroup.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Group group = (Group)copynode;
        insertGroup(group.clone());
      }
    }
    );
    // enable/disable
    edit.removeAll();
    edit.add(deleteall);

    // At the root the parent is null, so parentobj stays null and only the FIXDoc branch below
    // applies.
    DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedNode.getParent();
    Object parentobj = null;
    if (parentnode != null)
      parentobj = parentnode.getUserObject();
    Object node = selectedNode.getUserObject();

    // Undo and both Paste items start disabled. Undo is enabled only after a delete, and at most
    // one Paste item is enabled, matching the buffer's type.
    undo.setEnabled(false);
    pastefield.setEnabled(false);
    pastegroup.setEnabled(false);
    if (!isUndo)
      undo.setEnabled(true);
    if (copynode instanceof Field)
      pastefield.setEnabled(true);
    else if (copynode instanceof Group)
      pastegroup.setEnabled(true);

    // Item sets by node type: the root gets paste/insert field; a Field inside a Group gets Copy
    // only; any other Field gets the full set; a Group gets delete/copy/undo; a Sequence gets
    // paste/insert of both kinds.
    if (node instanceof FIXDoc)
    {
      edit.addSeparator();
      edit.add(pastefield);
      edit.addSeparator();
      edit.add(insertfield);
    } else if (node instanceof Field)
    {
      if (parentobj instanceof Group)
      {
        edit.addSeparator();
        edit.add(copy);
      } else
      {
        edit.add(delete);
        edit.add(copy);
        edit.add(undo);
        edit.addSeparator();
        edit.add(pastefield);
        edit.add(pastegroup);
        edit.addSeparator();
        edit.add(insertfield);
        edit.add(insertgroup);
      }
    } else if (node instanceof Group)
    {
      edit.add(delete);
      edit.add(copy);
      edit.add(undo);
    } else if (node instanceof Sequence)
    {
      edit.add(pastefield);
      edit.add(pastegroup);
      edit.addSeparator();
      edit.add(insertfield);
      edit.add(insertgroup);
    }
    // Called on every rebuild, so the same edit menu is added to the bar again each time.
    menuBar.add(edit);
  }

  /**
   * Copies the single selected Field or Group into copynode by cloning it. A multiple selection is
   * refused with a warning and leaves the buffer unchanged.
   */
  private void copyNode()
  {
    if (docTree.getTree().getSelectionCount() > 1)
    {
      JOptionPane.showMessageDialog(
          this,
          Tools.getResString("msg.copy.not.support.multisel"),
          Tools.getResString("msg.multi.sel"),
          JOptionPane.WARNING_MESSAGE);
      return;
    }
    // Selecting the root or a Sequence leaves copynode unchanged.
    Object node = selectedNode.getUserObject();
    if (node instanceof Field)
    {
      Field fld = (Field)node;
      copynode = fld.clone();
    } else if (node instanceof Group)
    {

      Group group = (Group)node;
      copynode = group.clone();
    }
  }

  /**
   * Restores the nodes of the last delete in reverse deletion order, so each recorded position is
   * valid when reused. Example: with siblings a,b,c, deleting a (pos 0) then c (pos 1, recorded
   * after a was gone) is undone as c at 1 giving [b,c], then a at 0 giving [a,b,c].
   */
  private void undoDelete()
  {
    int count = dellist.size();

    DeleteNode delnode = null;
    // Stops above index 0, because entry 0 is restored last by undoLastNode, which also selects
    // it.
    for (int i = count - 1; i > 0; i--)
    {
      delnode = (DeleteNode)dellist.get(i);
      undoOneNode(delnode.getDelNode(), delnode.getParentNode(),
                  delnode.getDelPos());
    }
    if (count > 0)
    {
      delnode = (DeleteNode)dellist.get(0);
      undoLastNode(delnode.getDelNode(), delnode.getParentNode(),
                   delnode.getDelPos());
    }

    // Undo is single-step: the entries stay in dellist, but Undo remains disabled until the next
    // delete replaces them.
    isUndo = true;
    ischanged = true;

    buildEditMenu(false);
  }

  /**
   * Same as undoOneNode, and additionally makes the restored node the selection and shows its
   * values in the grid.
   */
  private void undoLastNode(Object node, DefaultMutableTreeNode ptreenode,
                            int pos)
  {

    DefaultMutableTreeNode child = null;
    // A Group gets its whole subtree from createGroupNode; a Field becomes a leaf. Any other type
    // leaves child null.
    if (node instanceof Field)
      child = new DefaultMutableTreeNode(node);
    else if (node instanceof Group)
      child = docTree.createGroupNode((Group)node);
    selectedNode = child;
    Object parentobj = ptreenode.getUserObject();

    // The node is added to the parent's model list at pos first, then the tree node is inserted at
    // the same index, keeping both orders identical.
    docParser.addNode(parentobj, node, pos);
    docTree.getTreeModel().insertNodeInto(child, ptreenode, pos);
    docTree.getTree().setSelectionPath(new TreePath(child.getPath()));
    propGrid.clear();
    propGrid.updateTable(docParser.getNodeValues(node));

  }

  /**
   * Reinserts one recorded node into the parser and the tree at its saved position without
   * changing the selection.
   */
  private void undoOneNode(Object node, DefaultMutableTreeNode ptreenode,
                           int pos)
  {
    DefaultMutableTreeNode child = null;
    if (node instanceof Field)
      child = new DefaultMutableTreeNode(node);
    else if (node instanceof Group)
      child = docTree.createGroupNode((Group)node);
    Object parentobj = ptreenode.getUserObject();

    docParser.addNode(parentobj, node, pos);
    docTree.getTreeModel().insertNodeInto(child, ptreenode, pos);
  }

  /**
   * Builds the Help menu, whose items call Tools.showHelpTopics and Tools.showAboutBox(0).
   */
  protected void buildHelpMenu()
  {
    JMenu help = new JMenu(Tools.getResString("menu.help"));
    help.setMnemonic(KeyEvent.VK_H);
    JMenuItem topics = new JMenuItem(Tools.getResString("menu.help.topics"),
                                     new ImageIcon(
        Toolkit.
        getDefaultToolkit().getImage(getClass().getResource("images/help.gif")))
        );
    topics.setMnemonic(KeyEvent.VK_T);
    JMenuItem about = new JMenuItem(Tools.getResString("menu.help.about"));
    about.setMnemonic(KeyEvent.VK_A);
    about.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Tools.showAboutBox(0);
      }
    }
    );
    topics.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Tools.showHelpTopics();
      }
    }
    );
    help.add(topics);
    help.addSeparator();
    help.add(about);
    menuBar.add(help);
  }

  /**
   * After confirmation, empties both the tree root and the parser model, then shows the document
   * properties.
   */
  private void deleteAllNode()
  {
    // Delete-all records nothing in dellist and leaves undo disabled.
    if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this,
                                           Tools.getResString(
        "msg.del.all.nodes"),
                                           Tools.getResString(
        "del.all.nodes"), JOptionPane.YES_NO_OPTION))
      return;
    selectedNode = docTree.getRootNode();
    // The children are removed directly on the node, which sends no model events, so the full
    // reload() that follows is what makes the tree redraw.
    selectedNode.removeAllChildren();
    docTree.getTreeModel().reload();
    docParser.removeAllNodes();

    propGrid.clear();
    propGrid.updateTable(docParser.getDocProps());

    isUndo = true;
    ischanged = true;
  }

  /**
   * Deletes every selected node whose ancestor is not also selected, since removing the ancestor
   * takes its subtree with it. One node is chosen as last and handled by deleteLastNode, which
   * moves the selection. Example: paths [A, B, A/C] gives last=1; A goes through deleteOneNode,
   * A/C is skipped, B is deleted last, and dellist becomes [A, B].
   */
  private void deleteNode()
  {
    if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this,
                                           Tools.getResString(
        "msg.ask.del.nodes"),
                                           Tools.getResString(
        "msg.del.nodes"), JOptionPane.YES_NO_OPTION))
      return;

    // Clearing happens only after the user confirms, so cancelling keeps the previous delete
    // undoable.
    dellist.clear();
    TreePath[] paths = docTree.getTree().getSelectionPaths();
    if (paths == null)
      return;
    DefaultMutableTreeNode treenode;

    int count = paths.length;
    int last = count - 1;
    // Walks back from the end past paths covered by a selected ancestor. It stops at index 0,
    // which is why the final call still checks isDescendant.
    while (last > 0 && isDescendant(paths, last))
      last--;
    for (int i = 0; i < count; i++)
    {
      treenode = (DefaultMutableTreeNode)paths[i].getLastPathComponent();
      if (i != last && !isDescendant(paths, i))
        deleteOneNode(treenode);
    }
    DefaultMutableTreeNode lastnode =
        (DefaultMutableTreeNode)paths[last].getLastPathComponent();
    if (!isDescendant(paths, last))
      deleteLastNode(lastnode);
    // Enables Undo for the records just stored.
    if (count > 0)
      isUndo = false;
    ischanged = true;
    buildEditMenu(false);
  }

  /**
   * Returns true when some other selected path is an ancestor of paths[pos]. TreePath.isDescendant
   * is true when its argument equals or lies under the receiver, and the receiver is never
   * paths[pos] itself.
   */
  private boolean isDescendant(TreePath[] paths, int pos)
  {
    TreePath aTreePath = paths[pos];
    int count = paths.length;
    for (int i = 0; i < count; i++)
    {
      if (i != pos)
      {
        TreePath treepath = paths[i];
        if (treepath.isDescendant(aTreePath))
          return true;
      }
    }
    return false;
  }

  /**
   * Removes one non-root node from parser and tree, recording a clone, its parent tree node and
   * its position for undo. The root is refused with a warning and nothing is recorded.
   */
  private void deleteOneNode(DefaultMutableTreeNode treenode)
  {
    Object delnode = null;
    DefaultMutableTreeNode delparentNode = null;
    int delpos = 0;
    Object node = treenode.getUserObject();

    if (node instanceof FIXDoc)
    {
      JOptionPane.showMessageDialog(
          this,
          Tools.getResString("msg.cannot.delete.root.node"),
          Tools.getResString("msg.root.node"),
          JOptionPane.WARNING_MESSAGE);
      return;
    }
    // The recorded object is a clone; the original is what the parser and tree remove.
    if (node instanceof Field)
      delnode = ( (Field)node).clone();
    else if (node instanceof Group)
      delnode = ( (Group)node).clone();
    delparentNode = (DefaultMutableTreeNode)treenode.getParent();
    Object parentobj = delparentNode.getUserObject();
    // Position comes from the root's field list or from the Sequence's sibling index. Any other
    // parent type leaves delpos at 0.
    if (parentobj instanceof FIXDoc)
    {
      delpos = ( (FIXDoc)parentobj).getfldList().indexOf(node);
    } else if (parentobj instanceof Sequence)
    {
      delpos = ( (Sequence)parentobj).getSiblingPos(node);
    }
    // The position is taken before removal, because after removal the node is no longer in its
    // parent's list.
    docParser.removeNode(parentobj, node);
    docTree.getTreeModel().removeNodeFromParent(treenode);

    DeleteNode delete = new DeleteNode();
    delete.setDelNode(delnode);
    delete.setDelPos(delpos);
    delete.SetParentNode(delparentNode);
    dellist.add(delete);

  }

  /**
   * Like deleteOneNode, but afterwards selects the node before the deleted one and shows its
   * values. It must run after all other deletions so that this neighbour still exists.
   */
  private void deleteLastNode(DefaultMutableTreeNode treenode)
  {
    Object delnode = null;
    DefaultMutableTreeNode delparentNode = null;
    int delpos = 0;
    Object node = treenode.getUserObject();

    if (node instanceof FIXDoc)
    {
      JOptionPane.showMessageDialog(
          this,
          Tools.getResString("msg.cannot.delete.root.node"),
          Tools.getResString("msg.root.node"),
          JOptionPane.WARNING_MESSAGE);
      return;
    }
    if (node instanceof Field)
      delnode = ( (Field)node).clone();
    else if (node instanceof Group)
      delnode = ( (Group)node).clone();
    delparentNode = (DefaultMutableTreeNode)treenode.getParent();
    Object parentobj = delparentNode.getUserObject();
    if (parentobj instanceof FIXDoc)
    {
      delpos = ( (FIXDoc)parentobj).getfldList().indexOf(node);
    } else if (parentobj instanceof Sequence)
    {
      delpos = ( (Sequence)parentobj).getSiblingPos(node);
    }
    // The neighbour is found before removal, because a detached node has no siblings. With no
    // previous sibling, the previous node in preorder is the parent.
    DefaultMutableTreeNode prenode = treenode.getPreviousSibling();
    if (prenode == null)
      prenode = treenode.getPreviousNode();
    docParser.removeNode(parentobj, node);
    docTree.getTreeModel().removeNodeFromParent(treenode);

    selectedNode = prenode;
    docTree.getTreeModel().reload(selectedNode);
    // The tree selection, selectedNode and the grid are all moved to the neighbour together.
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
   * Context menu with the same per-node-type item rules as buildEditMenu, but without Delete All.
   * It is built fresh on each right press.
   */
  private void showPopupMenu(MouseEvent e)
  {
    JPopupMenu popup = new JPopupMenu();

    JMenuItem delete = new JMenuItem(Tools.getResString("menu.edit.del"),
                                     new ImageIcon(
        Toolkit.
        getDefaultToolkit().getImage(getClass().getResource("images/del.gif")))
        );
    delete.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        deleteNode();
      }
    }
    );
    JMenuItem copy = new JMenuItem(Tools.getResString("menu.edit.copy"),
                                   new ImageIcon(
        Toolkit.
        getDefaultToolkit().getImage(getClass().getResource("images/copy.gif")))
        );
    copy.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        copyNode();
      }
    }
    );
    JMenuItem undo = new JMenuItem(Tools.getResString("menu.edit.undo"),
                                   new ImageIcon(
        Toolkit.
        getDefaultToolkit().getImage(getClass().getResource("images/undo.gif")))
        );
    undo.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        undoDelete();
      }
    }
    );
    JMenuItem insertfield = new JMenuItem(Tools.getResString(
        "menu.edit.insert.fld"));
    insertfield.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        insertField(new Field());
      }
    }
    );
    JMenuItem pastefield = new JMenuItem(Tools.getResString(
        "menu.edit.paste.fld"));
    pastefield.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Field fld = (Field)copynode;
        insertField(fld.clone());
      }
    }
    );
    JMenuItem insertgroup = new JMenuItem(Tools.getResString(
        "menu.edit.insert.group"));
    insertgroup.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        insertGroup(new Group());
      }
    }
    );
    JMenuItem pastegroup = new JMenuItem(Tools.getResString(
        "menu.edit.paste.group"));
    pastegroup.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Group group = (Group)copynode;
        insertGroup(group.clone());
      }
    }
    );
    // enable/disable
    DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedNode.getParent();
    Object parentobj = null;
    if (parentnode != null)
      parentobj = parentnode.getUserObject();
    Object node = selectedNode.getUserObject();

    undo.setEnabled(false);
    pastefield.setEnabled(false);
    pastegroup.setEnabled(false);
    if (!isUndo)
      undo.setEnabled(true);
    if (copynode instanceof Field)
      pastefield.setEnabled(true);
    else if (copynode instanceof Group)
      pastegroup.setEnabled(true);

    if (node instanceof FIXDoc)
    {
      popup.add(pastefield);
      popup.addSeparator();
      popup.add(insertfield);
    } else if (node instanceof Field)
    {
      if (parentobj instanceof Group)
        popup.add(copy);
      else
      {
        popup.add(delete);
        popup.add(copy);
        popup.add(undo);
        popup.addSeparator();
        popup.add(pastefield);
        popup.add(pastegroup);
        popup.addSeparator();
        popup.add(insertfield);
        popup.add(insertgroup);
      }
    } else if (node instanceof Group)
    {
      popup.add(delete);
      popup.add(copy);
      popup.add(undo);
    } else if (node instanceof Sequence)
    {
      popup.add(pastefield);
      popup.add(pastegroup);
      popup.addSeparator();
      popup.add(insertfield);
      popup.add(insertgroup);
    }
    popup.show(e.getComponent(), e.getX(), e.getY());
  }

  /**
   * Inserts a Group and its subtree: as first child when the root or a Sequence is selected, or
   * directly after a selected Field under the same parent. It then selects the new node and
   * disables Undo.
   */
  private void insertGroup(Object node)
  {
    DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedNode.getParent();
    Object parentobj = null;
    if (parentnode != null)
      parentobj = parentnode.getUserObject();
    Object curobj = selectedNode.getUserObject();

    DefaultMutableTreeNode child = docTree.createGroupNode( (Group)node);
    // With a container selected, the tree gets the node at index 0 and the parser gets
    // addNode(container, null, node).
    if (curobj instanceof FIXDoc)
    {
      docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
      docParser.addNode(curobj, null, node);
    } else if (curobj instanceof Sequence)
    {
      docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
      docParser.addNode(curobj, null, node);
    } else if (curobj instanceof Field)
    {
      // With a Field selected, the new node goes at the Field's index plus one, and the parser
      // receives the Field as the node to insert after. Example: Field at index 2 puts the group
      // at index 3.
      int index = parentnode.getIndex(selectedNode);
      docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
      docParser.addNode(parentobj, curobj, node);
    }
    docTree.getTreeModel().reload(child);
    docTree.getTree().setSelectionPath(new TreePath(child.getPath()));
    selectedNode = child;
    propGrid.clear();
    propGrid.updateTable(docParser.getNodeValues(node));
    // After an insert, the positions recorded in dellist no longer apply, so Undo is turned off.
    isUndo = true;
    ischanged = true;
  }

  /**
   * Same placement rules as insertGroup, but the new node is a tree leaf wrapping the Field.
   */
  private void insertField(Object node)
  {
    DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedNode.getParent();
    Object parentobj = null;
    if (parentnode != null)
      parentobj = parentnode.getUserObject();
    Object curobj = selectedNode.getUserObject();

    DefaultMutableTreeNode child = new DefaultMutableTreeNode(node);
    if (curobj instanceof FIXDoc)
    {
      docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
      docParser.addNode(curobj, null, node);
    } else if (curobj instanceof Sequence)
    {
      docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
      docParser.addNode(curobj, null, node);
    } else if (curobj instanceof Field)
    {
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
   * Writes a sample FIX message built from the schema to a text file the user chooses. The default
   * name is the schema path plus ".txt", or untitled.txt when the schema is unsaved.
   */
  private void createSample()
  {
    String filename = dsgDocPath + ".txt";
    if (dsgDocPath.length() == 0)
      filename = "untitled.txt";
    JFileChooser fc = new JFileChooser();
    fc.setApproveButtonText(Tools.getResString("button.create"));
    fc.setDialogTitle(Tools.getResString("dlg.title.FIX.sample.file"));
    fc.setCurrentDirectory(new File(DesignerSettings.getSampleDir()));
    fc.setSelectedFile(new File(filename));
    fc.setFileFilter(new FileFilter()
    {
      public boolean accept(File f)
      {
        return f.getName().toLowerCase().endsWith(".txt") || f.isDirectory();
      }

      public String getDescription()
      {
        return Tools.getResString("file.ext.fix");
      }
    });
    // Show dialog;
    int result = fc.showOpenDialog(this);
    if (result != JFileChooser.APPROVE_OPTION)
      return;
    filename = fc.getSelectedFile().toString();
    // The chosen file's folder is saved as the current directory before anything is written.
    DesignerSettings.setCurrentDir(fc.getSelectedFile().getParentFile().
                                   getPath());
    DesignerSettings.saveSettings();

    StringBuffer samplebuf = new StringBuffer();
    Vector flist = docParser.getFixDoc().getfldList();
    // A one-element array lets createGroup and createField share and update one running counter
    // across the recursive calls.
    int[] ct = new int[1];
    for (int i = 0; i < flist.size(); i++)
    {
      Object obj = flist.get(i);
      if (obj instanceof Group)
        createGroup( (Group)obj, samplebuf, ct);
      else
        createField( (Field)obj, samplebuf, ct);
    }

    // write to text file
    try
    {
      File file = new File(filename);
      if (file.exists())
      {
        Object[] arguments = new Object[]
          {
          filename};
        // Message for existing file
        String result1 = MessageFormat.format(Tools.getResString(
            "msg.ask.existing.overwrite.schema"), arguments);
        // Any answer but Yes leaves the existing file untouched.
        if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this,
                                               result1,
                                               Tools.getResString(
            "msg.override.file"), JOptionPane.YES_NO_OPTION))
          return;
      }
      // Writes with the platform default encoding; a write failure shows the file-error dialog
      // instead of throwing.
      FileOutputStream output = new FileOutputStream(file);
      output.write(samplebuf.toString().getBytes());
      output.close();
    } catch (IOException e)
    {
      Object[] arguments = new Object[]
        {
        filename};
      // Message for create file failed
      String result1 = MessageFormat.format(Tools.getResString(
          "msg.fail.write.file"), arguments);
      JOptionPane.showMessageDialog(
          this,
          result1,
          Tools.getResString("msg.file.error"),
          JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Emits the group's lead field, then each member of its Sequence in order, recursing into nested
   * groups depth-first.
   */
  private void createGroup(Group group, StringBuffer buf, int[] ct)
  {
    Field fld = group.getField();
    createField(fld, buf, ct);
    Sequence seq = group.getSequence();
    Vector flist = seq.getFldList();
    for (int i = 0; i < flist.size(); i++)
    {
      Object obj = flist.get(i);
      if (obj instanceof Group)
        createGroup( (Group)obj, buf, ct);
      else
        createField( (Field)obj, buf, ct);
    }
  }

  /**
   * Appends one tag=value pair ending with character code 1, and adds the sample value's length to
   * ct[0]. Tag 8 writes a fixed header value and sets the counter to 7. Tag 10 writes the counter
   * modulo 256 as three digits. Example: tag 8 (7), then an int field (+5) gives "10=012".
   */
  private void createField(Field field, StringBuffer buf, int[] ct)
  {
    if (field.getTag().equals("10")) // checksum
    {
      buf.append("10=");
      // The value is wrapped to 0..255 and zero-padded: 5 becomes "005", 42 becomes "042", and 300
      // becomes 44, written as "044".
      ct[0] = ct[0] % 256;
      if (ct[0] < 10)
        buf.append("00" + ct[0] + (char)1);
      else if (ct[0] < 100)
        buf.append("0" + ct[0] + (char)1);
      else
        buf.append("" + ct[0] + (char)1);
      return;
    }
    if (field.getTag().equals("8")) // begin string
    {
      buf.append("8=FIX.4.3" + (char)1);
      ct[0] = 7;
      return;
    }

    // Each branch adds exactly the character count of the value it writes, e.g. 5 for "23.23" and
    // 21 for the UTC timestamp.
    String format = field.getFormat();
    if (format.equals("Amt"))
    {
      buf.append(field.getTag() + "=23.23" + (char)1);
      ct[0] += 5;
    } else if (format.equals("Boolean"))
    {
      buf.append(field.getTag() + "=Y" + (char)1);
      ct[0] += 1;
    } else if (format.equals("char"))
    {
      buf.append(field.getTag() + "=M" + (char)1);
      ct[0] += 1;
    } else if (format.equals("Country"))
    {
      buf.append(field.getTag() + "=US" + (char)1);
      ct[0] += 2;
    } else if (format.equals("Currency"))
    {
      buf.append(field.getTag() + "=USD" + (char)1);
      ct[0] += 3;
    } else if (format.equals("data"))
    {
      buf.append(field.getTag() + "=XXXXXXXXXX" + (char)1);
      ct[0] += 10;
    } else if (format.equals("day-of-month"))
    {
      buf.append(field.getTag() + "=30" + (char)1);
      ct[0] += 2;
    } else if (format.equals("Exchange"))
    {
      buf.append(field.getTag() + "=IBM" + (char)1);
      ct[0] += 3;
    } else if (format.equals("float"))
    {
      buf.append(field.getTag() + "=23.23" + (char)1);
      ct[0] += 5;
    } else if (format.equals("int"))
    {
      buf.append(field.getTag() + "=99999" + (char)1);
      ct[0] += 5;
    } else if (format.equals("Length"))
    {
      buf.append(field.getTag() + "=99" + (char)1);
      ct[0] += 2;
    } else if (format.equals("LocalMktDate"))
    {
      buf.append(field.getTag() + "=19991231" + (char)1);
      ct[0] += 8;
    } else if (format.equals("month-year"))
    {
      buf.append(field.getTag() + "=199912" + (char)1);
      ct[0] += 6;
    } else if (format.equals("MultipleValueString"))
    {
      buf.append(field.getTag() + "=A B C" + (char)1);
      ct[0] += 5;
    } else if (format.equals("NumInGroup"))
    {
      buf.append(field.getTag() + "=1" + (char)1);
      ct[0] += 1;
    } else if (format.equals("Percentage"))
    {
      buf.append(field.getTag() + "=0.5" + (char)1);
      ct[0] += 3;
    } else if (format.equals("Price"))
    {
      buf.append(field.getTag() + "=23.23" + (char)1);
      ct[0] += 5;
    } else if (format.equals("PriceOffset"))
    {
      buf.append(field.getTag() + "=23.23" + (char)1);
      ct[0] += 5;
    } else if (format.equals("Qty"))
    {
      buf.append(field.getTag() + "=23.23" + (char)1);
      ct[0] += 5;
    } else if (format.equals("SeqNum"))
    {
      buf.append(field.getTag() + "=9" + (char)1);
      ct[0] += 1;
    } else if (format.equals("String"))
    {
      buf.append(field.getTag() + "=ABCD1234" + (char)1);
      ct[0] += 8;
    } else if (format.equals("TagNum"))
    {
      buf.append(field.getTag() + "=34" + (char)1);
      ct[0] += 2;
    } else if (format.equals("UTCDate"))
    {
      buf.append(field.getTag() + "=19991231" + (char)1);
      ct[0] += 8;
    } else if (format.equals("UTCTimeOnly"))
    {
      buf.append(field.getTag() + "=12:30:30.123" + (char)1);
      ct[0] += 12;
    } else if (format.equals("UTCTimestamp"))
    {
      buf.append(field.getTag() + "=19991231-12:30:30.123" + (char)1);
      ct[0] += 21;
    }
  }

  /**
   * Opens the property dialog on the parser's SchemaProp; a confirmed dialog marks the schema
   * changed.
   */
  private void changeSchemaProp()
  {
    final SaveSpecDlg dlg = new SaveSpecDlg(this,
                                            Tools.getResString(
        "menu.file.change.prop"),
                                            docParser.getSchemaprop());
    dlg.addComponentListener(new ComponentAdapter()
    {
      public void componentResized(ComponentEvent e)
      {
        Dimension sz = dlg.getSize();
        // Any resize keeps the new width but forces the dialog back to SaveSpecDlg's initial
        // height.
        dlg.setSize( (int)sz.getWidth(), SaveSpecDlg.getIniHeight());
      }
    });
    dlg.setVisible(true);
    if (!SaveSpecDlg.isOK)
      return;
    ischanged = true;
  }

  /**
   * With as true, or for a never-saved schema, asks for a path through SaveDocumentDlg; otherwise
   * saves to the current path. Returns false on cancel or write failure, restoring the earlier
   * path. On success it updates the title, refreshes the main designer's schema grid and clears
   * the new/changed flags.
   */
  public boolean saveDocSchema(boolean as)
  {
    // The previous path is kept so a failed write can restore it, and so the registry entry can be
    // moved after a save-as.
    olddsgDocPath = dsgDocPath;
    String filename = dsgDocPath;
    if (filename.length() == 0)
      filename = "Untitled.ds.xml";

    if (as || isnewdsg)
    {
      final SaveDocumentDlg dlg = new SaveDocumentDlg(this,
          Tools.
          getResString("save.doc.schema.file"), filename,
          DJSchemaDesigner.repositoryparser,
          DJSchemaDesigner.openobjmap.keys(),
          DJSchemaDesigner.mainTree,
          DesignerSettings.getWorkSpace());

      dlg.setVisible(true);
      if (!dlg.isOK)
        return false;

      // The dialog's path replaces the current one, and as becomes true so generateSchema uses the
      // save-as version.
      dsgDocPath = dlg.getDocPath();
      as = true;
    }
    // The ".ds.xml" suffix is appended when missing, so "orders" becomes "orders.ds.xml".
    if (!dsgDocPath.endsWith(".ds.xml"))
      dsgDocPath += ".ds.xml";

    if (!generateSchema(dsgDocPath, as))
    {
      dsgDocPath = olddsgDocPath;
      return false;
    }
    // after save set new title
    SchemaProp schemaprop = docParser.getSchemaprop();
    this.setTitle(schemaprop.getTitle() + " - " + dsgDocPath + " (FIX)");
    // update the main schema list

    ICollection coll = null;
    // The collection for the refreshed list comes from the main designer's selected tree node;
    // other node types leave coll null.
    Object node = DJSchemaDesigner.selectedNode.getUserObject();
    if (node instanceof CollectionNode)
    {
      coll = ( (CollectionNode)node).getCollection();
    } else if (node instanceof RepositoryNode)
    {
      coll = ( (RepositoryNode)node).getCollection();
    }
    DJSchemaDesigner.mainParser.setCurCollection(coll);
    DJSchemaDesigner.mainParser.getSchemaList();
    DJSchemaDesigner.mainGrid.clear();
    DJSchemaDesigner.mainGrid.updateTable(DJSchemaDesigner.mainParser.getData(
        colNames));
    // After a save-as, the window is registered under its new path in openobjmap, leaves the
    // untitled list, and the entry for the previous path is removed.
    if (as || isnewdsg)
    {
      DJSchemaDesigner.openobjmap.put(dsgDocPath, this);
      DJSchemaDesigner.opennewvec.remove(this);
      // remove old object in objmap for saveas
      DJSchemaDesigner.openobjmap.remove(olddsgDocPath);
    }

    isnewdsg = false;
    ischanged = false;
    return true;
  }

  // for dsd control
  public boolean saveDocSchema(String filename)
  {
    // An empty argument forces the save dialog and save-as versioning. A non-empty argument only
    // selects a plain save; the file written is always dsgDocPath.
    boolean as = false;
    String prevPath = dsgDocPath;
    if (filename.length() == 0)
    {
      as = true;
      filename = "Untitled.ds.xml";
      // DSD Path
      final SaveDocumentDlg dlg = new SaveDocumentDlg(this,
          Tools.
          getResString("save.doc.schema.file"), filename,
          DsdLauncher.repositoryparser,
          DsdLauncher.openobjmap.keys(),
          null,
          DsdLauncher.dsdworkspace);
      dlg.setVisible(true);
      if (!dlg.isOK)
        return false;
      dsgDocPath = dlg.getDocPath();
    }
    if (!dsgDocPath.endsWith(".ds.xml"))
      dsgDocPath += ".ds.xml";

    if (!generateSchema(dsgDocPath, as))
    {
      dsgDocPath = prevPath;
      return false;
    }
    // after save set new title
    SchemaProp schemaprop = docParser.getSchemaprop();
    this.setTitle(schemaprop.getTitle() + " - " + dsgDocPath + " (FIX)");
    // Unlike the other overload, this one also records the saved path in the SchemaProp, then
    // notifies DsdControl.
    schemaprop.setSchemaDocFile(dsgDocPath);
    // DSD Path
    DsdLauncher.openobjmap.put(dsgDocPath, this);
    DsdLauncher.opennewvec.remove(this);
    DsdControl.designSaved(this);

    isnewdsg = false;
    ischanged = false;
    return true;
  }

  /**
   * Keeps prompting until an author name is set, builds the DocumentSchema XML from the properties
   * and the field tree, then stores it in a FILESYSTEM repository collection. Returns false if the
   * author prompt is cancelled or the repository throws.
   */
  private boolean generateSchema(String filename, boolean as)
  {
    SchemaProp schemaprop = docParser.getSchemaprop();
    // Each pass reopens the property dialog; the loop ends only when a non-empty author is
    // entered, or returns on Cancel.
    while (schemaprop.getAuthorName().length() == 0)
    {
      // "OK" only. At least one author is required to create a document schema.
      JOptionPane.showMessageDialog(null,
                                    Tools.getResString(
          "msg.author.req.schema.def.one"),
                                    Tools.getResString("msg.author.name.error"),
                                    JOptionPane.WARNING_MESSAGE);

      final SaveSpecDlg dlg = new SaveSpecDlg(this,
                                              Tools.getResString(
          "menu.file.change.prop"),
                                              docParser.getSchemaprop());
      dlg.addComponentListener(new ComponentAdapter()
      {
        public void componentResized(ComponentEvent e)
        {
          Dimension sz = dlg.getSize();
          dlg.setSize( (int)sz.getWidth(), SaveSpecDlg.getIniHeight());
        }
      });
      dlg.setVisible(true);
      if (!SaveSpecDlg.isOK) // if click Cancel
      {
        JOptionPane.showMessageDialog(null,
                                      Tools.getResString(
            "msg.schema.fail.undef.author.name"),
                                      Tools.getResString(
            "msg.author.name.error"),
                                      JOptionPane.ERROR_MESSAGE);
        return false;
      }
    }
    StringBuffer xmlbuf = new StringBuffer();

    FIXDoc fixdoc = null;
    fixdoc = docParser.getFixDoc();
    xmlbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    xmlbuf.append("<DocumentSchema>");
    xmlbuf.append("<DocumentSchemaProperties>");
    xmlbuf.append("<Title>" + Tools.escapeXml(schemaprop.getTitle()) + "</Title>");
    xmlbuf.append("<Subject>" + Tools.escapeXml(schemaprop.getSubject()) + "</Subject>");
    xmlbuf.append("<AuthorName>" + Tools.escapeXml(schemaprop.getAuthorName()) +
                  "</AuthorName>");
    xmlbuf.append("<TradingPartner>" + Tools.escapeXml(schemaprop.getTradingPartner()) +
                  "</TradingPartner>");
    // Save-as writes the save-as version. A plain save bumps the version through
    // Tools.getNewVersion when the new version equals the current one; otherwise it writes the
    // pending new version. The chosen version is stored back into SchemaProp in every case.
    if (as)
    {
      xmlbuf.append("<Version>" + schemaprop.getSaveAsVersion() + "</Version>");
      schemaprop.setVersion(schemaprop.getSaveAsVersion());
    } else
    {
      if (schemaprop.getNewVersion().equals(schemaprop.getVersion()))
      {
        String ver = Tools.getNewVersion(schemaprop.getVersion());
        schemaprop.setVersion(ver);
        schemaprop.setNewVersion(ver);
        xmlbuf.append("<Version>" + ver + "</Version>");
      } else
      {
        String ver = schemaprop.getNewVersion();
        schemaprop.setVersion(ver);
        xmlbuf.append("<Version>" + ver + "</Version>");
      }
    }
    // Both dates are converted with Tools.local2GMT before being written.
    xmlbuf.append("<CreationDate>" + Tools.local2GMT(schemaprop.getCreationDate()) +
                  "</CreationDate>");
    xmlbuf.append("<LastModified>" + Tools.local2GMT(schemaprop.getLastModified()) +
                  "</LastModified>");
    xmlbuf.append("<IndustryType>" + Tools.escapeXml(schemaprop.getIndustryType()) +
                  "</IndustryType>");
    xmlbuf.append("<Description>" + Tools.escapeXml(schemaprop.getDescription()) +
                  "</Description>");
    xmlbuf.append("</DocumentSchemaProperties>");
    xmlbuf.append("<Transaction>");
    xmlbuf.append("<ID>" + fixdoc.getID() + "</ID>");
    // The transaction name is wrapped in CDATA instead of going through Tools.escapeXml.
    xmlbuf.append("<Name><![CDATA[" + fixdoc.getName() + "]]></Name>");
    xmlbuf.append("<Standard>" + fixdoc.getStandard() + "</Standard>");
    xmlbuf.append("<StdVersion>" + fixdoc.getVersion() + "</StdVersion>");
    xmlbuf.append("<ChildNodes>");
    // Top-level members are written in list order; groups recurse through populateGroup.
    Vector flist = fixdoc.getfldList();
    for (int i = 0; i < flist.size(); i++)
    {
      if (flist.get(i) instanceof Group)
      {
        populateGroup( (Group)flist.get(i), xmlbuf);
      } else
      {
        Field fld = (Field)flist.get(i);
        xmlbuf.append("<Field>");
        xmlbuf.append("<Tag>" + fld.getTag() + "</Tag>");
        xmlbuf.append("<Name>" + Tools.escapeXml(fld.getName()) + "</Name>");
        xmlbuf.append("<Format>" + fld.getFormat() + "</Format>");
        xmlbuf.append("<Requirement>" + fld.getReq() + "</Requirement>");
        xmlbuf.append("<Value>" + Tools.escapeXml(fld.getValue()) + "</Value>");
        xmlbuf.append("</Field>");
      }
    }
    xmlbuf.append("</ChildNodes>");
    xmlbuf.append("</Transaction>");
    xmlbuf.append("</DocumentSchema>");
    // write xml to repository
    // use file path as id
    int pos = filename.lastIndexOf("/");
    String docname = filename.substring(pos + 1);
    // use workspace as the name of colleciton
    String path = filename.substring(13, pos);
    // RepositoryManager opens the folder as a collection using the connection string "Database="
    // plus the path.
    try
    {
      RepositoryManager rm = new RepositoryManager();
      rm.setRepositoryType("FILESYSTEM");
      String connString = "Database=";
      connString += path;
      ICollection coll = rm.Connect(connString);
      String ids[] = coll.getDocumentNames();

      // Scans the collection's names so an existing document is overwritten rather than added a
      // second time.
      boolean found = false;
      for (int i = 0; i < ids.length; i++)
      {
        if (ids[i].equals(docname))
          found = true;
      }
      IDocument idoc = null;
      if (found)
        idoc = coll.getDocument(docname);
      else
        idoc = coll.AddDocument(docname);
      // The XML declaration says UTF-8, so the content is encoded as UTF-8 to match.
      idoc.setContent(xmlbuf.toString().getBytes("UTF-8"));
      return true;
    }catch (Exception e)
    {
      // Any repository exception is shown with its message, and the method falls through to return
      // false.
      Object[] arguments =
      {
      e.getMessage()};
      // Failed to create a new document.
      String result1 = MessageFormat.format(Tools.getResString(
          "msg.fail.create.document"), arguments);
      JOptionPane.showMessageDialog(this, result1, "RepositoryException",
                                    JOptionPane.ERROR_MESSAGE);
    }
    return false;
  }

  /**
   * Writes a Group element: its lead field as a Field element, then a Sequence element holding
   * each member in order, recursing for nested groups.
   */
  private void populateGroup(Group group, StringBuffer buf)
  {
    buf.append("<Group>");
    buf.append("<Field>");
    Field fld = group.getField();
    buf.append("<Tag>" + fld.getTag() + "</Tag>");
    buf.append("<Name>" + Tools.escapeXml(fld.getName()) + "</Name>");
    buf.append("<Format>" + fld.getFormat() + "</Format>");
    buf.append("<Requirement>" + fld.getReq() + "</Requirement>");
    buf.append("<Value>" + Tools.escapeXml(fld.getValue()) + "</Value>");
    buf.append("</Field>");
    buf.append("<Sequence>");
    Sequence seq = group.getSequence();
    Vector flist = seq.getFldList();
    for (int i = 0; i < flist.size(); i++)
    {
      if (flist.get(i) instanceof Group)
      {
        populateGroup( (Group)flist.get(i), buf);
      } else
      {
        fld = (Field)flist.get(i);
        buf.append("<Field>");
        buf.append("<Tag>" + fld.getTag() + "</Tag>");
        buf.append("<Name>" + Tools.escapeXml(fld.getName()) + "</Name>");
        buf.append("<Format>" + fld.getFormat() + "</Format>");
        buf.append("<Requirement>" + fld.getReq() + "</Requirement>");
        buf.append("<Value>" + Tools.escapeXml(fld.getValue()) + "</Value>");
        buf.append("</Field>");
      }
    }
    buf.append("</Sequence>");
    buf.append("</Group>");
  }

  public void closeWindow()
  {
    // A new schema is offered save-as; a save-as that is not done keeps the window open.
    // Otherwise ischanged is then cleared whatever the answer, so the second prompt does not
    // follow.
    if (isnewdsg)
    {
      // Save current schema?
      if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this,
                                             Tools.getResString(
          "msg.ask.save.doc.schema"),
                                             Tools.getResString(
          "menu.file.savedoc"),
                                             JOptionPane.YES_NO_OPTION))
      {
        // A failed or cancelled save returns here, so the window stays open.
        if (isdsdcontrol ? !saveDocSchema("") : !saveDocSchema(true))
          return;
      }
      ischanged = false;
    }
    if (ischanged)
    {
      // "Changes hav been made, save them?"
      if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this,
                                             Tools.getResString(
          "msg.ask.save.changes"),
                                             Tools.getResString(
          "msg.save.changes"),
                                             JOptionPane.YES_NO_OPTION))
      {
        if (isdsdcontrol ? !saveDocSchema(dsgDocPath) : !saveDocSchema(false))
          return;
      }
    }
    // The window is removed from the registry it was added to: by path when it has one, otherwise
    // from the untitled list.
    if (!isdsdcontrol)
    {
      if (dsgDocPath.length() > 0)
        DJSchemaDesigner.openobjmap.remove(dsgDocPath);
      else
        DJSchemaDesigner.opennewvec.remove(this);
    } else
    {
      if (dsgDocPath.length() > 0)
        DsdLauncher.openobjmap.remove(dsgDocPath);
      else
        DsdLauncher.opennewvec.remove(this);
      DsdControl.designClosed(this);
    }

    // Disposes the frame and requests a garbage collection.
    dispose();
    Runtime.getRuntime().gc();
  }

  /**
   * Offers to save the current schema, then lets the user pick a FIX schema file and loads it into
   * this same window as an untitled new schema, rebuilding the tree, grid, undo state and registry
   * entry.
   */
  public void newSchema()
  {
    if (isnewdsg)
    {
      // Save current schema?
      if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this,
                                             Tools.getResString(
          "msg.ask.save.schema"),
                                             Tools.getResString(
          "menu.file.savedoc"),
                                             JOptionPane.YES_NO_OPTION))
      {
        // Unlike closeWindow, the result of the save is not checked, and the method goes on to
        // open the chooser either way.
        if (isdsdcontrol)
          saveDocSchema("");
        else
          saveDocSchema(true);
      }
      ischanged = false;
    }
    if (ischanged)
    {
      // "Changes hav been made, save them?"
      if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this,
                                             Tools.getResString(
          "msg.ask.save.changes"),
                                             Tools.getResString(
          "msg.save.changes"),
                                             JOptionPane.YES_NO_OPTION))
      {
        if (isdsdcontrol)
          saveDocSchema(dsgDocPath);
        else
          saveDocSchema(false);
      }
    }
    isnewdsg = true;
    ischanged = false;
    // Open new schema
    JFileChooser fc = new JFileChooser();
    fc.setDialogTitle("Open new FIX schema");
    fc.setCurrentDirectory(new File(DesignerSettings.getCurrentDir()));
    fc.setFileFilter(new FileFilter()
    {
      public boolean accept(File f)
      {
        return f.getName().toLowerCase().endsWith(".xml") || f.isDirectory();
      }

      public String getDescription()
      {
        return Tools.getResString("file.ext.schema");
      }
    });

    // Show dialog;
    int result = fc.showOpenDialog(this);
    if (result != JFileChooser.APPROVE_OPTION)
      return;
    String filename = fc.getSelectedFile().toString();
    // Parse DS file to determine schema type
    DesignerLogParser dp = new DesignerLogParser(filename);
    int schemaType = dp.getSchemaType();
    // DesignerLogParser reads the chosen file's schema type, and only type 5 is accepted; any
    // other type shows an error and loads nothing.
    if (schemaType != 5)
    {
      // schema type error
      JOptionPane.showMessageDialog(this,
                                    Tools.getResString("msg.file.not.FIX"),
                                    Tools.getResString(
          "msg.schema.type.error"), JOptionPane.ERROR_MESSAGE);
      return;
    }

    // update current directory
    DesignerSettings.setCurrentDir(fc.getSelectedFile().getParentFile().
                                   getPath());
    DesignerSettings.saveSettings();

    // create new  docParser
    docParser = null;
    Runtime.getRuntime().gc(); // Clean gargage
    // The new parser gets fresh creation and last-modified times, because the loaded content
    // becomes a new, unsaved schema.
    docParser = new FIXFlatParser(filename);
    SchemaProp schemaprop = docParser.getSchemaprop();
    schemaprop.setLastModified(Tools.getCurTime());
    schemaprop.setCreationDate(Tools.getCurTime());

    // The old registration is removed before the window is re-added as untitled at the end.
    if (!isdsdcontrol)
    {
      if (dsgDocPath.length() > 0)
        DJSchemaDesigner.openobjmap.remove(dsgDocPath);
      else
        DJSchemaDesigner.opennewvec.remove(this);
    } else
    {
      if (dsgDocPath.length() > 0)
        DsdLauncher.openobjmap.remove(dsgDocPath);
      else
        DsdLauncher.opennewvec.remove(this);
    }

    // update tree
    docTree.reBuildTree(docParser.getFixDoc());
    // update tree, select root
    selectedNode = docTree.getRootNode();
    // The tree is rebuilt from the new FIXDoc and fully reloaded, with the root as the new
    // selection.
    docTree.getTreeModel().reload();
    // update grid data
    propGrid.clear();
    propGrid.updateTable(docParser.getDocProps());
    // Delete records from the previous schema point at tree nodes that no longer exist, so they
    // are dropped and Undo is disabled.
    dellist.clear();
    isUndo = true;
    buildEditMenu(false);
    // update displayer
    dsgDocPath = "";
    setTitle(Tools.getResString("frame.title.untitled.FIX"));
    // With its path now empty, the window is listed among the untitled windows of its registry.
    if (!isdsdcontrol)
      DJSchemaDesigner.opennewvec.add(this);
    else
      DsdLauncher.opennewvec.add(this);
  }
}
