/*
 * Provides a Swing editor window for a FIXML schema design. The left side is a tree of the message
 * structure (elements, sequences, choices and attributes), and the right side is a name/value grid
 * for the selected node. Selecting a tree node sets selectedNode, fills the grid from docParser
 * and rebuilds the Edit menu. Grid edits go back through docParser.setNodeValue, and insertNode
 * and deleteNode change the tree model and the parser model together. Saving turns the parser's
 * message model into XML Schema text and stores it in a file-system repository collection. The
 * window registers itself in one of two hosts' maps of open documents, chosen by isdsdcontrol.
 */
import com.datajunction.repository.ICollection;
import com.datajunction.repository.IDocument;
import com.datajunction.repository.RepositoryManager;

import common.DJGrid;
import common.DesignerSettings;
import common.EditorCommon;
import common.FileInputDlg;
import common.SaveSpecDlg;
import common.SchemaProp;
import common.Tools;
import common.ValueEditorDlg;

import fix.fixml.Attribute;
import fix.fixml.Choice;
import fix.fixml.Element;
import fix.fixml.ElementTableDlg;
import fix.fixml.FIXMLMessage;
import fix.fixml.FIXMLParser;
import fix.fixml.FIXMLTree;
import fix.fixml.Sequence;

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
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.StringTokenizer;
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
 * Every handler works on shared state: selectedNode names the node that the grid, the menus and
 * the insert commands refer to, and ischanged and isnewdsg decide which save prompts appear on
 * close or on opening a new schema.
 */
public class EditFIXMLSpecDlg extends JFrame implements EditorCommon
{
  private JMenuBar menuBar;

  /**
   * Built from docParser's messages. On import or new schema it is rebuilt in place through
   * reBuildTree rather than replaced, so the split pane keeps showing the same component.
   */
  private FIXMLTree docTree;

  /**
   * Row indexes of this grid are the property indexes passed to docParser.setNodeValue and used by
   * the combo editors and editEnumValue, so the row order that docParser.getNodeValues returns
   * must stay stable.
   */
  private DJGrid propGrid;

  /**
   * The model being edited; newSchema replaces it with a parser for another file.
   */
  private FIXMLParser docParser;

  /**
   * Created once by buildEditMenu(true); every later call empties and refills this same menu for
   * the current selection.
   */
  private JMenu edit;

  private JTabbedPane tabbed;

  /**
   * Set by tree selection, insertNode and deleteLastNode; read by the grid listener, the menu
   * builders and insertNode, so it must never be null once createTree has run.
   */
  private DefaultMutableTreeNode selectedNode;

  /**
   * Repository path of the saved document, ending in ".ds.xml"; empty while the design has never
   * been saved. A non-empty value is also the key under which this window sits in the host's
   * open-document map.
   */
  private String dsgDocPath = "";

  /**
   * Path held before a save attempt: restored when generateSchema fails, and removed from the open
   * map after a save-as so the window is registered under its new path only.
   */
  private String olddsgDocPath = "";

  private String dsgAuthor = "";

  private String dsgDescription = "";

  private String dsgSegLib = "";

  private String dsgcodeTable = "";

  private String createDate = "";

  /**
   * True when the design did not come from a file path (the constructor's doc argument, or after
   * newSchema); it forces the save dialog and the save-as version on the next save.
   */
  private boolean isnewdsg = false;

  /**
   * Set by every edit, insert, delete, import or property change, and cleared by a successful
   * save; closeWindow and newSchema prompt to save only while it is true.
   */
  private boolean ischanged = false;

  /**
   * Chooses the host: true uses DsdLauncher and DsdControl with the String saveDocSchema overload,
   * false uses DJSchemaDesigner with the boolean overload.
   */
  private boolean isdsdcontrol;

  /**
   * Column names handed to the host's main parser when its main grid is refreshed after a save.
   */
  private String[] colNames;

  private JSplitPane splitPane;

  private static FIXMLParser segParser;

  public static boolean isInitailOK = true;

  /**
   * Headers of the two property-grid columns, read from the resource bundle.
   */
  private static final String[] propNames =
    {Tools.getResString("col.title.name"),
     Tools.getResString("col.title.value")};

  /**
   * Choices for the type combo installed on row 1 of element and attribute properties; the empty
   * first entry lets a node have no type.
   */
  private static final String[] datatypeNames =
    {"", "xs:boolean", "xs:byte", "xs:date", "xs:dateTime", "xs:decimal",
    "xs:double", "xs:float", "xs:int", "xs:long", "xs:NMTOKEN", "xs:short",
    "xs:string", "xs:time"};

  /**
   * Choices for the use combo on row 3 of attribute properties; populateAttributes writes the
   * chosen value as the use attribute.
   */
  private static final String[] useNames =
    {"optional", "required", "prohibited"};

  /**
   * Column indexes of the property grid: names in column 0, editable values in column 1.
   */
  static final int COL_PROP_NAME = 0;
  static final int COL_PROP_VALUE = 1;

  /**
   * With a non-empty schemafile the design is loaded from that path and doc is ignored; with an
   * empty one, doc becomes a new unsaved design whose creation and modification times are set to
   * now.
   */
  public EditFIXMLSpecDlg(String title, String schemafile, FIXMLParser doc,
      boolean isdsdcontrol, String[] colNames)
  {
    super(title + " - " + schemafile + " (FIXML)");

    // The title built by super contains an empty path here, so it is replaced by the untitled
    // FIXML title.
    if (schemafile.length() == 0)
      setTitle(Tools.getResString("frame.title.untitled.FIXML"));

    setIconImage(Toolkit.getDefaultToolkit().getImage(
        getClass().getResource("images/fix.gif")));

    dsgDocPath = schemafile;
    olddsgDocPath = schemafile;
    this.isdsdcontrol = isdsdcontrol;
    this.colNames = colNames;

    if (dsgDocPath.length() > 0)
    {
      // Loading from a path leaves isnewdsg false, so a later plain save writes back to this same
      // path without asking.
      docParser = new FIXMLParser(dsgDocPath);
      SchemaProp schemaprop = docParser.getSchemaProp();
      schemaprop.setSchemaDocFile(dsgDocPath);
      schemaprop.setLastModified(Tools.getCurTime());
      isnewdsg = false;
    }
    else
    {
      docParser = doc;
      SchemaProp schemaprop = docParser.getSchemaProp();
      schemaprop.setLastModified(Tools.getCurTime());
      schemaprop.setCreationDate(Tools.getCurTime());
      isnewdsg = true;
    }

    // createTree sets selectedNode to the root and selects row 0 before it adds its selection
    // listener. The first selection therefore never reaches the listener, which would use propGrid
    // while it is still null.
    docTree = createTree(docParser.getMessages());

    // The grid starts with the document properties, matching the root node selected in the tree.
    propGrid = createPropGrid();
    tabbed = new JTabbedPane();
    tabbed.addTab(Tools.getResString("col.title.properties"), propGrid);

    // buildMenus reads selectedNode through buildEditMenu, so it must run after createTree.
    buildMenus();

    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, docTree,
        tabbed);
    splitPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    splitPane.setDividerLocation(300);

