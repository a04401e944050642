/*
 * Edits a hierarchical schema held by a RenvidorParser in a Swing frame, with a tree of a
 * RenvidorDoc root, Loops, Segments, Composites and Elements on the left and a two-column property
 * grid for the selected node on the right. Choosing a tree node sets selectedNode, refills the
 * grid from the parser and rebuilds the Edit menu for that node type. Grid edits, inserts, pastes,
 * deletes and undo change the Swing tree model and the parser model together, and set ischanged.
 * Saving turns the parser's document into XML, stores it in a file-system repository collection,
 * and updates the open-editor registries held statically by DJSchemaDesigner or DsdLauncher,
 * chosen by isdsdcontrol. The frame can also write a sample text file built from each element's
 * value, or from filler sized by its length and data type.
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

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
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
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import renvidor.Composite;
import renvidor.Element;
import renvidor.Loop;
import renvidor.Segment;
import renvidor.RenvidorDoc;
import renvidor.RenvidorParser;
import renvidor.RenvidorTree;

import xmldb.CollectionNode;
import xmldb.RepositoryNode;
import xmldb.SaveDocumentDlg;

/**
 * Implements EditorCommon so a host window can query the path and change flag and ask the editor
 * to save or close.
 */
public class EditRenvidorSpecDlg extends JFrame implements EditorCommon {
    //GUI components
    private JMenuBar menuBar;
    /**
     * Held as a field because buildEditMenu(false) empties and refills this same menu after every
     * selection change, delete, undo and schema reload.
     */
    private JMenu edit;
    /**
     * Tree view of the parser's document; its tree model is kept in step with docParser by every
     * insert, delete and undo.
     */
    private RenvidorTree docTree;
    /**
     * Property grid for selectedNode; its row numbers are the property indexes passed to
     * docParser.setNodeValue.
     */
    private DJGrid propGrid;
    /**
     * Model being edited; newSchema replaces it with a parser for another file.
     */
    private RenvidorParser docParser;
    /**
     * Tab holder for the grid, placed as the right half of the split pane.
     */
    private JTabbedPane tabbed;
    //the seleted node on the DOC tree
    private DefaultMutableTreeNode selectedNode;
    //copy node
    private Object copynode;
    //Delete nodes
    private Vector dellist;
    //!! undo only one piece
    private boolean isUndo = true;
    /**
     * Repository path of the saved schema, ending in ".ds.xml" once saved; an empty string marks
     * an untitled editor, which is kept in opennewvec rather than under a key in openobjmap.
     */
    private String dsgDocPath = "";
    /**
     * Path as it was before the current save, used to restore dsgDocPath when writing fails and to
     * drop the old registry key after a save-as.
     */
    private String olddsgDocPath = "";
    //save information
    private String dsgAuthor = "";
    private String dsgDescription = "";
    private String createDate = "";
    /**
     * True while the schema has never been saved to a path, so saveDocSchema(boolean) shows the
     * location dialog and closeWindow and newSchema ask to save before anything else.
     */
    private boolean isnewdsg = false;
    /**
     * Set by every edit through the grid listener, inserts, deletes, undo and property changes;
     * cleared only by a successful save or when a prompt is answered.
     */
    private boolean ischanged = false;
    /**
     * Chooses the host: true routes saves through saveDocSchema(String) and registers with
     * DsdLauncher and DsdControl, false uses saveDocSchema(boolean) and DJSchemaDesigner.
     */
    private boolean isdsdcontrol;
    //column names,for meta data information records
    private String[] colNames;
    public static boolean isInitailOK = true;
    //constant for DJGrid
    final static String propNames[] = {Tools.getResString("col.title.name"), Tools.getResString("col.title.value")};
    /**
     * Choices for the requirement combo; the grid listener compares the new choice with "M" to
     * decide whether to ask before leaving mandatory.
     */
    final static String reqNames[] = {"M", "C"};
    /**
     * Choices for an Element's row 6 combo.
     */
    final static String fvNames[] = {"F", "V"};
    /**
     * Choices for an Element's row 4 combo; appendChar recognises these same three strings when
     * sizing sample filler.
     */
    final static String dtypes[] = {"text", "integer", "decimal"};
    /**
     * Index of the property-name column, which stays read-only.
     */
    final static int COL_PROP_NAME = 0;
    /**
     * Index of the value column; setEditColFrom makes cells editable from this column onward.
     */
    final static int COL_PROP_VALUE = 1;

