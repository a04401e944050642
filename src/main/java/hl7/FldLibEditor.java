/*
 * Implements a modal dialog for editing a field library, a three-level hierarchy of Field, Comp
 * and SubComp objects held by a FieldParser. The left tree (HL7Tree) mirrors the parser's field
 * list; selecting a node fills the property grid from getNodeValues and installs drop-down editors
 * for the type and optionality rows. Grid edits go back through setNodeValue, and the tree popup
 * menu deletes, undoes, copies, pastes and inserts nodes. Each change is applied to both the
 * parser's model and the tree model, and selectedNode is the shared cursor that every action reads
 * and most of them move. Saving serializes the parser's field list into XML.
 */
package hl7;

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
import javax.swing.JComboBox;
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

public class FldLibEditor extends JDialog
{

    private HL7Tree docTree; //the Left Tree
    private String docPath;  //field library document path

    private DJGrid propGrid;
    private FieldParser docParser; //parser of the field library file


    private JTabbedPane tabbed;
    private JMenuBar menuBar;

    /**
     * Set by any edit, delete, undo or insert and cleared after saving; closeWindow asks to save
     * only while it is true.
     */
    private boolean ischanged = false;
    /**
     * DeleteNode records from the most recent delete action only, in deletion order; undoDelete
     * replays them backwards.
     */
    private Vector dellist;
    /**
     * Inverted flag: false means dellist holds a delete that can still be undone and enables the
     * Undo popup item. Deleting sets it false; undoing or any insertion sets it true.
     */
    private boolean isUndo = true;
    /**
     * Tree node whose user object the grid shows and the popup actions work on; the tree listener
     * updates it, and it is also reassigned directly after deletes, undos and inserts.
     */
    private DefaultMutableTreeNode selectedNode;
    /**
     * Clone taken by copyNode; its runtime type decides which paste item the popup enables, and
     * each paste inserts a further clone of it, so copynode itself never enters the tree.
     */
    private Object copynode;

    /**
     * Choices for a Field's optionality cell, installed on grid row 4.
     */
    final static String[] optNames =
    {
        "O", "R", "C", "X"};
    final static String[] optReorder =
    {
        "Yes", "No"};
    /**
     * Grid column headers, resolved from resources once when the class loads.
     */
    private final static String[] propNames =
    {
        Tools.getResString("col.title.name"),
        Tools.getResString("col.title.value")
    };
    /*
     * All available types
     */
    private final static String[] level1Type =
    {
        "ST", "TX", "FT", "NM", "SI",
        "ID", "IS", "DT", "TM", "TS", "TN"
    };
    /**
     * The three type tiers are combined into the type drop-down by node kind: the fewer levels a
     * node has beneath it, the more tiers are offered (see the tree selection listener).
     */
    private final static String[] level2Type =
    {
        "MO", "SN", "HD", "EI", "PT",
        "CE", "CNE", "CWE", "CF", "AD",
        "PN", "XAD", "XPN", "XTN", "CD",
        "MA", "NA", "FC", "QSC", "QIP",
        "RCD", "DLN", "JCC", "VH", "DR",
        "RI", "SCV", "CM"
    };
    private final static String[] level3Type =
    {
        "CQ", "VID", "RP", "PL", "CK",
        "CN", "CX", "XCN", "XON", "ED",
        "CP", "PPN", "TQ"
    };
    /**
     * Column indices into propGrid: names are shown read-only and only the value column is
     * editable.
     */
    final static int COL_PROP_NAME = 0;
    final static int COL_PROP_VALUE = 1;


    /**
     * Creates a new instance of FldLibEditor
     */
    public FldLibEditor(Frame frame, String title, String filename)
    {
        // Modal dialog. The parser must exist before the tree and grid, because both are built
        // from its data.
        super(frame, title, true);
        docParser = new FieldParser(filename);
        docPath = filename;
        dellist = new Vector();
        docTree = createTree();
        // The grid is created after the tree; the tree's selection listener uses propGrid, and the
        // grid's listeners use docTree.
        propGrid = createPropGrid();
        tabbed = new JTabbedPane();
        tabbed.addTab(Tools.getResString("col.title.properties"), propGrid);
        buildMenus();
        JSplitPane splitPane = new JSplitPane(
                JSplitPane.HORIZONTAL_SPLIT, true,
                docTree, tabbed);
        splitPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        splitPane.setDividerLocation(300);
        JToolBar toolBar = getToolBar();
        toolBar.setRollover(true);
        this.getContentPane().add(toolBar, BorderLayout.NORTH);
        this.getContentPane().add(splitPane, BorderLayout.CENTER);
        this.setBounds(36, 48, 750, 530);
    }