    JToolBar toolBar = getToolBar();
    toolBar.setRollover(true);
    getContentPane().add(toolBar, BorderLayout.NORTH);
    getContentPane().add(splitPane, BorderLayout.CENTER);

    // closeWindow disposes the window, or keeps it when a save asked for is not done.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        closeWindow();
      }
    });

    setBounds(36, 48, 750, 530);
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
   * Fills the tree from the message model and selects and expands the root. The selection listener
   * then keeps the grid and the Edit menu in step with every later selection.
   */
  private FIXMLTree createTree(FIXMLMessage fixmsg)
  {
    FIXMLTree tree = new FIXMLTree(fixmsg);
    tree.populateTree();
    selectedNode = tree.getRootNode();
    tree.getTree().setSelectionRow(0);
    tree.getTree().expandRow(0);

    tree.getTree().addTreeSelectionListener(new TreeSelectionListener()
    {
      public void valueChanged(TreeSelectionEvent e)
      {
        // Every later action (grid writes, inserts, menu contents) targets this node until the
        // selection changes again.
        selectedNode = (DefaultMutableTreeNode) e.getPath()
            .getLastPathComponent();
        Object node = selectedNode.getUserObject();
        propGrid.clear();
        // Any cell edit still open is discarded, so its text is not written by the model listener
        // into the newly selected node.
        propGrid.getTable().removeEditor();
        propGrid.removeAllEditors();
        if (node instanceof FIXMLMessage)
        {
          // The root message shows document-wide properties instead of node values.
          propGrid.updateTable(docParser.getDocProps());
        }
        else if (node instanceof Element)
        {
          propGrid.updateTable(docParser.getNodeValues(node));
          JComboBox cb = new JComboBox(datatypeNames);
          DefaultCellEditor ed = new DefaultCellEditor(cb);
          // For elements, the value cell of row 1 is edited through the datatype combo, not free
          // text.
          propGrid.addEditorForRow(1, 1, ed);
        }
        else if (node instanceof Attribute)
        {
          propGrid.updateTable(docParser.getNodeValues(node));
          JComboBox cb = new JComboBox(datatypeNames);
          DefaultCellEditor ed = new DefaultCellEditor(cb);
          propGrid.addEditorForRow(1, 1, ed);
          cb = new JComboBox(useNames);
          ed = new DefaultCellEditor(cb);
          // Attributes get the datatype combo on row 1 and the use combo on row 3; row 4 is edited
          // through editEnumValue instead.
          propGrid.addEditorForRow(3, 1, ed);
        }
        else
        {
          propGrid.updateTable(docParser.getNodeValues(node));
        }
        // Passing false reuses the existing Edit menu, refilled for the node just selected.
        buildEditMenu(false);
      }
    });

    tree.getTree().addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
        // META_MASK equals the right-button mask in AWT mouse modifiers, so a right-button press
        // opens the popup.
        if ((e.getModifiers() & Event.META_MASK) != 0)
          showPopupMenu(e);
      }
    });

    return tree;
  }

  /**
   * Builds the property grid and wires its edits back into the model. A model listener stores each
   * updated cell, and key listeners reload the tree label while the name row is edited. A right
   * click on a row can open the enumeration editor.
   */
  private DJGrid createPropGrid()
  {
    DJGrid table = new DJGrid(propNames, docParser.getDocProps());
    table.getTable().setShowGrid(true);
    table.getTable().setSelectionBackground(Color.green);
    table.getTable().setSelectionForeground(Color.red);
    // Only the value column (index 1 onward) is editable; names in column 0 stay fixed.
    table.setEditColFrom(1, true);

    TableColumn column = table.getTable().getColumnModel().getColumn(0);
    column.setPreferredWidth(105);
    column = table.getTable().getColumnModel().getColumn(1);
    column.setPreferredWidth(315);

    TableModel model = table.getTable().getModel();

    model.addTableModelListener(new TableModelListener()
    {
      public void tableChanged(TableModelEvent e)
      {
        // Only cell updates are written back. Inserts and deletes come from updateTable refilling
        // the grid and must not reach the model.
        if (e.getType() != TableModelEvent.UPDATE)
          return;

        // The row is taken from the grid selection, not from the event, and the value is always
        // read from column 1.
        int row = table.getSelectedRow();
        int col = table.getSelectedColumn();
        Object node = selectedNode.getUserObject();
        String value = table.getCellValueAt(row, 1).toString();

        // Row 0 of an element is its name. When the new name is already taken, the old name is put
        // back into the cell, and that old name is what setNodeValue stores below.
        if (node instanceof Element && row == 0
            && isNameConflict((Element) node, value))
        {
          value = ((Element) node).getName();
          table.setCellValueAt(value, row, 1);
        }
        docParser.setNodeValue(node, row, value);
        // A changed name at row 0 is reloaded into the tree node so its label follows; for
        // example, renaming element A to B updates the tree text to B.
        if (row == 0)
        {
          docTree.getTreeModel().reload(selectedNode);
        }
        ischanged = true;
      }
    });

    table.getTable().addKeyListener(new KeyAdapter()
    {
      // Attached to the active cell editor's component so keys typed inside the editor, which the
      // table itself does not receive, also reload the tree label while row 0 is edited.
      private final KeyAdapter editorKeyListener = new KeyAdapter()
      {
        public void keyReleased(KeyEvent e)
        {
          if (e.isActionKey())
            return;
          int rr = table.getSelectedRow();
          if (rr == 0)
          {
            docTree.getTreeModel().reload(selectedNode);
          }
        }
      };

      public void keyReleased(KeyEvent e)
      {
        if (e.isActionKey())
          return;
        int r = table.getSelectedRow();
        int c = table.getSelectedColumn();
        // The cast relies on each editor in this grid being a DefaultCellEditor; the combo editors
        // added by createTree are too.
        DefaultCellEditor ce = (DefaultCellEditor) table.getTable()
            .getCellEditor(r, c);
        Component co = ce.getComponent();
        // Removing before adding keeps exactly one copy of the editor listener on the component,
        // however many key releases reach the table.
        co.removeKeyListener(editorKeyListener);
        co.addKeyListener(editorKeyListener);

        if (table.getTable().isCellEditable(r, c) && co instanceof JTextField
            && r == 0)
          docTree.getTreeModel().reload(selectedNode);
      }
    });

    // A right-button click on a grid row goes to editEnumValue, which acts only on row 4 of an
    // attribute.
    table.getTable().addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        int r = table.getSelectedRow();
        if ((e.getModifiers() & Event.META_MASK) != 0)
          editEnumValue(r);
      }
    });

    return table;
  }

  /**
   * Builds a fixed toolbar of save, delete and help buttons. The save button follows the same host
   * branching as File > Save.
   */
  private JToolBar getToolBar()
  {
    JToolBar toolBar = new JToolBar();
    JButton button = null;
    button = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().getImage(
        getClass().getResource("images/save.gif"))));
    button.setToolTipText(Tools.getResString("menu.file.savedoc"));
    button.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // The DsdLauncher host saves through the String overload with the current path; an empty
        // path there opens the save dialog. The other host uses the boolean overload with false, a
        // plain save.
        if (isdsdcontrol)
          saveDocSchema(dsgDocPath);
        else
          saveDocSchema(false);
      }
    });
    toolBar.add(button);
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

  // Method for creating the Menu Bar
  protected void buildMenus()
  {
    // Menus are added in the order File, Edit, Help.
    menuBar = new JMenuBar();
    menuBar.setOpaque(true);
    buildFileMenu();
    buildEditMenu(true);
    buildHelpMenu();

    setJMenuBar(menuBar);
  }

  /**
   * Builds the File menu: open new schema, save, save as, schema properties, import message and
   * close.
   */
  protected void buildFileMenu()
  {
    JMenu file = new JMenu(Tools.getResString("menu.file"));
    file.setMnemonic(KeyEvent.VK_F);

    JMenuItem newschema = new JMenuItem(Tools
        .getResString("menu.file.opennewdoc"));
    newschema.setMnemonic(KeyEvent.VK_O);

    JMenuItem save = new JMenuItem(Tools.getResString("menu.file.savedoc"),
        new ImageIcon(Toolkit.getDefaultToolkit().getImage(
            getClass().getResource("images/save.gif"))));
    save.setMnemonic(KeyEvent.VK_S);

    JMenuItem saveas = new JMenuItem(Tools.getResString("menu.file.saveasdoc"),
        new ImageIcon(Toolkit.getDefaultToolkit().getImage(
            getClass().getResource("images/saveas.gif"))));
    saveas.setMnemonic(KeyEvent.VK_A);

    JMenuItem schemaprop = new JMenuItem(Tools
        .getResString("menu.file.change.prop"));
    schemaprop.setMnemonic(KeyEvent.VK_R);

    JMenuItem importmsg = new JMenuItem(Tools
        .getResString("menu.edit.import.msg"));
    importmsg.setMnemonic(KeyEvent.VK_I);

    JMenuItem exit = new JMenuItem(Tools.getResString("menu.file.exitwindow"));
    exit.setMnemonic(KeyEvent.VK_X);

    newschema.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        newSchema();
      }
    });

    save.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (isdsdcontrol)
          saveDocSchema(dsgDocPath);
        else
          saveDocSchema(false);
      }
    });

    saveas.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Save as: an empty path makes the String overload ask for a location, and true makes the
        // boolean overload do the same.
        if (isdsdcontrol)
          saveDocSchema("");
        else
          saveDocSchema(true);
      }
    });

    schemaprop.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        changeSchemaProp();
      }
    });

    importmsg.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        importMessage();
      }
    });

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
    file.add(importmsg);
    file.addSeparator();
    file.add(exit);
    menuBar.add(file);
  }

  /**
   * Lists only the edit actions allowed for the selected node. Elements named FIXMLMessage get
   * none. Header and ApplicationMessage may only gain a sequence or choice. Other elements get
   * delete, sequence or choice, attribute, sibling element and reference. Sequences and choices
   * get delete, element and reference. Attributes get delete and attribute. Any other node, such
   * as the root message, leaves the menu empty.
   */
  protected void buildEditMenu(boolean isfirst)
  {
    if (isfirst)
    {
      edit = new JMenu(Tools.getResString("menu.edit"));
      edit.setMnemonic(KeyEvent.VK_E);
    }

    // New items are created on every call because edit.removeAll below drops the previous ones.
    JMenuItem delete = new JMenuItem(Tools.getResString("menu.edit.del"),
        new ImageIcon(Toolkit.getDefaultToolkit().getImage(
            getClass().getResource("images/del.gif"))));
    delete.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

    delete.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        deleteNode();
      }
    });

    JMenuItem insertsequence = new JMenuItem(Tools
        .getResString("menu.edit.insert.seq"));

    insertsequence.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        insertNode(new Sequence());
      }
    });

    JMenuItem insertchoice = new JMenuItem(Tools
        .getResString("menu.edit.insert.choice"));
    insertchoice.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        insertNode(new Choice());
      }
    });

    JMenuItem insertattribute = new JMenuItem(Tools
        .getResString("menu.edit.insert.att"));
    insertattribute.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        insertNode(new Attribute());
      }
    });

    JMenuItem insertelement = new JMenuItem(Tools
        .getResString("menu.edit.insert.element"));
    insertelement.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        insertNode(docParser.getNewElement());
      }
    });

    JMenuItem refelement = new JMenuItem("Referece Element");
    refelement.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        insertRefNode();
      }
    });

    edit.removeAll();

    DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode) selectedNode
        .getParent();

    Object parentobj = null;
    if (parentnode != null)
    {
      parentobj = parentnode.getUserObject();
    }
    Object node = selectedNode.getUserObject();
    if (node instanceof Element)
    {
      Element ele = (Element) node;
      if (!ele.getName().equals("FIXMLMessage"))
      {
        if (!ele.getName().equals("Header")
            && !ele.getName().equals("ApplicationMessage"))
        {
          edit.add(delete);
          edit.addSeparator();
        }

        // An element holds at most one sequence or choice, so these items appear only while it has
        // neither.
        if (ele.getSequence() == null && ele.getChoice() == null)
        {
          edit.add(insertsequence);
          edit.add(insertchoice);
        }

        if (!ele.getName().equals("Header")
            && !ele.getName().equals("ApplicationMessage"))
        {
          edit.add(insertattribute);
          edit.add(insertelement);
          edit.addSeparator();
          edit.add(refelement);
        }
      }
    }
    else if (node instanceof Sequence)
    {
      edit.add(delete);
      edit.addSeparator();
      edit.add(insertelement);
      edit.addSeparator();
      edit.add(refelement);
    }
    else if (node instanceof Choice)
    {
      edit.add(delete);
      edit.addSeparator();
      edit.add(insertelement);
      edit.addSeparator();
      edit.add(refelement);
    }
    else if (node instanceof Attribute)
    {
      edit.add(delete);
      edit.addSeparator();
      edit.add(insertattribute);
    }
    menuBar.add(edit);
  }

  protected void buildHelpMenu()
  {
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
   * Asks for confirmation, then deletes each selected node whose ancestor is not also selected,
   * since removing the ancestor already removes it. The last such node goes through deleteLastNode
   * so the selection moves to a nearby node. Trace for the selection [A, A/B]: last drops from 1
   * to 0; the loop skips both entries; A is then removed by deleteLastNode.
   */
  private void deleteNode()
  {
    if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, Tools
        .getResString("msg.ask.del.nodes"), Tools
        .getResString("msg.del.nodes"), JOptionPane.YES_NO_OPTION))
      return;

    TreePath[] paths = docTree.getTree().getSelectionPaths();
    // Nothing is selected, so nothing is deleted even after the user confirmed.
    if (paths == null)
      return;
    int count = paths.length;
    int last = count - 1;
    // Steps back from the end to the last selected path that is not inside another selected path;
    // index 0 is never tested here and is checked again before deleteLastNode.
    while (last > 0 && isDescendant(paths, last))
      last--;

    for (int i = 0; i < count; i++)
    {
      DefaultMutableTreeNode treenode = (DefaultMutableTreeNode) paths[i]
          .getLastPathComponent();

      if (i != last && !isDescendant(paths, i))
        deleteOneNode(treenode);
    }

    DefaultMutableTreeNode lastnode = (DefaultMutableTreeNode) paths[last]
        .getLastPathComponent();

    if (!isDescendant(paths, last))
      deleteLastNode(lastnode);

    ischanged = true;

  }

  /**
   * Returns true when paths[pos] lies under any other selected path; TreePath.isDescendant is
   * called on the other path with paths[pos] as its argument.
   */
  private boolean isDescendant(TreePath[] paths, int pos)
  {
    TreePath aTreePath = paths[pos];
    int count = paths.length;

    for (int i = 0; i < count; i++)
    {
      if (i == pos)
        continue;

      TreePath treepath = paths[i];
      if (treepath.isDescendant(aTreePath))
        return true;
    }
    return false;
  }

  /**
   * Removes the node from the parser model first and then from the tree model, so both stay in
   * step. A node without a parent, the root, is ignored.
   */
  private void deleteOneNode(DefaultMutableTreeNode treenode)
  {
    Object node = treenode.getUserObject();
    DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) treenode
        .getParent();
    if (parentNode == null)
      return;
    Object parentobj = parentNode.getUserObject();

    docParser.removeNode(parentobj, node);

    docTree.getTreeModel().removeNodeFromParent(treenode);

  }

  /**
   * Like deleteOneNode, but it then selects a replacement node and shows its properties in the
   * grid.
   */
  private void deleteLastNode(DefaultMutableTreeNode treenode)
  {
    Object node = treenode.getUserObject();
    DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) treenode
        .getParent();
    if (parentNode == null)
      return;
    Object parentobj = parentNode.getUserObject();
    // The replacement is found before removal, while the sibling links still exist. It is the
    // previous sibling, or failing that the previous node in preorder, which for a first child is
    // its parent.
    DefaultMutableTreeNode prenode = (DefaultMutableTreeNode) treenode
        .getPreviousSibling();
    if (prenode == null)
    {
      prenode = (DefaultMutableTreeNode) treenode.getPreviousNode();
    }

    docParser.removeNode(parentobj, node);

    docTree.getTreeModel().removeNodeFromParent(treenode);

    selectedNode = prenode;
    docTree.getTreeModel().reload(selectedNode);
    docTree.getTree().setSelectionPath(new TreePath(selectedNode.getPath()));
    propGrid.clear();
    propGrid.updateTable(docParser.getNodeValues(selectedNode.getUserObject()));

  }

  /**
   * Opens a value editor for an attribute's enumeration list (row 4). Writing the result into the
   * cell fires the grid's model listener, which stores it in the model. Values are kept as one
   * string that getEnumeration later splits on '|'.
   */
  private void editEnumValue(int row)
  {
    Object node = selectedNode.getUserObject();
    String value = "";
    if (node instanceof Attribute && row == 4)
    {
      value = ((Attribute) node).getEnumValue();
      ValueEditorDlg editordlg = new ValueEditorDlg(this, Tools
          .getResString("dlg.title.edit.value"), value, (String[][]) null);

      editordlg.setVisible(true);
      // Cancel leaves the cell and the model untouched.
      if (!ValueEditorDlg.isOK)
        return;

      propGrid.setCellValueAt(editordlg.getValue(), row, 1);
      ischanged = true;
      return;
    }
  }

  /**
   * Builds a context menu with the same rules as buildEditMenu, for the node in selectedNode, and
   * shows it at the mouse position.
   */
  private void showPopupMenu(MouseEvent e)
  {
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

    JMenuItem insertsequence = new JMenuItem(Tools
        .getResString("menu.edit.insert.seq"));
    insertsequence.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        insertNode(new Sequence());
      }
    });
    JMenuItem insertchoice = new JMenuItem(Tools
        .getResString("menu.edit.insert.choice"));
    insertchoice.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        insertNode(new Choice());
      }
    });

    JMenuItem insertattribute = new JMenuItem(Tools
        .getResString("menu.edit.insert.att"));
    insertattribute.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        insertNode(new Attribute());
      }
    });
    JMenuItem insertelement = new JMenuItem(Tools
        .getResString("menu.edit.insert.element"));
    insertelement.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        insertNode(docParser.getNewElement());
      }
    });

    JMenuItem refelement = new JMenuItem(Tools
        .getResString("menu.edit.ref.ele"));
    refelement.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        insertRefNode();
      }
    });

    DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode) selectedNode
        .getParent();
    Object parentobj = null;
    if (parentnode != null)
    {
      parentobj = parentnode.getUserObject();
    }
    Object node = selectedNode.getUserObject();
    if (node instanceof Element)
    {
      Element ele = (Element) node;
      if (!ele.getName().equals("FIXMLMessage"))
      {
        if (!ele.getName().equals("Header")
            && !ele.getName().equals("ApplicationMessage"))
        {
          popup.add(delete);
          popup.addSeparator();
        }

        if (ele.getSequence() == null && ele.getChoice() == null)
        {
          popup.add(insertsequence);
          popup.add(insertchoice);
        }

        if (!ele.getName().equals("Header")
            && !ele.getName().equals("ApplicationMessage"))
        {
          popup.add(insertattribute);
          popup.add(insertelement);
          popup.addSeparator();
          popup.add(refelement);
        }
      }
    }
    else if (node instanceof Sequence)
    {
      popup.add(delete);
      popup.addSeparator();
      popup.add(insertelement);
      popup.addSeparator();
      popup.add(refelement);
    }
    else if (node instanceof Choice)
    {
      popup.add(delete);
      popup.addSeparator();
      popup.add(insertelement);
      popup.addSeparator();
      popup.add(refelement);
    }
    else if (node instanceof Attribute)
    {
      popup.add(delete);
      popup.addSeparator();
      popup.add(insertattribute);
    }

    popup.show(e.getComponent(), e.getX(), e.getY());
  }

  /**
   * Lets the user pick one of the elements already in the design's element table and inserts it
   * through insertNode as an element.
   */
  private void insertRefNode()
  {
    ElementTableDlg dlg = new ElementTableDlg(this, Tools
        .getResString("dlg.title.ref.element"), docParser.getEleTable());

    dlg.setVisible(true);
    if (ElementTableDlg.isOK)
      insertNode(dlg.getElement());
  }

  /**
   * Replaces the whole design with one message taken from a master schema. The user names an .xsd
   * file, and its messages are listed by name. After an overwrite confirmation, copyMessage
   * rebuilds the model and the tree is rebuilt with the root selected.
   */
  private void importMessage()
  {
    FileInputDlg dlg = new FileInputDlg(this, Tools
        .getResString("enter.fix.master.schema.file"), "", Tools
        .getResString("enter.fix.master.schema.file"), ".xsd", Tools
        .getResString("file.ext.master.schema"));

    dlg.addComponentListener(new ComponentAdapter()
    {
      public void componentResized(ComponentEvent e)
      {
        // Resizing is held to the dialog's initial height, so only the width can change.
        Dimension sz = dlg.getSize();
        dlg.setSize((int) sz.getWidth(), FileInputDlg.getIniHeight());
      }
    });
    dlg.setVisible(true);

    // The dialog results are read from static isOK flags after setVisible returns.
    if (!FileInputDlg.isOK)
      return;

    FIXMLParser fixparser = new FIXMLParser(dlg.getFileName());
    Vector msglist = fixparser.getMessageList();

    // Messages are keyed by name; when two share a name, the later one replaces the earlier one in
    // the table shown to the user.
    Hashtable msgtable = new Hashtable();
    for (int i = 0; i < msglist.size(); i++)
    {
      Element ele = (Element) msglist.get(i);
      msgtable.put(ele.getName(), ele);
    }

    ElementTableDlg etdlg = new ElementTableDlg(this, Tools
        .getResString("import.app.msg"), msgtable);

    etdlg.setVisible(true);

    if (!ElementTableDlg.isOK)
      return;

    if (JOptionPane.NO_OPTION == JOptionPane.showConfirmDialog(this, Tools
        .getResString("msg.ask.overwrite.message"), Tools
        .getResString("msg.overwrite.message"), JOptionPane.YES_NO_OPTION))
      return;
    copyMessage(fixparser, etdlg.getElement());

    docTree.reBuildTree(docParser.getMessages());
    selectedNode = docTree.getRootNode();
    docTree.getTreeModel().reload();
    propGrid.clear();
    propGrid.updateTable(docParser.getDocProps());
  }

  /**
   * Builds a new message model from the master. Top-level values are copied, and copyElement
   * rebuilds the element tree from the master root, keeping only the chosen message under
   * ApplicationMessage. The new message and its name-to-element table then replace docParser's
   * current ones.
   */
  private void copyMessage(FIXMLParser parser, Element sltele)
  {
    FIXMLMessage mastermsg = parser.getMessages();
    FIXMLMessage newmsg = new FIXMLMessage();
    Hashtable newtable = new Hashtable();
    mastermsg.copyValue(newmsg);

    Element masterele = mastermsg.getElement();
    Element newele = new Element();
    newmsg.setElement(newele);

    copyElement(masterele, newele, sltele, newtable);
    docParser.setMessages(newmsg);
    docParser.setEleTable(newtable);
  }

  /**
   * Recursively copies one master element into newele, raises its reference count and records it
   * by name. Children of a sequence, or of a choice if there is no sequence, are rebuilt in the
   * master's order. A child whose name is already in newtable is not copied again. Example:
   * ApplicationMessage with choice [NewOrder, Cancel] and Cancel selected keeps only Cancel and
   * copies its subtree.
   */
  private void copyElement(Element masterele, Element newele, Element sltele,
      Hashtable newtable)
  {
    masterele.copyValue(newele);
    newele.increaseRef();
    newtable.put(newele.getName(), newele);
    if (masterele.getSequence() != null)
    {
      Sequence newseq = new Sequence();
      newele.setSequence(newseq);
      Sequence seq = masterele.getSequence();
      Vector elist = seq.getSeqList();

      for (int i = 0; i < elist.size(); i++)
      {
        Element ele = (Element) elist.get(i);
        Object obj = newtable.get(ele.getName());
        if (obj != null)
        {
          ele.increaseRef();
          newseq.addElement(ele);
          continue;
        }
        else
        {
          Element newelement = new Element();
          // The empty copy is added before recursing, so the child order matches the master even
          // when the recursion adds deeper entries to newtable.
          newseq.addElement(newelement);
          copyElement(ele, newelement, sltele, newtable);
        }
      }
    }
    else if (masterele.getChoice() != null)
    {
      Choice newchioce = new Choice();
      newele.setChoice(newchioce);
      Choice choice = masterele.getChoice();
      Vector elist = choice.getChoiceList();

      for (int i = 0; i < elist.size(); i++)
      {
        Element ele = (Element) elist.get(i);
        // Only the selected message is copied under ApplicationMessage
        if (masterele.getName().equals("ApplicationMessage"))
        {
          if (!ele.getName().equals(sltele.getName()))
          {
            continue;
          }
        }
        Object obj = newtable.get(ele.getName());
        if (obj != null)
        {
          ele.increaseRef();
          newchioce.addElement(ele);
          continue;
        }
        else
        {
          Element newelement = new Element();
          newchioce.addElement(newelement);
          copyElement(ele, newelement, sltele, newtable);
        }
      }
    }
  }

  /**
   * Adds a node to both the tree model and the parser model, placed by the kind of the selected
   * node and of the new node. It then selects the new node, shows its properties and marks the
   * design changed. For an inserted Element, populateElement also builds its subtree nodes in the
   * tree.
   */
  private void insertNode(Object node)
  {
    DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode) selectedNode
        .getParent();
    Object parentobj = null;
    if (parentnode != null)
    {
      parentobj = parentnode.getUserObject();
    }

    Object curobj = selectedNode.getUserObject();
    DefaultMutableTreeNode child = new DefaultMutableTreeNode(node);
    if (curobj instanceof Element)
    {
      Element ele = (Element) curobj;
      if (node instanceof Sequence || node instanceof Choice)
      {
        // A sequence or choice goes under the selected element at an index equal to its attribute
        // count. For example, with 2 attributes it becomes child index 2, after the element's
        // first two children.
        docTree.getTreeModel().insertNodeInto(child, selectedNode,
            ele.getAttributeList().size());
        docParser.addNode(curobj, null, node);
      }
      else if (node instanceof Element)
      {
        // A new element becomes the next sibling of the selected element; the parser gets the
        // parent and the selected element as the position reference.
        int index = parentnode.getIndex(selectedNode);
        docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
        docTree.populateElement(child, (Element) node);
        docParser.addNode(parentobj, curobj, node);
      }
      else
      {
        // The remaining case, an attribute under an element, becomes the element's first child.
        docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
        docParser.addNode(curobj, null, node);
      }
    }
    else if (curobj instanceof Attribute)
    {
      // A new attribute under a selected attribute is placed right after it under the same parent.
      int index = parentnode.getIndex(selectedNode);
      docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
      docParser.addNode(parentobj, curobj, node);
    }
    else if (curobj instanceof Sequence || curobj instanceof Choice)
    {
      docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
      // The cast holds because the menus offer only element and reference insertion for sequences
      // and choices.
      docTree.populateElement(child, (Element) node);
      docParser.addNode(curobj, null, node);
    }

    docTree.getTreeModel().reload(child);
    docTree.getTree().setSelectionPath(new TreePath(child.getPath()));
    selectedNode = child;
    propGrid.clear();
    propGrid.updateTable(docParser.getNodeValues(node));
    ischanged = true;
  }

  /**
   * Warns and returns true when docParser reports that the name is already used by an element
   * other than ele; the grid listener then restores the old name.
   */
  private boolean isNameConflict(Element ele, String value)
  {
    // Search name conflict
    if (docParser.containsEleName(ele, value))
    {
      JOptionPane.showMessageDialog(this, Tools
          .getResString("msg.ele.name.conflict"), Tools
          .getResString("msg.name.conflict"), JOptionPane.WARNING_MESSAGE);
      return true;
    }
    return false;
  }

  /**
   * Replaces the current design with one loaded from a chosen .xml file. It first offers to save
   * an unsaved new design or pending changes, and it refuses a file whose schema type is not 6.
   * The loaded design is treated as new: it has no path, its dates are set to now, and the window
   * moves from its old path key to the host's list of new windows.
   */
  public void newSchema()
  {
    if (isnewdsg)
    {
      if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools
          .getResString("msg.ask.save.schema"), Tools
          .getResString("menu.file.savedoc"), JOptionPane.YES_NO_OPTION))
      {
        if (isdsdcontrol)
          saveDocSchema("");
        else
          saveDocSchema(true);
      }
      // For a new design the user has just answered the save question, so the separate
      // unsaved-changes prompt below is skipped.
      ischanged = false;
    }

    if (ischanged)
    {
      if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools
          .getResString("msg.ask.save.changes"), Tools
          .getResString("msg.save.changes"), JOptionPane.YES_NO_OPTION))
      {
        if (isdsdcontrol)
          saveDocSchema(dsgDocPath);
        else
          saveDocSchema(false);
      }
    }

    isnewdsg = true;
    ischanged = false;
    JFileChooser fc = new JFileChooser();
    fc.setDialogTitle("Open new FIXML schema");
    fc.setCurrentDirectory(new java.io.File(DesignerSettings
        .getCurrentDir()));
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
    if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
      return;

    String filename = fc.getSelectedFile().toString();

    // The file is checked before anything changes, so a refused file leaves the current design and
    // its registration intact.
    if (new DesignerLogParser(filename).getSchemaType() != 6)
    {
      JOptionPane.showMessageDialog(this, Tools
          .getResString("msg.file.not.FIXML"), Tools
          .getResString("msg.schema.type.error"), JOptionPane.ERROR_MESSAGE);
      return;
    }

    // The chosen folder becomes the starting folder for the next file dialog and is saved in the
    // settings.
    DesignerSettings.setCurrentDir((fc.getSelectedFile()
        .getParentFile()).getPath());
    DesignerSettings.saveSettings();

    // The old parser is dropped and a collection is requested before the new file is parsed.
    docParser = null;
    Runtime.getRuntime().gc();
    docParser = new FIXMLParser(filename);
    SchemaProp schemaprop = docParser.getSchemaProp();
    schemaprop.setLastModified(Tools.getCurTime());
    schemaprop.setCreationDate(Tools.getCurTime());

    // The window is unregistered under its old key, the path if saved or the new-window list if
    // not, before it becomes an untitled design.
    if (!isdsdcontrol)
    {
      if (dsgDocPath.length() > 0)
      {
        DJSchemaDesigner.openobjmap.remove(dsgDocPath);
      }
      else
        DJSchemaDesigner.opennewvec.remove(this);
    }
    else
    {
      if (dsgDocPath.length() > 0)
      {
        DsdLauncher.openobjmap.remove(dsgDocPath);
      }
      else
        DsdLauncher.opennewvec.remove(this);
    }

    docTree.reBuildTree(docParser.getMessages());
    selectedNode = docTree.getRootNode();
    docTree.getTreeModel().reload();
    propGrid.clear();
    propGrid.updateTable(docParser.getDocProps());
    dsgDocPath = "";
    setTitle(Tools.getResString("frame.title.untitled.FIXML"));

    if (!isdsdcontrol)
      DJSchemaDesigner.opennewvec.add(this);
    else
      DsdLauncher.opennewvec.add(this);
  }

  /**
   * Opens the schema properties dialog on the parser's SchemaProp; only an OK result marks the
   * design as changed.
   */
  private void changeSchemaProp()
  {
    SaveSpecDlg dlg = new SaveSpecDlg(this, Tools
        .getResString("menu.file.change.prop"), docParser.getSchemaProp());

    dlg.addComponentListener(new ComponentAdapter()
    {
      public void componentResized(ComponentEvent e)
      {
        Dimension sz = dlg.getSize();
        dlg.setSize((int) sz.getWidth(), SaveSpecDlg.getIniHeight());
      }
    });

    dlg.setVisible(true);

    if (!SaveSpecDlg.isOK)
      return;
    ischanged = true;
  }

  /**
   * Saves for the DJSchemaDesigner host. Save-as, or a never-saved design, asks for a location
   * first. The path always gets the ".ds.xml" suffix: for example, "/a/Order" becomes
   * "/a/Order.ds.xml". If writing fails, the old path comes back. After success the host's main
   * grid is refreshed from the collection selected in its main tree, and a new path becomes this
   * window's key.
   */
  public boolean saveDocSchema(boolean as)
  {
    olddsgDocPath = dsgDocPath;

    String filename = dsgDocPath;
    if (filename.length() == 0)
      filename = "Untitled.ds.xml";

    if (as || isnewdsg)
    {
      SaveDocumentDlg dlg = new SaveDocumentDlg(this, Tools
          .getResString("save.doc.schema.file"), filename,
          DJSchemaDesigner.repositoryparser, DJSchemaDesigner.openobjmap
              .keys(), DJSchemaDesigner.mainTree, DesignerSettings
              .getWorkSpace());

      dlg.setVisible(true);

      if (!dlg.isOK)
        return false;

      // Setting as to true for a new design makes generateSchema write the save-as version.
      dsgDocPath = dlg.getDocPath();
      as = true;
    }
    if (!dsgDocPath.endsWith(".ds.xml"))
    {
      dsgDocPath = dsgDocPath + ".ds.xml";
    }
    if (!generateSchema(dsgDocPath, as))
    {
      dsgDocPath = olddsgDocPath;
      return false;
    }

    SchemaProp schemaprop = docParser.getSchemaProp();
    setTitle(schemaprop.getTitle() + " - " + dsgDocPath + " (FIXML)");
    ICollection coll = null;
    // When the host's selected node is neither a collection nor a repository node, coll stays null
    // and is passed on unchanged.
    Object node = DJSchemaDesigner.selectedNode.getUserObject();
    if (node instanceof CollectionNode)
    {
      coll = ((CollectionNode) node).getCollection();
    }
    else if (node instanceof RepositoryNode)
    {
      coll = ((RepositoryNode) node).getCollection();
    }
    DJSchemaDesigner.mainParser.setCurCollection(coll);
    DJSchemaDesigner.mainParser.getSchemaList();
    DJSchemaDesigner.mainGrid.clear();
    DJSchemaDesigner.mainGrid.updateTable(DJSchemaDesigner.mainParser
        .getData(colNames));

    // The window is moved from the new-window list and its old path key to its new path key.
    if (as || isnewdsg)
    {
      DJSchemaDesigner.openobjmap.put(dsgDocPath, this);
      DJSchemaDesigner.opennewvec.remove(this);
      DJSchemaDesigner.openobjmap.remove(olddsgDocPath);
    }

    isnewdsg = false;
    ischanged = false;

    return true;
  }

  /**
   * Saves for the DsdLauncher host. An empty filename asks for a location and counts as save-as. A
   * non-empty one only means a plain save; the document is written to dsgDocPath either way. On
   * success the path is stored in SchemaProp, the window is registered under it and DsdControl is
   * told.
   */
  public boolean saveDocSchema(String filename)
  {
    boolean as = false;
    if (filename.length() == 0)
    {
      as = true;
      filename = "Untitled.ds.xml";
      SaveDocumentDlg dlg = new SaveDocumentDlg(this, Tools
          .getResString("save.doc.schema.file"), filename,
          DsdLauncher.repositoryparser, DsdLauncher.openobjmap.keys(), null,
          DsdLauncher.dsdworkspace);

      dlg.setVisible(true);

      if (!dlg.isOK)
        return false;

      dsgDocPath = dlg.getDocPath();
    }
    if (!dsgDocPath.endsWith(".ds.xml"))
    {
      dsgDocPath = dsgDocPath + ".ds.xml";
    }
    if (!generateSchema(dsgDocPath, as))
      return false;

    SchemaProp schemaprop = docParser.getSchemaProp();
    setTitle(schemaprop.getTitle() + " - " + dsgDocPath + " (FIXML)");
    schemaprop.setSchemaDocFile(dsgDocPath);
    DsdLauncher.openobjmap.put(dsgDocPath, this);
    DsdLauncher.opennewvec.remove(this);
    DsdControl.designSaved(this);

    isnewdsg = false;
    ischanged = false;
    return true;
  }

  /**
   * Writes the design as XML Schema text to filename in the repository and returns whether it
   * worked. An author name is required first. The root FIXML element carries a CDATA annotation of
   * schema properties joined by '*', then a sequence of FIXMLMessage references and a fixed
   * FIXVersion attribute. populateElement appends every element definition.
   */
  private boolean generateSchema(String filename, boolean as)
  {
    SchemaProp schemaprop = docParser.getSchemaProp();
    // Repeats until an author exists. Each round warns and opens the properties dialog; cancel
    // reports the failure and aborts the save.
    while (schemaprop.getAuthorName().length() == 0)
    {
      JOptionPane.showMessageDialog(null, Tools
          .getResString("msg.author.req.schema.def.one"), Tools
          .getResString("msg.author.name.error"),
          JOptionPane.WARNING_MESSAGE);
      SaveSpecDlg dlg = new SaveSpecDlg(this, Tools
          .getResString("menu.file.change.prop"), docParser.getSchemaProp());
      dlg.addComponentListener(new ComponentAdapter()
      {
        public void componentResized(ComponentEvent e)
        {
          Dimension sz = dlg.getSize();
          dlg.setSize((int) sz.getWidth(), SaveSpecDlg.getIniHeight());
        }
      });
      dlg.setVisible(true);
      if (!SaveSpecDlg.isOK)
      {
        JOptionPane.showMessageDialog(null, Tools
            .getResString("msg.schema.fail.undef.author.name"), Tools
            .getResString("msg.author.name.error"), JOptionPane.ERROR_MESSAGE);
        return false;
      }
    }

    StringBuffer xmlbuf = new StringBuffer();
    FIXMLMessage messages = docParser.getMessages();
    xmlbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    xmlbuf
        .append("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" elementFormDefault=\"qualified\">\n");
    xmlbuf.append("<xs:element name=\"FIXML\">");
    xmlbuf.append("<xs:annotation><xs:documentation><![CDATA["
        + schemaprop.getSubject() + "*");
    xmlbuf.append(schemaprop.getAuthorName() + "*");
    xmlbuf.append(schemaprop.getTradingPartner() + "*");
    // Save-as writes the save-as version. A plain save bumps the version through
    // Tools.getNewVersion when the new version still equals the current one, and otherwise adopts
    // the new version. Both branches store the result in SchemaProp.
    if (as)
    {
      xmlbuf.append(schemaprop.getSaveAsVersion() + "*");
      schemaprop.setVersion(schemaprop.getSaveAsVersion());
    }
    else
    {
      if (schemaprop.getNewVersion().equals(schemaprop.getVersion()))
      {
        String ver = Tools.getNewVersion(schemaprop.getVersion());
        schemaprop.setVersion(ver);
        schemaprop.setNewVersion(ver);
        xmlbuf.append(ver + "*");
      }
      else
      {
        String ver = schemaprop.getNewVersion();
        schemaprop.setVersion(ver);
        xmlbuf.append(ver + "*");
      }
    }
    // Creation and modification times are converted to GMT before being written into the
    // annotation.
    xmlbuf.append(Tools.local2GMT(schemaprop.getCreationDate()) + "*");
    xmlbuf.append(Tools.local2GMT(schemaprop.getLastModified()) + "*");
    xmlbuf.append(schemaprop.getIndustryType() + "*");
    xmlbuf.append(schemaprop.getDescription() + "]]></xs:documentation></xs:annotation>");

    xmlbuf.append("<xs:complexType><xs:sequence>\n");
    xmlbuf.append("<xs:element ref=\"FIXMLMessage\" maxOccurs=\"unbounded\"/>");
    xmlbuf.append("</xs:sequence>\n");
    xmlbuf.append("<xs:attribute name=\"FIXVersion\" type=\"xs:NMTOKEN\" fixed=\""
        + messages.getVersion() + "\"/>");
    xmlbuf.append("</xs:complexType></xs:element>\n");
    Hashtable eletable = new Hashtable();

    populateElement(messages.getElement(), xmlbuf, eletable);
    xmlbuf.append("</xs:schema>");

    // Splits the path at its last '/': for "…/coll/Order.ds.xml" the document name is
    // "Order.ds.xml" and the collection path is the text before that slash, starting at index 13.
    int pos = filename.lastIndexOf("/");
    String docname = filename.substring(pos + 1);
    String path = filename.substring(13, pos);

    try
    {
      RepositoryManager rm = new RepositoryManager();
      rm.setRepositoryType("FILESYSTEM");
      String conString = "Database=";
      conString = conString + path;
      // The collection path is opened as a file-system repository through a "Database=" connection
      // string.
      ICollection coll = rm.Connect(conString);
      String[] names = coll.getDocumentNames();

      boolean found = false;
      // Scans every name; an existing document of the same name is overwritten, and otherwise a
      // new one is added.
      for (int i = 0; i < names.length; i++)
      {
        if (names[i].equals(docname))
        {
          found = true;
        }
      }

      IDocument idoc = null;
      if (found)
      {
        idoc = coll.getDocument(docname);
      }
      else
      {
        idoc = coll.AddDocument(docname);
      }
      // Encoded as UTF-8 to match the encoding in the XML declaration.
      idoc.setContent(xmlbuf.toString().getBytes("UTF-8"));
      return true;
    }
    catch (Exception e)
    {
      // Any repository or encoding failure is shown with its message, and false is returned so
      // callers keep their old path and state.
      Object[] arguments = {e.getMessage()};
      String result = MessageFormat.format(Tools
          .getResString("msg.fail.create.document"), arguments);
      JOptionPane.showMessageDialog(this, result, "RepositoryException",
          JOptionPane.ERROR_MESSAGE);
    }
    return false;
  }

  /**
   * Emits one top-level xs:element per distinct name; eletable records names already written, so
   * shared or repeated elements appear once and recursion stops on them. Children are written as
   * ref entries, and their own definitions follow after the parent's closing tag, so the output is
   * flat, not nested.
   */
  private void populateElement(Element ele, StringBuffer xmlbuf,
      Hashtable eletable)
  {
    if (eletable.get(ele.getName()) == null)
    {
      eletable.put(ele.getName(), "1");

      xmlbuf.append("<xs:element name=\"" + ele.getName()
          + "\"><xs:complexType>\n");
      if (ele.getSequence() != null)
      {
        xmlbuf.append("<xs:sequence>\n");
        Sequence seq = ele.getSequence();

        Vector seqlist = seq.getSeqList();
        for (int i = 0; i < seqlist.size(); i++)
        {
          Element el = (Element) seqlist.get(i);
          xmlbuf.append("<xs:element ref=\"" + el.getName() + "\"");
          // Occurrence attributes are written only when set and different from "1", the XML Schema
          // default. For example, minOccurs "0" with maxOccurs "unbounded" gives both, while "1"
          // and "" give neither.
          if (el.getMinOccurs().length() > 0
              && !el.getMinOccurs().equals("1"))
          {
            xmlbuf.append(" minOccurs=\"" + el.getMinOccurs() + "\"");
          }
          if (el.getMaxOccurs().length() > 0
              && !el.getMaxOccurs().equals("1"))
          {
            xmlbuf.append(" maxOccurs=\"" + el.getMaxOccurs() + "\"");
          }
          xmlbuf.append("/>");
        }
        xmlbuf.append("</xs:sequence>\n");
        // Attributes are appended after the closing sequence or choice tag, inside the same
        // complexType.
        populateAttributes(ele.getAttributeList(), xmlbuf);
      }
      else if (ele.getChoice() != null)
      {
        xmlbuf.append("<xs:choice>\n");
        Choice choice = ele.getChoice();

        Vector choicelist = choice.getChoiceList();
        for (int i = 0; i < choicelist.size(); i++)
        {
          Element el = (Element) choicelist.get(i);
          xmlbuf.append("<xs:element ref=\"" + el.getName() + "\"");
          if (el.getMinOccurs().length() > 0
              && !el.getMinOccurs().equals("1"))
          {
            xmlbuf.append(" minOccurs=\"" + el.getMinOccurs() + "\"");
          }
          if (el.getMaxOccurs().length() > 0
              && !el.getMaxOccurs().equals("1"))
          {
            xmlbuf.append(" maxOccurs=\"" + el.getMaxOccurs() + "\"");
          }
          xmlbuf.append("/>");
        }
        xmlbuf.append("</xs:choice>\n");
        populateAttributes(ele.getAttributeList(), xmlbuf);
      }
      else
      {
        // An element with no sequence or choice becomes simple content extending its own type,
        // with its attributes inside the extension.
        xmlbuf.append("<xs:simpleContent><xs:extension base=\""
            + ele.getType() + "\">");
        populateAttributes(ele.getAttributeList(), xmlbuf);
        xmlbuf.append("</xs:extension></xs:simpleContent>");
      }
      xmlbuf.append("</xs:complexType></xs:element>\n");

      Vector list = null;
      if (ele.getSequence() != null)
      {
        Sequence seq = ele.getSequence();
        list = seq.getSeqList();
      }
      else if (ele.getChoice() != null)
      {
        Choice choice = ele.getChoice();
        list = choice.getChoiceList();
      }
      if (list != null)
      {
        for (int i = 0; i < list.size(); i++)
        {
          populateElement((Element) list.get(i), xmlbuf, eletable);
        }
      }
    }
  }

  /**
   * Writes each attribute in list order, appending a use clause only when use is non-empty; for
   * example, "required" adds use="required".
   */
  private void populateAttributes(Vector attlist, StringBuffer xmlbuf)
  {
    for (int j = 0; j < attlist.size(); j++)
    {
      Attribute att = (Attribute) attlist.get(j);
      String use = att.getUse().length() > 0 ? " use=\"" + att.getUse() + "\"" : "";
      // xs:NMTOKEN attributes become a restriction listing their enumeration values. Every other
      // type is written with its type and fixed value. Both keep their use.
      if (att.getType().equals("xs:NMTOKEN"))
      {
        xmlbuf.append("<xs:attribute name=\"" + att.getName() + "\"" + use
            + "><xs:simpleType><xs:restriction base=\"" + att.getType()
            + "\">");
        getEnumeration(att.getEnumValue(), xmlbuf);
        xmlbuf.append("</xs:restriction></xs:simpleType></xs:attribute>");
      }
      else
      {
        xmlbuf.append("<xs:attribute name=\"" + att.getName() + "\" type=\"");
        xmlbuf.append(att.getType() + "\" fixed=\"" + att.getFixed() + "\"" + use + "/>\n");
      }
    }
  }

  /**
   * Splits the '|'-separated list into one xs:enumeration each, so "A|B" gives two entries. An
   * empty string adds nothing, and StringTokenizer skips empty tokens, so "A||B" also gives two.
   */
  private void getEnumeration(String enumvalues, StringBuffer xmlbuf)
  {
    if (enumvalues.length() == 0)
      return;
    StringTokenizer tokens = new StringTokenizer(enumvalues, "|");
    while (tokens.hasMoreTokens())
    {
      xmlbuf.append("<xs:enumeration value=\"" + tokens.nextToken() + "\"/>");
    }

  }

  /**
   * Closes the window unless a save it asked for fails or is cancelled. It then unregisters the
   * window from its host's open map or new-window list, tells DsdControl in that host, disposes
   * the window and requests a collection.
   */
  public void closeWindow()
  {
    if (isnewdsg)
    {
      if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools
          .getResString("msg.ask.save.doc.schema"), Tools
          .getResString("menu.file.savedoc"), JOptionPane.YES_NO_OPTION))
      {
        if (isdsdcontrol ? !saveDocSchema("") : !saveDocSchema(true))
          return;
      }
      // Answering No for a new design clears ischanged, so the change prompt below is not shown as
      // well.
      ischanged = false;
    }

    // 0 is JOptionPane.YES_OPTION, so only a Yes answer starts the save.
    if (ischanged
        && 0 == JOptionPane
            .showConfirmDialog(this, Tools
                .getResString("msg.ask.save.changes"), Tools
                .getResString("msg.save.changes"),
                JOptionPane.YES_NO_OPTION))
    {
      if (isdsdcontrol ? !saveDocSchema(dsgDocPath) : !saveDocSchema(false))
        return;
    }

    if (!isdsdcontrol)
    {
      if (dsgDocPath.length() > 0)
      {
        DJSchemaDesigner.openobjmap.remove(dsgDocPath);
      }
      else
      {
        DJSchemaDesigner.opennewvec.remove(this);
      }
    }
    else
    {
      if (dsgDocPath.length() > 0)
      {
        DsdLauncher.openobjmap.remove(dsgDocPath);
      }
      else
      {
        DsdLauncher.opennewvec.remove(this);
      }
      DsdControl.designClosed(this);
    }
    this.dispose();
    Runtime.getRuntime().gc();
  }
}
