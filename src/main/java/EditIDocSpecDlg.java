/*
 * Swing editor window for an IDOC schema: a tree of segments and elements on the left, and on the
 * right a property table plus, while an element is selected, a table of its allowed values, all
 * backed by one IDocXSchemaParser. Tree selection decides what the tables and the Edit menu show.
 * Table edits, inserts, pastes and deletes write through to both the parser and the tree model and
 * set ischanged. Deletes are recorded in dellist so one undo can reinsert them at their old
 * positions, while inserts and delete-all turn undo off. Saving turns the parser's segments into
 * an XML Schema string, stores it through a file-system repository, then updates the window
 * registries of DJSchemaDesigner or DsdLauncher, chosen by isdsdcontrol.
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

import idoc.Element;
import idoc.ElementValue;
import idoc.IDocTree;
import idoc.IDocXSchemaParser;
import idoc.Segment;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
import javax.swing.JPanel;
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
 * This class is a SubFrame in the Schema Designer,
 * It is responsible for create and update IDoc document schema.
 *
 */

public class EditIDocSpecDlg extends JFrame implements EditorCommon {
    /**
     * Menu bar that buildFileMenu, buildEditMenu and buildHelpMenu all add to, so it must exist
     * before any of them run.
     */
    private JMenuBar menuBar;
    /**
     * Tree whose node user objects are the parser itself at the root, and Segment and Element
     * objects below it; every structural edit updates this model and the parser together so the
     * two stay in step.
     */
    private IDocTree docTree;
    /**
     * Two-column name/value table for the selected node; its selected row index is passed straight
     * to docParser.setNodeValue, so row order must match what getNodeValues returns.
     */
    private DJGrid propGrid;
    /**
     * Value/description rows of the selected Element, refilled from getValueData after every add,
     * remove or selection change.
     */
    private DJGrid valueGrid;
    /**
     * Model of the schema being edited; newSchema replaces it, so listeners read this field at
     * event time and keep no copy.
     */
    private IDocXSchemaParser docParser;
    /**
     * Created once by buildEditMenu(true), then emptied and refilled on each later call.
     */
    private JMenu edit;
    /**
     * Always holds the Properties tab; the Values tab is added as a second tab only while an
     * Element is selected.
     */
    private JTabbedPane tabbed;
    /**
     * Tree node the edit commands act on; set by the selection listener and also directly by
     * insert, delete and undo, and starts at the root.
     */
    private DefaultMutableTreeNode selectedNode;
    private Object copynode;                   // copied node used for pasting
    /**
     * Value table with its Add/Remove buttons, kept so the selection listener can add it to tabbed
     * or remove it.
     */
    private JPanel valuePane;
    private Vector dellist;                    // store deleted nodes for recovering operation
    private boolean isUndo = true;             // true while there is nothing to undo
    private String dsgDocPath = "";            // current document schema file
    private String olddsgDocPath = "";         // old Document schema file
    private String dsgAuthor = "";             // Author of current document schema
    private String dsgDescription = "";
    private String dsgSegLib = "";
    private String dsgcodeTable = "";
    private String createDate = "";
    private boolean isnewdsg = false;          // is a new document schema
    private boolean ischanged = false;         // is document schema changed
    private boolean isdsdcontrol;              // editor is run under DsdLauncher / DsdControl
    private String[] colNames;                 // schema list attribute columns

    public static boolean isInitailOK = true;

    // properties name
    private static final String[] propNames = { Tools.getResString("col.title.name"),
    Tools.getResString("col.title.value") };
    /**
     * Column headers for valueGrid; its first header uses the same resource key as the second
     * propNames header.
     */
    private static final String[] valueNames = { Tools.getResString("col.title.value"),
    Tools.getResString("col.title.desc") };
    /**
     * Choices for the combo-box editor the selection listener puts on row 3 of a Segment's
     * property table.
     */
    private static final String[] useNames = { "required", "optional", "prohibited" };
    /**
     * Choices for the combo-box editor the selection listener puts on row 4 of an Element's
     * property table.
     */
    private static final String[] idocDTs = { "string", "boolean", "decimal", "float", "double","time","date" };
    private static final String[] idocEdiType = { "EDI_DC", "EDI_DC40" };

    /**
     * Column indexes in propGrid; only the value column is made editable.
     */
    static final int COL_PROP_NAME = 0;
    static final int COL_PROP_VALUE = 1;

    /**
     * EditIDocSpecDlg constructor
     */
    public EditIDocSpecDlg(String title,String schemafile,IDocXSchemaParser doc, boolean isdsdcontrol,
            String[] colNames){
        // The title joins the given title and the file path; for an empty path it is replaced at
        // once with the untitled resource string.
        super(title + " - " + schemafile + " (IDOC)");
        if (schemafile.length() == 0) {
            setTitle(Tools.getResString("frame.title.untitled.IDOC"));
        }
        setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/idoc.gif")));

        /*
         * Init Editor
         */
        this.dsgDocPath = schemafile;
        this.olddsgDocPath = schemafile;
        this.isdsdcontrol = isdsdcontrol;
        this.colNames = colNames;
        dellist = new Vector();

        // A non-empty path means an existing schema: it is parsed from that file, the passed
        // parser is ignored, and only the last-modified time is reset. An empty path means a new
        // schema that takes the caller's parser, gets both creation and last-modified set to now,
        // and has isnewdsg set so the first save asks for a name.
        if (dsgDocPath.length() > 0) {
            docParser = new IDocXSchemaParser(dsgDocPath);
            SchemaProp schemaprop = docParser.getSchemaProp();
            schemaprop.setSchemaDocFile(dsgDocPath);
            schemaprop.setLastModified(Tools.getCurTime());
            isnewdsg = false;
        }
        else{
            this.docParser = doc;
            SchemaProp schemaprop = docParser.getSchemaProp();
            schemaprop.setLastModified(Tools.getCurTime());
            schemaprop.setCreationDate(Tools.getCurTime());

            isnewdsg = true;
        }

        // createTree must run before buildMenus, because buildEditMenu reads selectedNode, which
        // createTree sets to the root. The tree's listeners reach propGrid, valueGrid, tabbed and
        // valuePane only when an event fires, by which time all of them are set.
        docTree = createTree();
        propGrid = createPropGrid();
        valueGrid = createValueGrid();

        // create value pane and its buttons
        JPanel valuePane = new JPanel();
        JPanel valueButtonPane = createValueButtonPanel();

        // put the value table and button togher in a panel
        valuePane.setLayout(new BorderLayout());
        valuePane.add(valueGrid, BorderLayout.CENTER);
        valuePane.add(valueButtonPane, BorderLayout.SOUTH);

        // The field, not the local, is what the selection listener later adds and removes as the
        // Values tab.
        this.valuePane = valuePane;
        // Only the Properties tab is added here; the Values tab appears when an Element is
        // selected.
        tabbed = new JTabbedPane();
        tabbed.addTab(Tools.getResString("col.title.properties"), propGrid);

        // menu bar
        buildMenus();

        // **** split pane
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, docTree, tabbed);
        splitPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // Gives the tree 300 pixels of the 750-pixel-wide frame set below.
        splitPane.setDividerLocation(300);

        // get tool bar
        JToolBar toolBar = getToolBar();
        toolBar.setRollover(true);

        // add tool bar and split pane to the frame
        getContentPane().add(toolBar, BorderLayout.NORTH);
        getContentPane().add(splitPane, BorderLayout.CENTER);

