/*
 * Edits an HL7 segment library in a modal dialog: a tree on the left shows segments, fields,
 * components and subcomponents, and a two-column name/value grid on the right shows the properties
 * of the selected tree node. SegParser loads the file and holds the model objects, and every edit,
 * insert and delete updates both the parser and the tree model so the two stay in step. The shared
 * selectedNode field links the tree selection, the grid edits and the popup actions. Deletes store
 * clones with their parent and position in dellist so the last delete can be undone. Saving walks
 * the parser's segment list and writes nested XML.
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

/**
 * Dialog for editing an HL7 segment library.
 */

public class SegLibEditor extends JDialog{

    /**
     * Tree view built from the parser's segment list; its tree model is changed directly on every
     * insert, delete and undo, next to the matching parser call.
     */
    private HL7Tree docTree;
    /**
     * Path of the library file, used for saving and for the dialog title; "Open" and "Save as"
     * replace it.
     */
    private String docPath;
    /**
     * Property grid for the selected node; column 1 holds editable values and row 0 holds the name
     * shown in the tree.
     */
    private DJGrid propGrid;
    /**
     * Holds the model objects for the open library and turns them into grid rows; it is replaced
     * whenever another library is opened.
     */
    private SegParser docParser;
    private JTabbedPane tabbed;

    private JMenuBar menuBar;

    /**
     * Set by every edit, insert, delete and undo and cleared on save and open; when closing, the
     * user is asked to save only if it is set.
     */
    private boolean ischanged = false;
    /**
     * DeleteNode records from the most recent delete only, because deleteNode clears the list
     * before it removes anything.
     */
    private Vector dellist;
    /**
     * True when there is nothing to undo; a delete sets it to false, and undo or any insert sets
     * it back to true, which disables the undo item in the popup.
     */
    private boolean isUndo = true;
    /**
     * Tracks the tree selection: the selection listener updates it, and the insert, delete and
     * undo code sets it after moving the selection in code.
     */
    private DefaultMutableTreeNode selectedNode;
    /**
     * Clone of the last copied node; its runtime type decides which paste item is enabled, and
     * each paste clones it again so it can be pasted more than once.
     */
    private Object copynode;

    /**
     * Choices for the optionality cell (row 4) of a field.
     */
    final static String[]optNames = {"O","R","C","X"};
    final static String[]optReorder = {"Yes","No"};
    /**
     * Column headers of the property grid.
     */
    private final static String[] propNames = {Tools.getResString("col.title.name"),
                                     Tools.getResString("col.title.value")};

    /**
     * Data type codes offered at every level and the only codes offered for subcomponents; fields
     * and components of these types get no insert or paste child items in the popup.
     */
    private final static String[] level1Type = {"ST","TX","FT","NM","SI","ID",
            "IS","DT","TM","TS","TN"};
    /**
     * Data type codes offered for components, and for fields that have components but no
     * subcomponents below them.
     */
    private final static String[] level2Type = {"MO","SN","HD","EI","PT","CE",
            "CNE","CWE","CF","AD","PN","XAD","XPN","XTN","CD","MA","NA","FC","QSC","QIP",
            "RCD","DLN","JCC","VH","DR","RI","SCV","CM"};

    /**
     * Data type codes offered only for fields; every field gets them whatever its children are.
     */
    private final static String[] level3Type = {"CQ","VID","RP","PL","CK","CN","CX",
            "XCN","XON","ED","CP","PPN","TQ"};

    /**
     * Column indexes in the property grid: 0 for the property name and 1 for its value.
     */
    static final int COL_PROP_NAME = 0;
	static final int COL_PROP_VALUE = 1;


    /**
     * Builds the dialog with its parent frame and modal set to true, and loads the library from
     * filename at once.
     */
    public SegLibEditor(Frame frame, String title, String filename) {
        super(frame, title, true);

        docParser = new SegParser(filename);
        docPath = filename;
        dellist = new Vector();

        // The tree is built before the grid; this works because createTree selects row 0 before it
        // adds its selection listener, so the listener, which uses propGrid, does not run yet.
        docTree = createTree();
        propGrid = createPropGrid();
        tabbed = new JTabbedPane();
        tabbed.addTab(Tools.getResString("col.title.properties"), propGrid);


        buildMenus();

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                true,
                docTree,
                tabbed);
        splitPane.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        // Gives the tree 300 pixels of the 750-pixel-wide dialog set below.
        splitPane.setDividerLocation(300);

        JToolBar toolBar = getToolBar();
        toolBar.setRollover(true);
        getContentPane().add(toolBar, BorderLayout.NORTH);
        getContentPane().add(splitPane, BorderLayout.CENTER);