    /**
     * With a non-empty docname the schema is loaded from that path and counts as saved; otherwise
     * the caller's parser is adopted as a new unsaved schema and gets a creation date. Both paths
     * stamp the last-modified time with now. createTree must run before buildMenus because
     * buildEditMenu reads selectedNode, which createTree sets to the root.
     */
    public EditRenvidorSpecDlg(String title, String docname, RenvidorParser doc, boolean isdsdcontrol, String[] colNames) {
        setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/edi.jpg")));
        dsgDocPath = docname;
        olddsgDocPath = docname;
        this.isdsdcontrol = isdsdcontrol;
        this.colNames = colNames;
        dellist = new Vector();
        // A loaded schema records its own path as the schema document file, so the properties
        // match where it came from.
        if (dsgDocPath.length() > 0) {
            docParser = new RenvidorParser(dsgDocPath);
            SchemaProp schemaprop = docParser.getSchemaProp();
            schemaprop.setLastModified(Tools.getCurTime());
            schemaprop.setSchemaDocFile(dsgDocPath);
            isnewdsg = false;
        }
        else {
            // The given parser is used as is, so whatever document it already holds becomes the
            // starting content.
            docParser = doc;
            SchemaProp schemaprop = docParser.getSchemaProp();
            schemaprop.setLastModified(Tools.getCurTime());
            schemaprop.setCreationDate(Tools.getCurTime());
            isnewdsg = true;
        }
        // An empty name shows the untitled title; otherwise the caller's title is combined with
        // the path.
        if (docname.length() == 0) {
            setTitle(Tools.getResString("frame.title.untitled.RENVIDOR"));
        }
        else {
            setTitle(title + " - " + docname + " (RENVIDOR)");
        }
        // The tree comes first: it sets selectedNode to the root, which buildMenus needs below.
        docTree = createTree();
        JPanel treepane = new JPanel();
        treepane.setLayout(new BorderLayout());
        treepane.add(docTree, BorderLayout.CENTER);
        // The grid starts with the document-level properties, matching the root row that
        // createTree selects.
        propGrid = createPropGrid();
        tabbed = new JTabbedPane();
        tabbed.addTab(Tools.getResString("col.title.properties"), propGrid);
        // Builds File, Edit and Help in that order; the Edit items chosen depend on the root being
        // selected.
        buildMenus();
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, treepane, tabbed);
        splitPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        splitPane.setDividerLocation(300);
        JToolBar toolBar = getToolBar();
        toolBar.setRollover(true);
        getContentPane().add(toolBar, BorderLayout.NORTH);
        getContentPane().add(splitPane, BorderLayout.CENTER);
        // closeWindow disposes the window, or keeps it when a save asked for is not done.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // The close box goes through closeWindow so the save prompts run and the editor leaves the
        // host registries before disposal.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeWindow();
            }
        });
        // Fixed starting position and size; the split divider was put at 300 pixels above.
        setBounds(36, 48, 750, 530);
    }

    public String getDocPath() {
        return dsgDocPath;
    }

    /**
     * Lets the host check for unsaved edits, for example before closing several editors.
     */
    public boolean getIsChanged() {
        return ischanged;
    }

    public void setIsChanged(boolean changed) {
        ischanged = changed;
    }

    /**
     * Opens a larger text dialog for an Element's row 7 value and, on OK, writes the result into
     * the grid's value cell and marks the schema changed. Any other node type or row does nothing.
     */
    private void editCodeValue(int row) {
        Object node = selectedNode.getUserObject();
        String value = "";
        // Row 7 is checked here and by the mouse listener that calls this, so a right click on row
        // 7 of a non-Element is ignored.
        if (node instanceof Element && row == 7) {
            value = ((Element)node).getValue();
            ValueEditorDlg editordlg = new ValueEditorDlg(this, Tools.getResString("dlg.title.edit.code.value"), value, (String[][])null);
            editordlg.setVisible(true);
            // ValueEditorDlg.isOK is a static flag read after setVisible returns; a cancel leaves
            // the cell and ischanged untouched.
            if (!ValueEditorDlg.isOK) {
                return;
            }
            // The new text goes into column 1 of the grid, the same column the table listener
            // reads when storing a value.
            propGrid.setCellValueAt(editordlg.getValue(), row, 1);
            ischanged = true;
        }
    }

    /**
     * Creates the menu bar and fills it; buildEditMenu(true) is the one call that creates the Edit
     * menu and attaches it to the bar.
     */
    protected void buildMenus() {
        menuBar = new JMenuBar();
        menuBar.setOpaque(true);
        buildFileMenu();
        buildEditMenu(true);
        buildHelpMenu();
        setJMenuBar(menuBar);
    }

    /**
     * Builds the File menu whose actions pick the save overload by isdsdcontrol: the String
     * overload for the launcher host, the boolean one for the designer host.
     */
    protected void buildFileMenu() {
        JMenu file = new JMenu(Tools.getResString("menu.file"));
        file.setMnemonic(KeyEvent.VK_F);
        //Open new
        JMenuItem newschema = new JMenuItem(Tools.getResString("menu.file.opennewdoc"));
        newschema.setMnemonic(KeyEvent.VK_O);
        //Save
        JMenuItem save = new JMenuItem(Tools.getResString("menu.file.savedoc"),
            new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/save.gif"))));
        save.setMnemonic(KeyEvent.VK_S);
        //Save As
        JMenuItem saveas = new JMenuItem(Tools.getResString("menu.file.saveasdoc"),
            new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/saveas.gif"))));
        saveas.setMnemonic(KeyEvent.VK_A);
        //Data profiling, not added to the menu
        JMenuItem subset = new JMenuItem("Data Profiling");
        subset.setMnemonic(KeyEvent.VK_D);
        //Change Properties
        JMenuItem schemaprop = new JMenuItem(Tools.getResString("menu.file.change.prop"));
        schemaprop.setMnemonic(KeyEvent.VK_R);
        //Create sample file
        JMenuItem sample = new JMenuItem(Tools.getResString("menu.file.create.sample"));
        sample.setMnemonic(KeyEvent.VK_S);
        //Exit
        JMenuItem exit = new JMenuItem(Tools.getResString("menu.file.exitwindow"));
        exit.setMnemonic(KeyEvent.VK_X);
        // Replaces the document in this window with one read from a chosen file, after the save
        // prompts in newSchema.
        newschema.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                newSchema();
            }
        });
        // Save: the String overload gets the current path, so a dialog appears only if that path
        // is empty; the boolean overload with false shows one only for a never-saved schema.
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
        // Save As: an empty string forces the location dialog in the String overload, and true
        // forces it in the boolean overload.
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
        // Edits the SchemaProp fields such as title and author through SaveSpecDlg.
        schemaprop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                changeSchemaProp();
            }
        });
        // Writes a sample data file built from the current tree; see createSample.
        sample.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                createSample();
            }
        });
        // Exit follows the same path as the window close box, including the save prompts.
        exit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closeWindow();
            }
        });
        // Menu order: new, save, save as, properties, then sample and exit each after a separator.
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
     * Rebuilds the Edit menu from scratch for the selected node: paste items are enabled only when
     * the clipboard holds the matching type, and which insert and paste items appear depends on
     * the node type. For example, with a Segment selected and an Element copied, Paste Element
     * appears enabled next to Paste Loop, Paste Segment and Paste Composite, which stay disabled.
     * Items are new objects on each call, so their listeners always act on the current
     * selectedNode and copynode.
     */
    protected void buildEditMenu(boolean isfirst) {
        // Only the first call creates the JMenu; later calls reuse it so its place on the menu bar
        // is kept.
        if (isfirst) {
            edit = new JMenu(Tools.getResString("menu.edit"));
            edit.setMnemonic(KeyEvent.VK_E);
        }
        JMenuItem delete = new JMenuItem(Tools.getResString("menu.edit.del"),
            new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/del.gif"))));
        // Delete is bound to the Delete key; the accelerator is re-registered each time the menu
        // is rebuilt.
        delete.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        delete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteNode();
            }
        });
        JMenuItem deleteall = new JMenuItem(Tools.getResString("menu.edit.delall"),
            new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/del.gif"))));
        deleteall.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteAllNode();
            }
        });
        JMenuItem copy = new JMenuItem(Tools.getResString("menu.edit.copy"),
            new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/copy.gif"))));
        copy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                copyNode();
            }
        });
        JMenuItem undo = new JMenuItem(Tools.getResString("menu.edit.undo"),
            new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/undo.gif"))));
        undo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                undoDelete();
            }
        });
        //insert segment
        JMenuItem insertseg = new JMenuItem(Tools.getResString("menu.edit.insert.seg"));
        // Insert Segment places a new empty Segment next to the selection, or first under the
        // root; see insertSegment for the placement rules.
        insertseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                insertSegment(new Segment(), false);

            }
        });
        //paste segment
        JMenuItem pasteseg = new JMenuItem(Tools.getResString("menu.edit.paste.seg"));
        // Each paste item is enabled only when copynode has the cast type, so these casts match
        // what the clipboard holds.
        pasteseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Pasting clones the clipboard again, so the same copy can be pasted many times
                // without two tree positions sharing one object.
                Segment seg = (Segment)copynode;
                insertSegment(seg.clone(), false);
            }
        });
        //insert subsegment
        JMenuItem insertsubseg = new JMenuItem(Tools.getResString("menu.edit.insert.subseg"));
        insertsubseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                insertSegment(new Segment(), true);
            }
        });
        //paste subsegment
        JMenuItem pastesubseg = new JMenuItem(Tools.getResString("menu.edit.paste.subseg"));
        pastesubseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Segment seg = (Segment)copynode;
                insertSegment(seg.clone(), true);
            }
        });
        //import segment
        JMenuItem importseg = new JMenuItem(Tools.getResString("menu.edit.import.seg"));
        importseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            }
        });
        //import subsegment
        JMenuItem importsubseg = new JMenuItem(Tools.getResString("menu.edit.import.subseg"));
        importsubseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            }
        });
        //insert loop
        JMenuItem loop = new JMenuItem(Tools.getResString("menu.edit.insert.loop"));
        loop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                insertLoop(new Loop(), false);
            }
        });
        //paste loop
        JMenuItem pasteloop = new JMenuItem(Tools.getResString("menu.edit.paste.loop"));
        pasteloop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Loop loop = (Loop)copynode;
                insertLoop(loop.clone(), false);
            }
        });
        //insert subloop
        JMenuItem subloop = new JMenuItem(Tools.getResString("menu.edit.insert.subloop"));
        subloop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                insertLoop(new Loop(), true);
            }
        });
        //paste subloop
        JMenuItem pastesubloop = new JMenuItem(Tools.getResString("menu.edit.paste.subloop"));
        pastesubloop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Loop loop = (Loop)copynode;
                insertLoop(loop.clone(), true);
            }
        });
        //insert composite
        JMenuItem composite = new JMenuItem(Tools.getResString("menu.edit.insert.composite"));
        composite.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                insertComposite(new Composite());
            }
        });
        //paste composite
        JMenuItem pastecomposite = new JMenuItem(Tools.getResString("menu.edit.paste.composite"));
        pastecomposite.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Composite comp = (Composite)copynode;
                insertComposite(comp.clone());
            }
        });
        //insert element
        JMenuItem element = new JMenuItem(Tools.getResString("menu.edit.insert.element"));
        element.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                insertElement(new Element(), false);
            }
        });
        //paste element
        JMenuItem pasteelement = new JMenuItem(Tools.getResString("menu.edit.paste.element"));
        pasteelement.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Element ele = (Element)copynode;
                insertElement(ele.clone(), false);
            }
        });
        //insert subelement
        JMenuItem subelement = new JMenuItem(Tools.getResString("menu.edit.insert.subelement"));
        subelement.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                insertElement(new Element(), true);
            }
        });
        //paste subelement
        JMenuItem pastesubelement = new JMenuItem(Tools.getResString("menu.edit.paste.subelement"));
        pastesubelement.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Element ele = (Element)copynode;
                insertElement(ele.clone(), true);

            }
        });
        //add menu items on the menu bar
        edit.removeAll();
        edit.add(delete);
        edit.add(undo);
        edit.add(deleteall);
        edit.add(copy);
        edit.addSeparator();
        //clipboard
        undo.setEnabled(false);
        pasteloop.setEnabled(false);
        pastesubloop.setEnabled(false);
        pasteseg.setEnabled(false);
        pastesubseg.setEnabled(false);
        pastecomposite.setEnabled(false);
        pasteelement.setEnabled(false);
        pastesubelement.setEnabled(false);
        // isUndo false means the latest delete is still recorded in dellist and can be restored.
        if (!isUndo) {
            undo.setEnabled(true);
        }
        //Loop
        if (copynode instanceof Loop) {
            // The clipboard holds at most one object, so at most one family of paste items gets
            // enabled.
            pasteloop.setEnabled(true);
            pastesubloop.setEnabled(true);
        }
        //Segment
        else if (copynode instanceof Segment) {
            pasteseg.setEnabled(true);
            pastesubseg.setEnabled(true);
        }
        //Composite
        else if (copynode instanceof Composite) {
            pastecomposite.setEnabled(true);
        }
        //Element
        else if (copynode instanceof Element) {
            pasteelement.setEnabled(true);
            pastesubelement.setEnabled(true);
        }
        //on the menu
        DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedNode.getParent();
        // The root's tree node has no parent, so parentobj stays null when the document itself is
        // selected.
        Object parentobj = null;
        if (parentnode != null) {
            parentobj = parentnode.getUserObject();
        }
        // The user object decides which items are offered; a node of any other type gets only the
        // delete, undo and copy items.
        Object node = selectedNode.getUserObject();
        // At the root only Loops and Segments can be added, and they go in as the first child.
        if (node instanceof RenvidorDoc) {
            edit.add(pasteloop);
            edit.add(pasteseg);
            edit.addSeparator();
            edit.add(loop);
            edit.add(insertseg);
            edit.addSeparator();
            edit.add(importseg);
        }
        else if (node instanceof Loop) {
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
        }
        else if (node instanceof Segment) {
            edit.add(pasteloop);
            edit.add(pasteseg);
            edit.add(pastecomposite);
            edit.add(pasteelement);
            edit.addSeparator();
            edit.add(loop);
            edit.add(insertseg);
            edit.add(composite);
            edit.add(element);
            edit.addSeparator();
            edit.add(importseg);
        }
        else if (node instanceof Composite) {
            edit.add(pastecomposite);
            edit.add(pasteelement);
            edit.add(pastesubelement);
            edit.addSeparator();
            edit.add(composite);
            edit.add(element);
            edit.add(subelement);
        }
        else if (node instanceof Element) {
            // Composite items appear for an Element only when its parent is a Segment, since
            // insertComposite puts the new one beside the Element, inside that same parent.
            if (parentobj instanceof Segment) {
                edit.add(pastecomposite);
            }
            edit.add(pasteelement);
            edit.addSeparator();
            if (parentobj instanceof Segment) {
                edit.add(composite);
            }
            edit.add(element);

        }
        // The menu is attached to the bar only on the first build; afterwards it is already there.
        if (isfirst) {
            menuBar.add(edit);
        }
    }

    /**
     * Builds the Help menu with the help topics and an about box.
     */
    protected void buildHelpMenu() {
        JMenu help = new JMenu(Tools.getResString("menu.help"));
        help.setMnemonic(KeyEvent.VK_H);
        //Help Topics
        JMenuItem topics = new JMenuItem(Tools.getResString("menu.help.topics"),
            new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/help.gif"))));
        topics.setMnemonic(KeyEvent.VK_T);
        //About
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
     * Builds the tree from the parser's document, selects and expands the root, and installs the
     * selection and right-click listeners. Each new selection swaps the grid contents for that
     * node's properties and installs combo editors on the rows that hold fixed choices.
     */
    private RenvidorTree createTree() {
        // populateTree(true) fills the tree from the document before any listener exists, so no
        // selection events reach a half-built editor.
        RenvidorTree tree = new RenvidorTree(docParser.getDoc());
        tree.populateTree(true);
        // selectedNode has to be non-null before buildMenus and the listeners run, so it starts at
        // the root.
        selectedNode = tree.getRootNode();
        tree.getTree().setSelectionRow(0);
        tree.getTree().expandRow(0);
        // Every tree selection change, whether by the user or by setSelectionPath in the insert,
        // delete and undo code, runs this listener.
        tree.getTree().addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // The last component of the new path is the node the grid and Edit menu will
                // reflect.
                selectedNode = (DefaultMutableTreeNode)e.getPath().getLastPathComponent();
                Object node = selectedNode.getUserObject();
                // Any cell editor in progress is dropped before the rows are replaced, so no text
                // typed for the previous node ends up in the new node's rows.
                propGrid.getTable().removeEditor();
                propGrid.clear();
                propGrid.removeAllEditors();
                // The root shows document-level properties, which come from getDocProps instead of
                // getNodeValues.
                if (node instanceof RenvidorDoc) {
                    propGrid.updateTable(docParser.getDocProps());
                }
                else if (node instanceof Element) {
                    propGrid.updateTable(docParser.getNodeValues(node));
                    JComboBox cb = new JComboBox(reqNames);
                    DefaultCellEditor ed = new DefaultCellEditor(cb);
                    // addEditorForRow(3, 1, ...) puts the combo only on the value column of that
                    // row; other rows keep the default text editor.
                    propGrid.addEditorForRow(3, 1, ed);
                    cb = new JComboBox(dtypes);
                    ed = new DefaultCellEditor(cb);
                    propGrid.addEditorForRow(4, 1, ed);
                    cb = new JComboBox(fvNames);
                    ed = new DefaultCellEditor(cb);
                    propGrid.addEditorForRow(6, 1, ed);
                }
                else if (node instanceof Composite) {
                    propGrid.updateTable(docParser.getNodeValues(node));
                    JComboBox cb = new JComboBox(reqNames);
                    DefaultCellEditor ed = new DefaultCellEditor(cb);
                    propGrid.addEditorForRow(3, 1, ed);
                }
                else if (node instanceof Loop) {
                    propGrid.updateTable(docParser.getNodeValues(node));
                    JComboBox cb = new JComboBox(reqNames);
                    DefaultCellEditor ed = new DefaultCellEditor(cb);
                    propGrid.addEditorForRow(2, 1, ed);
                }
                else if (node instanceof Segment) {
                    propGrid.updateTable(docParser.getNodeValues(node));
                    JComboBox cb = new JComboBox(reqNames);
                    DefaultCellEditor ed = new DefaultCellEditor(cb);
                    propGrid.addEditorForRow(3, 1, ed);
                }
                else {
                    propGrid.updateTable(docParser.getNodeValues(node));
                }
                // Selecting row 0 gives the key and table listeners a valid selected row right
                // away.
                propGrid.getTable().setRowSelectionInterval(0, 0);
                // The Edit menu is rebuilt so its items match the newly selected node type.
                buildEditMenu(false);
            }
        });
        // Tree mouse presses with the right button open a context menu built for the selected
        // node.
        tree.getTree().addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // AWT reports a right-button press on a mouse event with the META_MASK bit set, so
                // this test catches right clicks.
                if ((e.getModifiers() & Event.META_MASK) != 0) {
                    showPopupMenu(e);
                }
            }
        });
        return tree;
    }

    /**
     * Creates the property grid and the listeners that carry edits back to the parser. The table
     * model listener validates counts, asks before a requirement leaves mandatory, then stores the
     * value; the key listener also writes text-field edits to the parser on each keystroke; the
     * mouse listener opens the code-value editor on row 7.
     */
    private DJGrid createPropGrid() {
        // The first contents are the document properties, matching the root that createTree
        // selects.
        DJGrid table = new DJGrid(propNames, docParser.getDocProps());
        table.getTable().setSelectionBackground(Color.green);
        table.getTable().setSelectionForeground(Color.red);
        // Only the value column can be edited; names stay fixed.
        table.setEditColFrom(COL_PROP_VALUE, true);
        //set width for the columns
        TableColumn column = table.getTable().getColumnModel().getColumn(0);
        column.setPreferredWidth(105);
        column = table.getTable().getColumnModel().getColumn(1);
        column.setPreferredWidth(315);
        // The listener is added to the table's model, so it hears every cell update, including
        // ones set through setCellValueAt.
        TableModel model = table.getTable().getModel();
        model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                // Inserts and deletes of rows, such as when the grid is cleared and refilled on a
                // new selection, are ignored; only cell updates are stored.
                if (e.getType() != TableModelEvent.UPDATE) {
                    return;
                }
                // The selected row and column are taken as the cell that changed, not the event's
                // own row.
                int row = table.getSelectedRow();
                int col = table.getSelectedColumn();
                Object node = selectedNode.getUserObject();
                // A Segment's row 4 and a Loop's row 3 hold a count. A leading '>' is ignored for the
                // check, and anything not parsing to at least 1 is replaced by "1". So ">10"
                // stays, "0" and "x" become "1", and ">" alone, being one character, is not
                // stripped and becomes "1".
                if (node instanceof Loop || node instanceof Segment) {
                    if (row == 4 || (row == 3 && node instanceof Loop)) {
                        // usect stays 0 when parsing fails, which sends the value to the "1"
                        // replacement below.
                        int usect = 0;
                        try {
                            String strct = (table.getCellValueAt(row, 1)).toString();
                            strct.trim();
                            if (strct.length() > 1 && strct.charAt(0) == '>') {
                                strct = strct.substring(1);
                            }
                            // new Integer throws NumberFormatException for text such as "x" or ""
                            // and accepts "-2", which then fails the check below.
                            usect = new Integer(strct).intValue();
                        }
                        catch (NumberFormatException exp) {
                        }
                        // The fallback goes into the same cell, so the value stored further down
                        // is "1".
                        if (usect < 1) {
                            table.setCellValueAt("1", row, 1);
                        }
                    }
                }
                // Document-level rows have no requirement, so the mandatory check applies to every
                // other node type.
                if (!(node instanceof RenvidorDoc)) {
                    //changing mandatory to another requirement needs confirmation; a Loop's
                    //requirement is row 2
                    if (row == 3 && col == 1 && !(node instanceof Loop)) {
                        // Segments keep the default 'C', so the confirmation only happens for
                        // Composites and Elements whose requirement is currently "M".
                        char req = 'C';
                        // Composites and Elements report their stored requirement, which still
                        // holds the old value because setNodeValue has not run yet.
                        if (node instanceof Composite) {
                            req = ((Composite)node).getRequired();
                        }
                        else if (node instanceof Element) {
                            req = ((Element)node).getRequired();
                        }
                        // The new choice is read from the combo editor installed on this row,
                        // since requirement rows always use a combo.
                        DefaultCellEditor ce = (DefaultCellEditor)(table.getTable().getCellEditor(row, col));
                        JComboBox cb = (JComboBox)ce.getComponent();
                        String item = cb.getSelectedItem().toString();
                        // Any choice other than "M" is a change away from mandatory, for example M
                        // to C, and needs a yes before it is stored.
                        if (req == 'M' && item.compareTo("M") != 0) {
                            if (!changeMandatory()) {
                                //roll back
                                table.clear();
                                table.updateTable(docParser.getNodeValues(node));
                                return;
                            }
                        }
                    }
                }
                // Stores column 1 of the row under the grid's row index as the property index, so
                // grid rows and parser properties must stay in the same order.
                docParser.setNodeValue(selectedNode.getUserObject(), row, (table.getCellValueAt(row, 1)).toString());
                // Reloading the tree node shows a changed name or ID in the tree.
                docTree.getTreeModel().reload(selectedNode);
                ischanged = true;
            }
        });

        // Each non-action key released in the table looks up the editor of the selected cell and
        // hooks editorKeyListener onto its component. Typing in text cells therefore reaches the
        // parser on every keystroke, before editing ends. These live writes leave ischanged alone;
        // it is set by the table model listener.
        table.getTable().addKeyListener(new KeyAdapter() {
            // One shared listener instance, so the remove-then-add below keeps at most one
            // registration on each editor component.
            private final KeyAdapter editorKeyListener = new KeyAdapter() {
                public void keyReleased(KeyEvent e) {
                    // Arrow and function keys and combo editors are ignored; only text in a
                    // JTextField editor is copied.
                    if (e.isActionKey() || !(e.getComponent() instanceof JTextField)) {
                        return;
                    }
                    // The selected row is the property index, the same row the table model
                    // listener uses.
                    int rr = table.getSelectedRow();
                    docParser.setNodeValue(selectedNode.getUserObject(), rr, ((JTextField)e.getComponent()).getText());
                    if (rr == 0) {
                        docTree.getTreeModel().reload(selectedNode);
                    }
                }
            };

            // Handles the key that starts an edit in the table, while later keys typed in the
            // editor itself go to editorKeyListener.
            public void keyReleased(KeyEvent e) {
                // Arrow and function keys move the selection and do not change values.
                if (e.isActionKey()) {
                    return;
                }
                // Row and column of the selected cell, which is the cell the editor belongs to.
                int r = table.getSelectedRow();
                int c = table.getSelectedColumn();
                // The cast relies on every cell editor in this grid being a DefaultCellEditor, as
                // the combo editors installed in createTree are.
                DefaultCellEditor ce = (DefaultCellEditor)(table.getTable().getCellEditor(r, c));
                final Component co = ce.getComponent();
                // Removing before adding keeps a repeated key from registering the listener twice
                // on the same editor.
                co.removeKeyListener(editorKeyListener);
                co.addKeyListener(editorKeyListener);
                // Read-only cells such as the name column are not copied to the parser.
                if (table.getTable().isCellEditable(r, c)) {
                    if (co instanceof JTextField) {
                        docParser.setNodeValue(selectedNode.getUserObject(), r, ((JTextField)co).getText());
                        if (r == 0) {
                            docTree.getTreeModel().reload(selectedNode);
                        }
                    }
                }
            }
        });
        // Mouse clicks in the grid; only clicks are acted on.
        table.getTable().addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                int row = table.getSelectedRow();
                Object node = selectedNode.getUserObject();
            }

            // A right click on row 7 opens the multi-line value editor; editCodeValue itself
            // checks the node is an Element.
            public void mouseClicked(MouseEvent e) {
                int row = table.getSelectedRow();
                // A right click carries the META_MASK bit on a mouse event, as in the tree
                // listener.
                if (row == 7 && (e.getModifiers() & Event.META_MASK) != 0) {
                    editCodeValue(row);

                }
            }
        });
        return table;
    }

    /**
     * Returns true only when the user answers Yes; closing the dialog counts as No, so the change
     * is rolled back.
     */
    private boolean changeMandatory() {
        if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(EditRenvidorSpecDlg.this,
                Tools.getResString("msg.ask.change.req"), Tools.getResString("msg.change.req"), JOptionPane.YES_NO_OPTION)) {
            return true;
        }
        return false;
    }

    private void showValue(String[] names, MouseEvent e) {
        JPopupMenu popup = new JPopupMenu();
        for (int i = 0; i < names.length; i++) {
            popup.add(names[i]);
        }
        popup.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Writes a sample data file for the current schema: each top-level Segment becomes one record
     * and each Loop is flattened into its Segments. The file name defaults to the schema path plus
     * ".txt", or "untitled.txt" when unsaved. A cancelled chooser or a declined overwrite writes
     * nothing, and an IOException is reported in a dialog.
     */
    private void createSample() {
        // The default name, such as "/a/b/x.ds.xml.txt" for a saved schema at "/a/b/x.ds.xml".
        String filename = dsgDocPath + ".txt";
        if (dsgDocPath.length() == 0) {
            filename = "untitled.txt";
        }
        JFileChooser fc = new JFileChooser();
        fc.setApproveButtonText(Tools.getResString("button.create"));
        fc.setDialogTitle(Tools.getResString("dlg.title.renvidor.sample.file"));
        // The chooser starts in the sample directory from the designer settings.
        fc.setCurrentDirectory(new File(DesignerSettings.getSampleDir()));
        fc.setSelectedFile(new File(filename));
        fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
            public boolean accept(File f) {
                return f.getName().toLowerCase().endsWith(".txt") || f.isDirectory();
            }

            public String getDescription() {
                return Tools.getResString("file.ext.renvidor");
            }
        });
        // showOpenDialog is used with a Create button, so an existing file can be picked and is
        // overwritten after confirmation.
        int returnVal = fc.showOpenDialog(this);
        if (returnVal != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // The chosen name is used as typed, so a name without ".txt" is written without it.
        filename = fc.getSelectedFile().toString();
        // The chosen folder is saved as the current directory before the file is written, even if
        // writing later fails or is declined.
        DesignerSettings.setCurrentDir((fc.getSelectedFile()).getParentFile().getPath());
        DesignerSettings.saveSettings();
        // The whole text is built in memory before the file is opened.
        StringBuffer samplebuf = new StringBuffer();
        // Top-level entries are Segments or Loops; anything not a Segment is cast to Loop.
        Vector slist = docParser.getDoc().getSegList();
        for (int i = 0; i < slist.size(); i++) {
            Object obj = slist.get(i);
            if (obj instanceof Segment) {
                Segment seg = (Segment)obj;
                doSegment(seg, samplebuf);
            }
            else {
                Loop loop = (Loop)obj;
                doLoop(loop, samplebuf);
            }
        }
        // The overwrite question comes after the text is built and before the file is opened.
        try {
            File file = new File(filename);
            // An existing file is replaced only after a Yes; a No returns without writing.
            if (file.exists()) {
                Object[] arguments = {filename};
                String result = MessageFormat.format(Tools.getResString("msg.ask.existing.overwrite.schema"), arguments);
                if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, result,
                        Tools.getResString("msg.override.file"), JOptionPane.YES_NO_OPTION)) {
                    return;
                }
            }
            FileOutputStream output = new FileOutputStream(file);
            // getBytes() without a charset encodes with the platform default.
            output.write(samplebuf.toString().getBytes());
            output.close();
        }
        catch (IOException e) {
            Object[] arguments = {filename};
            String result = MessageFormat.format(Tools.getResString("msg.fail.write.file"), arguments);
            JOptionPane.showMessageDialog(this, result, Tools.getResString("msg.file.error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Appends every Segment of the loop in order, descending into nested Loops. The loop's count
     * is not used, so each Segment appears once in the sample.
     */
    private void doLoop(Loop loop, StringBuffer buf) {
        Vector slist = loop.getSegList();
        for (int i = 0; i < slist.size(); i++) {
            Object obj = slist.get(i);
            if (obj instanceof Segment) {
                Segment seg = (Segment)obj;
                doSegment(seg, buf);
            }
            else {
                Loop lp = (Loop)obj;
                doLoop(lp, buf);
            }
        }
    }

    /**
     * Writes one record: the segment ID and "=", then the elements joined by '+', with a
     * Composite's elements joined by ':', and an apostrophe at the end. For ID "ABC", an Element
     * valued "12|34" and an empty text Element of length 3, the record is ABC=12+XXX'. Records
     * follow each other with no line break.
     */
    private void doSegment(Segment seg, StringBuffer buf) {
        // Separators and terminator are fixed characters here, not taken from the schema.
        char elesep = '+';
        char compsep = ':';
        char term = '\'';
        // The ID is appended as is, followed by "=" before the first element.
        buf.append(seg.getID() + "=");
        Vector elist = seg.getElementList();
        for (int i = 0; i < elist.size(); i++) {
            Object obj = elist.get(i);
            if (obj instanceof Element) {
                Element ele = (Element)obj;
                // A stored value is used when present; an empty value gets filler from appendChar
                // sized by length and data type.
                if (ele.getValue().length() > 0) {
                    String val = ele.getValue();
                    // Only the text before the first '|' is written, so "A|B|C" gives "A".
                    int index = val.indexOf('|');
                    if (index > -1) {
                        val = val.substring(0, index);
                    }
                    buf.append("" + val);
                }
                else {
                    // appendChar parses the length, so a non-numeric length makes Integer.parseInt
                    // throw NumberFormatException here.
                    buf.append("" + appendChar(ele.getLen(), ele.getDataType()));
                }
            }
            else {
                // Any list entry that is not an Element is taken to be a Composite, whose entries
                // are all Elements.
                Composite comp = (Composite)obj;
                Vector subelist = comp.getElementList();
                for (int j = 0; j < subelist.size(); j++) {
                    Element ele = (Element)subelist.get(j);
                    if (ele.getValue().length() > 0) {
                        String val = ele.getValue();
                        int index = val.indexOf('|');
                        if (index > -1) {
                            val = val.substring(0, index);
                        }
                        buf.append("" + val);
                    }
                    else {
                        buf.append("" + appendChar(ele.getLen(), ele.getDataType()));
                    }
                    // ':' goes only between a Composite's elements, never after the last one.
                    if (j < subelist.size() - 1) {
                        buf.append("" + compsep);
                    }
                }
            }
            // '+' goes only between entries, so a Segment with one element has no '+'.
            if (i < elist.size() - 1) {
                buf.append("" + elesep);
            }
        }
        // Every record ends with the apostrophe, even one with no elements, such as ABC='.
        buf.append(term);
    }

    /**
     * Toolbar with Save, Delete and Help buttons running the same actions as the matching menu
     * items; it cannot be dragged off the frame.
     */
    private JToolBar getToolBar() {
        JToolBar toolBar = new JToolBar();
        JButton button = null;
        //Save
        button = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/save.gif"))));
        button.setToolTipText(Tools.getResString("menu.file.savedoc"));
        // Save picks the overload by isdsdcontrol exactly as the File menu's Save does.
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (isdsdcontrol) {
                    saveDocSchema(dsgDocPath);
                }
                else {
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
        //Help
        button = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/help.gif"))));
        button.setToolTipText(Tools.getResString("menu.help.topics"));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Tools.showHelpTopics();
            }
        });
        toolBar.add(button);
        // setFloatable(false) keeps the toolbar fixed at the top of the frame.
        toolBar.setFloatable(false);
        return toolBar;
    }

    /**
     * Builds a context menu for the selected node, with the same items and enabling rules as
     * buildEditMenu plus delete, undo and copy. It is built fresh on each right click, so it
     * reflects a clipboard set by copyNode even before the Edit menu is next rebuilt. The root
     * gets no delete or copy items.
     */
    private void showPopupMenu(MouseEvent e) {
        JPopupMenu popup = new JPopupMenu();
        //delete
        JMenuItem delete = new JMenuItem(Tools.getResString("menu.edit.del"),
            new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/del.gif"))));
        delete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteNode();
            }
        });
        //undo
        JMenuItem undo = new JMenuItem(Tools.getResString("menu.edit.undo"),
            new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/undo.gif"))));
        undo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                undoDelete();
            }
        });
        //copy
        JMenuItem copy = new JMenuItem(Tools.getResString("menu.edit.copy"),
            new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/copy.gif"))));
        copy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                copyNode();
            }
        });
        //insert segment
        JMenuItem insertseg = new JMenuItem(Tools.getResString("menu.edit.insert.seg"));
        insertseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                insertSegment(new Segment(), false);

            }
        });
        //paste segment
        JMenuItem pasteseg = new JMenuItem(Tools.getResString("menu.edit.paste.seg"));
        pasteseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Paste clones the clipboard each time, as in the Edit menu, so repeated pastes
                // give separate objects.
                Object obj = ((Segment)copynode).clone();
                insertSegment(obj, false);
            }
        });
        //insert subsegment
        JMenuItem insertsubseg = new JMenuItem(Tools.getResString("menu.edit.insert.subseg"));
        insertsubseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                insertSegment(new Segment(), true);
            }
        });
        //paste subsegment
        JMenuItem pastesubseg = new JMenuItem(Tools.getResString("menu.edit.paste.subseg"));
        pastesubseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object obj = ((Segment)copynode).clone();
                insertSegment(obj, true);
            }
        });
        //import segment
        JMenuItem importseg = new JMenuItem(Tools.getResString("menu.edit.import.seg"));
        importseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            }
        });
        //import subsegment
        JMenuItem importsubseg = new JMenuItem(Tools.getResString("menu.edit.import.subseg"));
        importsubseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            }
        });
        //insert loop
        JMenuItem loop = new JMenuItem(Tools.getResString("menu.edit.insert.loop"));
        loop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                insertLoop(new Loop(), false);
            }
        });
        //paste loop
        JMenuItem pasteloop = new JMenuItem(Tools.getResString("menu.edit.paste.loop"));
        pasteloop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Loop loop = (Loop)copynode;
                insertLoop(loop.clone(), false);
            }
        });
        //insert subloop
        JMenuItem subloop = new JMenuItem(Tools.getResString("menu.edit.insert.subloop"));
        subloop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                insertLoop(new Loop(), true);
            }
        });
        //paste subloop
        JMenuItem pastesubloop = new JMenuItem(Tools.getResString("menu.edit.paste.subloop"));
        pastesubloop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Loop loop = (Loop)copynode;
                insertLoop(loop.clone(), true);
            }
        });
        //insert composite
        JMenuItem composite = new JMenuItem(Tools.getResString("menu.edit.insert.composite"));
        composite.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                insertComposite(new Composite());
            }
        });
        //paste composite
        JMenuItem pastecomposite = new JMenuItem(Tools.getResString("menu.edit.paste.composite"));
        pastecomposite.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Composite comp = (Composite)copynode;
                insertComposite(comp.clone());
            }
        });
        //insert element
        JMenuItem element = new JMenuItem(Tools.getResString("menu.edit.insert.element"));
        element.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                insertElement(new Element(), false);
            }
        });
        //paste element
        JMenuItem pasteelement = new JMenuItem(Tools.getResString("menu.edit.paste.element"));
        pasteelement.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Element ele = (Element)copynode;
                insertElement(ele.clone(), false);
            }
        });
        //insert subelement
        JMenuItem subelement = new JMenuItem(Tools.getResString("menu.edit.insert.subelement"));
        subelement.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                insertElement(new Element(), true);
            }
        });
        //paste subelement
        JMenuItem pastesubelement = new JMenuItem(Tools.getResString("menu.edit.paste.subelement"));
        pastesubelement.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Element ele = (Element)copynode;
                insertElement(ele.clone(), true);
            }
        });
        //on the menu
        DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedNode.getParent();
        Object parentobj = null;
        if (parentnode != null) {
            parentobj = parentnode.getUserObject();
        }
        Object node = selectedNode.getUserObject();
        // A local copy of the clipboard reference, read once for the enabling tests.
        Object copyobj = copynode;
        //clipboard
        undo.setEnabled(false);
        pasteloop.setEnabled(false);
        pastesubloop.setEnabled(false);
        pasteseg.setEnabled(false);
        pastesubseg.setEnabled(false);
        pastecomposite.setEnabled(false);
        pasteelement.setEnabled(false);
        pastesubelement.setEnabled(false);
        if (!isUndo) {
            undo.setEnabled(true);
        }
        // Paste items match the clipboard type, for example a copied Loop enables Paste Loop and
        // Paste Subloop.
        if (copyobj instanceof Loop) {
            pasteloop.setEnabled(true);
            pastesubloop.setEnabled(true);
        }
        else if (copyobj instanceof Segment) {
            pasteseg.setEnabled(true);
            pastesubseg.setEnabled(true);
        }
        else if (copyobj instanceof Composite) {
            pastecomposite.setEnabled(true);
        }
        else if (copyobj instanceof Element) {
            pasteelement.setEnabled(true);
            pastesubelement.setEnabled(true);
        }
        // The root's menu has undo and top-level inserts but no delete or copy, since deleting the
        // root is refused.
        if (node instanceof RenvidorDoc) {
            popup.add(undo);
            popup.addSeparator();
            popup.add(pasteloop);
            popup.add(pasteseg);
            popup.addSeparator();
            popup.add(loop);
            popup.add(insertseg);
            popup.addSeparator();
            popup.add(importseg);
        }
        else if (node instanceof Loop) {
            // Loop, Segment, Composite and Element menus start with delete, undo and copy.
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
        }
        else if (node instanceof Segment) {
            popup.add(delete);
            popup.add(undo);
            popup.add(copy);
            popup.addSeparator();
            popup.add(pasteloop);
            popup.add(pasteseg);
            popup.add(pastecomposite);
            popup.add(pasteelement);
            popup.addSeparator();
            popup.add(loop);
            popup.add(insertseg);
            popup.add(composite);
            popup.add(element);
            popup.addSeparator();
            popup.add(importseg);
        }
        else if (node instanceof Composite) {
            popup.add(delete);
            popup.add(undo);
            popup.add(copy);
            popup.addSeparator();
            popup.add(pastecomposite);
            popup.add(pasteelement);
            popup.add(pastesubelement);
            popup.addSeparator();
            popup.add(composite);
            popup.add(element);
            popup.add(subelement);
        }
        else if (node instanceof Element) {
            popup.add(delete);
            popup.add(undo);
            popup.add(copy);
            popup.addSeparator();
            // As in the Edit menu, Composite items appear for an Element only when it sits
            // directly under a Segment.
            if (parentobj instanceof Segment) {
                popup.add(pastecomposite);
            }
            popup.add(pasteelement);
            popup.addSeparator();
            if (parentobj instanceof Segment) {
                popup.add(composite);
            }
            popup.add(element);

        }
        // The menu opens where the mouse was pressed, on the tree component.
        popup.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Puts a clone of the selected node on the clipboard, so later edits to the original do not
     * change what is pasted. The root or any other type leaves the clipboard as it was. The Edit
     * menu is not rebuilt here, so its paste items pick up the new clipboard on the next rebuild,
     * while the popup reflects it at once.
     */
    private void copyNode() {
        // Copying works on one node only; with several selected, a warning is shown and the
        // clipboard is unchanged.
        if (docTree.getTree().getSelectionCount() > 1) {
            JOptionPane.showMessageDialog(EditRenvidorSpecDlg.this,
                Tools.getResString("msg.copy.not.support.multisel"), Tools.getResString("msg.multi.sel"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The copy is taken from selectedNode, the node last picked.
        Object node = selectedNode.getUserObject();
        if (node instanceof Loop) {
            Loop loop = (Loop)node;
            copynode = loop.clone();
        }
        else if (node instanceof Segment) {
            Segment seg = (Segment)node;
            copynode = seg.clone();
        }
        else if (node instanceof Composite) {
            Composite comp = (Composite)node;
            copynode = comp.clone();
        }
        else if (node instanceof Element) {
            Element ele = (Element)node;
            copynode = ele.clone();
        }
    }

    /**
     * Deletes every selected node except those whose ancestor is also selected, since removing the
     * ancestor removes them too. All but the chosen last node go through deleteOneNode; the last
     * goes through deleteLastNode, which also moves the selection and refills the grid. Each
     * deletion is recorded in dellist for undoDelete. For selections [Loop L, Segment S inside L,
     * Segment T], S is skipped, L is removed with deleteOneNode and T with deleteLastNode.
     */
    private void deleteNode() {
        // The question comes before the selection is read, so a No leaves the tree and the undo
        // record untouched.
        if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(EditRenvidorSpecDlg.this,
            Tools.getResString("msg.ask.del.nodes"), Tools.getResString("msg.del.nodes"), JOptionPane.YES_NO_OPTION)) {
            return;
        }
        // The undo record is reset, so Undo restores only this latest delete.
        dellist.clear();
        // getSelectionPaths returns null when nothing is selected, which the next check handles.
        TreePath[] paths = docTree.getTree().getSelectionPaths();
        //nothing selected
        if (paths == null || paths.length == 0) {
            return;
        }
        // last starts at the final path and moves toward the front past paths that are inside
        // another selected path, stopping at index 0.
        int count = paths.length;
        // For paths [L, S inside L], last ends at 0 because S is a descendant, so L is the node
        // that moves the selection.
        int last = count - 1;
        while (last > 0 && isDescendant(paths, last))
            last--;
        // Paths are handled in selection order, which fixes the order of entries in dellist.
        for (int i = 0; i < count; i++) {
            DefaultMutableTreeNode treenode = (DefaultMutableTreeNode)paths[i].getLastPathComponent();
            // The node chosen as last is skipped here and handled after the loop.
            if (i != last && !isDescendant(paths, i)) {
                deleteOneNode(treenode);
            }
        }
        // The last node is removed after all others, so the new selection it picks is a node that
        // still exists.
        DefaultMutableTreeNode lastnode = (DefaultMutableTreeNode)paths[last].getLastPathComponent();
        // If even index 0 lies inside another selected path, no node moves the selection.
        if (!isDescendant(paths, last)) {
            deleteLastNode(lastnode);
        }
        // Turns Undo on for the rebuilt menu; count is at least 1 here after the early return.
        if (count > 0)
            isUndo = false;
        ischanged = true;
        // Rebuilds the Edit menu so Undo appears enabled.
        buildEditMenu(false);
    }

    /**
     * Returns true when another selected path is an ancestor of paths[pos];
     * TreePath.isDescendant(x) is true when x lies under that path or equals it, and pos itself is
     * excluded.
     */
    private boolean isDescendant(TreePath[] paths, int pos) {
        TreePath aTreePath = paths[pos];
        int count = paths.length;
        for (int i = 0; i < count; i++) {
            if (i != pos) {
                TreePath treepath = paths[i];
                // For an ancestor path [root, L] and paths[pos] = [root, L, S], the call returns
                // true.
                if (treepath.isDescendant(aTreePath)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes one node from the parser and the tree and records what undo needs: a clone of the
     * removed object, its position among its siblings and its parent tree node. The position is
     * read from the parent's model before removal; reading it after would give no position. The
     * root is refused with a warning and records nothing.
     */
    private void deleteOneNode(DefaultMutableTreeNode treenode) {
        Object delnode = null;
        DefaultMutableTreeNode delparentNode = null;
        int delpos = 0;
        Object node = treenode.getUserObject();
        // Deleting the document root is refused; deleteNode's callers never pass it otherwise.
        if (node instanceof RenvidorDoc) {
            JOptionPane.showMessageDialog(EditRenvidorSpecDlg.this,
                Tools.getResString("msg.cannot.delete.root.node"), Tools.getResString("msg.root.node"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // A clone is kept, so undo restores an object equal to the one removed at the time of
        // deletion.
        if (node instanceof Loop) {
            delnode = ((Loop)node).clone();
        }
        else if (node instanceof Segment) {
            delnode = ((Segment)node).clone();
        }
        else if (node instanceof Composite) {
            delnode = ((Composite)node).clone();
        }
        else if (node instanceof Element) {
            delnode = ((Element)node).clone();
        }
        // The parent tree node is stored, so undo inserts back under the same tree node.
        delparentNode = (DefaultMutableTreeNode)treenode.getParent();
        Object parentobj = delparentNode.getUserObject();
        // getSiblingPos asks the parent model for the node's index among its children, for example
        // 1 for the middle of three Segments.
        if (parentobj instanceof RenvidorDoc) {
            delpos = ((RenvidorDoc)parentobj).getSiblingPos(node);
        }
        else if (parentobj instanceof Loop) {
            delpos = ((Loop)parentobj).getSiblingPos(node);
        }
        else if (parentobj instanceof Segment) {
            delpos = ((Segment)parentobj).getSiblingPos(node);
        }
        else if (parentobj instanceof Composite) {
            delpos = ((Composite)parentobj).getSiblingPos(node);
        }
        // The parser is changed first and the tree model second, keeping both in step.
        docParser.removeNode(parentobj, node);
        docTree.getTreeModel().removeNodeFromParent(treenode);
        // The undo entry goes to the end of dellist; undoDelete replays the entries from the end
        // back to the start.
        DeleteNode delete = new DeleteNode();
        delete.setDelNode(delnode);
        delete.setDelPos(delpos);
        delete.SetParentNode(delparentNode);
        dellist.add(delete);
    }

    /**
     * Same as deleteOneNode, and it also chooses what to select next: the previous sibling, or the
     * previous node in tree order when the removed node is a first child. It then reloads that
     * node, selects it and refills the grid from it.
     */
    private void deleteLastNode(DefaultMutableTreeNode treenode) {
        Object delnode = null;
        DefaultMutableTreeNode delparentNode = null;
        int delpos = 0;
        Object node = treenode.getUserObject();
        if (node instanceof RenvidorDoc) {
            JOptionPane.showMessageDialog(EditRenvidorSpecDlg.this,
                Tools.getResString("msg.cannot.delete.root.node"), Tools.getResString("msg.root.node"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (node instanceof Loop) {
            delnode = ((Loop)node).clone();
        }
        else if (node instanceof Segment) {
            delnode = ((Segment)node).clone();
        }
        else if (node instanceof Composite) {
            delnode = ((Composite)node).clone();
        }
        else if (node instanceof Element) {
            delnode = ((Element)node).clone();
        }
        delparentNode = (DefaultMutableTreeNode)treenode.getParent();
        Object parentobj = delparentNode.getUserObject();
        if (parentobj instanceof RenvidorDoc) {
            delpos = ((RenvidorDoc)parentobj).getSiblingPos(node);
        }
        else if (parentobj instanceof Loop) {
            delpos = ((Loop)parentobj).getSiblingPos(node);
        }
        else if (parentobj instanceof Segment) {
            delpos = ((Segment)parentobj).getSiblingPos(node);
        }
        else if (parentobj instanceof Composite) {
            delpos = ((Composite)parentobj).getSiblingPos(node);
        }
        // Neighbours are read before the removal, because the removed node loses its links to
        // them.
        DefaultMutableTreeNode prenode = treenode.getPreviousSibling();
        // For a first child, getPreviousNode gives the node just before it in preorder, which is
        // its parent.
        if (prenode == null) {
            prenode = treenode.getPreviousNode();
        }
        // The parser is changed before the tree model, as in deleteOneNode.
        docParser.removeNode(parentobj, node);
        docTree.getTreeModel().removeNodeFromParent(treenode);
        // selectedNode moves to the neighbour first, so later menu rebuilds and grid reads refer
        // to a node still in the tree.
        selectedNode = prenode;
        docTree.getTreeModel().reload(selectedNode);
        // Setting the selection also runs the tree selection listener for the new node.
        docTree.getTree().setSelectionPath(new TreePath(selectedNode.getPath()));
        propGrid.clear();
        propGrid.updateTable(docParser.getNodeValues(selectedNode.getUserObject()));
        DeleteNode deletenode = new DeleteNode();
        deletenode.setDelNode(delnode);
        deletenode.setDelPos(delpos);
        deletenode.SetParentNode(delparentNode);
        dellist.add(deletenode);
    }

    /**
     * Removes every child of the root from both the tree and the parser after a yes, and shows the
     * document properties with the root selected. This delete cannot be undone: isUndo is set,
     * which disables Undo, and nothing is written to dellist.
     */
    private void deleteAllNode() {
        if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(EditRenvidorSpecDlg.this,
            Tools.getResString("msg.del.all.nodes"), Tools.getResString("del.all.nodes"), JOptionPane.YES_NO_OPTION)) {
            return;
        }
        // The root stays; only its children are removed.
        selectedNode = docTree.getRootNode();
        // The tree model is reloaded below because removeAllChildren changes the nodes without
        // notifying the model.
        selectedNode.removeAllChildren();
        docTree.getTreeModel().reload();
        // The parser's document is emptied to match the tree.
        docParser.removeAllNodes();
        propGrid.clear();
        propGrid.updateTable(docParser.getDocProps());
        // Undo is turned off, so entries from an earlier delete cannot be restored into the
        // emptied tree.
        isUndo = true;
        ischanged = true;
        docTree.getTree().setSelectionPath(new TreePath(selectedNode.getPath()));
        buildEditMenu(false);
    }

    /**
     * Saves for the designer host. A location dialog is shown for Save As or a never-saved schema,
     * and that save is then treated as save-as: save-as version, and the registry re-keyed.
     * Returns false when the dialog is cancelled or the schema is not written.
     */
    public boolean saveDocSchema(boolean as) {
        // The current path is kept so a failed write can restore it and a save-as can drop the old
        // registry key.
        olddsgDocPath = dsgDocPath;
        String filename = dsgDocPath;
        // The dialog's suggested name for an unsaved schema.
        if (filename.length() == 0) {
            filename = "Untitled.ds.xml";
        }
        // The dialog is shown for Save As and for a schema never saved; a normal save of a saved
        // schema writes straight to dsgDocPath.
        if (as || isnewdsg) {
            // The dialog gets the designer's repository parser, the keys of the open editors, its
            // main tree and the workspace from the settings.
            SaveDocumentDlg dlg = new SaveDocumentDlg(this, Tools.getResString("save.doc.schema.file"),
                filename, DJSchemaDesigner.repositoryparser, DJSchemaDesigner.openobjmap.keys(), DJSchemaDesigner.mainTree, DesignerSettings.getWorkSpace());
            dlg.setVisible(true);
            // A cancel returns false without writing and without touching the path or flags.
            if (!dlg.isOK) {
                return false;
            }
            // The chosen path replaces dsgDocPath, and the save continues as a save-as for
            // versioning.
            dsgDocPath = dlg.getDocPath();
            as = true;
        }
        // A wait cursor is shown while writing and restored on both the success and failure paths.
        Cursor oldcs = getCursor();
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        // The suffix is added when missing, so "Orders" becomes "Orders.ds.xml".
        if (!dsgDocPath.endsWith(".ds.xml")) {
            dsgDocPath += ".ds.xml";
        }
        // On a failed write the old path is restored, so the title and registry still point at the
        // last good save.
        if (!generateSchema(dsgDocPath, as)) {
            dsgDocPath = olddsgDocPath;
            setCursor(oldcs);
            return false;
        }
        // The title is rebuilt from the schema's own title and the saved path.
        SchemaProp schemaprop = docParser.getSchemaProp();
        setTitle(schemaprop.getTitle() + " - " + dsgDocPath + " (DOC_RENVIDOR)");
        /*
		 * Refresh the schema list of the main window
		 */
        ICollection coll = null;
        // The main window's schema grid is refreshed for whatever collection its tree has
        // selected; any other node type leaves coll null.
        Object node = DJSchemaDesigner.selectedNode.getUserObject();
        if (node instanceof CollectionNode) {
            coll = ((CollectionNode)node).getCollection();
        }
        else if (node instanceof RepositoryNode) {
            coll = ((RepositoryNode)node).getCollection();
        }
        // The main parser is pointed at that collection and its schema list reread before the grid
        // is refilled.
        DJSchemaDesigner.mainParser.setCurCollection(coll);
        DJSchemaDesigner.mainParser.getSchemaList();
        DJSchemaDesigner.mainGrid.clear();
        // colNames from the constructor pick the columns shown in the main grid.
        DJSchemaDesigner.mainGrid.updateTable(DJSchemaDesigner.mainParser.getData(colNames));
        //put into the hash
        if (as || isnewdsg) {
            // After a save-as or first save the editor is keyed by its new path, leaves the
            // untitled list, and the old path's key is removed.
            DJSchemaDesigner.openobjmap.put(dsgDocPath, this);
            DJSchemaDesigner.opennewvec.remove(this);
            DJSchemaDesigner.openobjmap.remove(olddsgDocPath);
        }
        // Both flags are cleared only after the write and the registry updates have succeeded.
        isnewdsg = false;
        ischanged = false;
        setCursor(oldcs);
        return true;
    }

    /**
     * Saves for the launcher host. An empty argument means Save As: a location dialog is shown and
     * the save counts as save-as for versioning. Any other argument only skips the dialog, and the
     * path written is dsgDocPath in every case. Returns false on cancel or a failed write; on
     * success the launcher registry and DsdControl are told.
     */
    public boolean saveDocSchema(String filename) {
        // The previous path is restored if writing fails.
        String prevpath = dsgDocPath;
        // as stays false for a plain save, so generateSchema advances the version instead of using
        // the save-as version.
        boolean as = false;
        // An empty argument is the Save As request from the menu, the toolbar and the close
        // prompt.
        if (filename.length() == 0) {
            as = true;
            filename = "Untitled.ds.xml";
            // The dialog uses the launcher's repository parser, open keys and workspace and gets
            // no tree.
            SaveDocumentDlg dlg = new SaveDocumentDlg(this, Tools.getResString("save.doc.schema.file"),
                filename, DsdLauncher.repositoryparser, DsdLauncher.openobjmap.keys(), null, DsdLauncher.dsdworkspace);
            dlg.setVisible(true);
            if (!dlg.isOK) {
                return false;
            }
            dsgDocPath = dlg.getDocPath();
        }
        // The same ".ds.xml" suffix rule as the other overload.
        if (!dsgDocPath.endsWith(".ds.xml")) {
            dsgDocPath += ".ds.xml";
        }
        // On failure the path goes back to what it was before the dialog.
        if (!generateSchema(dsgDocPath, as)) {
            dsgDocPath = prevpath;
            return false;
        }
        // Title uses the schema title and the new path with the launcher's suffix.
        SchemaProp schemaprop = docParser.getSchemaProp();
        setTitle(schemaprop.getTitle() + " - " + dsgDocPath + " (RENVIDOR)");
        // The properties record the new path, as the constructor does for a loaded schema.
        schemaprop.setSchemaDocFile(dsgDocPath);
        //put into the hash
        DsdLauncher.openobjmap.put(dsgDocPath, this);
        // The editor is taken off the untitled list after being keyed by its path in the
        // launcher's map.
        DsdLauncher.opennewvec.remove(this);
        //dsd launcher
        DsdControl.designSaved(this);
        // Flags are cleared once the launcher has been told of the save.
        isnewdsg = false;
        ischanged = false;
        return true;
    }

    /**
     * Writes the schema as XML into the file-system repository at filename and returns true on
     * success. It first insists on an author, opening the properties dialog until one is given or
     * the dialog is cancelled. The version written is the save-as version when as is true;
     * otherwise a new version chosen by the user, or one derived from the current version when
     * none was chosen. Repository exceptions are shown in a dialog and give false.
     */
    private boolean generateSchema(String filename, boolean as) {
        // The SchemaProp object is the one the dialogs edit, so changes made in the loop below are
        // seen on its next check.
        SchemaProp schemaprop = docParser.getSchemaProp();
        // Loops until an author is set; each pass warns, then opens the properties dialog.
        while (schemaprop.getAuthorName().length() == 0) {
            JOptionPane.showMessageDialog(null, Tools.getResString("msg.author.req.schema.def.one"),
                Tools.getResString("msg.author.name.error"), JOptionPane.WARNING_MESSAGE);
            // SaveSpecDlg edits the SchemaProp passed to it, so an author entered there ends the
            // loop.
            final SaveSpecDlg dlg = new SaveSpecDlg(this, Tools.getResString("menu.file.change.prop"),
                docParser.getSchemaProp());
            // On resize only the width is kept; the height snaps back to
            // SaveSpecDlg.getIniHeight().
            dlg.addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    Dimension sz = dlg.getSize();
                    dlg.setSize((int)sz.getWidth(), SaveSpecDlg.getIniHeight());
                }
            });
            dlg.setVisible(true);
            // A cancel at any pass aborts the save with an error message and returns false.
            if (!SaveSpecDlg.isOK) {
                JOptionPane.showMessageDialog(null, Tools.getResString("msg.schema.fail.undef.author.name"),
                    Tools.getResString("msg.author.name.error"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        // The whole XML text is built in memory and written in one setContent call at the end.
        StringBuffer schemabuf = new StringBuffer();
        RenvidorDoc tradacomsdoc = docParser.getDoc();
        // The declaration says UTF-8, matching the encoding used when the bytes are written.
        schemabuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        schemabuf.append("<DocumentSchema>");
        schemabuf.append("<DocumentSchemaProperties>");
        // Free-text properties go through Tools.escapeXml, while names further down are wrapped in
        // CDATA and IDs and numbers are written unescaped.
        schemabuf.append("<Title>" + Tools.escapeXml(schemaprop.getTitle()) + "</Title>");
        schemabuf.append("<Subject>" + Tools.escapeXml(schemaprop.getSubject()) + "</Subject>");
        schemabuf.append("<AuthorName>" + Tools.escapeXml(schemaprop.getAuthorName()) + "</AuthorName>");
        schemabuf.append("<TradingPartner>" + Tools.escapeXml(schemaprop.getTradingPartner()) + "</TradingPartner>");
        // Save-as writes the save-as version and makes it the current version.
        if (as) {
            // getSaveAsVersion is written first and then copied into the current version.
            schemabuf.append("<Version>" + schemaprop.getSaveAsVersion() + "</Version>");
            schemaprop.setVersion(schemaprop.getSaveAsVersion());
        }
        else {
            //use new version
            if (schemaprop.getNewVersion().equals(schemaprop.getVersion())) {
                //automatically increase
                String ver = Tools.getNewVersion(schemaprop.getVersion());
                // When the user left the new version equal to the current one, Tools.getNewVersion
                // derives the next one and both fields take it, keeping them equal for the next
                // save.
                schemaprop.setVersion(ver);
                schemaprop.setNewVersion(ver);
                schemabuf.append("<Version>" + ver + "</Version>");
            }
            else {
                // Otherwise the user's chosen new version becomes the current version as is.
                String ver = schemaprop.getNewVersion();
                schemaprop.setVersion(ver);
                schemabuf.append("<Version>" + ver + "</Version>");
            }
        }
        // Dates are converted from local time to GMT on the way out.
        schemabuf.append("<CreationDate>" + Tools.local2GMT(schemaprop.getCreationDate()) + "</CreationDate>");
        schemabuf.append("<LastModified>" + Tools.local2GMT(schemaprop.getLastModified()) + "</LastModified>");
        schemabuf.append("<IndustryType>" + Tools.escapeXml(schemaprop.getIndustryType()) + "</IndustryType>");
        schemabuf.append("<Description>" + Tools.escapeXml(schemaprop.getDescription()) + "</Description>");
        schemabuf.append("</DocumentSchemaProperties>");
        schemabuf.append("<Transaction>");
        schemabuf.append("<ID>" + tradacomsdoc.getID() + "</ID>");
        // The document name is wrapped in CDATA, so markup characters in it need no escaping.
        schemabuf.append("<Name><![CDATA[" + tradacomsdoc.getName() + "]]></Name>");
        schemabuf.append("<Standard>" + tradacomsdoc.getStandard() + "</Standard>");
        schemabuf.append("<GroupID>" + tradacomsdoc.getGroupID() + "</GroupID>");
        schemabuf.append("<StdVersion>" + tradacomsdoc.getVersion() + "</StdVersion>");
        // Top-level Loops and Segments are written in list order inside ChildNodes.
        schemabuf.append("<ChildNodes>");
        // A Loop entry is tested first; anything else is written as a Segment.
        Vector slist = tradacomsdoc.getSegList();
        for (int i = 0; i < slist.size(); i++) {
            Object segobj = slist.get(i);
            // Each top-level entry is wrapped in its own element and filled by the matching
            // populateSeg overload.
            if (segobj instanceof Loop) {
                Loop loop = (Loop)segobj;
                schemabuf.append("<Loop>");
                populateSeg(loop, schemabuf);
                schemabuf.append("</Loop>");
            }
            else {
                Segment seg = (Segment)segobj;
                schemabuf.append("<Segment>");
                populateSeg(seg, schemabuf);
                schemabuf.append("</Segment>");
            }
        }
        schemabuf.append("</ChildNodes>");
        schemabuf.append("</Transaction>");
        schemabuf.append("</DocumentSchema>");
        //copy to folder
        int pos = filename.lastIndexOf("/");
        // For a path ending in "/orders.ds.xml" the document name is "orders.ds.xml".
        String docname = filename.substring(pos + 1);
        // The collection path starts at index 13 of filename and ends before the last '/'.
        String path = filename.substring(13, pos);
        try {
            // A file-system repository is opened on that folder through a "Database=" connection
            // string.
            RepositoryManager rm = new RepositoryManager();
            rm.setRepositoryType("FILESYSTEM");
            String conString = "Database=";
            conString = conString + path;
            // Connect returns the collection whose documents are listed and written below.
            ICollection coll = rm.Connect(conString);
            // A linear scan decides between replacing an existing document and adding a new one
            // with the same name.
            String[] names = coll.getDocumentNames();
            boolean found = false;
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(docname)) {
                    found = true;
                }
            }
            // idoc is either the existing document or a newly added one, so the content write
            // below covers both cases.
            IDocument idoc = null;
            if (found) {
                idoc = coll.getDocument(docname);
            }
            else {
                idoc = coll.AddDocument(docname);
            }
            // The XML text is encoded as UTF-8, matching the declaration at the top.
            idoc.setContent(schemabuf.toString().getBytes("UTF-8"));
            return true;
        }
        catch (Exception e) {
            // The exception message is placed into the resource message and shown, and false is
            // returned.
            Object[] arguments = {e.getMessage()};
            String result = MessageFormat.format(Tools.getResString("msg.fail.create.document"), arguments);
            JOptionPane.showMessageDialog(this, result, "RepositoryException", JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }

    /**
     * Writes a Loop's ID, sequence, requirement and count, then its child Loops and Segments in
     * order, recursing for nested Loops. The children sit directly inside the Loop element with no
     * ChildNodes wrapper.
     */
    private void populateSeg(Loop loop, StringBuffer buf) {
        buf.append("<ID>" + loop.getID() + "</ID>");
        buf.append("<Sequence>" + loop.getSeq() + "</Sequence>");
        buf.append("<Requirement>" + loop.getRequired() + "</Requirement>");
        // Count is written as stored, including a leading '>' that the grid keeps, as in ">10".
        buf.append("<Count>" + loop.getCount() + "</Count>");
        // Child order in the list is the order written, matching the tree.
        Vector slist = loop.getSegList();
        for (int i = 0; i < slist.size(); i++) {
            Object segobj = slist.get(i);
            if (segobj instanceof Loop) {
                Loop lp = (Loop)segobj;
                buf.append("<Loop>");
                populateSeg(lp, buf);
                buf.append("</Loop>");
            }
            else {
                Segment seg = (Segment)segobj;
                buf.append("<Segment>");
                populateSeg(seg, buf);
                buf.append("</Segment>");
            }
        }
    }

    /**
     * Writes a Segment's ID, name, sequence, requirement and max use, then its Elements and
     * Composites in list order inside ChildNodes.
     */
    private void populateSeg(Segment seg, StringBuffer buf) {
        buf.append("<ID>" + seg.getID() + "</ID>");
        buf.append("<Name><![CDATA[" + seg.getName() + "]]></Name>");
        buf.append("<Sequence>" + seg.getSeq() + "</Sequence>");
        buf.append("<Requirement>" + seg.getRequired() + "</Requirement>");
        buf.append("<MaxUse>" + seg.getMaxUse() + "</MaxUse>");
        // A Segment's children sit in ChildNodes, unlike a Loop's.
        buf.append("<ChildNodes>");
        Vector eList = seg.getElementList();
        for (int j = 0; j < eList.size(); j++) {
            Object obj = eList.get(j);
            // A list entry that is not an Element is written as a Composite.
            if (obj instanceof Element) {
                Element ele = (Element)obj;
                buf.append("<Element>");
                populateEle(ele, buf);
                buf.append("</Element>");
            }
            else {
                Composite comp = (Composite)obj;
                buf.append("<Composite>");
                populateComp(comp, buf);
                buf.append("</Composite>");

            }
        }
        buf.append("</ChildNodes>");
    }

    /**
     * Writes a Composite's ID, name, requirement and sequence, followed directly by its Elements
     * with no ChildNodes wrapper.
     */
    private void populateComp(Composite comp, StringBuffer buf) {
        buf.append("<ID>" + comp.getID() + "</ID>");
        buf.append("<Name><![CDATA[" + comp.getName() + "]]></Name>");
        buf.append("<Requirement>" + comp.getRequired() + "</Requirement>");
        buf.append("<Sequence>" + comp.getSeq() + "</Sequence>");
        // Every entry of a Composite's list is cast to Element.
        for (int k = 0; k < comp.getElementList().size(); k++) {
            Element ele = (Element)(comp.getElementList().get(k));
            buf.append("<Element>");
            populateEle(ele, buf);
            buf.append("</Element>");
        }
    }

    /**
     * Writes an Element's ID, name, requirement, sequence, data type, length and F/V flag, adding
     * a Value element only when a value is set.
     */
    private void populateEle(Element ele, StringBuffer buf) {
        buf.append("<ID>" + ele.getID() + "</ID>");
        buf.append("<Name><![CDATA[" + ele.getName() + "]]></Name>");
        buf.append("<Requirement>" + ele.getRequired() + "</Requirement>");
        buf.append("<Sequence>" + ele.getSeq() + "</Sequence>");
        buf.append("<DataType>" + ele.getDataType() + "</DataType>");
        buf.append("<Length>" + ele.getLen() + "</Length>");
        buf.append("<FV>" + ele.getFV() + "</FV>");
        // An empty value writes no Value element at all, rather than an empty one.
        if (ele.getValue().length() > 0) {
            buf.append("<Value>" + Tools.escapeXml(ele.getValue()) + "</Value>");
        }

    }

    /**
     * Adds a Loop to both models. At the root it becomes the root's first child; under a selected
     * Loop with issubloop it becomes that Loop's first child; beside a selected Loop without
     * issubloop, or a selected Segment, it goes right after the selection under the same parent.
     * Then the new node is selected and shown in the grid, and Undo is turned off.
     */
    private void insertLoop(Object loop, boolean issubloop) {
        // The parent of the selection is needed for every sibling insert.
        DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedNode.getParent();
        Object parentobj = null;
        if (parentnode != null) {
            parentobj = parentnode.getUserObject();
        }
        // The type of the selected object picks the placement rule.
        Object curobj = selectedNode.getUserObject();
        // createLoopNode builds the Loop's tree node, including tree nodes for any children a
        // pasted Loop carries.
        DefaultMutableTreeNode child = docTree.createLoopNode((Loop)loop);
        // The tree gets index 0 while the parser gets a null sibling, so both place the new Loop
        // first.
        if (curobj instanceof RenvidorDoc) {
            docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
            docParser.addNode(curobj, null, loop);
        }
        else if (curobj instanceof Loop) {
            // issubloop makes the new Loop the first child of the selected Loop rather than its
            // sibling.
            if (issubloop) {
                docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
                docParser.addNode(curobj, null, loop);
            }
            else {
                // A sibling goes right after the selection: for a Loop at index 2 the new one
                // lands at index 3, and the parser gets the selection as the node to follow.
                int index = parentnode.getIndex(selectedNode);
                docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
                docParser.addNode(parentobj, curobj, loop);
            }
        }
        else if (curobj instanceof Segment) {
            // A Loop added while a Segment is selected becomes the Segment's next sibling, not its
            // child.
            int index = parentnode.getIndex(selectedNode);
            docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
            docParser.addNode(parentobj, curobj, loop);
        }
        // The new node is reloaded and selected, which also runs the tree selection listener for
        // it.
        docTree.getTreeModel().reload(child);
        docTree.getTree().setSelectionPath(new TreePath(child.getPath()));
        propGrid.clear();
        propGrid.updateTable(docParser.getNodeValues(loop));
        // selectedNode points at the new node so later actions apply to it.
        selectedNode = child;
        // After an insert the recorded delete positions may no longer match, and Undo is turned
        // off.
        isUndo = true;
        ischanged = true;
    }

    /**
     * Adds a Segment with the same placement rules as insertLoop: first child of the root, first
     * child of a Loop when issubsegment is true, otherwise the next sibling after the selected
     * Loop or Segment.
     */
    private void insertSegment(Object seg, boolean issubsegment) {
        DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedNode.getParent();
        Object parentobj = null;
        if (parentnode != null) {
            parentobj = parentnode.getUserObject();
        }
        Object curobj = selectedNode.getUserObject();
        // createSegNode builds the tree node together with nodes for a pasted Segment's elements.
        DefaultMutableTreeNode child = docTree.createSegNode((Segment)seg);
        if (curobj instanceof RenvidorDoc) {
            docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
            docParser.addNode(curobj, null, seg);
        }
        else if (curobj instanceof Loop) {
            // issubsegment makes the new Segment the first child of the selected Loop.
            if (issubsegment) {
                docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
                docParser.addNode(curobj, null, seg);
            }
            else {
                int index = parentnode.getIndex(selectedNode);
                docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
                docParser.addNode(parentobj, curobj, seg);
            }
        }
        else if (curobj instanceof Segment) {
            // Beside a selected Segment the new one goes right after it under the same parent.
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

    /**
     * Adds a Composite as the first child of a selected Segment, or as the next sibling of a
     * selected Composite or Element under the same parent.
     */
    private void insertComposite(Object comp) {
        DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedNode.getParent();
        Object parentobj = null;
        if (parentnode != null) {
            parentobj = parentnode.getUserObject();
        }
        Object curobj = selectedNode.getUserObject();
        // createCompNode builds the tree node along with nodes for a pasted Composite's elements.
        DefaultMutableTreeNode child = docTree.createCompNode((Composite)comp);
        // A selected Segment receives the Composite as its first child.
        if (curobj instanceof Segment) {
            docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
            docParser.addNode(curobj, null, comp);
        }
        else if (curobj instanceof Composite || curobj instanceof Element) {
            // Beside a Composite or Element the new Composite lands at the next index, for example
            // 1 after the first child.
            int index = parentnode.getIndex(selectedNode);
            docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
            docParser.addNode(parentobj, curobj, comp);
        }
        docTree.getTreeModel().reload(child);
        docTree.getTree().setSelectionPath(new TreePath(child.getPath()));
        selectedNode = child;
        propGrid.clear();
        propGrid.updateTable(docParser.getNodeValues(comp));
        isUndo = true;
        ischanged = true;
    }

    /**
     * Adds an Element as the first child of a selected Segment or, with issubelement, of a
     * selected Composite; otherwise as the next sibling of a selected Composite or Element.
     */
    private void insertElement(Object node, boolean issubelement) {
        DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedNode.getParent();
        Object parentobj = null;
        if (parentnode != null) {
            parentobj = parentnode.getUserObject();
        }
        Object curobj = selectedNode.getUserObject();
        // Elements are leaves, so a plain tree node wrapping the object is enough.
        DefaultMutableTreeNode child = new DefaultMutableTreeNode(node);
        // A selected Segment receives the Element as its first child.
        if (curobj instanceof Segment) {
            docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
            docParser.addNode(curobj, null, node);
        }
        else if (curobj instanceof Composite) {
            // issubelement puts the Element first inside the selected Composite; otherwise it
            // becomes the Composite's next sibling.
            if (issubelement) {
                docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
                docParser.addNode(curobj, null, node);
            }
            else {
                int index = parentnode.getIndex(selectedNode);
                docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
                docParser.addNode(parentobj, curobj, node);
            }
        }
        else if (curobj instanceof Element) {
            // Beside a selected Element the new one lands right after it, in the Segment or
            // Composite holding both.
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
     * Restores the nodes of the latest delete in reverse order of deletion, each at the position
     * it had when it was removed. Siblings A, B, C deleted as A at 0 and then C at 1 come back as
     * C at 1 into [B], giving [B, C], then A at 0, giving [A, B, C]. The first entry goes last
     * through undoLastNode, which also selects it and refills the grid.
     */
    private void undoDelete() {
        // With an empty record nothing is restored, though the flags below are still set.
        int count = dellist.size();
        DeleteNode delnode = null;
        // Entries from the end down to index 1 are restored without moving the selection.
        for (int i = count - 1; i > 0; i--) {
            delnode = (DeleteNode)dellist.get(i);
            undoOneNode(delnode.getDelNode(), delnode.getParentNode(), delnode.getDelPos());
        }
        // Index 0 is restored last so the selection ends on it.
        if (count > 0) {
            delnode = (DeleteNode)dellist.get(0);
            undoLastNode(delnode.getDelNode(), delnode.getParentNode(), delnode.getDelPos());
        }
        // Undo is turned off after one use; dellist keeps its entries until the next delete clears
        // it.
        isUndo = true;
        ischanged = true;
        buildEditMenu(false);
    }

    /**
     * Reinserts a recorded node under its old parent at its old position in both models, then
     * selects it and shows its properties.
     */
    private void undoLastNode(Object node, DefaultMutableTreeNode ptreenode, int pos) {
        DefaultMutableTreeNode child = null;
        if (node instanceof Loop) {
            child = docTree.createLoopNode((Loop)node);
        }
        else if (node instanceof Segment) {
            child = docTree.createSegNode((Segment)node);
        }
        else if (node instanceof Composite) {
            child = docTree.createCompNode((Composite)node);
        }
        else if (node instanceof Element) {
            child = new DefaultMutableTreeNode(node);
        }
        // selectedNode is set before the insert so the selection listener and later actions see
        // the restored node.
        selectedNode = child;
        Object parentobj = ptreenode.getUserObject();
        // This addNode takes a position instead of a sibling, so the parser places the node at the
        // same index the tree uses.
        docParser.addNode(parentobj, node, pos);
        // The tree index is the recorded sibling position, so the tree and parser orders stay
        // matched.
        docTree.getTreeModel().insertNodeInto(child, ptreenode, pos);
        docTree.getTree().setSelectionPath(new TreePath(child.getPath()));
        propGrid.clear();
        propGrid.updateTable(docParser.getNodeValues(node));
    }

    /**
     * Reinserts a recorded node at its old position in both models without changing the selection.
     */
    private void undoOneNode(Object node, DefaultMutableTreeNode ptreenode, int pos) {
        DefaultMutableTreeNode child = null;
        if (node instanceof Loop) {
            child = docTree.createLoopNode((Loop)node);
        }
        else if (node instanceof Segment) {
            child = docTree.createSegNode((Segment)node);
        }
        else if (node instanceof Composite) {
            child = docTree.createCompNode((Composite)node);
        }
        else if (node instanceof Element) {
            child = new DefaultMutableTreeNode(node);
        }
        // The parent object comes from the stored tree node, the same parent the node had before
        // deletion.
        Object parentobj = ptreenode.getUserObject();
        docParser.addNode(parentobj, node, pos);
        docTree.getTreeModel().insertNodeInto(child, ptreenode, pos);
    }

    /**
     * Opens the properties dialog on the schema's SchemaProp and marks the schema changed when it
     * is closed with OK.
     */
    private void changeSchemaProp() {
        final SaveSpecDlg dlg = new SaveSpecDlg(this, Tools.getResString("menu.file.change.prop"),
            docParser.getSchemaProp());
        // As in generateSchema, a resize keeps the new width and resets the height.
        dlg.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                Dimension sz = dlg.getSize();
                dlg.setSize((int)sz.getWidth(), SaveSpecDlg.getIniHeight());
            }
        });
        dlg.setVisible(true);
        // SaveSpecDlg.isOK is a static flag read after the dialog returns; a cancel leaves
        // ischanged as it was.
        if (!SaveSpecDlg.isOK) {
            return;
        }
        // The dialog edits SchemaProp itself, so only the flag needs setting here.
        ischanged = true;
    }

    /**
     * Replaces the schema in this window with one read from a chosen file, which then counts as a
     * new untitled schema. It first offers to save an unsaved or changed schema, then checks the
     * file type, swaps the parser, moves this editor from its path key to the untitled list,
     * rebuilds the tree and resets undo.
     */
    public void newSchema() {
        // An unsaved new schema is offered a save-as; either answer clears ischanged so the next
        // question is skipped.
        if (isnewdsg) {
            if (JOptionPane.YES_OPTION ==
                JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.schema"),
                    Tools.getResString("menu.file.savedoc"), JOptionPane.YES_NO_OPTION)) {
                if (isdsdcontrol) {
                    saveDocSchema("");
                }
                else {
                    saveDocSchema(true);
                }
            }
            // Clearing here stops a second save question for the same schema.
            ischanged = false;
        }
        // A saved schema with changes is offered a normal save.
        if (ischanged && JOptionPane.YES_OPTION ==
            JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.changes"),
                Tools.getResString("msg.save.changes"), JOptionPane.YES_NO_OPTION)) {
            if (isdsdcontrol) {
                saveDocSchema(dsgDocPath);
            }
            else {
                saveDocSchema(false);
            }
        }
        // From here the editor is treated as new and unchanged, even if the file chooser is
        // cancelled below.
        isnewdsg = true;
        ischanged = false;
        // The chooser starts in the designer's current directory and lists ".xml" files and
        // folders.
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Open new Renvidor schema");
        fc.setCurrentDirectory(new File(DesignerSettings.getCurrentDir()));
        fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
            public boolean accept(File f) {
                return f.getName().toLowerCase().endsWith(".xml") || f.isDirectory();
            }

            public String getDescription() {
                return Tools.getResString("file.ext.schema");
            }
        });
        if (fc.showOpenDialog(EditRenvidorSpecDlg.this)
            != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // The chosen file's full path, used for the type check and for loading.
        String filename = (fc.getSelectedFile()).toString();
        //check file type
        int filetype = new DesignerLogParser(filename).getSchemaType();
        // Only files whose DesignerLogParser schema type is 7 are accepted; any other type shows
        // an error and keeps the current document.
        if (filetype != 7) {
            JOptionPane.showMessageDialog(this, Tools.getResString("msg.file.not.RENVIDOR"),
                Tools.getResString("msg.schema.type.error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The folder of an accepted file becomes the current directory in the saved settings.
        DesignerSettings.setCurrentDir(fc.getSelectedFile().getParentFile().getPath());
        DesignerSettings.saveSettings();
        docParser = null;
        Runtime.getRuntime().gc();
        docParser = new RenvidorParser(filename);
        SchemaProp schemaprop = docParser.getSchemaProp();
        // Both dates are set to now, so the loaded schema saves as newly created.
        schemaprop.setLastModified(Tools.getCurTime());
        schemaprop.setCreationDate(Tools.getCurTime());
        // The editor leaves whichever registry entry matched its old path, its path key or the
        // untitled list, for the host it belongs to.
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
        // The tree is rebuilt from the new document and the root selected, with the grid showing
        // the document properties.
        docTree.reBuildTree(docParser.getDoc());
        selectedNode = docTree.getRootNode();
        docTree.getTreeModel().reload();
        propGrid.clear();
        propGrid.updateTable(docParser.getDocProps());
        // Old delete records belong to the previous document, so they are dropped and Undo is
        // turned off.
        dellist.clear();
        isUndo = true;
        buildEditMenu(false);
        // The path is cleared so later saves ask for a location and the editor is tracked as
        // untitled.
        dsgDocPath = "";
        setTitle(Tools.getResString("frame.title.untitled.RENVIDOR"));
        // The editor rejoins its host's untitled list under its new empty path.
        if (!isdsdcontrol) {
            DJSchemaDesigner.opennewvec.add(this);
        }
        else {
            DsdLauncher.opennewvec.add(this);
        }
    }

    /**
     * Closes the editor after the save prompts; if a requested save is cancelled or fails, the
     * window stays open. Otherwise the editor leaves its host's registry, the launcher host is
     * told through DsdControl, and the frame is disposed.
     */
    public void closeWindow() {
        // An unsaved new schema is offered a save-as first; a failed or cancelled save returns
        // without closing.
        if (isnewdsg) {
            if (JOptionPane.YES_OPTION ==
                JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.doc.schema"),
                    Tools.getResString("menu.file.savedoc"), JOptionPane.YES_NO_OPTION)) {
                if (isdsdcontrol) {
                    if (!saveDocSchema(""))
                        return;
                }
                else {
                    if (!saveDocSchema(true))
                        return;
                }
            }
            // Clearing the flag skips the change prompt for a schema the user has just saved or
            // declined to save.
            ischanged = false;
        }
        // A saved schema with changes is offered a normal save, again staying open if that save
        // returns false.
        if (ischanged && JOptionPane.YES_OPTION ==
            JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.changes"),
                Tools.getResString("msg.save.changes"), JOptionPane.YES_NO_OPTION)) {
            if (isdsdcontrol) {
                if (!saveDocSchema(dsgDocPath))
                    return;
            }
            else {
                if (!saveDocSchema(false))
                    return;
            }
        }
        // A saved editor is removed by its path key, an untitled one from the untitled list.
        if (!isdsdcontrol) {
            if (dsgDocPath.length() > 0) {
                DJSchemaDesigner.openobjmap.remove(dsgDocPath);

            }
            else {
                DJSchemaDesigner.opennewvec.remove(this);
            }
        }
        else {
            // The launcher host uses its own registries and is notified after removal.
            if (dsgDocPath.length() > 0) {
                DsdLauncher.openobjmap.remove(dsgDocPath);
            }
            else {
                DsdLauncher.opennewvec.remove(this);
            }
            //tell dsd launcher
            DsdControl.designClosed(this);
        }
        // dispose releases the frame's native resources once it has left every registry.
        dispose();
        Runtime.getRuntime().gc();
    }

    /**
     * Builds sample filler for an empty element from its length and data type: "text" gives 'X'
     * repeated, "integer" gives '9' repeated, and "decimal" gives '8' for the integer part and '0'
     * for the fraction part. Length "5.2" as decimal gives 8888800, and "3" as text gives XXX. Any
     * other type gives an empty buffer, and a length that does not parse throws
     * NumberFormatException.
     */
    public StringBuffer appendChar(String count, String type) {
        StringBuffer buf = new StringBuffer();
        // Data type names match the dtypes choices offered in the grid.
        if (type.equals("text")) {
            for (int i = 0; i < Integer.parseInt(count); i++) {
                buf.append('X');
            }
        }
        else if (type.equals("integer")) {
            // Integer.parseInt is evaluated on every pass; a length of "0" gives no characters.
            for (int i = 0; i < Integer.parseInt(count); i++) {
                buf.append('9');
            }
        }
        else if (type.equals("decimal")) {
            // A decimal length may carry a fraction part after '.', as in "5.2".
            String val = count;
            // Without a '.', as in "4", the whole string is the integer part and no fraction
            // digits follow.
            int index = val.indexOf('.');
            if (index > -1) {
                val = val.substring(0, index);
            }
            // The integer part "5" of "5.2" gives 88888.
            for (int i = 0; i < Integer.parseInt(val); i++) {
                buf.append('8');
            }
            //fraction digits only when a fraction length is given
            if (index > -1) {
                // The text after '.' is the fraction length, so "5.2" adds 00.
                val = count.substring(index + 1);
                for (int i = 0; i < Integer.parseInt(val); i++) {
                    buf.append('0');
                }
            }
        }
        return buf;
    }
}