        // closeWindow disposes the window, or keeps it when a save asked for is not done.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeWindow();
            }
        });
        setBounds(36,48, 750, 530);
        Runtime.getRuntime().gc();
    }


    /**
     * getDocPath
     *
     * @return String
     */
    public String getDocPath() {
        return dsgDocPath;
    }


    /**
     * getIsChanged
     *
     * @return boolean
     */
    public boolean getIsChanged() {
        return ischanged;
    }


    /**
     * setIsChanged
     *
     * @param changed boolean
     */
    public void setIsChanged(boolean changed) {
        ischanged = changed;
    }


    /**
     * create document schema tree
     */
    private IDocTree createTree() {
        // The tree is filled and its root row selected and expanded before the selection listener
        // is attached, so that first selection notifies no listener and selectedNode is set here
        // by hand instead.
        IDocTree tree = new IDocTree(docParser);
        // fill the tree from the parser
        tree.populateTree();
        selectedNode = tree.getRootNode();
        tree.getTree().setSelectionRow(0);
        tree.getTree().expandRow(0);

        // tree selection listener
        tree.getTree().addTreeSelectionListener(new TreeSelectionListener() {
            // Listen for when the selection changes.
            public void valueChanged(TreeSelectionEvent e) {
                // The right side is rebuilt from scratch for each new selection: property rows,
                // row editors, Values tab and Edit menu.
                selectedNode = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
                Object node = selectedNode.getUserObject();
                // fill the property table
                propGrid.clear();

                // remove cell editor since it will have problems on changing rows
                propGrid.getTable().removeEditor();
                // Per-row editors from the previous node are dropped, so a combo box set for one
                // node type does not stay on the same row for another.
                propGrid.removeAllEditors();

                // set the table for double click to input
                if (node instanceof IDocXSchemaParser) {
                    // The root has no editable properties: an empty two-column table is shown and
                    // the column widths are set back to a 1:3 split of the grid's current width.
                    propGrid.updateTable(new Object[0][2]);
                    TableColumn column = propGrid.getTable().getColumnModel().getColumn(COL_PROP_NAME);
                    column.setPreferredWidth(propGrid.getWidth()/4);
                    column = propGrid.getTable().getColumnModel().getColumn(COL_PROP_VALUE);
                    column.setPreferredWidth(propGrid.getWidth()*3/4);

                }
                else if (node instanceof Segment) {
                    // Row 3's value cell gets a required/optional/prohibited combo box; the other
                    // rows keep the default editor.
                    propGrid.updateTable(docParser.getNodeValues(node));

                    // segment use combo box
                    JComboBox cb = new JComboBox(useNames);
                    DefaultCellEditor ed = new DefaultCellEditor(cb);
                    propGrid.addEditorForRow(3, 1, ed);

                }
                else if (node instanceof Element) {
                    // Row 4's value cell gets the datatype combo box.
                    propGrid.updateTable(docParser.getNodeValues(node));

                    // element idoc:datatype combo box
                    JComboBox cb = new JComboBox(idocDTs);
                    DefaultCellEditor ed = new DefaultCellEditor(cb);
                    propGrid.addEditorForRow(4, 1, ed);
                }

                // fill in the values of this element
                if (node instanceof Element) {
                    Element ele = (Element)node;
                    // A count of 1 means only Properties is showing, so the Values tab is added
                    // once and not duplicated when moving from one element to another.
                    if (tabbed.getTabCount() == 1) {
                        tabbed.addTab("Values",valuePane);
                    }

                    valueGrid.clear();
                    valueGrid.updateTable(ele.getValueData());
                }
                else {
                    // For any other node the Values tab is removed; when it is not present,
                    // JTabbedPane.remove leaves the tabs unchanged.
                    tabbed.remove(valuePane);
                }

                // The first property row is preselected because both write paths in createPropGrid
                // use the selected row to decide which property an edit belongs to.
                if (propGrid.getTable().getRowCount() > 0) {
                    propGrid.getTable().setRowSelectionInterval(0, 0);
                }
                // Which Edit items appear depends on the node type and, for an element, on its
                // place in its segment, so the menu is rebuilt on every selection change.
                buildEditMenu(false);
            }
        });

        tree.getTree().addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Only right-button presses open the popup, which acts on selectedNode, the
                // current selection.
                if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
                    showPopupMenu(e);
                }
            }
        });
        return tree;
    }


    /**
     * Builds the property table and wires two write paths into docParser: a model listener for
     * committed edits and key listeners for text as it is typed.
     */
    private DJGrid createPropGrid() {

        // setup table
        final DJGrid table = new DJGrid(propNames, new Object[0][2]);
        table.getTable().setShowGrid(true);

        table.getTable().setSelectionBackground(Color.green);
        table.getTable().setSelectionForeground(Color.red);

        // set properity value column to be editable
        table.setEditColFrom(1, true);
        // The name column gets a quarter and the value column three quarters of the grid's width
        // at this moment; the selection listener and deleteAllNode repeat this split when showing
        // an empty table.
        TableColumn column = table.getTable().getColumnModel().getColumn(COL_PROP_NAME);
        column.setPreferredWidth(table.getWidth()/4);
        column = table.getTable().getColumnModel().getColumn(COL_PROP_VALUE);
        column.setPreferredWidth(table.getWidth()*3/4);

        // table model listener, call back when the cell value changed abd update
        TableModel model = table.getTable().getModel();
        model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {

                // Row inserts and deletes are ignored; only UPDATE events carry an edited value to
                // write back.
                if (e.getType() != TableModelEvent.UPDATE) {
                    return;
                }
                // The row written is the table's selected row, not the event's row, and the value
                // is always read from column 1, so the selected row must be the one that was
                // edited.
                int row = table.getSelectedRow();
                table.getSelectedColumn();
                // set values into document schema data structure hashmap, and update the tree node name
                docParser.setNodeValue(selectedNode.getUserObject(),row,
                    table.getCellValueAt(row, 1).toString());
                // Reloading the node refreshes how it is drawn in the tree after any property
                // change.
                docTree.getTreeModel().reload(selectedNode);
                ischanged = true;
            }
        });

        // Add a key listener to track key changed and update to the documnet schema tree
        table.getTable().addKeyListener(new KeyAdapter() {
            // One listener instance is kept so it can be removed and re-added on the editor
            // component without piling up duplicates.
            private final KeyAdapter editorKeyListener = new KeyAdapter() {
                public void keyReleased(KeyEvent e) {
                    // Action keys such as arrows are skipped, as are components other than text
                    // fields, such as a combo-box editor.
                    if (e.isActionKey() || !(e.getComponent() instanceof JTextField)) {
                        return;
                    }
                    // Writes the editor's current text into the selected row on every key release,
                    // so the parser follows the typing before the edit is committed.
                    int rr = table.getSelectedRow();
                    // set values into document schema data structure hashmap
                    docParser.setNodeValue(selectedNode.getUserObject(),rr,
                        ((JTextField) e.getComponent()).getText());

                    // Typing refreshes the tree only for row 0; edits to other rows reach the tree
                    // later through the model listener's reload when they are committed.
                    if (rr == 0) {
                        docTree.getTreeModel().reload(selectedNode);
                    }
                }
            };

            // Keys released while the table itself has focus arrive here; each one makes sure the
            // selected cell's editor component carries editorKeyListener for keys typed once focus
            // is inside the editor.
            public void keyReleased(KeyEvent e) {
                if (e.isActionKey()) {
                    return;
                }
                int r = table.getSelectedRow();
                int c = table.getSelectedColumn();
                DefaultCellEditor ce = (DefaultCellEditor) table.getTable().getCellEditor(r, c);
                final Component co = ce.getComponent();
                // A listener is also placed on the editor component, so keys typed inside an open
                // text field editor are written through as well.
                co.removeKeyListener(editorKeyListener);
                co.addKeyListener(editorKeyListener);

                // Text is written only when the selected cell is editable and its editor is a text
                // field, so non-editable cells and combo-box cells are left alone.
                if (table.getTable().isCellEditable(r, c) && (co instanceof JTextField)) {
                    // set values into document schema data structure hashmap
                    docParser.setNodeValue(selectedNode.getUserObject(), r, ((JTextField) co).getText());
                    if (r == 0) {
                        docTree.getTreeModel().reload(selectedNode);
                    }
                }
            }
        });
        return table;
    }


    /**
     * create the button assist panel for the value table
     */
    private JPanel createValueButtonPanel() {
        // create buttons
        JButton add = new JButton(Tools.getResString("button.add"));
        // Add appends a blank value, Remove deletes the selected row and Remove All clears the
        // list after confirming; each refreshes the value grid.
        add.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addValue();
            }
        });
        JButton remove = new JButton(Tools.getResString("button.remove"));
        remove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeValue(false);
            }
        });
        JButton removeall = new JButton(Tools.getResString("button.remove.all"));
        removeall.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeValue(true);
            }
        });

        JPanel contentPane = new JPanel();
        contentPane.setLayout(new FlowLayout(FlowLayout.CENTER));
        contentPane.add(add);
        contentPane.add(remove);
        contentPane.add(removeall);
        return contentPane;
    }

    /**
     * Add a new value to current Element
     */
    private void addValue() {
        // create a new value element
        Element ele = (Element)selectedNode.getUserObject();
        // The cast above holds because the Values tab, and with it this button, is only shown
        // while an Element is selected.
        ele.addValue(new ElementValue());

        valueGrid.clear();
        valueGrid.updateTable(ele.getValueData());
    }

    /**
     * Remove the selected value, or all values, from current Element
     */
    private void removeValue(boolean all) {
        Element ele = (Element)selectedNode.getUserObject();
        Vector list = ele.getValueList();
        // Removing all values asks first, but only when there is something to remove; any answer
        // other than Yes cancels. Removing a single value uses the selected row and asks
        // nothing.
        if (all) {
            if (list.size() > 0) {
                if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this,Tools.getResString("msg.ask.del.all.values"),
                        Tools.getResString("msg.del.all.values"), JOptionPane.YES_NO_OPTION)) {
                    return;
                }
            }
            list.removeAllElements();
        }
        else {
            ele.removeValue(valueGrid.getSelectedRow());
        }

        // The grid is refilled from the element after either path, so row indexes again match
        // value indexes.
        valueGrid.clear();
        valueGrid.updateTable(ele.getValueData());
    }

    /**
     * Create a grid for values with two column name/desription
     */
    private DJGrid createValueGrid() {
        // setup table
        final DJGrid table = new DJGrid(valueNames, new Object[0][2]);
        // Both columns are editable, unlike the property table where only the value column is.
        table.getTable().setShowGrid(true);

        table.getTable().setSelectionBackground(Color.green);
        table.getTable().setSelectionForeground(Color.red);

        // set properity value column to be editable
        table.setEditColFrom(0, true);
        // Fixed widths of 50 pixels for the value and 200 for the description.
        TableColumn column = table.getTable().getColumnModel().getColumn(0);
        column.setPreferredWidth(50);
        column = table.getTable().getColumnModel().getColumn(1);
        column.setPreferredWidth(200);

        // table model listener, call back when the cell value changed abd update
        TableModel model = table.getTable().getModel();
        model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {

                // As in the property table, only UPDATE events are written back.
                if (e.getType() != TableModelEvent.UPDATE) {
                    return;
                }
                // Row and column come from the current selection and the Element from
                // selectedNode, so an edit is stored on the element selected when it is committed;
                // column 0 is the value and column 1 the description.
                int row = table.getSelectedRow();
                int col = table.getSelectedColumn();
                Element ele = (Element)selectedNode.getUserObject();
                ele.setValue(row,col,table.getCellValueAt(row, col).toString());
                ischanged = true;
            }
        });
        return table;
    }


    private JToolBar getToolBar() {
        JToolBar toolBar = new JToolBar();

        JButton button = null;
        button = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                getClass().getResource("images/save.gif"))));

        button.setToolTipText(Tools.getResString("menu.file.savedoc"));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Under DsdControl, Save goes to saveDocSchema(String) with the current path,
                // which asks for a name only when that path is empty or ends in xsd; otherwise
                // saveDocSchema(false) saves in place unless the schema is new.
                if (isdsdcontrol) {
                    saveDocSchema(dsgDocPath);
                }
                else {
                    saveDocSchema(false);
                }
            }
        });
        toolBar.add(button);

        button = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                getClass().getResource("images/del.gif"))));

        button.setToolTipText(Tools.getResString("menu.edit.del"));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteNode();
            }
        });
        toolBar.add(button);

        button = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                getClass().getResource("images/help.gif"))));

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


    /**
     * Setup the menu bar.
     */
    protected void buildMenus() {
        // The call order gives the menu order File, Edit, Help; buildEditMenu(true) also creates
        // the Edit menu that later rebuilds reuse.
        menuBar = new JMenuBar();
        menuBar.setOpaque(true);
        buildFileMenu();
        buildEditMenu(true);
        buildHelpMenu();
        setJMenuBar(menuBar);
    }


    /**
     * Create the file menu.
     */
    protected void buildFileMenu() {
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

        JMenuItem exit = new JMenuItem(Tools.getResString("menu.file.exitwindow"));
        exit.setMnemonic(KeyEvent.VK_X);

        // This item loads another IDOC schema file into this same window through newSchema.
        newschema.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                newSchema();
            }
        });
        save.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (isdsdcontrol) {
                    saveDocSchema(dsgDocPath);
                }
                else {
                    saveDocSchema(false);
                }
            }
        });
        // Save As under DsdControl passes an empty path, which makes saveDocSchema(String) show
        // the save dialog; otherwise true forces the dialog.
        saveas.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (isdsdcontrol) {
                    saveDocSchema("");
                }
                else {
                    saveDocSchema(true);
                }
            }
        });

        schemaprop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                changeSchemaProp();
            }
        });

        // Exit goes through closeWindow, the same path as the window close button, so unsaved work
        // is offered for saving.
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
        file.add(exit);
        menuBar.add(file);
    }

    /**
     * Create the edit menu.
     */
    protected void buildEditMenu(boolean isfirst) {
        // Only the first call creates the menu; later calls reuse it and replace its items below.
        if (isfirst) {
            edit = new JMenu(Tools.getResString("menu.edit"));
            edit.setMnemonic(KeyEvent.VK_E);
        }

        JMenuItem delete = new JMenuItem(Tools.getResString("menu.edit.del"),
                new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                        getClass().getResource("images/del.gif"))));

        // The Delete key runs deleteNode while this item is in the menu bar, without opening the
        // menu.
        delete.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        delete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteNode();
            }
        });

        JMenuItem deleteall = new JMenuItem(Tools.getResString("menu.edit.delall"),
                new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                        getClass().getResource("images/del.gif"))));

        deleteall.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteAllNode();
            }
        });

        JMenuItem copy = new JMenuItem(Tools.getResString("menu.edit.copy"),
                new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                        getClass().getResource("images/copy.gif"))));

        copy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                copyNode();
            }
        });

        JMenuItem undo = new JMenuItem(Tools.getResString("menu.edit.undo"),
                new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                        getClass().getResource("images/undo.gif"))));

        undo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                undoDelete();
            }
        });

        JMenuItem insertseg = new JMenuItem(Tools.getResString("menu.edit.insert.seg"));
        insertseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // false places the new segment after the selected node, or as first child when the
                // root is selected.
                insertSegment(new Segment(), false);
            }
        });

        JMenuItem pasteseg = new JMenuItem(Tools.getResString("menu.edit.paste.seg"));
        pasteseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Each paste clones copynode again, so repeated pastes insert separate objects,
                // and edits to one pasted copy do not reach the others or the stored copy.
                Object obj = ((Segment) copynode).clone();
                insertSegment(obj, false);
            }
        });

        JMenuItem insertsubseg = new JMenuItem(Tools.getResString("menu.edit.insert.subseg"));
        insertsubseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // true places the new segment as the first child of the selected segment.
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

        JMenuItem element = new JMenuItem(Tools.getResString("menu.edit.insert.element"));
        element.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                insertElement(new Element(),false);
            }
        });

        JMenuItem pasteelement = new JMenuItem(Tools.getResString("menu.edit.paste.element"));
        pasteelement.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Element ele = (Element) copynode;
                insertElement(ele.clone(),false);
            }
        });

        // Items are created fresh on each call and the old ones dropped, so listeners never pile
        // up on reused items.
        edit.removeAll();
        DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode) selectedNode.getParent();
        Object parentobj = null;
        if (parentnode != null) {
            parentobj = parentnode.getUserObject();
        }
        Object node = selectedNode.getUserObject();
        edit.add(delete);

        edit.add(undo);
        edit.add(deleteall);
        edit.add(copy);

        edit.addSeparator();
        // Each optional item starts disabled: undo is enabled only after a delete, the two segment
        // pastes only when a Segment was copied, and element paste only when an Element was
        // copied.
        undo.setEnabled(false);
        pasteseg.setEnabled(false);
        pastesubseg.setEnabled(false);
        pasteelement.setEnabled(false);
        if (!isUndo) {
            undo.setEnabled(true);
        }
        if (copynode instanceof Segment) {
            pasteseg.setEnabled(true);
            pastesubseg.setEnabled(true);
        }
        else if (copynode instanceof Element) {
            pasteelement.setEnabled(true);
        }
        // At the root only segments can be pasted or inserted, and they go in as its first child.
        if (node instanceof IDocXSchemaParser) {
            edit.add(pasteseg);
            edit.addSeparator();
            edit.add(insertseg);
        }
        else if (node instanceof Segment) {
            Segment seg = (Segment) node;

            edit.add(pasteseg);
            // Sub-segment items appear only when the segment has no children or is1stSegElement is
            // true; the same test gates both paste and insert.
            if ((seg.getElementList().size() == 0) || seg.is1stSegElement()) {
                edit.add(pastesubseg);
            }
            edit.add(pasteelement);

            edit.addSeparator();
            edit.add(insertseg);
            if ((seg.getElementList().size() == 0) || seg.is1stSegElement()) {
                edit.add(insertsubseg);
            }
            edit.add(element);

        }
        else if (node instanceof Element) {
            Element ele = (Element) node;

            Segment seg = null;
            if (parentobj instanceof Segment) {
                seg = (Segment) parentobj;
            }

            // For an element, segment paste and insert appear only when its sibling position
            // equals getLastEleIndex of its segment, so a new segment lands after that segment's
            // last element; element paste and insert are always offered.
            if ((seg != null) && (seg.getSiblingPos(node) == seg.getLastEleIndex())) {
                edit.add(pasteseg);
            }
            edit.add(pasteelement);

            edit.addSeparator();
            if ((seg != null) && (seg.getSiblingPos(node) == seg.getLastEleIndex())) {
                edit.add(insertseg);
            }
            edit.add(element);

        }
        menuBar.add(edit);
    }

    /**
     * Create the help menu.
     */
    protected void buildHelpMenu() {
        JMenu help = new JMenu(Tools.getResString("menu.help"));
        help.setMnemonic(KeyEvent.VK_H);

        JMenuItem topics = new JMenuItem(Tools.getResString("menu.help.topics"),
                new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                        getClass().getResource("images/help.gif"))));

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

    /**
     * delete all nodes
     */
    private void deleteAllNode() {
        // get selected node
        if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, Tools.getResString("msg.del.all.nodes"),
                Tools.getResString("del.all.nodes"), JOptionPane.YES_NO_OPTION)) {
            // Any answer but Yes leaves the schema untouched.
            return;
        }

        // erease the tree
        selectedNode = docTree.getRootNode();

        // update tree
        selectedNode.removeAllChildren();
        // The root tree node loses its children first and the whole model is then reloaded,
        // because removeAllChildren on a DefaultMutableTreeNode sends no event to the tree.
        docTree.getTreeModel().reload();

        // update property table
        docParser.removeAllNodes();
        // The parser was emptied just above to match the tree; the property table then shows the
        // root's empty layout.
        propGrid.clear();

        propGrid.updateTable(new Object[0][2]);
        TableColumn column = propGrid.getTable().getColumnModel().getColumn(0);
        column.setPreferredWidth(propGrid.getWidth()/4);
        column = propGrid.getTable().getColumnModel().getColumn(1);
        column.setPreferredWidth(propGrid.getWidth()*3/4);

        // Nothing from this wipe is recorded in dellist, so undo is turned off.
        isUndo = true;
        ischanged = true;
    }


    /**
     * delete the select node
     */
    private void deleteNode() {
        // The user is asked before anything else; dellist is cleared only after a Yes, so it holds
        // just the records of the latest delete.
        if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.del.nodes"),
                Tools.getResString("msg.del.nodes"), JOptionPane.YES_NO_OPTION)) {
            return;
        } 

        // clear the undo stack
        dellist.clear();

        // Every selected path is used, so a multi-selection deletes several nodes in one step.
        TreePath[] paths = docTree.getTree().getSelectionPaths();
        if (paths == null) {
            return;
        }
        int count = paths.length;
        // last is the highest index whose path is not under another selected path, walking down
        // but stopping at 0. Example: paths [A, A/B, C] give last = 2 (C); with [A, C, C/D], index
        // 2 lies under C, so last = 1.
        int last = count - 1;
        while (last > 0 && isDescendant(paths, last))
            last--;
        // Each selected node except last, and except any lying under another selected node (it
        // goes with its ancestor), is removed through deleteOneNode in selection order. For [A,
        // A/B, C]: A is deleted, A/B skipped, and C is left for deleteLastNode.
        for (int i = 0; i < count; i++) {
            DefaultMutableTreeNode treenode = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
            if (i == last || isDescendant(paths,i)) {
                continue;
            }

            deleteOneNode(treenode);
        }

        // get last selected
        DefaultMutableTreeNode lastnode = (DefaultMutableTreeNode) paths[last].getLastPathComponent();
        if (!isDescendant(paths,last)) {
            deleteLastNode(lastnode);
        }

        // Undo is enabled once any path was selected; it then replays whatever dellist holds.
        if (count > 0) {
            isUndo = false;
        }
        ischanged = true;

        // Rebuilt so the Undo item's enabled state follows isUndo.
        buildEditMenu(false);
    }

    /**
     * isDescendant
     *
     * @param paths TreePath[]
     * @param pos int
     * @return boolean
     */
    private boolean isDescendant(TreePath[] paths, int pos) {
        // TreePath.isDescendant counts a path as a descendant of itself, which is why pos is
        // skipped in the loop.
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
     * deleteOneNode
     *
     * @param treenode DefaultMutableTreeNode
     */
    private void deleteOneNode(DefaultMutableTreeNode treenode) {

        Object delnode = null;
        DefaultMutableTreeNode delparentNode = null;
        int delpos = 0;

        Object node = treenode.getUserObject();
        // The root holds the parser itself and cannot be removed; a warning is shown and nothing
        // is recorded.
        if (node instanceof IDocXSchemaParser) {
            JOptionPane.showMessageDialog(this, Tools.getResString("msg.cannot.delete.root.node"),
                                          Tools.getResString("msg.root.node"),
                                          JOptionPane.WARNING_MESSAGE);
            return;
        }

        // A clone is stored for undo, so what comes back later is a copy taken before removal, not
        // the removed object.
        if (node instanceof Element) {
            delnode = ((Element) node).clone();
        }
        else if (node instanceof Segment) {
            delnode = ((Segment) node).clone();
        }


        // update data structure data
        delparentNode = (DefaultMutableTreeNode) treenode.getParent();
        // The position must be read before removeNode, since afterwards the node is no longer in
        // its parent's list; top-level nodes are found in the parser's element list, nested ones
        // by getSiblingPos.
        Object parentobj = delparentNode.getUserObject();

        if (parentobj instanceof IDocXSchemaParser) {
            delpos = docParser.getElementList().indexOf(node);
        }
        else if (parentobj instanceof Segment) {
            delpos = ((Segment) parentobj).getSiblingPos(node);
        }
        // Parser first, then the tree model, whose removeNodeFromParent notifies the view.
        docParser.removeNode(parentobj, node);
        // update tree nodes
        docTree.getTreeModel().removeNodeFromParent(treenode);

        // put the deleted node to the undo list
        DeleteNode delete = new DeleteNode();
        // The record keeps the parent tree node, not the parent object, so undo can reinsert into
        // that same tree node and read its user object for the parser.
        delete.setDelNode(delnode);

        delete.setDelPos(delpos);
        delete.SetParentNode(delparentNode);
        dellist.add(delete);
    }

    /**
     * deleteLastNode
     *
     * @param treenode DefaultMutableTreeNode
     */
    private void deleteLastNode(DefaultMutableTreeNode treenode) {

        Object delnode = null;
        DefaultMutableTreeNode delparentNode = null;
        int delpos = 0;

        Object node = treenode.getUserObject();
        if (node instanceof IDocXSchemaParser) {
            JOptionPane.showMessageDialog(this, Tools.getResString("msg.cannot.delete.root.node"),
                                          Tools.getResString("msg.root.node"),
                                          JOptionPane.WARNING_MESSAGE);
            return;
        }

        if (node instanceof Element) {
            delnode = ((Element) node).clone();
        }
        else if (node instanceof Segment) {
            delnode = ((Segment) node).clone();
        }

        // update data structure data
        delparentNode = (DefaultMutableTreeNode) treenode.getParent();
        Object parentobj = delparentNode.getUserObject();

        // As in deleteOneNode, the position is read before removal.
        if (parentobj instanceof IDocXSchemaParser) {
            delpos = docParser.getElementList().indexOf(node);
        }
        else if (parentobj instanceof Segment) {
            delpos = ((Segment) parentobj).getSiblingPos(node);
        }

        // find a previous node to selected
        DefaultMutableTreeNode prenode = treenode.getPreviousSibling();
        // The neighbour must be found while the node still has siblings and a parent; without a
        // previous sibling, getPreviousNode gives the node before it in preorder, which for a
        // first child is its parent.
        if (prenode == null) {
            prenode = (DefaultMutableTreeNode) treenode.getPreviousNode();
        }

        docParser.removeNode(parentobj,node);
        // update tree nodes
        docTree.getTreeModel().removeNodeFromParent(treenode);

        // set select node
        selectedNode = prenode;
        // Selection moves to that neighbour so later edit commands have a node still in the tree,
        // and its properties replace the removed node's.
        docTree.getTreeModel().reload(selectedNode);
        docTree.getTree().setSelectionPath(new TreePath(selectedNode.getPath()));

        // update property table
        propGrid.clear();
        propGrid.updateTable(docParser.getNodeValues(selectedNode.getUserObject()));

        // put the deleted node to the undo list
        DeleteNode delete = new DeleteNode();
        delete.setDelNode(delnode);

        delete.setDelPos(delpos);
        delete.SetParentNode(delparentNode);
        dellist.add(delete);
    }


	/**
     * copy the selected segment or element for pasting
     */
    private void copyNode() {
        // Copying is refused for a multi-selection, since only selectedNode would be copied.
        if (docTree.getTree().getSelectionCount() > 1) {
            JOptionPane.showMessageDialog(this, Tools.getResString("msg.copy.not.support.multisel"),
                                          Tools.getResString("msg.multi.sel"),JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The clone is taken now, so edits made later to the original do not change what is
        // pasted; with the root selected copynode stays as it was.
        Object node = selectedNode.getUserObject();
        if (node instanceof Segment) {
            Segment seg = (Segment) node;
            copynode = seg.clone();
        }
        else if (node instanceof Element) {
            Element ele = (Element) node;
            copynode = ele.clone();
        }
    }

    /**
     * undo the last delete
     */
    private void undoDelete() {
        // Records are replayed from last to first, entry 0 through undoLastNode so it also becomes
        // the selection. Reverse order makes each recorded position valid again: with siblings X0,
        // X1, X2, deleting X0 then X1 records positions 0 and 0; restoring X1 at 0 and then X0 at
        // 0 gives X0, X1, X2 again.
        int count = dellist.size();
        DeleteNode delnode = null;
        for (int i = count - 1; i > 0; i--) {
            delnode = (DeleteNode) dellist.get(i);
            undoOneNode(delnode.getDelNode(), delnode.getParentNode(), delnode.getDelPos());
        }
        if (count > 0) {
            delnode = (DeleteNode) dellist.get(0);
            undoLastNode(delnode.getDelNode(), delnode.getParentNode(), delnode.getDelPos());
        }
        // Undo then stays off until the next delete clears and refills dellist.
        isUndo = true;
        ischanged = true;
        buildEditMenu(false);
    }


    /**
     * undo delete last node
     *
     * @param node Object
     * @param ptreenode DefaultMutableTreeNode
     * @param pos int
     */
    private void undoLastNode(Object node, DefaultMutableTreeNode ptreenode, int pos) {

        // add to tree
        DefaultMutableTreeNode child = null;
        if (node instanceof Segment) {
            child = docTree.createSegNode((Segment) node);
        }
        else if (node instanceof Element) {
            child = docTree.createEleNode((Element) node);
        }

        //The select to last node
        selectedNode = child;

        // add to parser
        Object parentobj = ptreenode.getUserObject();
        // A fresh tree node is made for the stored copy and inserted at the recorded index of the
        // recorded parent tree node, while the parser gets the copy at the same index.
        docParser.addNode(parentobj,node,pos);

        docTree.getTreeModel().insertNodeInto(child, ptreenode, pos);
        // Selecting the restored node also notifies the selection listener; the property table is
        // still refilled here directly.
        docTree.getTree().setSelectionPath(new TreePath(child.getPath()));

        // update property table
        propGrid.clear();
        propGrid.updateTable(docParser.getNodeValues(node));
    }

    /**
     * undo delete one node
     *
     * @param node Object
     * @param ptreenode DefaultMutableTreeNode
     * @param pos int
     */
    private void undoOneNode(Object node, DefaultMutableTreeNode ptreenode,int pos) {
        // put back to to tree
        DefaultMutableTreeNode child = null;
        if (node instanceof Segment) {
            child = docTree.createSegNode((Segment) node);
        }
        else if (node instanceof Element) {
            child = docTree.createEleNode((Element) node);
        }

        // add to parser
        Object parentobj = ptreenode.getUserObject();
        // Same steps as undoLastNode but without touching the selection or property table, which
        // only the final restore changes.
        docParser.addNode(parentobj,node,pos);
        docTree.getTreeModel().insertNodeInto(child, ptreenode, pos);
    }

    /**
     * show popup menu when user press the right mouse button
     */
    private void showPopupMenu(MouseEvent e) {
        // A fresh popup is built on each right click with the same enable rules as the Edit menu;
        // unlike the menu, Delete and Copy are left out for the root, which gets only Undo and the
        // segment items.
        JPopupMenu popup = new JPopupMenu();

        JMenuItem delete = new JMenuItem(Tools.getResString("menu.edit.del"),
                new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                        getClass().getResource("images/del.gif"))));

        delete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteNode();
            }
        });

        JMenuItem undo = new JMenuItem(Tools.getResString("menu.edit.undo"),
                new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                        getClass().getResource("images/undo.gif"))));
        undo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                undoDelete();
            }
        });

        JMenuItem copy = new JMenuItem(Tools.getResString("menu.edit.copy"),
                new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                        getClass().getResource("images/copy.gif"))));
        copy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                copyNode();
            }
        });

        JMenuItem insertseg = new JMenuItem(Tools.getResString("menu.edit.insert.seg"));
        insertseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                insertSegment(new Segment(),false);
            }
        });

        JMenuItem pasteseg = new JMenuItem(Tools.getResString("menu.edit.paste.seg"));
        pasteseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object obj = ((Segment) copynode).clone();
                insertSegment(obj, false);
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

        JMenuItem element = new JMenuItem(Tools.getResString("menu.edit.insert.element"));
        element.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                insertElement(new Element(),false);
            }
        });

        JMenuItem pasteelement = new JMenuItem(Tools.getResString("menu.edit.paste.element"));
        pasteelement.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Element ele = (Element) copynode;
                insertElement(ele.clone(),false);
            }
        });


        DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode) selectedNode.getParent();
        Object parentobj = null;
        if (parentnode != null) {
            parentobj = parentnode.getUserObject();
        }
        Object node = selectedNode.getUserObject();
        undo.setEnabled(false);
        pasteseg.setEnabled(false);
        pastesubseg.setEnabled(false);
        pasteelement.setEnabled(false);
        if (!isUndo) {
            undo.setEnabled(true);
        }
        if (copynode instanceof Segment) {
            pasteseg.setEnabled(true);
            pastesubseg.setEnabled(true);
        }
        else if (copynode instanceof Element) {
            pasteelement.setEnabled(true);
        }
        if (node instanceof IDocXSchemaParser) {
            popup.add(undo);
            popup.addSeparator();
            popup.add(pasteseg);
            popup.addSeparator();
            popup.add(insertseg);
        }
        else if (node instanceof Segment) {
            Segment seg = (Segment) node;

            popup.add(delete);
            popup.add(undo);
            popup.add(copy);

            popup.addSeparator();
            popup.add(pasteseg);
            if ((seg.getElementList().size() == 0) || seg.is1stSegElement()) {
                popup.add(pastesubseg);
            }
            popup.add(pasteelement);

            popup.addSeparator();
            popup.add(insertseg);
            if ((seg.getElementList().size() == 0) || seg.is1stSegElement()) {
                popup.add(insertsubseg);
            }
            popup.add(element);

        }
        else if (node instanceof Element) {
            Element ele = (Element) node;

            Segment seg = (Segment) parentobj;

            popup.add(delete);
            popup.add(undo);
            popup.add(copy);

            popup.addSeparator();
            // For an element, segment paste and insert appear only when it is the last element of
            // its parent segment.
            if (seg.getSiblingPos(node) == seg.getLastEleIndex()) {
                popup.add(pasteseg);
            }
            popup.add(pasteelement);

            popup.addSeparator();
            if (seg.getSiblingPos(node) == seg.getLastEleIndex()) {
                popup.add(insertseg);
            }
            popup.add(element);

        }

        // Shown at the click point in the tree's coordinates.
        popup.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Change Document Schema Properties
     *
     */
    private void changeSchemaProp(){
        final SaveSpecDlg dlg = new SaveSpecDlg(this, Tools.getResString("menu.file.change.prop"), docParser.getSchemaProp());
        // After every resize the height is set back to SaveSpecDlg.getIniHeight, so only the width
        // can change.
        dlg.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                Dimension sz = dlg.getSize();
                dlg.setSize((int) sz.getWidth(), SaveSpecDlg.getIniHeight());
            }
        });
        dlg.setVisible(true);
        // isOK is a static flag read once setVisible returns; only an OK marks the schema changed.
        if (SaveSpecDlg.isOK == false) {
            return;
        }
        ischanged = true;
    }

    /**
     * Save document schema
     *
     * @param as boolean save under a new name
     */
    public boolean saveDocSchema(boolean as) {
        // The previous path is kept so a failed write can restore it, and so the window can be
        // re-keyed in openobjmap after a save under a new name.
        olddsgDocPath = dsgDocPath;
        String filename = dsgDocPath;
        // An untitled schema is offered the name Untitled.ds.xml in the dialog.
        if (filename.length() == 0) {
            filename = "Untitled.ds.xml";
        }
        
        // A path ending in xsd turns the save into a save-as offering the default name, so the
        // written document gets a new name with the .ds.xml ending.
        if(filename.endsWith("xsd")){
        	as = true;
        	filename = "Untitled.ds.xml";
        }

        // The dialog works on the main designer's repository, open documents and tree, starting in
        // the workspace; cancelling it returns false before anything is written.
        if (as || isnewdsg) {
            SaveDocumentDlg dlg = new SaveDocumentDlg(this, Tools.getResString("save.doc.schema.file"),
                    filename, DJSchemaDesigner.repositoryparser, DJSchemaDesigner.openobjmap.keys(),
                    DJSchemaDesigner.mainTree,DesignerSettings.getWorkSpace());
            dlg.setVisible(true);
            if (dlg.isOK == false) {
                return false;
            }


            // as is set to true so generateSchema uses the save-as version and the window is
            // re-registered under the new path below.
            dsgDocPath = dlg.getDocPath();
            as = true;
        }

        // Example: a chosen path ending in /orders becomes /orders.ds.xml, while one already
        // ending in .ds.xml is kept as it is.
        if (!dsgDocPath.endsWith(".ds.xml")) {
            dsgDocPath += ".ds.xml";
        }
        // write schema
        if (!generateSchema(dsgDocPath,as)) {
            // On a failed write the old path comes back, so the title and registries still name
            // the last saved file.
            dsgDocPath = olddsgDocPath;
            return false;
        }

        // update windows title
        SchemaProp schemaprop = docParser.getSchemaProp();
        // The title shows the schema title from the properties and the saved path.
        setTitle(schemaprop.getTitle() + " - " + dsgDocPath + " (IDOC)");

        // get selected collection
        ICollection coll = null;
        // The main designer's schema list is refreshed for the collection of the node selected in
        // its tree; for any other node type coll stays null and is passed on as null.
        Object node = DJSchemaDesigner.selectedNode.getUserObject();
        if (node instanceof CollectionNode) {
            coll = ((CollectionNode) node).getCollection();
        }
        else if (node instanceof RepositoryNode) {
            coll = ((RepositoryNode) node).getCollection();
        }

        DJSchemaDesigner.mainParser.setCurCollection(coll);
        DJSchemaDesigner.mainParser.getSchemaList();
        // update main document tree
        DJSchemaDesigner.mainGrid.clear();
        // The main grid is refilled using the column names passed to the constructor.
        DJSchemaDesigner.mainGrid.updateTable(DJSchemaDesigner.mainParser.getData(colNames));

        if (as || isnewdsg) {
            // register the window under its new path
            DJSchemaDesigner.openobjmap.put(dsgDocPath,this);
            // The window leaves the untitled list, and its entry under the old path is dropped.
            DJSchemaDesigner.opennewvec.remove(this);
            DJSchemaDesigner.openobjmap.remove(olddsgDocPath);
        }
        // Both flags are cleared only after a successful write, which lets closeWindow and
        // newSchema go on without asking again.
        isnewdsg = false;
        ischanged = false;
        return true;
    }

    /**
     * Save document schema
     *
     * @param filename String
     */
    public boolean saveDocSchema(String filename) {

        // An empty path, or one ending in xsd, means the user picks a name; any other value only
        // rules that out, since the write below always goes to dsgDocPath.
        boolean as = false;
        if(filename.endsWith("xsd")){
        	filename = "";
        }
        if (filename.length() == 0) {
            as = true;
            filename = "Untitled.ds.xml";

            // The dialog uses DsdLauncher's repository, open documents and workspace and no
            // designer tree; cancelling returns false without writing.
            SaveDocumentDlg dlg = new SaveDocumentDlg(this, Tools.getResString("save.doc.schema.file"),
                    filename, DsdLauncher.repositoryparser, DsdLauncher.openobjmap.keys(), null,
                    DsdLauncher.dsdworkspace);
            dlg.setVisible(true);
            if (dlg.isOK == false) {
                return false;
            }
        
            dsgDocPath = dlg.getDocPath();
        }

        if (!dsgDocPath.endsWith(".ds.xml")) {
            dsgDocPath += ".ds.xml";
        }
        // write schema
        if (!generateSchema(dsgDocPath,as)) {
            return false;
        }

        SchemaProp schemaprop = docParser.getSchemaProp();
        setTitle(schemaprop.getTitle() + " - " + dsgDocPath + " (IDOC)");
        // The schema properties are pointed at the file just written.
        schemaprop.setSchemaDocFile(dsgDocPath);

        // add to the parser window list
        DsdLauncher.openobjmap.put(dsgDocPath,this);
        DsdLauncher.opennewvec.remove(this);

        DsdControl.designSaved(this);
        isnewdsg = false;
        ischanged = false;
        return true;
    }

    /**
     * Insert a segment after the selected node, or as first child
     *
     */
    private void insertSegment(Object seg,boolean issubsegment) {
        // get parent node
        DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode) selectedNode.getParent();
        // parentnode is null only for the root, and the root's branch below never uses it.
        Object parentobj = null;
        if (parentnode != null) {
            parentobj = parentnode.getUserObject();
        }
        // get current node
        Object curobj = selectedNode.getUserObject();
        // add node to tree
        DefaultMutableTreeNode child = docTree.createSegNode((Segment) seg);
        // Each branch pairs a tree insert with a parser addNode: index 0 goes with null as the
        // second argument, and index+1 after the selected node goes with that node, so both models
        // get the new segment at the same place. Example: a selected segment at index 2 of its
        // parent gets the new one at index 3.
        if (curobj instanceof IDocXSchemaParser) {
            // add to root node
            docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
            docParser.addNode(curobj,null, seg);
        }
        else if (curobj instanceof Segment) {
            if (issubsegment) {
                docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
                docParser.addNode(curobj,null, seg);
            }
            else {
                int index = parentnode.getIndex(selectedNode);
                //add to current node's parent
                docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
                docParser.addNode(parentobj,curobj, seg);
            }
        }
        else if (curobj instanceof Element) {
            int index = parentnode.getIndex(selectedNode);
            //add to current node's parent
            docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
            docParser.addNode(parentobj,curobj, seg);
        }

        // The new node is reloaded and selected, which makes it the target of later commands and
        // shows its properties.
        docTree.getTreeModel().reload(child);
        docTree.getTree().setSelectionPath(new TreePath(child.getPath()));

        selectedNode = child;
        // update property table
        propGrid.clear();
        propGrid.updateTable(docParser.getNodeValues(seg));

        // Inserting turns undo off, since the recorded delete positions could now point elsewhere.
        isUndo = true;
        ischanged = true;
    }

    /**
     * Insert an element after the selected element, or as first child of the selected segment
     *
     */
    private void insertElement(Object node,boolean issubelement) {
        // get parent node
        DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode) selectedNode.getParent();
        Object parentobj = null;
        if (parentnode != null) {
            parentobj = parentnode.getUserObject();
        }
        // get current node
        Object curobj = selectedNode.getUserObject();

        // add to tree
        DefaultMutableTreeNode child = docTree.createEleNode((Element) node);
        // Under a segment the element becomes its first child; after an element it goes next in
        // the same parent. The Edit menu offers element items only for these two cases.
        if (curobj instanceof Segment) {
            // add as first child of the segment
            docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
            docParser.addNode(curobj,null, node);
        }
        else if (curobj instanceof Element) {
            int index = parentnode.getIndex(selectedNode);
            //add to current node's parent
            docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
            docParser.addNode(parentobj,curobj, node);
        }

        docTree.getTreeModel().reload(child);
        docTree.getTree().setSelectionPath(new TreePath(child.getPath()));

        selectedNode = child;
        // update property table
        propGrid.clear();
        propGrid.updateTable(docParser.getNodeValues(node));

        // As with segments, undo is turned off and the schema marked changed.
        isUndo = true;
        ischanged = true;
    }

    /**
     * generate document schema file
     *
     * @param filename String
     * @param as boolean
     * @return boolean if the document was written
     */
    private boolean generateSchema(String filename,boolean as) {

        // An author name is required: the properties dialog is shown again until one is entered,
        // and cancelling it fails the save with false before any output is built.
        SchemaProp schemaprop = docParser.getSchemaProp();
        while(schemaprop.getAuthorName().length() == 0){
            JOptionPane.showMessageDialog(null, Tools.getResString("msg.author.req.schema.def.one"),
                    Tools.getResString("msg.author.name.error"),JOptionPane.WARNING_MESSAGE);
            final SaveSpecDlg dlg = new SaveSpecDlg(this,
                    Tools.getResString("menu.file.change.prop"), docParser.getSchemaProp());
            dlg.addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    Dimension sz = dlg.getSize();
                    dlg.setSize((int) sz.getWidth(), SaveSpecDlg.getIniHeight());
                }
            });
            dlg.setVisible(true);
            if(SaveSpecDlg.isOK == false){
                JOptionPane.showMessageDialog(null, Tools.getResString("msg.schema.fail.undef.author.name"),
                        Tools.getResString("msg.author.name.error"),JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        // The output is an XML Schema whose root element is named after the schema title; its
        // documentation packs the properties into one CDATA block separated by '*' in this order:
        // subject, author, trading partner, version, creation time, last-modified time (both
        // through local2GMT), industry type, description.
        StringBuffer schBuff = new StringBuffer();
        schBuff.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        schBuff.append("<schema xmlns=\"http://www.w3.org/2001/XMLSchema\" version=\"1.0\">");
        schBuff.append("<element name=\"" + schemaprop.getTitle() + "\">");
        schBuff.append("<annotation><documentation><![CDATA[" + schemaprop.getSubject() + "*");
        schBuff.append(schemaprop.getAuthorName() + "*");
        schBuff.append(schemaprop.getTradingPartner() + "*");

        // A save-as takes getSaveAsVersion. A plain save bumps the version through
        // Tools.getNewVersion when newVersion equals version and stores the result in both;
        // otherwise newVersion becomes the version. Each path stores the chosen version in the
        // SchemaProp as well as in the text.
        if(as){
            schBuff.append(schemaprop.getSaveAsVersion() + "*");
            schemaprop.setVersion(schemaprop.getSaveAsVersion());
        }
        else{
            if(schemaprop.getNewVersion().equals(schemaprop.getVersion())){
                //increase version valude
                String ver = Tools.getNewVersion(schemaprop.getVersion());
                schemaprop.setVersion(ver);
                schemaprop.setNewVersion(ver);
                schBuff.append(ver + "*");
            }
            else{
                String ver = schemaprop.getNewVersion();
                schemaprop.setVersion(ver);
                schBuff.append(ver + "*");
            }
        }
        schBuff.append(Tools.local2GMT(schemaprop.getCreationDate()) + "*");
        schBuff.append(Tools.local2GMT(schemaprop.getLastModified()) + "*");
        schBuff.append(schemaprop.getIndustryType() + "*");
        schBuff.append(schemaprop.getDescription() + "]]></documentation></annotation>");
        // Segments sit inside a fixed IDOC element whose sequence holds the top-level segments in
        // list order, followed by a required BEGIN attribute restricted to the value 1.
        schBuff.append("<complexType><sequence><element name=\"IDOC\"><complexType><sequence>");
        Vector elist = docParser.getElementList();
        for (int i = 0; i < elist.size(); i++) {
            populateSegment((Segment) elist.get(i), schBuff);
        }
        schBuff.append("</sequence><attribute name=\"BEGIN\" use=\"required\"><simpleType><restriction base=\"string\">"
						+ "<enumeration value=\"1\"/></restriction></simpleType></attribute>");
        schBuff.append("</complexType></element></sequence></complexType></element></schema>");

        // filename is split at its last '/': the part after it is the document name and the
        // directory part goes into the connection string. Example: .../dir/foo.ds.xml gives the
        // name foo.ds.xml.
        int pos = filename.lastIndexOf("/");
        String docname = filename.substring(pos+1);
        // skip the fixed-length path prefix
        String path = filename.substring(13, pos);

        try {

            RepositoryManager rm = new RepositoryManager();
            rm.setRepositoryType("FILESYSTEM");
            String conString = "Database=";
            conString += path;
            // A file-system repository is opened on that directory; a document with the same name
            // is reused and its content replaced, otherwise a new one is added.
            ICollection coll = rm.Connect(conString);
            String[] names = coll.getDocumentNames();
            boolean found = false;
            for(int i = 0; i < names.length; i++){
                if(names[i].equals(docname)){
                    found = true;
                }
            }
            IDocument idoc = null;
            if (found) {
                idoc = coll.getDocument(docname);
            }
            else{
                idoc = coll.AddDocument(docname);
            }

            // Content is stored as UTF-8 bytes, matching the encoding declared in the XML header.
            idoc.setContent(schBuff.toString().getBytes("UTF-8"));
            return true;


        }
        catch (Exception e) {
            // A repository failure is reported in a dialog and not rethrown; false is returned, so
            // the caller stops its remaining save steps.
            Object[] arguments = { e.getMessage() };
            String result = MessageFormat.format(Tools.getResString("msg.fail.create.document"), arguments);
            JOptionPane.showMessageDialog(this, result, "RepositoryException", JOptionPane.ERROR_MESSAGE);
        }

        return false;
    }

    /**
     * generate xml schema for a segment and its children
     *
     * @param seg Segment
     * @param buf StringBuffer
     */
    private void populateSegment(Segment seg, StringBuffer buf) {
        // Recursive: a segment's element list may mix Elements and nested Segments, written in
        // list order, so the nesting in the output follows the tree.
        buf.append("<element name=\"" + seg.getName() + "\"");
        // minOccurs and maxOccurs are written only when set, leaving the XML Schema default of 1
        // otherwise.
        if (seg.getMinOccurs() != null) {
            buf.append(" minOccurs=\"" + seg.getMinOccurs() + "\"");
        }
        if (seg.getMaxOccurs() != null) {
            buf.append(" maxOccurs=\"" + seg.getMaxOccurs() + "\"");
        }
        buf.append(">");
        //annotation
        buf.append("<annotation><documentation><![CDATA[" + seg.getAnnotation() + "]]></documentation></annotation>");
        buf.append("<complexType><sequence>");
        //populate element
        Vector elist = seg.getElementList();
        for (int i = 0; i < elist.size(); i++) {
            // instanceof picks the writer; anything that is not an Element is cast to Segment.
            if(elist.get(i) instanceof Element){
                populateElement((Element)elist.get(i), buf);
            }
            else{
                populateSegment((Segment)elist.get(i), buf);
            }
        }
        // Each segment gets a SEGMENT attribute whose use comes from getUse, with a simple type
        // restricted to the value 1.
        buf.append("</sequence><attribute name=\"SEGMENT\" use=\"" + seg.getUse() + "\">");
        buf.append("<simpleType> <restriction base=\"string\"> <enumeration value=\"1\"/> </restriction></simpleType>");
        buf.append("</attribute></complexType>");
        buf.append("</element>");
    }
    
    private void populateElement(Element selement,StringBuffer buf){
        // Attributes are written only when set; the datatype goes both into the type attribute and
        // into the restriction base below.
        buf.append("<element name=\"" + selement.getName() + "\"");
        if (selement.getMinOccurs() != null) {
            buf.append(" minOccurs=\"" + selement.getMinOccurs() + "\"");
        }
        if (selement.getMaxOccurs() != null) {
            buf.append(" maxOccurs=\"" + selement.getMaxOccurs() + "\"");
        }
        if (selement.getDataType() != null) {
            buf.append(" type=\"" + selement.getDataType() + "\"");
        }
        if (selement.getFixed() != null) {
            buf.append(" fixed=\"" + selement.getFixed() + "\"");
        }

        buf.append(">");
       //annotation
        buf.append("<annotation><documentation><![CDATA[" + selement.getAnnotation() + "]]></documentation></annotation>");
        //simpleType
        buf.append("<simpleType><restriction base=\"" + selement.getDataType() + "\">");
        // The maxLength facet is written only when set; each ElementValue then becomes an
        // enumeration facet with its description as annotation, in list order, so the value table
        // defines the allowed values.
        if (selement.getMaxLength() != null) {
            buf.append("<maxLength value=\"" + selement.getMaxLength() + "\"></maxLength>");
        }

        Vector vallist = selement.getValueList();
        for (int i = 0; i < vallist.size(); i++) {
            ElementValue eval = (ElementValue) vallist.get(i);
            buf.append("<enumeration value=\"" + eval.getValue() + "\">");
            buf.append("<annotation><documentation><![CDATA[" + eval.getDesc() + "]]></documentation></annotation></enumeration>");
        }

        buf.append("</restriction></simpleType>");

        buf.append("</element>");
    }


    /**
     * New schema menu
     *
     */
    public void newSchema() {
        // A new, unsaved schema gets one save prompt; whatever the answer, ischanged is cleared so
        // the second prompt is skipped.
        if (isnewdsg) {
            if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.schema"),
                    Tools.getResString("menu.file.savedoc"),
                    JOptionPane.YES_NO_OPTION)) {
                if (isdsdcontrol) {
                    saveDocSchema("");
                }
                else {
                    saveDocSchema(true);
                }
            }
            ischanged = false;
        }
        // A saved schema with edits is offered a normal save to its current path.
        if (ischanged) {
            if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.changes"),
                    Tools.getResString("msg.save.changes"),
                    JOptionPane.YES_NO_OPTION)) {
                if (isdsdcontrol) {
                    saveDocSchema(dsgDocPath);
                }
                else {
                    saveDocSchema(false);
                }
            }
        }

        isnewdsg = true;
        ischanged = false;
        // get file name
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Open new IDOC schema");
        fc.setCurrentDirectory(new File(DesignerSettings.getCurrentDir()));
        // The chooser shows directories and .xml files; the file's schema type is checked before
        // anything in the window changes.
        fc.setFileFilter(new FileFilter() {
            public boolean accept(File f) {
                return (f.getName().toLowerCase().endsWith(".xml") || f.isDirectory());
            }

            public String getDescription() {
                return Tools.getResString("file.ext.schema");
            }
        });

        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        // get selected file path
        String filename = fc.getSelectedFile().toString();
        // schema type 1 is an IDOC schema
        if(new DesignerLogParser(filename).getSchemaType() != 1){
            JOptionPane.showMessageDialog(this, Tools.getResString("msg.file.not.SAPIDOC"),
                    Tools.getResString("msg.schema.type.error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The chosen directory is remembered in the designer settings and saved for the next
        // chooser.
        DesignerSettings.setCurrentDir(fc.getSelectedFile().getParentFile().getPath());
        DesignerSettings.saveSettings();


        docParser = null;
        Runtime.getRuntime().gc();

        // A fresh parser is built from the chosen file and both dates set to now, so the loaded
        // content is handled as a new schema, with isnewdsg set above.
        docParser = new IDocXSchemaParser(filename);
        SchemaProp schemaprop = docParser.getSchemaProp();

        schemaprop.setLastModified(Tools.getCurTime());
        schemaprop.setCreationDate(Tools.getCurTime());

        // The window leaves its launcher's registry under its old key, the open-object map for a
        // saved path or the untitled list otherwise, and is added to the untitled list at the end.
        if (!isdsdcontrol) {
            if (dsgDocPath.length() > 0) {
                DJSchemaDesigner.openobjmap.remove(dsgDocPath);
            }
            else {
                DJSchemaDesigner.opennewvec.remove(this);
            }
        }
        else {
            if (dsgDocPath.length() > 0) {
                DsdLauncher.openobjmap.remove(dsgDocPath);
            }
            else {
                DsdLauncher.opennewvec.remove(this);
            }
        }

        // The tree is rebuilt for the new parser with the root as the command target; dellist is
        // cleared because its records refer to the old tree.
        docTree.reBuildTree(docParser);
        selectedNode = docTree.getRootNode();
        docTree.getTreeModel().reload();

        // update property panel, clear
        propGrid.clear();

        dellist.clear();
        isUndo = true;
        buildEditMenu(false);

        dsgDocPath = "";
        setTitle(Tools.getResString("frame.title.untitled.IDOC"));

        if (!isdsdcontrol) {
            DJSchemaDesigner.opennewvec.add(this);
        }
        else {
            DsdLauncher.opennewvec.add(this);
        }
    }

    /**
     * close the window
     *
     */
    public void closeWindow() {
        // Same two prompts as newSchema, but a false from saveDocSchema, from a cancelled dialog
        // or a failed write, returns at once and keeps the window open; answering No closes
        // without saving.
        if (isnewdsg) {
            if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.doc.schema"),
                    Tools.getResString("menu.file.savedoc"),
                    JOptionPane.YES_NO_OPTION)) {
                if (isdsdcontrol) {
                    if (!saveDocSchema(dsgDocPath))
                        return;
                }
                else {
                    if (!saveDocSchema(true))
                        return;
                }
            }
            ischanged = false;
        }

        if (ischanged) {
            if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.changes"),
                    Tools.getResString("msg.save.changes"),
                    JOptionPane.YES_NO_OPTION)) {
                if (isdsdcontrol) {
                    if (!saveDocSchema(dsgDocPath))
                        return;
                }
                else {
                    if (!saveDocSchema(false))
                        return;
                }
            }
        }


        // The window leaves its launcher's registry, keyed by path when it has one and from the
        // untitled list otherwise; under DsdControl the controller is also told the design closed.
        if (!isdsdcontrol) {
            if (dsgDocPath.length() > 0) {
                DJSchemaDesigner.openobjmap.remove(dsgDocPath);
            }
            else {
                DJSchemaDesigner.opennewvec.remove(this);
            }
        }
        else {
            if (dsgDocPath.length() > 0) {
                DsdLauncher.openobjmap.remove(dsgDocPath);
            }
            else {
                DsdLauncher.opennewvec.remove(this);
            }
            DsdControl.designClosed(this);
        }
        dispose();
    }
}