        setBounds(36,48,750,530);

    }

    /**
     * The menu bar has only the File menu; it is kept in a field so buildFileMenu can add to it.
     */
    protected void buildMenus(){

        menuBar  = new JMenuBar();
        menuBar.setOpaque(true);

        buildFileMenu();
        setJMenuBar(menuBar);
    }

    protected void buildFileMenu(){

        // Open, Save, Save As and Exit call newLib, saveLib(false), saveLib(true) and closeWindow;
        // saveLib(false) writes to the current docPath without a chooser.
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

        newlib.addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent e){
               newLib();
           }
        });

        save.addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent e){
               saveLib(false);
           }
        });

        saveas.addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent e){
               saveLib(true);
           }
        });

        exit.addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent e){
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


    //make the tree of segment library
    private HL7Tree createTree(){

        // The tree is created from the parser's segment Vector, and the root node starts as the
        // selected node.
        HL7Tree tree = new HL7Tree(docParser.getSegList());

        //select the first node
        selectedNode = tree.getRootNode();
        tree.getTree().setSelectionRow(0);
        tree.getTree().expandRow(0);

        //add the event listener to the tree
        tree.getTree().addTreeSelectionListener(new TreeSelectionListener(){
            // Rebuilds the grid for the new selection: it clears the rows and any per-row editors,
            // loads the parser's name/value rows for the node, and then adds combo-box editors for
            // the data type and optionality rows.
            public void valueChanged(TreeSelectionEvent e){

                selectedNode = (DefaultMutableTreeNode)
                    e.getPath().getLastPathComponent();
                Object nodeObject = selectedNode.getUserObject();
                DefaultCellEditor ed = null;

                // The open editor is ended and per-row editors are removed first, so an editor set
                // up for the old node type does not stay on a row of the new one.
                propGrid.clear();
                //remove the component editors that have been attached
                propGrid.getTable().removeEditor();
                propGrid.removeAllEditors();

                if(nodeObject instanceof Field){
                    Field fld = (Field)nodeObject;
                    propGrid.updateTable(docParser.getNodeValues(nodeObject));

                    JComboBox cb = new JComboBox(optNames);
                    ed = new DefaultCellEditor(cb);
                    // Row 4 of a field is optionality, and it gets a combo box with optNames.
                    propGrid.addEditorForRow(4,1,ed);

                    // Field data type choices depend on the children. Example: a field with
                    // subcomponents under its components gets only the 13 level-3 codes; one with
                    // components but no subcomponents gets 13+28=41; one with no components gets
                    // 13+28+11=52.
                    cb = new JComboBox(level3Type);
                    if(fld.getCompList().size() > 0 && fld.hasGrandChild() == false){
                        for(int i=0;i<level2Type.length;i++){
                            cb.addItem(level2Type[i]);
                        }
                    }
                    if(fld.getCompList().size() == 0){
                        for(int i=0;i<level2Type.length;i++){
                            cb.addItem(level2Type[i]);
                        }
                        for(int i=0;i<level1Type.length;i++){
                            cb.addItem(level1Type[i]);
                        }
                    }
                    ed = new DefaultCellEditor(cb);
                    // Row 2 of a field is its data type.
                    propGrid.addEditorForRow(2,1,ed);


                }else if(nodeObject instanceof Comp){
                    Comp comp = (Comp)nodeObject;
                    propGrid.updateTable(docParser.getNodeValues(nodeObject));

                    // A component gets the 28 level-2 codes, plus the 11 level-1 codes when it has
                    // no subcomponents, so 39 in that case. Row 0 is its data type.
                    JComboBox cb = new JComboBox(level2Type);
                    if(comp.getSubCompList().size() == 0){
                        for(int i=0;i<level1Type.length;i++){
                            cb.addItem(level1Type[i]);
                        }
                    }
                    ed = new DefaultCellEditor(cb);
                    propGrid.addEditorForRow(0,1,ed);
                }else if(nodeObject instanceof SubComp){
                    propGrid.updateTable(
                        docParser.getNodeValues(nodeObject));

                    // A subcomponent can only take level-1 types, 11 choices, in row 0.
                    JComboBox cb = new JComboBox(level1Type);
                    ed = new DefaultCellEditor(cb);
                    propGrid.addEditorForRow(0,1,ed);
                }else if(nodeObject instanceof Segment){
                    // Segments have no combo editors, so every value cell uses the grid's default
                    // editor.
                    propGrid.updateTable(
                        docParser.getNodeValues(nodeObject));
                }else{
                    // Any other node, such as the root, shows the rows the parser returns for the
                    // key "HL7".
                    propGrid.updateTable(
                        docParser.getNodeValues("HL7"));
                }
            }
        });

        //add mouse listener for the tree
        tree.getTree().addMouseListener(new MouseAdapter() {
            // Only a press that includes the right button opens the context menu, and the menu
            // acts on selectedNode, which is the current tree selection.
            public void mousePressed(MouseEvent e) {
                //show the popup menu when the right mouse button is pressed
                if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
                    showPopupMenu(e);
            }
        });

        return tree;
    }

    //create the grid showing the properties
    private DJGrid createPropGrid(){

        // The grid starts with the rows for the root key "HL7", matching the root selection that
        // createTree sets.
        final DJGrid table = new DJGrid(propNames,
                                  docParser.getNodeValues("HL7"));
        table.getTable().setShowGrid(true);
        table.getTable().setSelectionBackground(Color.green);
        table.getTable().setSelectionForeground(Color.red);

        // Only columns from 1 on are editable, so property names cannot be changed.
        table.setEditColFrom(1,true);

        //set the preferred width of columns
		TableColumn column = table.getTable().getColumnModel().getColumn(COL_PROP_NAME);
		column.setPreferredWidth(105);
		column = table.getTable().getColumnModel().getColumn(COL_PROP_VALUE);
		column.setPreferredWidth(315);

        TableModel model = table.getTable().getModel();

        model.addTableModelListener(new TableModelListener(){
            // Writes an edited value back to the model: the selected row number is passed to the
            // parser as the property index, and the new text comes from column 1 of that row.
            public void tableChanged(TableModelEvent e){

                int row;
                int col;
                // Inserts and deletes of whole rows, such as those from clear and updateTable, are
                // ignored, so reloading the grid does not write into the model.
                if(e.getType() != TableModelEvent.UPDATE) return;

                row = table.getSelectedRow();
                col = table.getSelectedColumn();

                // The value is read with toString, so a combo-box selection and typed text are
                // stored the same way.
                docParser.setNodeValue(selectedNode.getUserObject(),
                        row,
                        table.getCellValueAt(row,1).toString());

                //the first row holds the name shown in the tree
                if(row == 0){
                    // A changed row 0 renames the node, so that tree node is reloaded to repaint
                    // its label.
                    docTree.getTreeModel().reload(selectedNode);
                }
                ischanged = true;
            }
        });

        table.getTable().addKeyListener(new KeyAdapter(){
            // Attached to the active cell editor's own component, so the tree label follows
            // keystrokes typed into the name cell as well as keys the table itself receives.
            private final KeyAdapter editorKeyListener = new KeyAdapter(){
                public void keyReleased(KeyEvent e){
                    // Arrow, function and other action keys do not change text, so they are
                    // skipped.
                    if (e.isActionKey()) return;

                    int rr = table.getSelectedRow();
                    if(rr == 0){
                        docTree.getTreeModel().reload(selectedNode);
                    }
                }

            };

            // On each key release in the table, hooks editorKeyListener onto the editor of the
            // selected cell; the listener is removed before it is added so repeated key presses do
            // not attach it twice.
            public void keyReleased(KeyEvent e){
                if (e.isActionKey()) return;

                int r;
                int c;
                r = table.getSelectedRow();
                c = table.getSelectedColumn();
                // The editor is cast to DefaultCellEditor, which holds for the combo editors added
                // per row and for the grid's default editor.
                final DefaultCellEditor ce = (DefaultCellEditor)table.getTable().getCellEditor(r,c);
                final Component co = ce.getComponent();
                co.removeKeyListener(editorKeyListener);
                co.addKeyListener(editorKeyListener);

                // A typed change in an editable text cell of row 0 reloads the tree node, so the
                // name shown in the tree updates.
                if(table.getTable().isCellEditable(r,c) &&
                    co instanceof JTextField &&
                    r == 0){

                    docTree.getTreeModel().reload(selectedNode);

                }

            }
        });
        return table;
    }

    /**
     * Creates a fixed, empty toolbar that sits above the split pane.
     */
    private JToolBar getToolBar(){
        final JToolBar toolBar = new JToolBar();
        JButton button= null;

        toolBar.setFloatable(false);
        return toolBar;
    }

    //show the popup menu after click the right mouse button
    private void showPopupMenu(MouseEvent e){

        // The popup is built again on every right click, so its items and enabled states always
        // match the current selection, copy buffer and undo state.
        JPopupMenu popup = new JPopupMenu();

        //create the menu components
        JMenuItem delete = new JMenuItem(Tools.getResString("menu.edit.del"));
        delete.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                deleteNode();
            }
        });

        JMenuItem undo = new JMenuItem(Tools.getResString("menu.edit.undo"));
        undo.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                undoDelete();
            }
        });

        JMenuItem copy = new JMenuItem(Tools.getResString("menu.edit.copy"));
        copy.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                copyNode();
            }
        });

        /*
         * next is the paste menu item for different level
         */
        JMenuItem pasteseg = new JMenuItem(Tools.getResString("menu.edit.paste.seg"));
        pasteseg.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                // Each paste clones copynode again, so the same copied node can be pasted several
                // times without two tree nodes sharing one object.
                Object obj = ((Segment)copynode).clone();
                insertSegment(obj);
            }
        });


        JMenuItem insertseg = new JMenuItem(Tools.getResString("menu.edit.insert.seg"));
        insertseg.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                // A new blank segment is inserted after the selected segment.
                insertSegment(new Segment());
            }
        });

        JMenuItem insertfield = new JMenuItem(Tools.getResString("menu.edit.insert.fld"));
        insertfield.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                // From a segment, a new field becomes its first field; from a field, it goes right
                // after the selected one.
                insertField(new Field());
            }
        });


        JMenuItem pastefield = new JMenuItem(Tools.getResString("menu.edit.paste.fld"));
        pastefield.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                Field fld = (Field)copynode;
                insertField(fld.clone());
            }
        });

        JMenuItem insertcomp = new JMenuItem(Tools.getResString("menu.edit.insert.component"));
        insertcomp.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                insertComp(new Comp());
            }
        });

        JMenuItem pastecomp = new JMenuItem(Tools.getResString("menu.edit.paste.component"));
        pastecomp.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                Comp comp = (Comp)copynode;
                insertComp(comp.clone());
            }
        });

        JMenuItem insertsubcomp = new JMenuItem(Tools.getResString("menu.edit.insert.subcomponent"));
        insertsubcomp.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                insertSubComp(new SubComp());
            }
        });

        JMenuItem pastesubcomp = new JMenuItem(Tools.getResString("menu.edit.paste.subcomponent"));
        pastesubcomp.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                SubComp subcomp = (SubComp)copynode;
                insertSubComp(subcomp.clone());
            }
        });

        //set flag for paste menu
        DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedNode.getParent();
        // parentnode is null only for the root, so parentobj stays null there.
        Object parentobj = null;

        if(parentnode != null)
            parentobj = parentnode.getUserObject();
        //get the object that the node refers to
        Object node = selectedNode.getUserObject();

        // Paste items start disabled and only the one matching copynode's type is turned on. For
        // example, after copying a field only "paste field" works, even under a segment or field.
        undo.setEnabled(false);
        pasteseg.setEnabled(false);
        pastefield.setEnabled(false);
        pastecomp.setEnabled(false);
        pastesubcomp.setEnabled(false);

        // Undo is offered only when the last action was a delete.
        if(isUndo == false){
            undo.setEnabled(true);
        }

        if(copynode instanceof Segment){
            pasteseg.setEnabled(true);
        }else if(copynode instanceof Field){
            pastefield.setEnabled(true);
        }else if(copynode instanceof Comp){
            pastecomp.setEnabled(true);
        }else if(copynode instanceof SubComp){
            pastesubcomp.setEnabled(true);
        }

        // The item set depends on the selected node type; the root matches none of these cases, so
        // its popup is empty.
        if(node instanceof Segment){

            popup.add(delete);
            popup.add(undo);
            popup.add(copy);
            popup.addSeparator();

            Segment seg = (Segment)node;

            popup.add(pasteseg);
            popup.add(pastefield);
            popup.addSeparator();

            popup.add(insertseg);
            //add the menu item for adding field
            popup.add(insertfield);

        }else if(node instanceof Field){

            popup.add(delete);
            popup.add(undo);
            popup.add(copy);
            popup.addSeparator();

            // A field with a level-1 data type cannot hold components, so the component paste and
            // insert items are left out for it.
            Field fld = (Field)node;
            popup.add(pastefield);

            //add the menu item for paste comp
            if(!isLevel1type(fld.getDataType()))
                popup.add(pastecomp);

            popup.addSeparator();
            popup.add(insertfield);

            //add the menu item for adding comp
            if(!isLevel1type(fld.getDataType()))
                popup.add(insertcomp);

        }else if(node instanceof Comp){

            Comp comp = (Comp)node;

            popup.add(delete);
            popup.add(undo);
            popup.add(copy);
            popup.addSeparator();

            popup.add(pastecomp);

            // A component of a level-1 type cannot hold subcomponents, so their paste and insert
            // items are left out for it.
            if(!isLevel1type(comp.getDataType()))
                popup.add(pastesubcomp);

            popup.addSeparator();

            popup.add(insertcomp);

            if(!isLevel1type(comp.getDataType()))
                popup.add(insertsubcomp);

        }else if(node instanceof SubComp){

            // A subcomponent is the deepest level, so it offers only sibling actions.
            popup.add(delete);
            popup.add(undo);
            popup.add(copy);
            popup.addSeparator();

            popup.add(pastesubcomp);
            popup.addSeparator();
            popup.add(insertsubcomp);

        }


        // The popup opens at the click point relative to the tree component.
        popup.show(e.getComponent(), e.getX(), e.getY() );
    }

    //delete the selected nodes
    private void deleteNode(){

        // Anything but YES (0), including closing the confirm dialog, cancels the delete.
        if(0 != JOptionPane.
                showConfirmDialog(this,
                    Tools.getResString("msg.ask.del.nodes"),
                    Tools.getResString("msg.del.nodes"),
                    JOptionPane.YES_NO_OPTION )) {

              return;
        }

        // Only the newest delete can be undone, so older records are dropped here.
        dellist.clear();
        // Handles a multi-selection. Nodes whose ancestor is also selected are skipped, because
        // removing the ancestor already removes them. The last selected path that is not such a
        // descendant is deleted last, and the node before it is then selected.
        TreePath[] paths = docTree.getTree().getSelectionPaths();
        if(paths == null)
            return;
        int count = paths.length;
        int last = count - 1;
        // Example: paths [A, B, A/c] with A/c under A. Index 2 is a descendant, so last moves to 1
        // (B). A is deleted at i=0, A/c is skipped, and B is then deleted by deleteLastNode.
        while(last > 0 && isDescendant(paths,last))
            last--;
        for(int i=0;i<count;i++){
            DefaultMutableTreeNode treenode = (DefaultMutableTreeNode)paths[i].getLastPathComponent();

            // Every path except the chosen last one is deleted here, and only if it is not inside
            // another selected path.
            if(i != last && isDescendant(paths,i) == false){
                deleteOneNode(treenode);
            }
        }

        // The last node is handled separately because removing it moves the selection to a node
        // that still exists.
        DefaultMutableTreeNode lastnode = (DefaultMutableTreeNode)paths[last].getLastPathComponent();
        if(isDescendant(paths,last) == false) {
            deleteLastNode(lastnode);
        }

        // Marks the delete as undoable; after the null check above count is at least 1.
        if(count > 0)
            isUndo = false;

        ischanged = true;
    }

    //delete one of the selected nodes other than the last one
    private void deleteOneNode(DefaultMutableTreeNode treenode){

        // Removes one node from the parser and the tree without touching the selection, and adds a
        // DeleteNode record with a clone of the object, its parent tree node and its former index
        // so undo can put it back.
        Object delnode = null;
        DefaultMutableTreeNode delparentNode=null;
        int delpos=0;
        DeleteNode delete;

        Object node = treenode.getUserObject();

        // The clone is taken before the removal so the record does not depend on the removed
        // object.
        if(node instanceof Segment){
            delnode = ((Segment)node).clone();
        }else if(node instanceof Field){
            delnode = ((Field)node).clone();
        }else if(node instanceof Comp){
            delnode = ((Comp)node).clone();
        }else if(node instanceof SubComp){
            delnode = ((SubComp)node).clone();
        }

        // The parent tree node is stored, not its user object, because undo must insert the tree
        // node back under that same parent.
        delparentNode = (DefaultMutableTreeNode)(treenode.getParent());

        Object parentobj = delparentNode.getUserObject();

        // A String user object marks the root, whose children are found in the parser's segment
        // list; for the other levels the parent object gives the child's index.
        if(parentobj instanceof String){
            delpos = docParser.getSegList().indexOf(node);
        }else if(parentobj instanceof Segment){
            delpos = ((Segment)parentobj).getSiblingPos(node);
        }else if(parentobj instanceof Field){
            delpos = ((Field)parentobj).getSiblingPos(node);
        }else if(parentobj instanceof Comp){
            delpos = ((Comp)parentobj).getSiblingPos(node);
        }

        // The parser is changed first and the tree model second, so the tree never shows a node
        // the parser no longer holds.
        docParser.removeNode(parentobj,node);
        docTree.getTreeModel().removeNodeFromParent(treenode);

        delete = new DeleteNode();
        delete.setDelNode(delnode);
        delete.setDelPos(delpos);
        delete.SetParentNode(delparentNode);
        dellist.add(delete);
    }

    //delete the last selected node and select the node before it
    private void deleteLastNode(DefaultMutableTreeNode treenode){
        // Works like deleteOneNode, but before removing it picks a node to select afterwards and
        // then shows that node's properties.
        Object delnode = null;
        DefaultMutableTreeNode delparentNode=null;
        int delpos=0;
        DeleteNode delete;

        Object node = treenode.getUserObject();

        if(node instanceof Segment){
            delnode = ((Segment)node).clone();
        }else if(node instanceof Field){
            delnode = ((Field)node).clone();
        }else if(node instanceof Comp){
            delnode = ((Comp)node).clone();
        }else if(node instanceof SubComp){
            delnode = ((SubComp)node).clone();
        }

        delparentNode = (DefaultMutableTreeNode)(treenode.getParent());

        Object parentobj = delparentNode.getUserObject();

        if(parentobj instanceof String){
            delpos = docParser.getSegList().indexOf(node);
        }else if(parentobj instanceof Segment){
            delpos = ((Segment)parentobj).getSiblingPos(node);
        }else if(parentobj instanceof Field){
            delpos = ((Field)parentobj).getSiblingPos(node);
        }else if(parentobj instanceof Comp){
            delpos = ((Comp)parentobj).getSiblingPos(node);
        }

        // The previous sibling is used first; for a first child, getPreviousNode returns the node
        // before it in preorder, which is its parent.
        DefaultMutableTreeNode prenode = treenode.getPreviousSibling();
        if(prenode == null)
            prenode = treenode.getPreviousNode();
        docParser.removeNode(parentobj,node);
        docTree.getTreeModel().removeNodeFromParent(treenode);

        // The selection moves before the grid is refreshed, so later grid edits go to a node that
        // still exists.
        selectedNode = prenode;
        docTree.getTreeModel().reload(selectedNode);
        docTree.getTree().setSelectionPath(new TreePath(selectedNode.getPath()));
        propGrid.clear();
        propGrid.updateTable(
            docParser.getNodeValues(selectedNode.getUserObject()));

        delete = new DeleteNode();
        delete.setDelNode(delnode);
        delete.setDelPos(delpos);
        delete.SetParentNode(delparentNode);
        dellist.add(delete);
    }

    //copy the node
    private void copyNode(){

        // Copy works on a single node only; with several selected it warns and keeps the earlier
        // buffer.
        if(docTree.getTree().getSelectionCount() > 1){
            JOptionPane.showMessageDialog(
                this,
                    Tools.getResString("msg.copy.not.support.multisel"),
                    Tools.getResString("msg.multi.sel"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        Object node = selectedNode.getUserObject();

        // A clone is stored, so later edits to the original do not change what gets pasted.
        if(node instanceof Segment){
            Segment seg = (Segment)node;
            copynode = seg.clone();
        }else if(node instanceof Field){
            Field fld = (Field)node;
            copynode = fld.clone();
        }else if(node instanceof Comp){
            Comp comp = (Comp)node;
            copynode = comp.clone();
        }else if(node instanceof SubComp){
            SubComp subcomp = (SubComp)node;
            copynode = subcomp.clone();
        }
    }


    //restore the nodes removed by the last delete
    //start from the tail element of the delete list
    private void undoDelete(){
        // Restores the records in reverse order: indexes count-1 down to 1 are put back without
        // changing the selection, and index 0, the first node deleted, is put back last and
        // selected. Reverse order puts nodes back at positions that fit their state just after
        // their own removal.
        int count = dellist.size();
        DeleteNode delnode = null;

        //the reverse order of the list deleted
        for(int i=count-1;i>0;i--){
            delnode = (DeleteNode)dellist.get(i);
            undoOneNode(delnode.getDelNode(),
                        delnode.getParentNode(),
                        delnode.getDelPos());
        }

        // An empty list only resets the flags, so an extra undo does nothing to the tree.
        if(count > 0){
            delnode = (DeleteNode)dellist.get(0);
            undoLastNode(delnode.getDelNode(),
                        delnode.getParentNode(),
                        delnode.getDelPos());
        }
        // Only one level of undo exists; the undo item is disabled again after this.
        isUndo = true;
        ischanged = true;
    }

    //restore a deleted node and select it
    private void undoLastNode(Object node, //the node object
                          DefaultMutableTreeNode ptreenode,//tree node's parent
                          int pos){ //insert index

        // Segment, field and component nodes are rebuilt with their child tree nodes by the
        // HL7Tree factories, while a subcomponent has no children and gets a plain tree node.
        DefaultMutableTreeNode child = null;
        if(node instanceof Segment){
            child = docTree.createSegNode((Segment)node);
        }else if(node instanceof Field){
            child = docTree.createFieldNode((Field)node);
        }else if(node instanceof Comp){
            child = docTree.createCompNode((Comp)node);
        }else if(node instanceof SubComp){
            child = new DefaultMutableTreeNode(node);
        }

        selectedNode = child;

        // The stored position is the index the node had in its parent before removal, used both
        // for the parser and for the tree model.
        Object parentobj = ptreenode.getUserObject();
        docParser.addNode(parentobj, node, pos);
        docTree.getTreeModel().insertNodeInto(child, ptreenode, pos);
        // The restored node becomes the selection and its properties fill the grid.
        docTree.getTree().setSelectionPath(new TreePath(child.getPath()));
        propGrid.clear();
        propGrid.updateTable(
            docParser.getNodeValues(node));
    }

    //restore a deleted node without changing the selection
    private void undoOneNode(Object node, //the node object
                          DefaultMutableTreeNode ptreenode,//tree node's parent
                          int pos){ //insert index

        // Same rebuilding as undoLastNode, but the selection and grid are left as they are.
        DefaultMutableTreeNode child = null;
        if(node instanceof Segment){
            child = docTree.createSegNode((Segment)node);
        }else if(node instanceof Field){
            child = docTree.createFieldNode((Field)node);
        }else if(node instanceof Comp){
            child = docTree.createCompNode((Comp)node);
        }else if(node instanceof SubComp){
            child = new DefaultMutableTreeNode(node);
        }
        Object parentobj = ptreenode.getUserObject();
        docParser.addNode(parentobj, node, pos);
        docTree.getTreeModel().insertNodeInto(child, ptreenode, pos);

    }


    //insert a segment into the tree
    private void insertSegment(Object seg){
        // Inserts seg right after the selected segment in the tree, and passes the parent object
        // with the selected segment to the parser for the matching insert.
        int index;
        //get the parent node
        DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedNode.getParent();
        Object parentobj =null;

        if(parentnode != null)
            parentobj = parentnode.getUserObject();

        //get the object that the selected node refers to
        Object curobj = selectedNode.getUserObject();

        //create the appended node
        DefaultMutableTreeNode child;
        // createSegNode builds the tree node for the segment and the nodes below it, so a pasted
        // segment keeps its fields in the tree.
        child = docTree.createSegNode((Segment)seg);

        //insert the child node to the tree
        if(curobj instanceof Segment){
            // index+1 puts the new segment right after the selected one among its siblings.
            index = parentnode.getIndex(selectedNode);
            docTree.getTreeModel().insertNodeInto(child, parentnode, index+1);

            docParser.addNode(parentobj, curobj, seg);
        }
        // The new node is then selected and its properties are loaded into the grid.
        docTree.getTreeModel().reload(child);
        docTree.getTree().setSelectionPath(new TreePath(child.getPath()));
        selectedNode = child;

        propGrid.clear();
        propGrid.updateTable(
            docParser.getNodeValues(seg));

        // An insert turns undo off, so a delete can only be undone while no insert has happened
        // after it.
        isUndo = true;
        ischanged = true;
    }

    //insert a field as first child of a segment or after the selected field
    private void insertField(Object node){

        //get the parent node
        DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedNode.getParent();
        Object parentobj =null;

        if(parentnode != null)
            parentobj = parentnode.getUserObject();

        //get the object that the selected node refers to
        Object curobj = selectedNode.getUserObject();

        //create the appended node
        DefaultMutableTreeNode child;
        // createFieldNode also builds tree nodes for the field's components, so a pasted field
        // shows its whole subtree.
        child = docTree.createFieldNode((Field)node);

        //insert the child node to the tree
        if(curobj instanceof Segment){
            // With a segment selected, the field goes at index 0 and the parser gets null as the
            // anchor object.
            docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
            docParser.addNode(curobj,null,node);
        }else if(curobj instanceof Field){
            // With a field selected, the new field goes right after it in the same segment, and
            // the selected field is the anchor.
            int pos = parentnode.getIndex(selectedNode);
            docTree.getTreeModel().insertNodeInto(child, parentnode, pos+1) ;
            docParser.addNode(parentobj, curobj, node);
        }
        //update the selected node
        docTree.getTreeModel().reload(child);
        docTree.getTree().setSelectionPath(new TreePath(child.getPath()));
        selectedNode = child;

        propGrid.clear();
        propGrid.updateTable(
            docParser.getNodeValues(node));

        isUndo = true;
        ischanged = true;
    }

    //insert a new component node
    private void insertComp(Object node){

        //get the parent node
        DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedNode.getParent();
        Object parentobj =null;

        if(parentnode != null)
            parentobj = parentnode.getUserObject();

        //get the object that the selected node refers to
        Object curobj = selectedNode.getUserObject();

        //create the appended node
        DefaultMutableTreeNode child;
        // Same pattern one level down: a field gets the component as its first child, and a
        // component gets a sibling right after it.
        child = docTree.createCompNode((Comp)node);

        //insert the child node to the tree
        if(curobj instanceof Field){
            docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
            docParser.addNode(curobj,null,node);
        }else if(curobj instanceof Comp){
            int pos = parentnode.getIndex(selectedNode);
            docTree.getTreeModel().insertNodeInto(child, parentnode, pos+1) ;
            docParser.addNode(parentobj, curobj, node);
        }
        //update the selected node
        docTree.getTreeModel().reload(child);
        docTree.getTree().setSelectionPath(new TreePath(child.getPath()));
        selectedNode = child;

        propGrid.clear();
        propGrid.updateTable(
            docParser.getNodeValues(node));

        isUndo = true;
        ischanged = true;
    }

    //insert a new sub component node
    private void insertSubComp(Object node){

        //get the parent node
        DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedNode.getParent();
        Object parentobj =null;

        if(parentnode != null)
            parentobj = parentnode.getUserObject();

        //get the object that the selected node refers to
        Object curobj = selectedNode.getUserObject();

        //create the appended node
        DefaultMutableTreeNode child;
        // Subcomponents have no children, so a plain tree node is enough.
        child = new DefaultMutableTreeNode(node);

        //insert the child node to the tree
        if(curobj instanceof Comp){
            // A component gets the subcomponent as its first child; a subcomponent gets a sibling
            // right after it.
            docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
            docParser.addNode(curobj,null,node);
        }else if(curobj instanceof SubComp){
            int pos = parentnode.getIndex(selectedNode);
            docTree.getTreeModel().insertNodeInto(child, parentnode, pos+1) ;
            docParser.addNode(parentobj, curobj, node);
        }
        //update the selected node
        docTree.getTreeModel().reload(child);
        docTree.getTree().setSelectionPath(new TreePath(child.getPath()));
        selectedNode = child;

        propGrid.clear();
        propGrid.updateTable(
            docParser.getNodeValues(node));

        isUndo = true;
        ischanged = true;
    }

    //judge whether the path entry pointed by pos is a descendant of
    //another element in the array of "paths"
    private boolean isDescendant(TreePath[] paths,int pos){

        // Returns true when paths[pos] is inside another selected path. TreePath.isDescendant also
        // counts equal paths, and two equal paths in the array would mark each other.
        TreePath aTreePath = paths[pos];
        int count = paths.length;

        for(int i=0;i<count;i++){
            if(i==pos) continue;
            TreePath treepath = paths[i];
            // Example: the path root/PID/PID.3 is a descendant of root/PID, so it returns true for
            // that entry.
            if(treepath.isDescendant(aTreePath)) return true;
        }

        return false;
    }

    private boolean isLevel1type(String type){

        // A null or unknown type gives false, so such nodes still get child insert and paste
        // items.
        for(int i=0;i<level1Type.length;i++){
            if(level1Type[i].equals(type) == true) return true;
        }

        return false;
    }

    //offer to save the current library, then open another one
    private void newLib(){

        // The user is asked to save whether or not anything changed; YES saves to the current path
        // before the new file is chosen.
        if(0 == JOptionPane.
            showConfirmDialog(null,
                Tools.getResString("msg.ask.save.lib"),
                Tools.getResString("msg.save.lib"),
                JOptionPane.YES_NO_OPTION )) {

            saveLib(false);
        }

        // The flag is cleared even if the chooser is cancelled next, so unsaved edits of the
        // current library are then not asked about on close.
        ischanged = false;

        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Open new segment library");
        fc.setCurrentDirectory(new File(DesignerSettings.getCurrentDir()));
        // Only directories and names ending in ".dsl.xml", in any case, are listed.
        fc.setFileFilter(new FileFilter(){

            public boolean accept(File f){
                return f.getName().toLowerCase().endsWith(".dsl.xml") ||
                       f.isDirectory();
            }

            public String getDescription(){
                return Tools.getResString("file.ext.libfile.dsl");
            }
        });

        if(fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;

        docPath = fc.getSelectedFile().toString();
        // The old parser is dropped before the new file is parsed.
        docParser = null;
        Runtime.getRuntime().gc();

        docParser = new SegParser(docPath);

        // The tree is rebuilt in place from the new segment list, and the root becomes selected
        // with the root rows in the grid.
        docTree.reBuildTree(docParser.getSegList());
        selectedNode = docTree.getRootNode();
        docTree.getTreeModel().reload();

        propGrid.clear();
        propGrid.updateTable(
            docParser.getNodeValues("HL7"));

        // The title pattern gets the new file path as {0}.
        String result = MessageFormat.format(Tools.getResString("dlg.title.edit.seglib"), new Object[]{docPath});
        setTitle(result);

    }

    //save current file into xml
    private void saveLib(boolean as){

        // Only "Save as" shows a chooser; a plain save writes to the current docPath.
        if(as){
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Save segment library");
        fc.setCurrentDirectory(new File(DesignerSettings.getCurrentDir()));
        fc.setFileFilter(new FileFilter(){

            public boolean accept(File f){
                return f.getName().toLowerCase().endsWith(".dsl.xml") ||
                       f.isDirectory();
            }

            public String getDescription(){
                return Tools.getResString("file.ext.libfile.dsl");
            }
        });

        // Cancelling the chooser leaves the path, file and changed flag as they were.
        if(fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;

        docPath = fc.getSelectedFile().toString();

        }

        // The extension is added only for "Save as", so a plain save writes exactly the current
        // path.
        if(!docPath.endsWith(".dsl.xml") && as) docPath += ".dsl.xml";

        // The whole library is written again from the parser's in-memory objects.
        generateLib(docPath);

        String aTitle = MessageFormat.format(Tools.getResString("dlg.title.edit.seglib"), new Object[]{docPath});
        setTitle(aTitle);

        ischanged = false;
    }

    //generate xml text for segment library
    private void generateLib(String filename){
        // Builds the document as one string, with root MasterSegments whose Standard attribute is
        // "HL7", and then hands it to Tools.writeUTF_8File.
        StringBuffer xmlbuf=new StringBuffer();

        xmlbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xmlbuf.append("<MasterSegments Standard=\"HL7\">");

        Vector slist = docParser.getSegList();

        // Segments are written in list order, and this order is what the tree shows.
        for(int i=0;i<slist.size();i++){
            Segment seg = (Segment)slist.get(i);
            populateSegment(seg,xmlbuf);
        }

        xmlbuf.append("</MasterSegments>");
        Tools.writeUTF_8File(filename,xmlbuf,true);

    }

    /**
     * Writes one Segment element with its ID, Name, MinOccurs, MaxOccurs and Sequence, and then
     * its fields in order; names go in CDATA blocks, and the other values are joined as they are.
     */
    private void populateSegment(Segment seg, StringBuffer xmlbuf)
    {
        xmlbuf.append("<Segment>");
        xmlbuf.append("<ID>" + seg.getID() + "</ID>");
        xmlbuf.append("<Name><![CDATA[" + seg.getName() + "]]></Name>");
        xmlbuf.append("<MinOccurs>" + seg.getMinOccurs()  + "</MinOccurs>");
        xmlbuf.append("<MaxOccurs>" + seg.getMaxOccurs() + "</MaxOccurs>");
        xmlbuf.append("<Sequence>" + seg.getSeq() + "</Sequence>");

        Vector flist = seg.getFieldList();

        for(int i=0;i<flist.size();i++){
            Field fld = (Field)flist.get(i);
            this.populateField(fld,xmlbuf);
        }

        xmlbuf.append("</Segment>");
    }

    /**
     * Writes one Field element with ID, Name, Position, Optionality, DataType, MaxLength and
     * Repeat, and then its components in order.
     */
    private void populateField(Field fld, StringBuffer xmlbuf)
    {
        xmlbuf.append("<Field>");
        xmlbuf.append("<ID>" + fld.getID() + "</ID>");
        xmlbuf.append("<Name><![CDATA[" + fld.getName() + "]]></Name>");
        xmlbuf.append("<Position>" + fld.getPosition() + "</Position>");
        xmlbuf.append("<Optionality>" + fld.getOptionality()  + "</Optionality>");
        xmlbuf.append("<DataType>" + fld.getDataType() + "</DataType>");
        xmlbuf.append("<MaxLength>" + fld.getMaxLength() + "</MaxLength>");
        xmlbuf.append("<Repeat>" + fld.getRepetition() + "</Repeat>");

        Vector clist = fld.getCompList();

        for(int i=0;i<clist.size();i++){
            Comp comp = (Comp)clist.get(i);
            this.populateComp(comp,xmlbuf);
        }

        xmlbuf.append("</Field>");
    }

    /**
     * Writes one Component element with DataType, Sequence and Name, and then its subcomponents in
     * order.
     */
    private void populateComp(Comp comp, StringBuffer xmlbuf)
    {
        xmlbuf.append("<Component>");
        xmlbuf.append("<DataType>" + comp.getDataType()  + "</DataType>");
        xmlbuf.append("<Sequence>" + comp.getSeq() + "</Sequence>");
        xmlbuf.append("<Name><![CDATA[" + comp.getName() + "]]></Name>");
        Vector sclist = comp.getSubCompList();
        for(int i=0;i<sclist.size();i++){
            SubComp subcomp = (SubComp)sclist.get(i);
            this.populateSubComp(subcomp,xmlbuf);
        }
        xmlbuf.append("</Component>");
    }

    /**
     * Writes one SubComponent element with DataType, Sequence and Name; it has no child elements.
     */
    private void populateSubComp(SubComp subcomp, StringBuffer xmlbuf)
    {
        xmlbuf.append("<SubComponent>");
        xmlbuf.append("<DataType>" + subcomp.getDataType()  + "</DataType>");
        xmlbuf.append("<Sequence>" + subcomp.getSeq() + "</Sequence>");
        xmlbuf.append("<Name><![CDATA[" + subcomp.getName() + "]]></Name>");

        xmlbuf.append("</SubComponent>");
    }

    //the method handling the close event
    private void closeWindow() {
        // Closing only hides the dialog. Unsaved changes are offered for saving first.
        if (ischanged && JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this,
                Tools.getResString("msg.ask.save.lib"),
                Tools.getResString("msg.save.lib"),
                JOptionPane.YES_NO_OPTION)) {
            // A plain save, so a library opened from a path is written back to that path.
            saveLib(false);
        }
        this.setVisible(false);
    }
}