    /**
     * Build the menu bar
     */
    protected void buildMenus()
    {
        menuBar = new JMenuBar();
        menuBar.setOpaque(true);
        buildFileMenu();
        this.setJMenuBar(menuBar);
    }

    /**
     * Build the file menu
     */
    protected void buildFileMenu()
    {
        JMenu file = new JMenu(Tools.getResString("menu.file"));
        file.setMnemonic(KeyEvent.VK_F);
        JMenuItem newlib = new JMenuItem(Tools.getResString("menu.file.open.lib"));
        newlib.setMnemonic(KeyEvent.VK_O);
        JMenuItem save = new JMenuItem(Tools.getResString("menu.file.save.lib"));
        save.setMnemonic(KeyEvent.VK_S);
        JMenuItem saveas = new JMenuItem(Tools.getResString("menu.file.save.as.lib"));
        saveas.setMnemonic(KeyEvent.VK_A);
        JMenuItem exit = new JMenuItem(Tools.getResString("menu.file.exitwindow"));
        exit.setMnemonic(KeyEvent.VK_X);
        newlib.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                newLib();
            }
        });
        save.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                saveLib(false);
            }
        });
        saveas.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                saveLib(true);
            }
        });
        exit.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                closeWindow();
            }
        });
        file.add(newlib);
        file.add(save);
        file.add(saveas);
        file.addSeparator();
        file.add(exit);
        menuBar.add(file);
    }

    /**
     * Create the document tree
     */
    private HL7Tree createTree()
    {
        // The tree is built from the parser's top-level field list; the root node has no Field,
        // Comp or SubComp user object.
        HL7Tree tree = new HL7Tree(docParser.getFldList());
        selectedNode = tree.getRootNode();
        // Selecting row 0 before the listener is attached keeps valueChanged from running while
        // propGrid is still null.
        tree.getTree().setSelectionRow(0); //Set initial selection
        tree.getTree().expandRow(0);
        tree.getTree().addTreeSelectionListener(new TreeSelectionListener()
        {

            public void valueChanged(TreeSelectionEvent e)
            {
                // Single-node and multi-node selections both report their lead path here, so with
                // a multiple selection the grid shows the last path's node.
                selectedNode =
                        (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
                Object userObj = selectedNode.getUserObject();
                propGrid.clear();
                //stop any cell edit in progress
                propGrid.getTable().removeEditor();
                //remove all Editor in case node is different
                propGrid.removeAllEditors();
                // The grid rows depend on the node kind, so editors are installed per row after
                // updateTable fills the values.
                if (userObj instanceof Field)
                {
                    Field fld = (Field) userObj;
                    propGrid.updateTable(docParser.getNodeValues(userObj));
                    //Add editor to cell
                    JComboBox cb = new JComboBox(optNames);
                    DefaultCellEditor ed = new DefaultCellEditor(cb);
                    propGrid.addEditorForRow(4, COL_PROP_VALUE, ed);
                    // The type list always starts with the level-3 types. For example, a Field
                    // with two components and hasGrandChild() false also gets the 28 level-2
                    // types; a Field with no components gets all three tiers; one whose
                    // hasGrandChild() is true gets only level-3.
                    cb = new JComboBox(level3Type);
                    if (fld.getCompList().size() > 0)
                    {
                        if (!fld.hasGrandChild())
                        {
                            for (int i = 0; i < level2Type.length; i++)
                            {
                                cb.addItem(level2Type[i]);
                            }
                        }
                    }
                    if (fld.getCompList().size() == 0)
                    {
                        for (int i = 0; i < level2Type.length; i++)
                        {
                            cb.addItem(level2Type[i]);
                        }
                        for (int i = 0; i < level1Type.length; i++)
                        {
                            cb.addItem(level1Type[i]);
                        }
                    }
                    ed = new DefaultCellEditor(cb);
                    propGrid.addEditorForRow(2, COL_PROP_VALUE, ed);
                }
                else if (userObj instanceof Comp)
                {
                    Comp comp = (Comp) userObj;
                    propGrid.updateTable(docParser.getNodeValues(userObj));
                    // A component offers level-2 types always, and level-1 types only while it has
                    // no subcomponents.
                    JComboBox cb = new JComboBox(level2Type);
                    if (comp.getSubCompList().size() == 0)
                    {
                        for (int i = 0; i < level1Type.length; i++)
                        {
                            cb.addItem(level1Type[i]);
                        }
                    }
                    DefaultCellEditor ed = new DefaultCellEditor(cb);
                    propGrid.addEditorForRow(0, COL_PROP_VALUE, ed);
                }
                else if (userObj instanceof SubComp)
                {
                    propGrid.updateTable(docParser.getNodeValues(userObj));
                    // Subcomponents sit at the bottom of the hierarchy, so only level-1 types are
                    // offered.
                    JComboBox cb = new JComboBox(level1Type);
                    DefaultCellEditor ed = new DefaultCellEditor(cb);
                    propGrid.addEditorForRow(0, COL_PROP_VALUE, ed);
                }
                else
                {
                    // Any other user object (the root) shows the library-level values the parser
                    // returns for "HL7".
                    propGrid.updateTable(docParser.getNodeValues("HL7"));
                }
            }
        });
        tree.getTree().addMouseListener(new MouseAdapter()
        {

            public void mousePressed(MouseEvent e)
            {
                //right mouse button
                if ((e.getModifiers() & InputEvent.META_MASK) != 0)
                {
                    // On a mouse event the legacy modifiers set META_MASK for the right button, so
                    // only right-clicks open the menu.
                    showPopupMenu(e);
                }
            }
        });
        return tree;
    }

    /*
     * Create the property/value grid
     */
    private DJGrid createPropGrid()
    {
        // The grid starts with the root's values, matching the initial selection of row 0 in the
        // tree.
        DJGrid table = new DJGrid(propNames, docParser.getNodeValues("HL7"));
        table.getTable().setShowGrid(true);
        table.getTable().setSelectionBackground(Color.green);
        table.getTable().setSelectionForeground(Color.red);
        // Only the value column is made editable.
        table.setEditColFrom(COL_PROP_VALUE, true); //Set can be edited column

        TableColumn column = table.getTable().getColumnModel().getColumn(COL_PROP_NAME);
        column.setPreferredWidth(105);
        column = table.getTable().getColumnModel().getColumn(COL_PROP_VALUE);
        column.setPreferredWidth(315);
        TableModel model = table.getTable().getModel();
        model.addTableModelListener(new TableModelListener()
        {

            public void tableChanged(TableModelEvent e)
            {
                // Insert and delete events come from clear and updateTable while the grid is
                // refilled; only an edited cell should be written back.
                if (e.getType() != TableModelEvent.UPDATE)
                {
                    return;
                }
                // The edited row is taken from the table selection; the row index tells
                // setNodeValue which property of the selected node to change.
                int row = table.getSelectedRow();
                table.getSelectedColumn();
                //update node's value
                docParser.setNodeValue(selectedNode.getUserObject(), row,
                        table.getCellValueAt(row, COL_PROP_VALUE).toString());
                //update the tree content when modify name property
                if (row == 0)
                {
                    // Row 0 is reloaded into the tree, since the node's displayed text may change
                    // with it.
                    docTree.getTreeModel().reload(selectedNode);
                }
                ischanged = true; //set modified flag
            }
        });
        //refresh the tree while the name is being typed
        table.getTable().addKeyListener(new KeyAdapter()
        {
            // Attached to the active cell editor's component so row-0 keystrokes typed inside the
            // editor also refresh the tree node.
            private final KeyAdapter editorKeyListener = new KeyAdapter()
            {

                public void keyReleased(KeyEvent e)
                {
                    if (e.isActionKey())
                    {
                        return;
                    }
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
                {
                    return;
                }
                int r = table.getSelectedRow();
                int c = table.getSelectedColumn();
                // The editor for the selected cell is cast to DefaultCellEditor to reach its
                // component; the combo editors installed per row are of this type as well.
                DefaultCellEditor ce = (DefaultCellEditor) table.getTable().getCellEditor(r, c);
                Component co = ce.getComponent();
                // Removing before adding keeps the listener registered at most once, however many
                // keys are released on the table.
                co.removeKeyListener(editorKeyListener);
                co.addKeyListener(editorKeyListener);
                if (table.getTable().isCellEditable(r, c) && (co instanceof JTextField))
                {
                    if (r == 0)
                    {
                        docTree.getTreeModel().reload(selectedNode);
                    }
                }
            }
        });
        return table;
    }

    /**
     * get the Main Tool bar
     */
    private JToolBar getToolBar()
    {
        // Returns an empty, non-floating toolbar that only occupies the NORTH slot.
        JToolBar toolBar = new JToolBar();
        JButton button = null;
        toolBar.setFloatable(false);
        return toolBar;
    }

    private void showPopupMenu(MouseEvent e)
    {
        JPopupMenu popup = new JPopupMenu();
        JMenuItem delete = new JMenuItem(Tools.getResString("menu.edit.del"));
        delete.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                deleteNode();
            }
        });
        JMenuItem undo = new JMenuItem(Tools.getResString("menu.edit.undo"));
        undo.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                undoDelete();
            }
        });
        JMenuItem copy = new JMenuItem(Tools.getResString("menu.edit.copy"));
        copy.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                copyNode();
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
                Field fld = (Field) copynode;
                insertField(fld.clone());
            }
        });
        JMenuItem insertcomp = new JMenuItem(Tools.getResString("menu.edit.insert.component"));
        insertcomp.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                insertComp(new Comp());
            }
        });
        JMenuItem pastecomp = new JMenuItem(Tools.getResString("menu.edit.paste.component"));
        pastecomp.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                Comp comp = (Comp) copynode;
                insertComp(comp.clone());
            }
        });
        JMenuItem insertsubcomp = new JMenuItem(Tools.getResString("menu.edit.insert.subcomponent"));
        insertsubcomp.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                insertSubComp(new SubComp());
            }
        });
        JMenuItem pastesubcomp = new JMenuItem(Tools.getResString("menu.edit.paste.subcomponent"));
        pastesubcomp.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                SubComp subcomp = (SubComp) copynode;
                insertSubComp(subcomp.clone());
            }
        });
        DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode) selectedNode.getParent();
        Object parentobj = null;
        if (parentnode != null)
        {
            parentobj = parentnode.getUserObject();
        }
        Object node = selectedNode.getUserObject();
        //all control should disabled default;
        undo.setEnabled(false);
        pastefield.setEnabled(false);
        pastecomp.setEnabled(false);
        pastesubcomp.setEnabled(false);
        //enabled control depend on user env
        if (!isUndo)
        {
            // Undo is offered only while a delete is pending (isUndo false).
            undo.setEnabled(true);
        }
        // Only the paste item matching the kind of copied object is enabled; with nothing copied
        // all three stay disabled.
        if (copynode instanceof Field)
        {
            pastefield.setEnabled(true);
        }
        else if (copynode instanceof Comp)
        {
            pastecomp.setEnabled(true);
        }
        else if (copynode instanceof SubComp)
        {
            pastesubcomp.setEnabled(true);
        }
        // Items are chosen by the selected node's kind: Field nodes get field and component items,
        // Comp nodes component and subcomponent items, SubComp nodes only subcomponent items. The
        // root node gets an empty menu.
        if (node instanceof Field)
        {
            popup.add(delete);
            popup.add(undo);
            popup.add(copy);
            popup.addSeparator();
            Field fld = (Field) node;
            popup.add(pastefield);
            if (!isLevel1type(fld.getDataType()))    //No Paste Comp on lelvel1 type
            {
                popup.add(pastecomp);
            }
            popup.addSeparator();
            popup.add(insertfield);
            if (!isLevel1type(fld.getDataType()))    //No insert comp on lelvel1 type
            {
                popup.add(insertcomp);
            }
        }
        else if (node instanceof Comp)
        {
            Comp comp = (Comp) node;
            popup.add(delete);
            popup.add(undo);
            popup.add(copy);
            popup.addSeparator();
            popup.add(pastecomp);
            if (!isLevel1type(comp.getDataType()))    //No paste subcomp on level1 type
            {
                popup.add(pastesubcomp);
            }
            popup.addSeparator();
            popup.add(insertcomp);
            if (!isLevel1type(comp.getDataType()))    //No insert subcomp on level1 type
            {
                popup.add(insertsubcomp);
            }
        }
        else if (node instanceof SubComp)
        {
            popup.add(delete);
            popup.add(undo);
            popup.add(copy);
            popup.addSeparator();
            popup.add(pastesubcomp);
            popup.addSeparator();
            popup.add(insertsubcomp);
        }
        // The menu opens at the click point within the tree component.
        popup.show(e.getComponent(), e.getX(), e.getY());
    }

    private void deleteNode()
    {
        // Nothing is removed unless the user confirms.
        if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this,
                Tools.getResString("msg.ask.del.nodes"),
                Tools.getResString("msg.del.nodes"),
                JOptionPane.YES_NO_OPTION))
        {
            return;
        }
        // Clearing here limits undo to this delete action alone.
        dellist.clear();
        TreePath[] paths = docTree.getTree().getSelectionPaths();
        // Without a selection there is nothing to delete, and the flags stay untouched.
        if (paths == null)
            return;
        int count = paths.length;
        // Steps back from the end to the last selected path that is not under another selected
        // path. For paths [F1, F2, F2/C1], index 2 lies under F2, so last becomes 1. It stops at 0
        // even if path 0 is itself covered.
        int last = count - 1;
        while (last > 0 && isDescendant(paths, last))
            last--;
        //delete all but the last selected node
        for (int i = 0; i < count; i++)
        {
            DefaultMutableTreeNode treenode =
                    (DefaultMutableTreeNode) paths[i].getLastPathComponent();
            // A path under another selected path is skipped, because removing its ancestor already
            // removes it from both models.
            if (i == last || isDescendant(paths, i)) //Ignore child node
            {
                continue;
            }
            deleteOneNode(treenode);
        }
        // The last selected path is handled apart from the rest because only deleteLastNode moves
        // the selection and refreshes the grid. It is the last selected path that is not a
        // descendant of another.
        DefaultMutableTreeNode lastnode =
                (DefaultMutableTreeNode) paths[last].getLastPathComponent();
        if (!isDescendant(paths, last))  //Ignore the last selected if it is a child
        {
            deleteLastNode(lastnode);
        }
        // count is at least 1 at this point, so a confirmed delete always enables Undo.
        if (count > 0)
        {
            isUndo = false;
        }
        ischanged = true; //Set doc  modify
    }

    /**
     * Removes one node from the parser and the tree without touching the selection, and records a
     * clone, the parent tree node and the original position in dellist.
     */
    private void deleteOneNode(DefaultMutableTreeNode treenode)
    {
        Object delnode = null;
        DefaultMutableTreeNode delparentNode = null;
        int delpos = 0;
        Object node = treenode.getUserObject();
        if (node instanceof Field)
        {
            // A clone is stored so undo can reinsert the object's data after the original has been
            // removed from both models.
            delnode = ((Field) node).clone();
        }
        else if (node instanceof Comp)
        {
            delnode = ((Comp) node).clone();
        }
        else if (node instanceof SubComp)
        {
            delnode = ((SubComp) node).clone();
        }
        delparentNode = (DefaultMutableTreeNode) treenode.getParent();
        Object parentobj = delparentNode.getUserObject();
        // A String user object marks the root, so a top-level field's position is its index in the
        // parser's field list; deeper nodes ask their parent object.
        if (parentobj instanceof String)
        {
            delpos = docParser.getFldList().indexOf(node);
        }
        else if (parentobj instanceof Field)
        {
            delpos = ((Field) parentobj).getSiblingPos(node);
        }
        else if (parentobj instanceof Comp)
        {
            delpos = ((Comp) parentobj).getSiblingPos(node);
        }
        // The position was read before this removal; the parser model is updated first, then the
        // tree model.
        docParser.removeNode(parentobj, node);
        docTree.getTreeModel().removeNodeFromParent(treenode);
        DeleteNode delete = new DeleteNode();
        delete.setDelNode(delnode);
        delete.setDelPos(delpos);
        delete.SetParentNode(delparentNode);
        dellist.add(delete);
    }

    /**
     * Same removal and record as deleteOneNode, but it also moves the selection to a neighbour and
     * refreshes the grid for it.
     */
    private void deleteLastNode(DefaultMutableTreeNode treenode)
    {
        Object delnode = null;
        DefaultMutableTreeNode delparentNode = null;
        int delpos = 0;
        Object node = treenode.getUserObject();
        if (node instanceof Field)
        {
            delnode = ((Field) node).clone();
        }
        else if (node instanceof Comp)
        {
            delnode = ((Comp) node).clone();
        }
        else if (node instanceof SubComp)
        {
            delnode = ((SubComp) node).clone();
        }
        delparentNode = (DefaultMutableTreeNode) treenode.getParent();
        Object parentobj = delparentNode.getUserObject();
        if (parentobj instanceof String)
        {
            delpos = docParser.getFldList().indexOf(node);
        }
        else if (parentobj instanceof Field)
        {
            delpos = ((Field) parentobj).getSiblingPos(node);
        }
        else if (parentobj instanceof Comp)
        {
            delpos = ((Comp) parentobj).getSiblingPos(node);
        }
        // The new selection is the previous sibling or, for a first child, the node before it in
        // preorder, which is its parent. It is captured before removal, while the node is still
        // linked.
        DefaultMutableTreeNode prenode = treenode.getPreviousSibling();
        if (prenode == null)
        {
            prenode = (DefaultMutableTreeNode) treenode.getPreviousNode();
        }
        docParser.removeNode(parentobj, node);
        docTree.getTreeModel().removeNodeFromParent(treenode);
        // selectedNode is set directly because the deleted node can no longer be selected.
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
     * Copies only from a single selection; the clone replaces any earlier copy.
     */
    private void copyNode()
    {
        //Do not support multi select
        if (docTree.getTree().getSelectionCount() > 1)
        {
            JOptionPane.showMessageDialog(this,
                    Tools.getResString("msg.copy.not.support.multisel"),
                    Tools.getResString("msg.multi.sel"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The root has no Field, Comp or SubComp, so copying it leaves copynode unchanged.
        Object node = selectedNode.getUserObject();
        if (node instanceof Field)
        {
            Field fld = (Field) node;
            copynode = fld.clone();
        }
        else if (node instanceof Comp)
        {
            Comp comp = (Comp) node;
            copynode = comp.clone();
        }
        else if (node instanceof SubComp)
        {
            SubComp subcomp = (SubComp) node;
            copynode = subcomp.clone();
        }
    }

    private void undoDelete()
    {
        // Entries are replayed newest first, so each node returns to a parent whose children match
        // their state at its removal and its recorded position is still correct. For dellist [A,
        // B], B is restored before A.
        int count = dellist.size();
        DeleteNode delnode = null;
        //restore in reverse order of deletion
        for (int i = count - 1; i > 0; i--)
        {
            delnode = (DeleteNode) dellist.get(i);
            undoOneNode(delnode.getDelNode(), delnode.getParentNode(), delnode.getDelPos());
        }
        // Entry 0, the first one deleted, is restored last through undoLastNode so that it ends up
        // selected in the tree and in the grid.
        if (count > 0)
        {
            delnode = (DeleteNode) dellist.get(0);
            undoLastNode(delnode.getDelNode(), delnode.getParentNode(), delnode.getDelPos());
        }
        isUndo = true; //can only undo lastest time
        ischanged = true; //set modfiflag
    }

    /**
     * Reinserts a deleted object into the parser and the tree at its recorded position, then
     * selects it and shows its values.
     */
    private void undoLastNode(Object node, DefaultMutableTreeNode ptreenode, int pos)
    {
        DefaultMutableTreeNode child = null;
        if (node instanceof Field)
        {
            child = docTree.createFieldNode((Field) node);
        }
        else if (node instanceof Comp)
        {
            child = docTree.createCompNode((Comp) node);
        }
        else if (node instanceof SubComp)
        {
            child = new DefaultMutableTreeNode(node);
        }
        // Field and Comp clones get their tree nodes from docTree's builders; a SubComp gets a
        // bare node with no children.
        selectedNode = child;
        Object parentobj = ptreenode.getUserObject();
        // The parser and the tree receive the same position, which keeps the two models aligned.
        docParser.addNode(parentobj, node, pos);
        docTree.getTreeModel().insertNodeInto(child, ptreenode, pos);
        docTree.getTree().setSelectionPath(new TreePath(child.getPath()));
        propGrid.clear();
        propGrid.updateTable(docParser.getNodeValues(node));
    }

    /**
     * Same reinsertion as undoLastNode, without changing the selection or the grid.
     */
    private void undoOneNode(Object node, DefaultMutableTreeNode ptreenode, int pos)
    {
        DefaultMutableTreeNode child = null;
        if (node instanceof Field)
        {
            child = docTree.createFieldNode((Field) node);
        }
        else if (node instanceof Comp)
        {
            child = docTree.createCompNode((Comp) node);
        }
        else if (node instanceof SubComp)
        {
            child = new DefaultMutableTreeNode(node);
        }
        Object parentobj = ptreenode.getUserObject();
        docParser.addNode(parentobj, node, pos);
        docTree.getTreeModel().insertNodeInto(child, ptreenode, pos);
    }

    /*
     * Insert new field
     */
    private void insertField(Object node)
    {
        // Reached from the popup only when a Field is selected, so the new field goes into the
        // tree right after it, under the same parent.
        DefaultMutableTreeNode parentnode =
                (DefaultMutableTreeNode) selectedNode.getParent();
        Object parentobj = null;
        if (parentnode != null)
        {
            parentobj = parentnode.getUserObject();
        }
        Object curobj = selectedNode.getUserObject();
        // The tree node is built from the Field before it is placed in either model.
        DefaultMutableTreeNode child = docTree.createFieldNode((Field) node);
        if (curobj instanceof Field)
        {
            //get childnode's pos of the parent node
            int index = parentnode.getIndex(selectedNode);
            docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
            docParser.addNode(parentobj, curobj, node);
        }
        docTree.getTreeModel().reload(child);
        docTree.getTree().setSelectionPath(new TreePath(child.getPath()));
        selectedNode = child;
        propGrid.clear();
        propGrid.updateTable(docParser.getNodeValues(node));
        // Insertions shift sibling positions, so any pending undo is dropped instead of being
        // replayed at stale indices.
        isUndo = true; //can't undo insertion
        ischanged = true; //set modfiflag
    }

    /*
     * Insert new component
     */
    private void insertComp(Object node)
    {
        // On a Field the new component becomes its first child; on a Comp it is placed right after
        // it under the same parent.
        DefaultMutableTreeNode parentnode =
                (DefaultMutableTreeNode) selectedNode.getParent();
        Object parentobj = null;
        if (parentnode != null)
        {
            parentobj = parentnode.getUserObject();
        }
        Object curobj = selectedNode.getUserObject();
        DefaultMutableTreeNode child = docTree.createCompNode((Comp) node);
        if (curobj instanceof Field)
        {
            //insert sub node
            docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
            // The tree inserts at index 0, and the parser gets null where the sibling branch
            // passes the selected object.
            docParser.addNode(curobj, null, node);
        }
        else if (curobj instanceof Comp)
        {
            // The parent's index of the selected node plus one puts the new component directly
            // after it.
            int index = parentnode.getIndex(selectedNode);
            docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
            docParser.addNode(parentobj, curobj, node);
        }
        docTree.getTreeModel().reload(child);
        docTree.getTree().setSelectionPath(new TreePath(child.getPath()));
        selectedNode = child;
        propGrid.clear();
        propGrid.updateTable(docParser.getNodeValues(node));
        // As with field insertion, the pending delete can no longer be undone.
        isUndo = true;
        ischanged = true;
    }

    /*
     * insert new subcomp
     */
    private void insertSubComp(Object node)
    {
        // On a Comp the new subcomponent becomes its first child; on a SubComp it follows it under
        // the same parent.
        DefaultMutableTreeNode parentnode =
                (DefaultMutableTreeNode) selectedNode.getParent();
        Object parentobj = null;
        if (parentnode != null)
        {
            parentobj = parentnode.getUserObject();
        }
        Object curobj = selectedNode.getUserObject();
        // Subcomponents are leaves, so a bare tree node is enough.
        DefaultMutableTreeNode child = new DefaultMutableTreeNode(node);
        if (curobj instanceof Comp)
        {
            docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
            docParser.addNode(curobj, null, node);
        }
        else if (curobj instanceof SubComp)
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
     * True when another selected path is an ancestor of paths[pos]. TreePath.isDescendant also
     * returns true for equal paths, so the entry's own index is skipped.
     */
    private boolean isDescendant(TreePath[] paths, int pos)
    {
        TreePath aTreePath = paths[pos];
        int count = paths.length;
        for (int i = 0; i < count; i++)
        {
            if (i != pos) //ignore self
            {
                TreePath treepath = paths[i];
                if (treepath.isDescendant(aTreePath))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Linear match against the level-1 list; a null or unknown type gives false, so component
     * items stay available.
     */
    private boolean isLevel1type(String type)
    {
        for (int i = 0; i < level1Type.length; i++)
        {
            if (level1Type[i].equals(type))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Offers to save the current library, then opens a chosen .dfl.xml file and rebuilds the
     * parser, tree, grid and title from it.
     */
    private void newLib()
    {
        // The save prompt appears whatever the modified flag is, and it saves to the current
        // docPath.
        if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(null,
                Tools.getResString("msg.ask.save.lib"),
                Tools.getResString("msg.save.lib"),
                JOptionPane.YES_NO_OPTION))
        {
            saveLib(false);
        }
        ischanged = false;
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(Tools.getResString("dlg.title.open.new.fld.lib"));
        // The chooser starts in the designer's current directory; the filter shows directories and
        // names ending in .dfl.xml in any case.
        fc.setCurrentDirectory(new File(DesignerSettings.getCurrentDir()));
        //open dfl file only
        fc.setFileFilter(new FileFilter()
        {

            public boolean accept(File f)
            {
                return f.getName().toLowerCase().endsWith(".dfl.xml") || f.isDirectory();
            }

            public String getDescription()
            {
                return Tools.getResString("file.ext.libfile.dfl");
            }
        });
        // Cancelling keeps the current document loaded.
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
        {
            return;
        }
        docPath = fc.getSelectedFile().toString();
        // The old parser is dropped before the new one is built, so only one parsed library is
        // referenced at a time.
        docParser = null;
        Runtime.getRuntime().gc();
        docParser = new FieldParser(docPath);
        // The existing tree component is rebuilt in place rather than replaced, so the split pane
        // and listeners stay attached.
        docTree.reBuildTree(docParser.getFldList());
        selectedNode = docTree.getRootNode();
        docTree.getTreeModel().reload();
        propGrid.clear();
        propGrid.updateTable(docParser.getNodeValues("HL7"));
        Object arguments[] =
        {
            docPath
        };
        // The resource pattern receives the file path as argument {0}.
        String result = MessageFormat.format(Tools.getResString("dlg.title.edit.fldlib"), arguments);
        setTitle(result);
    }

    /**
     * Writes the library to docPath, or with as set first asks for a new path; it updates the
     * title and clears the modified flag.
     */
    private void saveLib(boolean as)
    {
        if (as)
        {
            JFileChooser fc = new JFileChooser();
            fc.setDialogTitle(Tools.getResString("dlg.title.save.fld.lib"));
            fc.setCurrentDirectory(new File(DesignerSettings.getCurrentDir()));
            fc.setFileFilter(new FileFilter()
            {

                public boolean accept(File f)
                {
                    return f.getName().toLowerCase().endsWith(".dfl.xml") || f.isDirectory();
                }

                public String getDescription()
                {
                    return Tools.getResString("file.ext.libfile.dfl");
                }
            });
            if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            {
                return;
            }
            docPath = fc.getSelectedFile().toString();
        }
        // The suffix is added only on save-as. For example, a chosen name "lab" becomes
        // "lab.dfl.xml".
        if (!docPath.endsWith(".dfl.xml") && (as))
        {
            docPath += ".dfl.xml";
        }
        // The title and the modified flag are updated after generateLib returns.
        generateLib(docPath);
        Object arguments[] =
        {
            docPath
        };
        String result = MessageFormat.format(Tools.getResString("dlg.title.edit.fldlib"), arguments);
        setTitle(result);
        ischanged = false;
    }

    /**
     * Builds the whole document in memory: a MasterFields root marked Standard="HL7", holding one
     * Field element per entry in parser order.
     */
    private void generateLib(String filename)
    {
        StringBuffer xmlbuf = new StringBuffer();
        xmlbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xmlbuf.append("<MasterFields Standard=\"HL7\">");
        Vector flist = docParser.getFldList();
        for (int i = 0; i < flist.size(); i++)
        {
            Field fld = (Field) flist.get(i);
            populateField(fld, xmlbuf);
        }
        xmlbuf.append("</MasterFields>");
        // The complete buffer is written once, in UTF-8, to the given path.
        Tools.writeUTF_8File(filename, xmlbuf, true);
    }

    /**
     * Emits a field's scalar properties followed by its components in list order, nested inside
     * the Field element.
     */
    private void populateField(Field fld, StringBuffer xmlbuf)
    {
        xmlbuf.append("<Field>");
        xmlbuf.append("<ID>" + fld.getID() + "</ID>");
        // Names are wrapped in CDATA; the other values are appended as they are.
        xmlbuf.append("<Name><![CDATA[" + fld.getName() + "]]></Name>");
        xmlbuf.append("<Position>" + fld.getPosition() + "</Position>");
        xmlbuf.append("<Optionality>" + fld.getOptionality() + "</Optionality>");
        xmlbuf.append("<DataType>" + fld.getDataType() + "</DataType>");
        xmlbuf.append("<MaxLength>" + fld.getMaxLength() + "</MaxLength>");
        xmlbuf.append("<Repeat>" + fld.getRepetition() + "</Repeat>");
        Vector clist = fld.getCompList();
        for (int i = 0; i < clist.size(); i++)
        {
            Comp comp = (Comp) clist.get(i);
            populateComp(comp, xmlbuf);
        }
        xmlbuf.append("</Field>");
    }

    /**
     * Components carry their type, sequence and name, followed by their nested subcomponents.
     */
    private void populateComp(Comp comp, StringBuffer xmlbuf)
    {
        xmlbuf.append("<Component>");
        xmlbuf.append("<DataType>" + comp.getDataType() + "</DataType>");
        xmlbuf.append("<Sequence>" + comp.getSeq() + "</Sequence>");
        xmlbuf.append("<Name><![CDATA[" + comp.getName() + "]]></Name>");
        Vector sclist = comp.getSubCompList();
        for (int i = 0; i < sclist.size(); i++)
        {
            SubComp subcomp = (SubComp) sclist.get(i);
            populateSubComp(subcomp, xmlbuf);
        }
        xmlbuf.append("</Component>");
    }

    /**
     * Subcomponents are the innermost element and have no children.
     */
    private void populateSubComp(SubComp subcomp, StringBuffer xmlbuf)
    {
        xmlbuf.append("<SubComponent>");
        xmlbuf.append("<DataType>" + subcomp.getDataType() + "</DataType>");
        xmlbuf.append("<Sequence>" + subcomp.getSeq() + "</Sequence>");
        xmlbuf.append("<Name><![CDATA[" + subcomp.getName() + "]]></Name>");
        xmlbuf.append("</SubComponent>");
    }

    private void closeWindow()
    {
        // The dialog is only hidden here. Unsaved changes are offered for saving before closing.
        if (ischanged && JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this,
                Tools.getResString("msg.ask.save.lib"),
                Tools.getResString("msg.save.lib"),
                JOptionPane.YES_NO_OPTION))
        {
            // The save goes to the current docPath with no file chooser.
            saveLib(false);
        }
        this.setVisible(false);
    }
}
