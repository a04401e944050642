/*
 * A Swing editor frame for a SWIFT message schema: a tree on the left shows the SwiftParser's
 * document, and a two-column property grid on the right shows and edits the values of the selected
 * node. Selection changes set selectedNode, refill the grid and rebuild the Edit menu. Inserts,
 * pastes, deletes and undo change both the tree model and the parser, then mark the schema
 * changed. Saving writes the schema as XML into a file-system repository, and a sample text
 * message can be generated from the same tree. Open frames are tracked in the DJSchemaDesigner or
 * the DsdLauncher registries, chosen by isdsdcontrol.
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
import java.awt.Dimension;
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

import swift.Block;
import swift.Choice;
import swift.Delimiter;
import swift.Field;
import swift.Option;
import swift.Qualifier;
import swift.Repeat;
import swift.SubField;
import swift.SwiftDoc;
import swift.SwiftParser;
import swift.SwiftTree;

import xmldb.CollectionNode;
import xmldb.RepositoryNode;
import xmldb.SaveDocumentDlg;

/**
    The dialog that editing SWIFT file
 */
public class EditSwiftSpecDlg extends JFrame implements EditorCommon
{
    /**
     * Created in buildMenus; buildEditMenu adds the Edit menu to it again on every rebuild.
     */
    private javax.swing.JMenuBar menuBar;

    /**
     * Tree view of docParser's document; every edit updates this tree's model and the parser
     * together, so the two stay in step.
     */
    private SwiftTree          docTree;
    /**
     * Grid whose rows come from docParser.getNodeValues or getDocProps; an edit in the value
     * column is written back to the parser by the model listener set up in createPropGrid.
     */
    private DJGrid             propGrid;
    /**
     * Holds the edited document and its SchemaProp; it is replaced as a whole when newSchema opens
     * another file.
     */
    private SwiftParser          docParser;
    /**
     * Created on the first buildEditMenu call, then emptied and refilled whenever the selection,
     * the copied node or the undo state changes.
     */
    private javax.swing.JMenu  edit;
	/**
	 * Holds only the properties tab; the split pane shows it to the right of the tree.
	 */
	private javax.swing.JTabbedPane tabbed;

    /// current selected node
    private DefaultMutableTreeNode selectedNode;

    /// save the new copied node
    private Object             copynode;

    /// save the deleted node
    private Vector             dellist;

    /// has any delete happened
    private boolean            isUndo = true;

    // ---------------------------------------------------------
    /** the path of the schema document */
    private String             dsgDocPath = "";
    /** the old version of dsgDocPath */
    private String             olddsgDocPath = "";
    /** the schema document written by this author */
    private String             dsgAuthor = "";
    /** the description of the schema document */
    private String             dsgDescription = "";
    /** segmentation library file path */
    private String             dsgSegLib = "";
    /** code table file path */
    private String             dsgcodeTable = "";
    /** creation date */
    private String             createDate = "";
    /** is a new schema document or not*/
    private boolean            isnewdsg = false;
    /** is schema changed */
    private boolean            ischanged = false;
    /// control from DSD or not
    private boolean            isdsdcontrol;
    /// the display column name in main frame tree
    private String[]           colNames;
    /// is initailize successfull
    public static boolean      isInitailOK = true;

    // --------------------------------------------------------
    /** repetition property */
    static final String[]      statusNames =
    {
        "O", "M"
    };
    /** separator property */
    static final String[]      dlmNames =
    {
        "/", "//", ":", "CrLf"
    };
    // --------------------------------------------------------
    private static final String[] propNames =
    {
        Tools.getResString("col.title.name"),
        Tools.getResString("col.title.value")
    };
    /**
     * Column indexes of the property grid: 0 holds the property name and 1 the editable value,
     * which the listeners read and write through the literal 1.
     */
    static final int   COL_PROP_NAME      = 0;

    static final int   COL_PROP_VALUE     = 1;

    // ---------------------------------------------------------------------------------------------
       
    /**
       Construct the dialog which editing SWIFT file
       @param title the frame caption
       @param schemafile the path of schema document
       @param doc the SWIFTParser which parsing the SWIFT file
    */
    public EditSwiftSpecDlg( String title, String schemafile, SwiftParser doc, boolean isdsdcontrol, String[] colname  )
    {
        // The caption joins the given title, the schema path and a Swift tag; an empty path is
        // replaced by the untitled caption just below.
        super( title + " - " + schemafile + " (Swift)" );

        if ( schemafile.length() == 0 )
            setTitle( Tools.getResString("frame.title.untitled.SWIFT") );

        setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/swift.gif")));

        // dsgDocPath and olddsgDocPath start equal; olddsgDocPath later holds the path from before
        // a save, so a failed save can restore it and a save-as can drop the old registry key.
        dsgDocPath    = schemafile;
        this.isdsdcontrol = isdsdcontrol;
        olddsgDocPath = schemafile;
        // colNames names the columns the main window's grid is refilled with after a save through
        // the boolean overload.
        colNames      = colname;

        // Undo record of the latest delete; deleteNode clears it and appends one DeleteNode for
        // each tree node it removes.
        dellist = new Vector();

        // open old schema doc
        if ( dsgDocPath.length() > 0 )
        {
            // With a path given, the file is parsed here and the doc argument is not used; the
            // schema keeps the creation date read from the file and only gets a new last-modified
            // time.
            docParser = new SwiftParser( dsgDocPath );

            SchemaProp schemaprop = docParser.getSchemaProp();
            schemaprop.setSchemaDocFile(dsgDocPath);
            schemaprop.setLastModified( Tools.getCurTime() );
            isnewdsg = false;
        }
        else
        {
            // With no path, the caller's parser is the document; it is stamped with both a
            // creation and a last-modified time, and isnewdsg makes the first save ask for a name.
            docParser = doc;
            SchemaProp schemaprop = docParser.getSchemaProp();
            schemaprop.setLastModified( Tools.getCurTime() );
            schemaprop.setCreationDate( Tools.getCurTime() );
            isnewdsg = true;
        }

        // The tree is built before the grid: createTree selects row 0 before adding its selection
        // listener, so the still-null propGrid is not touched, and later selections use the grid
        // built on the next line.
        docTree = createTree();
        propGrid = createPropGrid();

		// The grid sits in a single properties tab. buildMenus, called next, has to follow
		// createTree because buildEditMenu reads selectedNode, which createTree sets to the root.
		tabbed = new JTabbedPane();
		tabbed.addTab( Tools.getResString("col.title.properties"), propGrid);

        // Create menubar
        buildMenus();

        JSplitPane splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT,
                                               true,
                                               docTree,
                                               tabbed );
        splitPane.setBorder( BorderFactory.createEmptyBorder(5, 5, 5, 5) );
        splitPane.setDividerLocation( 300 );

        // Create toolbars
        JToolBar toolBar = getToolBar();
        toolBar.setRollover( true );
        getContentPane().add( toolBar,  BorderLayout.NORTH );
        getContentPane().add( splitPane, BorderLayout.CENTER );

        // add close window listener
        // closeWindow disposes the window, or keeps it when a save asked for is not done.
        setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
        // Closing with the window button goes through the same closeWindow as the Exit item, so
        // both run the same save prompts.
        addWindowListener( new WindowAdapter()
                           {
                               public void windowClosing( WindowEvent e )
                               {
                                   closeWindow();
                               }
                           }
                         );

        setBounds( 36, 48, 750, 530 );
    }

    /** 
       @return the document path 
    */
    public String getDocPath()
    {
        return dsgDocPath;
    }

    /**
       @return is changed or not
    */
    public boolean getIsChanged()
    {
        return ischanged;
    }

    /**
       @param changed mark it is changed
    */
    public void setIsChanged( boolean changed )
    {
        // Lets the caller set or clear the unsaved-changes flag that closeWindow and newSchema
        // test before asking to save.
        ischanged = changed;
    }
    
    /** 
       Create the tree that shows SWIFT hiearchical structure
       @return the tree panel
    */
    private SwiftTree createTree()
    {
        // populateTree builds the tree nodes from the parser's SwiftDoc; the root then becomes the
        // current node, and row 0 is selected and expanded.
        SwiftTree tree = new SwiftTree( docParser.getDoc() );
        tree.populateTree();
        selectedNode = tree.getRootNode();
        tree.getTree().setSelectionRow( 0 );
        tree.getTree().expandRow( 0 );

        // Each selection change makes the last node of the new path current, shows its values in
        // the grid and rebuilds the Edit menu for its type.
        tree.getTree().addTreeSelectionListener( new TreeSelectionListener()
        {
            public void valueChanged( TreeSelectionEvent e )
            {
                selectedNode = ( DefaultMutableTreeNode )e.getPath().getLastPathComponent();
                Object node = selectedNode.getUserObject();

                // The parent object is passed to getNodeValues as context; it stays null for the
                // root, which has no parent.
                DefaultMutableTreeNode parentnode = ( DefaultMutableTreeNode )selectedNode.getParent();
                Object parentobj = null;
                if ( parentnode != null)
                    parentobj = ( Object )parentnode.getUserObject();

                // The grid is cleared and any open or per-row editors are removed first, so a
                // combo box set for the previous node's type does not stay on a row of this one.
                propGrid.clear();
                propGrid.getTable().removeEditor();
                propGrid.removeAllEditors();

                // The root shows document-wide properties instead of node values.
                if ( node instanceof SwiftDoc )
                {
                    propGrid.updateTable( docParser.getDocProps() );
                }
                else if ( node instanceof Delimiter )
                {
                    // For a delimiter, row 0 of the value column gets a combo box limited to the
                    // dlmNames separators.
                    propGrid.updateTable( docParser.getNodeValues(node,parentobj) );
                    // separator
                    JComboBox cb = new JComboBox( dlmNames );
                    DefaultCellEditor ed = new DefaultCellEditor( cb );
                    propGrid.addEditorForRow( 0, 1, ed );
                }
                else if ( node instanceof Field )
                {
                    propGrid.updateTable( docParser.getNodeValues(node,parentobj) );
                    // repetition
                    if ( !( parentobj instanceof Choice ) )
                    {
                        JComboBox cb = new JComboBox( statusNames );
                        DefaultCellEditor ed = new DefaultCellEditor( cb );
                        propGrid.addEditorForRow( 2, 1, ed );
                    }
                }
                else if ( node instanceof Repeat )
                {
                    // Repeat, Choice and Block nodes each put the O/M combo box on row 1 instead.
                    propGrid.updateTable( docParser.getNodeValues(node,parentobj) );
                    // repetition
                    JComboBox cb = new JComboBox( statusNames );
                    DefaultCellEditor ed = new DefaultCellEditor( cb );
                    propGrid.addEditorForRow( 1, 1, ed );
                }
                else if ( node instanceof Choice )
                {
                    propGrid.updateTable( docParser.getNodeValues(node,parentobj) );
                    // repetition
                    JComboBox cb = new JComboBox( statusNames );
                    DefaultCellEditor ed = new DefaultCellEditor( cb );
                    propGrid.addEditorForRow( 1, 1, ed );
                }
                else if ( node instanceof Block )
                {
                    propGrid.updateTable( docParser.getNodeValues(node,parentobj) );
                    // repetition
                    JComboBox cb = new JComboBox( statusNames );
                    DefaultCellEditor ed = new DefaultCellEditor( cb );
                    propGrid.addEditorForRow( 1, 1, ed );
                }
                else
                {
                    // Any other node type gets its values without a special editor.
                    propGrid.updateTable( docParser.getNodeValues(node,parentobj) );
                }

                // Rebuilding the menu here keeps its insert and paste items matched to the newly
                // selected node.
                buildEditMenu(false);
            }

        } );

        tree.getTree().addMouseListener( new MouseAdapter()
        {
            public void mousePressed( MouseEvent e )
            {
                // Only a press with the right button (BUTTON3_MASK) opens the popup; this listener
                // does not change the selection, so the popup is built for selectedNode.
                if ( !( ( e.getModifiers() & e.BUTTON3_MASK ) != 0 ) )
                    return;
                showPopupMenu(e);
            }
        }
                                       );

        return tree;
    }

    /**
       Create the table panel which show parameter's properties
       @return the table panel
    */
    private DJGrid createPropGrid()
    {
        // The grid starts with the document properties, matching the root that createTree has just
        // selected.
        DJGrid table = new DJGrid( propNames, docParser.getDocProps() );
        table.getTable().setShowGrid( true );
        table.getTable().setSelectionBackground( Color.green );
        table.getTable().setSelectionForeground( Color.red );

        table.setEditColFrom( 1, true );

        TableColumn  column = null;
        // Column 0 is kept narrow for names; column 1, the value, gets the rest of the width.
        column = table.getTable().getColumnModel().getColumn( 0 );
        column.setPreferredWidth( 105 );
        column = table.getTable().getColumnModel().getColumn( 1 );
        column.setPreferredWidth( 315 );

        TableModel model = table.getTable().getModel();

        // modify value for parameter
        model.addTableModelListener( new TableModelListener()
        {
            public void tableChanged( TableModelEvent e )
            {
                // Insert and delete events are ignored; only a changed cell is written back.
                if ( e.getType() != e.UPDATE )
                    return;

                // The edited row is taken from the grid's selection rather than from the event,
                // and the value is always read from column 1.
                int row = table.getSelectedRow();
                int col = table.getSelectedColumn();

                // setNodeValue gets the node, its parent object (null for the root), the row index
                // and the new text; the row numbers follow the order getNodeValues produced for
                // this node type.
                docParser.setNodeValue( selectedNode.getUserObject(),
                                         selectedNode.isRoot() ? null : ( (DefaultMutableTreeNode)selectedNode.getParent() ).getUserObject(), row,
                                         table.getCellValueAt( row, 1 ).toString() );
                // Reloading the node redraws it from the updated object, and any edit marks the
                // schema as changed.
                docTree.getTreeModel().reload( selectedNode );

                // schema is changed
                ischanged = true;
            }
        } );

        // action while input or change parameter's name
        table.getTable().addKeyListener( new KeyAdapter()
        {
            // One shared listener instance, so the remove-then-add below never attaches it twice
            // to the same editor component.
            private final KeyAdapter editorKeyListener = new KeyAdapter()
            {
                public void keyReleased( KeyEvent e )
                {
                    // Action keys such as arrows and function keys are ignored.
                    if ( e.isActionKey() )
                        return;

                    int rr = table.getSelectedRow();

                    // Typing in row 0 triggers a reload of the selected tree node.
                    if ( rr == 0 )
                    {
                        docTree.getTreeModel().reload( selectedNode );
                    }
                }
            };

            // Runs on key release in the table itself, to hook the active cell editor's component.
            public void keyReleased( KeyEvent e )
            {
                if ( e.isActionKey() )
                    return;

                int r = table.getSelectedRow();
                int c = table.getSelectedColumn();

                // The cast requires the editor of the selected cell to be a DefaultCellEditor, as
                // the combo-box editors added by the selection listener are.
                DefaultCellEditor ce = ( DefaultCellEditor )table.getTable().getCellEditor( r, c );
                Component co = ce.getComponent();

                // Removing first keeps exactly one registration even though this runs on every key
                // release.
                co.removeKeyListener( editorKeyListener );
                co.addKeyListener( editorKeyListener );

                // A text-field edit of row 0 also reloads the tree node at once.
                if ( table.getTable().isCellEditable( r, c ) )
                {
                    if ( ( co instanceof JTextField ) )
                    {
                        if ( r == 0 )
                            docTree.getTreeModel().reload( selectedNode );
                    }
                }
            }
        } );

        // A right-button click in the grid opens the code editor for the selected row; other
        // clicks are left to the table.
        table.getTable().addMouseListener( new MouseAdapter()
        {
            public void mouseClicked( MouseEvent e )
            {
                int r = table.getSelectedRow();

                if ( ( e.getModifiers() & e.BUTTON3_MASK ) != 0 )
                {
                    editCodeValue( r );
                    return;
                }
            }
        } );

        return table;
    }

    // **********************************************************************************************
    //
    //        Toolbar functions
    //
    // **********************************************************************************************
    private JToolBar getToolBar()
    {
        JToolBar toolBar = new JToolBar();
        JButton button = null;

        // Save toolbar
        button = new JButton( new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/save.gif"))) );
        button.setToolTipText( Tools.getResString("menu.file.savedoc") );
        // The Save button follows the same rule as the File menu's Save: under DSD control it
        // saves to the current path with the string overload, otherwise it uses the boolean
        // overload without forcing a name.
        button.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                if ( isdsdcontrol )
                    saveDocSchema( dsgDocPath );
                else
                    saveDocSchema( false );
            }
        } );
        toolBar.add( button );

        // Delete toolbar
        button = new JButton( new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/del.gif"))) );
        button.setToolTipText( Tools.getResString("menu.edit.del") );
        // Delete asks for confirmation inside deleteNode and works on every selected tree path.
        button.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                deleteNode();
            }
        } );
        toolBar.add( button );

        // Help toolbar
        button = new JButton( new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/help.gif"))) );
        button.setToolTipText( Tools.getResString("menu.help.topics") );
        button.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Tools.showHelpTopics();
            }
        } );
        toolBar.add( button );

        // setFloatable(false) keeps the bar fixed at the top of the frame.
        toolBar.setFloatable( false );

        return toolBar;
    }

    // ----------------------------------
    //  Menubar functions
    // ----------------------------------
    protected void buildMenus()
    {
        // Menus are added in File, Edit, Help order; buildEditMenu(true) creates the Edit menu
        // object that later rebuilds reuse.
        menuBar = new javax.swing.JMenuBar();
        menuBar.setOpaque( true );

        buildFileMenu();
        buildEditMenu(true);
        buildHelpMenu();

        setJMenuBar( menuBar );
    }

    /**
       Build file menu
    */
    protected void buildFileMenu()
    {
        // The File menu offers open-new, save, save-as, properties, sample text and exit; their
        // listeners forward to this class's methods.
        JMenu file = new JMenu( Tools.getResString("menu.file") );
        file.setMnemonic( KeyEvent.VK_F );

        // file menu
        JMenuItem newschema = new JMenuItem( Tools.getResString("menu.file.opennewdoc") );
        newschema.setMnemonic( KeyEvent.VK_O );

        JMenuItem save = new JMenuItem( Tools.getResString("menu.file.savedoc"),
                                      new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/save.gif"))) );
        save.setMnemonic( KeyEvent.VK_S );

        JMenuItem saveas = new JMenuItem( Tools.getResString("menu.file.saveasdoc"),
                                          new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/saveas.gif"))) );
        saveas.setMnemonic( KeyEvent.VK_A );

        JMenuItem schemaprop = new JMenuItem( Tools.getResString("menu.file.change.prop") );
        schemaprop.setMnemonic( KeyEvent.VK_R );

        JMenuItem changeseg = new JMenuItem( Tools.getResString("menu.file.select.seglib") );
        changeseg.setMnemonic( KeyEvent.VK_L );

        JMenuItem changecode = new JMenuItem( Tools.getResString("menu.file.select.codevalue") );
        changecode.setMnemonic( KeyEvent.VK_C );

        JMenuItem sample = new JMenuItem( Tools.getResString("menu.file.create.sample") );

        sample.setMnemonic( KeyEvent.VK_S );

        JMenuItem exit = new JMenuItem( Tools.getResString("menu.file.exitwindow") );
        exit.setMnemonic( KeyEvent.VK_X );

        newschema.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                newSchema();
            }
        } );

        // Save uses the current path under DSD control; otherwise the boolean overload prompts for
        // a name only when the schema is still new.
        save.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                if ( isdsdcontrol )
                    saveDocSchema( dsgDocPath );
                else
                    saveDocSchema( false );
            }
        } );

        // Save As forces a name prompt: an empty path is passed to the string overload, true to
        // the boolean one.
        saveas.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                if ( isdsdcontrol )
                    saveDocSchema( "" );
                else
                    saveDocSchema( true );
            }
        } );

        // Properties edits the SchemaProp in a dialog and marks the schema changed only when the
        // dialog is accepted.
        schemaprop.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                changeSchemaProp();
            }
        } );

        changecode.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
            }
        } );

        changeseg.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
            }
        } );

        // Generates a sample message text file from the tree; the schema itself is not changed.
        sample.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                createSample();
            }
        } );

        // Exit runs the same save prompts as closing the window.
        exit.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                closeWindow();
            }
        } );

        file.add( newschema );
        file.add( save );
        file.add( saveas );
        file.add( schemaprop );
        file.addSeparator();
        file.add( sample );
        file.addSeparator();
        file.add( exit );

        menuBar.add( file );
    }

    /// is first build
    protected void buildEditMenu(boolean isfirst)
    {
        // The menu object is created only on the first call; later calls reuse it and replace its
        // contents.
        if ( isfirst )
        {
            edit = new javax.swing.JMenu( Tools.getResString("menu.edit") );
            edit.setMnemonic( KeyEvent.VK_E );
        }

        // create delete menu item
        JMenuItem delete = new JMenuItem( Tools.getResString("menu.edit.del"),
                                          new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/del.gif"))) );
        // The Delete key runs the same confirmation and multi-selection delete as the toolbar
        // button.
        delete.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ) );

        delete.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                deleteNode();
            }
        } );

        // Delete all removes every child of the root and is not recorded for undo.
        JMenuItem deleteall = new JMenuItem( Tools.getResString("menu.edit.delall"),
                                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/del.gif"))) );

        deleteall.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                deleteAllNode();
            }
        } );

        // Copy stores a clone of the selected object in copynode; the paste items below clone it
        // again on each paste.
        JMenuItem copy = new JMenuItem( Tools.getResString("menu.edit.copy"),
                                        new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/copy.gif"))) );

        copy.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                copyNode();
            }
        } );

        JMenuItem undo = new JMenuItem( Tools.getResString("menu.edit.undo"),
                                        new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/undo.gif"))) );
        undo.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                undoDelete();
            }
        } );

        JMenuItem block = new JMenuItem( Tools.getResString("menu.edit.insert.block")  );
        block.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // Insert items pass a fresh object; the boolean asks the insert method to add it
                // inside the selected node (true) or beside it (false), where that method makes
                // this distinction.
                insertBlock( new Block(), false );
            }
        } );

        JMenuItem pasteblock = new JMenuItem( Tools.getResString("menu.edit.paste.block") );
        pasteblock.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // Paste clones copynode again, so each paste inserts a separate object and
                // copynode stays as it was for the next paste; the cast holds because the item is
                // enabled only when copynode has this type.
                Block block = (Block)copynode;
                insertBlock( (Block)block.clone(), false );
            }
        } );

        JMenuItem subblock = new JMenuItem( Tools.getResString("menu.edit.insert.subblock")  );
        subblock.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertBlock( new Block(), true );
            }
        } );

        JMenuItem pastesubblock = new JMenuItem( Tools.getResString("menu.edit.paste.subblock") );
        pastesubblock.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Block block = (Block)copynode;
                insertBlock( (Block)block.clone(), true );
            }
        } );

        JMenuItem insertfield = new JMenuItem( Tools.getResString("menu.edit.insert.fld")  );
        insertfield.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // A new Field goes in as first child of a Block or Choice, as child or sibling of
                // a Repeat by the flag, and as the next sibling of a Field.
                insertField( new Field(), false );
            }
        } );

        JMenuItem pastefield = new JMenuItem( Tools.getResString("menu.edit.paste.fld") );
        pastefield.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Field fld = (Field)copynode;
                insertField( (Field)fld.clone(), false );
            }
        } );

        JMenuItem insertrepeatfield = new JMenuItem( Tools.getResString("menu.edit.insert.repfld")  );
        insertrepeatfield.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertField( new Field(), true );
            }
        } );

        JMenuItem pasterepeatfield = new JMenuItem( Tools.getResString("menu.edit.paste.repeatfld") );
        pasterepeatfield.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Field fld = (Field)copynode;
                insertField( (Field)fld.clone(), true );
            }
        } );

        JMenuItem repeat = new JMenuItem( Tools.getResString("menu.edit.insert.repeat") );
        repeat.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertRepeat( new Repeat(), false );
            }
        } );

        JMenuItem pasterepeat = new JMenuItem( Tools.getResString("menu.edit.paste.repeat") );
        pasterepeat.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Repeat repeat = (Repeat)copynode;
                insertRepeat( (Repeat)repeat.clone(), false );
            }
        } );

        JMenuItem subrepeat = new JMenuItem( Tools.getResString("menu.edit.insert.subrepeat") );
        subrepeat.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertRepeat( new Repeat(), true );
            }
        } );

        JMenuItem pastesubrepeat = new JMenuItem( Tools.getResString("menu.edit.paste.subrepeat") );
        pastesubrepeat.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Repeat repeat = (Repeat)copynode;
                insertRepeat( (Repeat)repeat.clone(), true );
            }
        } );

        JMenuItem choice = new JMenuItem( Tools.getResString("menu.edit.insert.choice") );
        choice.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertChoice( new Choice(), false );
            }
        } );

        JMenuItem subchoice = new JMenuItem( Tools.getResString("menu.edit.insert.subchoice") );
        subchoice.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertChoice( new Choice(), true );
            }
        } );

        JMenuItem pastechoice = new JMenuItem( Tools.getResString("menu.edit.paste.choice") );
        pastechoice.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Choice choice = (Choice)copynode;
                insertChoice( (Choice)choice.clone(), false );
            }
        } );

        JMenuItem pastesubchoice = new JMenuItem( Tools.getResString("menu.edit.paste.subchoice") );
        pastesubchoice.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Choice choice = (Choice)copynode;
                insertChoice( (Choice)choice.clone(), true );
            }
        } );

        JMenuItem insertoption = new JMenuItem( Tools.getResString("menu.edit.insert.option") );
        insertoption.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertOption( new Option(), false );
            }
        } );

        JMenuItem insertsuboption = new JMenuItem( Tools.getResString("menu.edit.insert.suboption") );
        insertsuboption.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertOption( new Option(), true );
            }
        } );

        JMenuItem pasteoption = new JMenuItem( Tools.getResString("menu.edit.paste.option") );
        pasteoption.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Option opt = (Option)copynode;
                insertOption( (Option)opt.clone(), false );
            }
        } );

        JMenuItem pastesuboption = new JMenuItem( Tools.getResString("menu.edit.paste.suboption") );
        pastesuboption.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Option opt = (Option)copynode;
                insertOption( (Option)opt.clone(), true );
            }
        } );

        JMenuItem insertsubfield = new JMenuItem( Tools.getResString("menu.edit.insert.subfld") );
        insertsubfield.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // SubField, Delimiter and Qualifier all go through insertSubObj; the opt variants
                // (true) put them inside the selected Option.
                insertSubObj( new SubField(), false );
            }
        } );

        JMenuItem pastesubfield = new JMenuItem( Tools.getResString("menu.edit.paste.subfld") );
        pastesubfield.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                SubField fld = (SubField)copynode;
                insertSubObj( (SubField)fld.clone(), false );
            }
        } );

        JMenuItem insertoptsubfield = new JMenuItem( Tools.getResString("menu.edit.insert.optsubfld") );
        insertoptsubfield.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertSubObj( new SubField(), true );
            }
        } );

        JMenuItem pasteoptsubfield = new JMenuItem( Tools.getResString("menu.edit.paste.optsubfld") );
        pasteoptsubfield.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                SubField fld = (SubField)copynode;
                insertSubObj( (SubField)fld.clone(), true );
            }
        } );

        JMenuItem insertdelimiter = new JMenuItem( Tools.getResString("menu.edit.insert.delimiter") );
        insertdelimiter.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertSubObj( new Delimiter(), false );
            }
        } );

        JMenuItem pastedelimiter = new JMenuItem( Tools.getResString("menu.edit.paste.delimiter") );
        pastedelimiter.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Delimiter dlm = (Delimiter)copynode;
                insertSubObj( (Delimiter)dlm.clone(), false );
            }
        } );

        JMenuItem insertoptdelimiter = new JMenuItem( Tools.getResString("menu.edit.insert.optdlm") );
        insertoptdelimiter.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertSubObj( new Delimiter(), true );
            }
        } );

        JMenuItem pasteoptdelimiter = new JMenuItem( Tools.getResString("menu.edit.paste.optdelimiter") );
        pasteoptdelimiter.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Delimiter dlm = (Delimiter)copynode;
                insertSubObj( (Delimiter)dlm.clone(), true );
            }
        } );
        
        JMenuItem insertqualifier = new JMenuItem( Tools.getResString("menu.edit.insert.qualifier") );
        insertqualifier.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertSubObj( new Qualifier(), false );
            }
        } );

        JMenuItem pastequalifier = new JMenuItem( Tools.getResString("menu.edit.paste.qlf") );
        pastequalifier.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Qualifier id = (Qualifier)copynode;
                insertSubObj( (Qualifier)id.clone(), false );
            }
        } );

        JMenuItem insertoptqualifier = new JMenuItem( Tools.getResString("menu.edit.insert.optqlf") );
        insertoptqualifier.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertSubObj( new Qualifier(), true );
            }
        } );

        JMenuItem pasteoptqualifier = new JMenuItem( Tools.getResString("menu.edit.paste.optqlf") );
        pasteoptqualifier.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Qualifier id = (Qualifier)copynode;
                insertSubObj( (Qualifier)id.clone(), true );
            }
        } );

        // get parent object info
        DefaultMutableTreeNode parentnode = ( DefaultMutableTreeNode )selectedNode.getParent();
        // The parent object decides some choices below, such as whether sub-block items appear
        // (parent is the SwiftDoc) and whether a Field offers Repeat and Choice (parent is not a
        // Choice).
        Object parentobj = null;
        if ( parentnode != null)
            parentobj = ( Object )parentnode.getUserObject();

        // get the selected tree node object
        Object node = selectedNode.getUserObject();

        // Undo and every paste item start disabled and are enabled only when their condition
        // holds, so a copied node of another type never enables the wrong paste.
        undo.setEnabled( false );
        pasteblock.setEnabled( false );
        pastesubblock.setEnabled( false );
        pasterepeat.setEnabled( false );
        pastesubrepeat.setEnabled( false );
        pastechoice.setEnabled( false );
        pastesubchoice.setEnabled( false );
        pastefield.setEnabled( false );
        pasterepeatfield.setEnabled( false );
        pasteoption.setEnabled( false );
        pastesuboption.setEnabled( false );
        pastesubfield.setEnabled( false );
        pasteoptsubfield.setEnabled( false );
        pastedelimiter.setEnabled( false );
        pasteoptdelimiter.setEnabled( false );
        pastequalifier.setEnabled( false );
        pasteoptqualifier.setEnabled( false );

        // Undo is enabled only when isUndo is false, which deleteNode sets after a delete;
        // inserts, delete all, undo and newSchema set it back to true.
        if ( !isUndo )
            undo.setEnabled( true );

        // if there has copied node, enable the pastexxxxxxx menu
        if ( copynode instanceof Block )
        {
            pasteblock.setEnabled( true );
            pastesubblock.setEnabled( true );
        }
        else if ( copynode instanceof Repeat )
        {
            pasterepeat.setEnabled( true );
            pastesubrepeat.setEnabled( true );
        }
        else if ( copynode instanceof Choice )
        {
            pastechoice.setEnabled( true );
            pastesubchoice.setEnabled( true );
        }
        else if ( copynode instanceof Field )
        {
            pastefield.setEnabled( true );
            pasterepeatfield.setEnabled( true );
        }
        else if ( copynode instanceof Option )
        {
            pasteoption.setEnabled( true );
            pastesuboption.setEnabled( true );
        }
        else if ( copynode instanceof SubField )
        {
            pastesubfield.setEnabled( true );
            pasteoptsubfield.setEnabled( true );
        }
        else if ( copynode instanceof Delimiter )
        {
            pastedelimiter.setEnabled( true );
            pasteoptdelimiter.setEnabled( true );
        }
        else if ( copynode instanceof Qualifier )
        {
            pastequalifier.setEnabled( true );
            pasteoptqualifier.setEnabled( true );
        }

        // Rebuilding from scratch drops the previous node's items; delete, undo, delete all and
        // copy are added for every node type, the root included, where delete only shows a
        // warning.
        edit.removeAll();
        edit.add(delete);
        edit.add(undo);
        edit.add(deleteall);
        edit.add(copy);
        edit.addSeparator();
        
        // At the root only a Block can be pasted or inserted.
        if ( node instanceof SwiftDoc )
        {
            edit.add( pasteblock );
            edit.addSeparator();
            edit.add( block );
        }
        else if ( node instanceof Block )
        {
            Block blk = ( Block )node;
            // Blocks with ID "4" are handled apart from other blocks: when empty they offer both
            // repeat, choice and field items and block items; once containBlock() is true only
            // block items remain, otherwise only repeat, choice and field items.
            if ( blk.getID().equals( "4" ) )
            {
                // if the block has no sub-node, has no line , enable to paste field or block
                if ( blk.getFldList().size()==0 )
                {
                    edit.add( pasterepeat );
                    edit.add( pastechoice );
                    edit.add( pastefield );
                    edit.add( pasteblock );
                    // paste subblock to a block under root
                    if ( parentobj instanceof SwiftDoc )
                        edit.add( pastesubblock );

                    edit.addSeparator();

                    edit.add( repeat );
                    edit.add( choice );
                    edit.add( insertfield );
                    edit.add( block );
                    if ( parentobj instanceof SwiftDoc )
                        edit.add( subblock );
                }
                // if the block  has sub-node, but no line, enable to paste block
                else if ( blk.containBlock() )
                {
                    edit.add( pasteblock );
                    if ( parentobj instanceof SwiftDoc )
                        edit.add( pastesubblock );

                    edit.addSeparator();

                    edit.add( block );
                    if ( parentobj instanceof SwiftDoc )
                        edit.add( subblock );
                }
                else
                {
                    edit.add( pasterepeat );
                    edit.add( pastechoice );
                    edit.add( pastefield );

                    edit.addSeparator();

                    edit.add( repeat );
                    edit.add( choice );
                    edit.add( insertfield );
                }
            }
            else
            {
                // Any other block takes sibling blocks and subfields; sub-block items appear only
                // when the block sits directly under the root, so the menus create sub-blocks only
                // one level below a top-level block.
                edit.add( pasteblock );
                if ( parentobj instanceof SwiftDoc )
                    edit.add( pastesubblock );
                edit.add( pastesubfield );

                edit.addSeparator();

                edit.add( block );
                if ( parentobj instanceof SwiftDoc )
                    edit.add( subblock );
                edit.add( insertsubfield );
            }
        }
        else if ( node instanceof Repeat )
        {
            // A Repeat offers both sibling items (repeat, choice, field) and sub items that nest
            // inside it.
            edit.add( pasterepeat );
            edit.add( pastesubrepeat );
            edit.add( pastechoice );
            edit.add( pastesubchoice );
            edit.add( pastefield );
            edit.add( pasterepeatfield );

            edit.addSeparator();

            edit.add( repeat );
            edit.add( subrepeat );
            edit.add( choice );
            edit.add( subchoice );
            edit.add( insertfield );
            edit.add( insertrepeatfield );
        }
        else if ( node instanceof Choice )
        {
            // A Choice takes only fields, as children.
            edit.add( pastefield );

            edit.addSeparator();

            edit.add( insertfield );
        }
        else if ( node instanceof Field )
        {
            // A Field inside a Choice is not offered repeat or choice items, so through these
            // menus a choice only gets fields.
            if ( !( parentobj instanceof Choice ) )
            {
                edit.add( pasterepeat );
                edit.add( pastechoice );
            }
            edit.add( pastefield );
            edit.add( pasteoption );
            edit.add( pastesubfield );
            edit.add( pastedelimiter );
            edit.add( pastequalifier );

            edit.addSeparator();

            if ( !( parentobj instanceof Choice ) )
            {
                edit.add( repeat );
                edit.add( choice );
            }
            edit.add( insertfield );
            edit.add( insertoption );
            edit.add( insertsubfield );
            edit.add( insertdelimiter );
            edit.add( insertqualifier );
        }
        else if ( node instanceof Option )
        {
            // An Option offers each kind of part both beside it and, through the sub and opt
            // variants, inside it.
            edit.add( pasteoption );
            edit.add( pastesuboption );
            edit.add( pastesubfield );
            edit.add( pasteoptsubfield );
            edit.add( pastedelimiter );
            edit.add( pasteoptdelimiter );
            edit.add( pastequalifier );
            edit.add( pasteoptqualifier );

            edit.addSeparator();

            edit.add( insertoption );
            edit.add( insertsuboption );
            edit.add( insertsubfield );
            edit.add( insertoptsubfield );
            edit.add( insertdelimiter );
            edit.add( insertoptdelimiter );
            edit.add( insertqualifier );
            edit.add( insertoptqualifier );
        }
        // insert or paste 
        else if ( parentobj instanceof Block )
        {
            // Reached for a node of another type whose parent is a Block: only subfields can be
            // added beside it.
            edit.addSeparator();

            edit.add( pastesubfield );

            edit.addSeparator();

            edit.add( insertsubfield );
        }
        else
        {
            // Reached for a node of another type whose parent is not a Block, such as a part of a
            // Field or Option: options and all three kinds of part can be added after it.
            edit.add( pasteoption );
            edit.add( pastesubfield );
            edit.add( pastedelimiter );
            edit.add( pastequalifier );

            edit.addSeparator();

            edit.add( insertoption );
            edit.add( insertsubfield );
            edit.add( insertdelimiter );
            edit.add( insertqualifier );
        }

        menuBar.add( edit );
    }

    protected void buildHelpMenu()
    {
        // Help offers the help topics and the about box, both shown through Tools.
        JMenu help = new JMenu( Tools.getResString("menu.help") );
        help.setMnemonic( KeyEvent.VK_H );

        JMenuItem topics = new JMenuItem( Tools.getResString("menu.help.topics"),
                                          new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/help.gif"))) );
        topics.setMnemonic( KeyEvent.VK_T );

        JMenuItem about = new JMenuItem( Tools.getResString("menu.help.about") );
        about.setMnemonic( KeyEvent.VK_A );

        about.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Tools.showAboutBox(0);
            }
        } );

        topics.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Tools.showHelpTopics();
            }
        } );

        help.add( topics );
        help.addSeparator();
        help.add( about );

        menuBar.add( help );
    }

    // ------------------------------------------------------------------------------------------
    private void createSample()
    {
        // The proposed name is the schema path plus .txt, or untitled.txt for a schema not yet
        // saved.
        String filename = dsgDocPath + ".txt";
        if ( dsgDocPath.length() == 0 )
            filename = "untitled.txt";

        JFileChooser fc = new JFileChooser();
        fc.setApproveButtonText( Tools.getResString("button.create") );
        fc.setDialogTitle( Tools.getResString("dlg.title.SWIFT.sample.file") );
        // The chooser opens in the sample directory, but the directory picked is saved below as
        // the current directory.
        fc.setCurrentDirectory( new File( DesignerSettings.getSampleDir() ) );

        fc.setSelectedFile( new File( filename ) );

        // filter txt files
        fc.setFileFilter( new FileFilter() {
         // Accept all directories and txt files.
         public boolean accept(File f) {
                        // Directories stay listed for navigation; as files, only names ending in
                        // .txt, in any case, are shown.
                        return f.getName().toLowerCase().endsWith(".txt") ||
                                f.isDirectory();
         }

         // The description of this filter
         public String getDescription() {
             return Tools.getResString("file.ext.swift");
         }	
        }); 

        // Cancelling the chooser ends here, before any text is built.
        if ( fc.showOpenDialog( this ) != JFileChooser.APPROVE_OPTION )
            return;

        filename = fc.getSelectedFile().toString();

        DesignerSettings.setCurrentDir( fc.getSelectedFile().getParentFile().getPath() );
        DesignerSettings.saveSettings();

        // The sample is built completely in memory before the existing-file check, so declining to
        // overwrite leaves nothing written.
        StringBuffer samplebuf = new StringBuffer();

        Vector blist = docParser.getDoc().getFldList();
        for ( int i = 0; i < blist.size(); i ++ )
        {
            Object obj = blist.get( i );
            // Only top-level Blocks are turned into text; other top-level entries are skipped.
            if ( obj instanceof Block )
                createBlock( (Block)obj, samplebuf );
        }

        try
        {
            File file = new File( filename );
            // An existing file is replaced only after the user confirms; answering No keeps the
            // old file.
            if ( file.exists() )
            {
                Object[] arguments = { filename };
                String result = MessageFormat.format( Tools.getResString("msg.ask.existing.overwrite.schema"), arguments );

                if ( JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, result,
                                             Tools.getResString("msg.override.file"),
                                             JOptionPane.YES_NO_OPTION ) )
                {
                    return;
                }
            }

            // The text is written with the platform default charset, since getBytes() is called
            // without one.
            FileOutputStream output = new FileOutputStream( file );
            output.write( samplebuf.toString().getBytes() );
            output.close();
        }
        catch( IOException e )
        {
            // Any IOException from opening or writing is reported with the file name.
            Object[] arguments = { filename };
            String result = MessageFormat.format( Tools.getResString("msg.fail.write.file"), arguments );

            JOptionPane.showMessageDialog( this, result,
                                           Tools.getResString("msg.file.error"),
                                           JOptionPane.ERROR_MESSAGE );
        }
    }

    private void createBlock( Block block, StringBuffer buf )
    {
        // Each block opens with {ID: and closes with }, with its children written inside in list
        // order. For a block "4" holding one field with tag 20 and one subfield of format 16x, the
        // output is {4:, a CRLF, :20: followed by sixteen X characters and a CRLF, then -}.
        buf.append( "{" + block.getID() + ":" );

        // add a cr/lf for data start
        if ( block.getID().equals( "4" ) && !block.containBlock() )
            buf.append( "\r\n" );

        // create children nodes
        Vector blist = block.getFldList();
        // Children are dispatched by type; anything that is not a Block, Repeat, Choice or Field
        // is cast to SubField.
        for ( int i = 0; i < blist.size(); i ++ )
        {
            Object obj = blist.get( i );

            if ( obj instanceof Block )
                createBlock( (Block)obj, buf );
            else if ( obj instanceof Repeat )
                createRepeat( (Repeat)obj, buf );
            else if ( obj instanceof Choice )
                createChoice( (Choice)obj, buf );
            else if ( obj instanceof Field )
                createField( (Field)obj, buf );
            else
                createSubField( (SubField)obj, buf );
        }

        // The closing dash is written under the same condition as the opening CRLF, so the two
        // appear together or not at all.
        if ( block.getID().equals( "4" ) && !block.containBlock() )
            buf.append( "-" );

        buf.append( "}" );
    }

    private void createRepeat( Repeat repeat, StringBuffer buf )
    {
        // A repeat's content is written once, without repetition, and only its Repeat, Field and
        // Choice children produce text.
        Vector flist = repeat.getFldList();
        for ( int i = 0 ; i < flist.size(); i ++ )
        {
            Object obj = flist.get(i);
            if ( obj instanceof Repeat )
                createRepeat( (Repeat)obj, buf );
            else if ( obj instanceof Field )
                createField( (Field)obj, buf );
            else if ( obj instanceof Choice )
                createChoice( (Choice)obj, buf );
        }
    }

    private void createChoice( Choice choice, StringBuffer buf )
    {
        Vector flist = choice.getFldList();
        // An empty choice writes nothing; otherwise only its first entry is used, and only if that
        // entry is a Field.
        if ( flist.size() < 1 )
            return;

        Object obj = flist.get(0);
        if ( obj instanceof Field )
            createField( (Field)obj, buf );
    }

    private void createField( Field field, StringBuffer buf )
    {
        // A field is written as :tag: followed by its parts in order and ends with a CRLF. With a
        // SubField 3!a, a Delimiter / and a SubField 2n under tag 23, the output is :23:AAA/11 and
        // a CRLF.
        buf.append( ":" + field.getTag() + ":" );

        Vector sflist = field.getSubFldList();
        for ( int i = 0 ; i < sflist.size(); i ++ )
        {
            Object obj = sflist.get(i);
            if ( obj instanceof SubField )
            {
                SubField subfld = (SubField)obj;
                createSubField( subfld, buf );
            }
            else if ( obj instanceof Delimiter )
            {
                // The CrLf delimiter becomes a real line break; any other format, such as / or //,
                // is copied as it is.
                Delimiter dlm = (Delimiter)obj;
                // cr lf as delimiter
                if ( dlm.getFormat().equals("CrLf") )
                    buf.append( "\r\n" );
                else
                    buf.append( dlm.getFormat() );
            }
            else if ( obj instanceof Qualifier )
            {
                // A qualifier contributes just its ID text.
                Qualifier id = (Qualifier)obj;
                buf.append( id.getID() );
            }
            else
            {
                // Anything else is taken to be an Option and written through createOption.
                createOption( (Option)obj, buf );
            }
        }

        buf.append( "\r\n" );
    }

    private void createOption( Option option, StringBuffer buf )
    {
        // Writes an option's parts the same way as createField, recursing into nested options, but
        // adds no tag and no trailing CRLF.
        Vector sflist = option.getSubFldList();
        for ( int i = 0 ; i < sflist.size(); i ++ )
        {
            Object obj = sflist.get(i);
            if ( obj instanceof SubField )
            {
                SubField subfld = (SubField)obj;
                createSubField( subfld, buf );
            }
            else if ( obj instanceof Delimiter )
            {
                Delimiter dlm = (Delimiter)obj;

                if ( dlm.getFormat().equals("CrLf") )
                    buf.append( "\r\n" );
                else
                    buf.append( dlm.getFormat() );
            }
            else if ( obj instanceof Qualifier )
            {
                Qualifier id = (Qualifier)obj;
                buf.append( id.getID() );
            }
            else
            {
                createOption( (Option)obj, buf );
            }
        }
    }

    private void createSubField( SubField subfld, StringBuffer buf )
    {
        // The format is read in steps: its last character is the data type, then an optional count
        // before '*', an optional minimum before '-', and either a fixed length before '!' or a
        // plain maximum.
        String format = subfld.getFormat();
        // An empty format produces no text at all.
        if ( format.length() == 0 )
            return;

        // The length of the generated text comes from maxsize alone.
        int    maxsize  = 0;
        int    minsize  = 0;
        // store the count of line
        int    linect   = 1;

        // get the datatype of sub field
        char datatype = format.charAt( format.length() - 1 );
        // Dropping the type letter turns 4*35x into 4*35.
        format = format.substring( 0, format.length() - 1 );

        // parse the line count
        int pos = format.indexOf( '*' );
        // A number before '*' gives the line count: 4*35 gives linect 4 and leaves 35. A count
        // that is not a number falls back to one line.
        if ( pos >= 0 )
        {
            String substr = format.substring( 0, pos );
            format = format.substring( pos + 1 );
            try
            {
                linect = Integer.parseInt( substr );
            }
            catch ( NumberFormatException e )
            {
                linect = 1;
            }
        }

        // parse the min length
        pos = format.indexOf( '-' );
        // A number before '-' is the minimum: 1-15 gives minsize 1 and leaves 15 to be read as the
        // maximum.
        if ( pos >= 0 )
        {
            String substr = format.substring( 0, pos );
            format = format.substring( pos + 1 );
            try
            {
                minsize = Integer.parseInt( substr );
            }
            catch ( NumberFormatException e )
            {
                minsize = 0;
            }
        }

        // parse the max length
        pos = format.indexOf( '!' );
        // A '!' marks a fixed length and sets both bounds: 3! gives 3 and leaves an empty string.
        // If that number does not parse, maxsize becomes 0 and nothing is generated.
        if ( pos >= 0 )
        {
            String substr = format.substring( 0, pos );
            format = format.substring( pos + 1 );
            try
            {
                maxsize = minsize = Integer.parseInt( substr );
            }
            catch ( NumberFormatException e )
            {
                maxsize = 0;
            }
        }
        else
        {
            try
            {
                // Without '!', the remainder is the maximum; an empty remainder, as for a format
                // that is only a type letter, fails to parse and yields no characters.
                maxsize = Integer.parseInt( format );
            }
            catch ( NumberFormatException e )
            {
                maxsize = 0;
            }
        }

        // Each of the linect lines is produced the same way.
        for ( int i = 0; i < linect; i ++ )
        {
            // use the default code as sample
            if ( subfld.getCode().length() > 0 )
            {
                // A code list takes precedence over the format: the text before the first '|' is
                // used, so EUR|USD yields EUR on every line, and this branch adds no line break
                // between repeated lines.
                String val = subfld.getCode();
                int index = val.indexOf( '|' );
                if ( index > -1 )
                    val = val.substring( 0, index );
                buf.append(val);
            }
            else
            {
                // Without a code, maxsize characters are made from the type letter: n gives 1s, a
                // gives As, c alternates 1 and A, e gives spaces, and any other letter, such as x,
                // gives Xs.
                for ( int j = 0; j < maxsize; j ++ )
                {
                    // create text by datatype
                    if ( datatype == 'n' )
                        buf.append( '1' );
                    else if ( datatype == 'a' )
                        buf.append( 'A' );
                    else if ( datatype == 'c' )
                    {
                        if ( j % 2 == 0 )
                            buf.append( '1' );
                        else
                            buf.append( 'A' );
                    }
                    else if ( datatype == 'h' )
                    {
                        // The h pattern repeats every six characters as 1A1C1F, so length 8 gives
                        // 1A1C1F1A.
                        if ( j % 6 == 1 )
                            buf.append( 'A' );
                        else if ( j % 6 == 3 )
                            buf.append( 'C' );
                        else if ( j % 6 == 5 )
                            buf.append( 'F' );
                        else
                            buf.append( '1' );
                    }
                    else if ( datatype == 'e' )
                    {
                        buf.append( ' ' );
                    }
                    else if ( datatype == 'd' )
                    {
                        // The d type puts a comma at index 1 and 9 everywhere else, so length 5
                        // gives 9,999.
                        if ( j == 1 )
                            buf.append( ',' );
                        else
                            buf.append( '9' );
                    }
                    else
                    {
                        buf.append( 'X' );
                    }
                }

                // Multi-line subfields get a CRLF between lines but not after the last;
                // createField adds the one that ends the field.
                if ( linect > 1 && i != (linect-1) )
                    buf.append( "\r\n" );
            }
        }
    }

    // **********************************************************************************************
    //
    //        menu functions
    //
    // **********************************************************************************************
    /** delete all nodes */
    private void deleteAllNode()
    {
        // Nothing changes unless the user confirms.
        if ( JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, Tools.getResString("msg.del.all.nodes"),
                                Tools.getResString("del.all.nodes"), JOptionPane.YES_NO_OPTION ) )
        {
            return;
        }

        // Tree and parser are both emptied; the root becomes the current node and the grid shows
        // document properties again.
        selectedNode = docTree.getRootNode();
        selectedNode.removeAllChildren();
        docTree.getTreeModel().reload();
        docParser.removeAllNodes();

        propGrid.clear();
        propGrid.updateTable( docParser.getDocProps() );

        // Nothing is added to dellist, and isUndo set to true disables Undo, so this cannot be
        // reverted from the menus.
        isUndo = true;
        ischanged = true;
    }

    /** delete node in swift tree */
    private void deleteNode()
    {
        // One confirmation covers all selected paths.
        if ( JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.del.nodes"),
                                Tools.getResString("msg.del.nodes"), JOptionPane.YES_NO_OPTION ) )
        {
            return;
        }

        // Each confirmed delete starts a new undo record, so Undo restores only the nodes of the
        // latest delete.
        dellist.clear();

        TreePath[] paths = docTree.getTree().getSelectionPaths();
        // With no selection nothing is removed.
        if ( paths == null )
            return;
        int count = paths.length;
        // The last path not lying under another selected path is deleted last, since
        // deleteLastNode also moves the selection. With paths [A, B, A/x], A/x is under A, so last
        // becomes 1 (B).
        int last = count - 1;
        while ( last > 0 && isDescendant( paths, last ) )
            last--;

        // Paths under another selected path are skipped because removing the ancestor already
        // removed them; every other path except last is deleted without moving the selection.
        for ( int i = 0; i < count; i ++ )
        {
            DefaultMutableTreeNode treenode = (DefaultMutableTreeNode)paths[i].getLastPathComponent();
            if ( i != last && !isDescendant( paths, i ) )
                deleteOneNode( treenode );
        }

        DefaultMutableTreeNode lastnode = (DefaultMutableTreeNode)paths[last].getLastPathComponent();
        // The check repeats because the loop above stops at index 0 even when that path lies under
        // another one.
        if ( !isDescendant( paths, last ) )
            deleteLastNode( lastnode );

        // isUndo set to false enables Undo, and the menu is rebuilt below to show it.
        if ( count > 0 )
            isUndo = false;

        ischanged = true;

        buildEditMenu(false);
    }

    /**
       @param paths the delete node paths
       @param pos the checking path
       @return the path is descendant of any other path in group
     */
    private boolean isDescendant( TreePath[] paths, int pos )
    {
        // TreePath.isDescendant(p) is true when p lies on or under the path it is called on, so
        // this returns true when paths[pos] sits below any other selected path; pos itself is
        // skipped because every path is a descendant of itself.
        TreePath aTreePath = paths[pos];
        int count = paths.length;

        for ( int i = 0; i < count; i ++ )
        {
            if ( i != pos )
            {
                TreePath treepath = paths[i];

                if ( treepath.isDescendant( aTreePath ) )
                    return true;
            }
        }

        return false;
    }

    /**
       delete a selected tree node other than the last one
       @param treenode the object to delete
     */
    private void deleteOneNode( DefaultMutableTreeNode treenode )
    {
        Object delnode = null;
        DefaultMutableTreeNode delparentNode = null;
        int delpos = 0;

        Object node = treenode.getUserObject();
        // The root cannot be deleted: a warning is shown and no undo entry is recorded.
        if ( node instanceof SwiftDoc )
        {
            JOptionPane.showMessageDialog( this, Tools.getResString("msg.cannot.delete.root.node"),
                                           Tools.getResString("msg.root.node"), JOptionPane.WARNING_MESSAGE );
            return;
        }

        // A clone of the object, made before removal, is what the undo record keeps.
        if ( node instanceof Block )
            delnode = ((Block)node).clone();
        else if ( node instanceof Repeat )
            delnode = ((Repeat)node).clone();
        else if ( node instanceof Choice )
            delnode = ((Choice)node).clone();
        else if ( node instanceof Field )
            delnode = ((Field)node).clone();
        else if ( node instanceof Option )
            delnode = ((Option)node).clone();
        else if ( node instanceof SubField )
            delnode = ((SubField)node).clone();
        else if ( node instanceof Delimiter )
            delnode = ((Delimiter)node).clone();
        else if ( node instanceof Qualifier )
            delnode = ((Qualifier)node).clone();

        // get the parent of the deleted node
        delparentNode = ( DefaultMutableTreeNode )treenode.getParent();
        // The parent's type picks which getSiblingPos is called; the returned position is stored,
        // and undo inserts at that same index in both the parser and the tree model. An unmatched
        // parent type leaves it at 0.
        Object parentobj = delparentNode.getUserObject();
            
        // get delete nodes position
        if ( parentobj instanceof SwiftDoc )
            delpos = ( (SwiftDoc)parentobj ).getSiblingPos( node );
        else if ( parentobj instanceof Block )
            delpos = ( (Block)parentobj ).getSiblingPos( node );
        else if ( parentobj instanceof Repeat )
            delpos = ( (Repeat)parentobj ).getSiblingPos( node );
        else if ( parentobj instanceof Choice )
            delpos = ( (Choice)parentobj ).getSiblingPos( node );
        else if ( parentobj instanceof Option )
            delpos = ( (Option)parentobj ).getSiblingPos( node );
        else if ( parentobj instanceof Field )
            delpos = ( (Field)parentobj ).getSiblingPos( node );

        // Parser and tree model are updated together; the tree model call also notifies the JTree.
        docParser.removeNode( parentobj, node );
        docTree.getTreeModel().removeNodeFromParent( treenode );
        
        // The record holds the clone, its position and the parent tree node, enough for
        // undoOneNode or undoLastNode to put it back.
        DeleteNode delete = new DeleteNode();
        delete.setDelNode( delnode );
        delete.setDelPos( delpos );
        delete.SetParentNode( delparentNode );
        dellist.add( delete );
    }

    /**
       delete the last selected tree node and select the node before it
       @param treenode the object to delete
     */
    private void deleteLastNode( DefaultMutableTreeNode treenode )
    {
        Object delnode = null;
        DefaultMutableTreeNode delparentNode = null;
        int delpos = 0;

        // Works like deleteOneNode but also picks the node to select afterwards.
        Object node = treenode.getUserObject();
        if ( node instanceof SwiftDoc )
        {
            JOptionPane.showMessageDialog( this, Tools.getResString("msg.cannot.delete.root.node"),
                                           Tools.getResString("msg.root.node"), JOptionPane.WARNING_MESSAGE );
            return;
        }

        if ( node instanceof Block )
            delnode = ((Block)node).clone();
        else if ( node instanceof Repeat )
            delnode = ((Repeat)node).clone();
        else if ( node instanceof Choice )
            delnode = ((Choice)node).clone();
        else if ( node instanceof Field )
            delnode = ((Field)node).clone();
        else if ( node instanceof Option )
            delnode = ((Option)node).clone();
        else if ( node instanceof SubField )
            delnode = ((SubField)node).clone();
        else if ( node instanceof Delimiter )
            delnode = ((Delimiter)node).clone();
        else if ( node instanceof Qualifier )
            delnode = ((Qualifier)node).clone();

        // get the parent of the deleted node
        delparentNode = ( DefaultMutableTreeNode )treenode.getParent();
        Object parentobj = delparentNode.getUserObject();
            
        // get delete nodes position
        if ( parentobj instanceof SwiftDoc )
            delpos = ( (SwiftDoc)parentobj ).getSiblingPos( node );
        else if ( parentobj instanceof Block )
            delpos = ( (Block)parentobj ).getSiblingPos( node );
        else if ( parentobj instanceof Repeat )
            delpos = ( (Repeat)parentobj ).getSiblingPos( node );
        else if ( parentobj instanceof Choice )
            delpos = ( (Choice)parentobj ).getSiblingPos( node );
        else if ( parentobj instanceof Option )
            delpos = ( (Option)parentobj ).getSiblingPos( node );
        else if ( parentobj instanceof Field )
            delpos = ( (Field)parentobj ).getSiblingPos( node );

        // The node to select next is the previous sibling or, for a first child, the previous node
        // in preorder, which is the parent; it is found before removal, while the node is still
        // linked into the tree.
        DefaultMutableTreeNode prenode = ( DefaultMutableTreeNode )treenode.getPreviousSibling();

        if ( prenode == null )
            prenode = treenode.getPreviousNode();

        docParser.removeNode( parentobj, node );
        docTree.getTreeModel().removeNodeFromParent( treenode );

        // setSelectionPath fires the tree's selection listener, which refills the grid with the
        // new node's own parent as context; the lines after refill it again, passing the deleted
        // node's parent object.
        selectedNode = prenode;
        docTree.getTreeModel().reload( selectedNode );
        docTree.getTree().setSelectionPath( new TreePath(selectedNode.getPath()) );
        
        propGrid.clear();
        propGrid.updateTable( docParser.getNodeValues(selectedNode.getUserObject(),parentobj) );

        DeleteNode delete = new DeleteNode();
        delete.setDelNode( delnode );
        delete.setDelPos( delpos );
        delete.SetParentNode( delparentNode );
        dellist.add( delete );
    }

    /**
       copy an tree node , the node can be Block, Repeat, Choice, Field, Option, SubField, Delimiter, Qualifier
     */
    private void copyNode()
    {
        // copy single node at a time
        if ( docTree.getTree().getSelectionCount() > 1 )
        {
            // Copying needs a single selection; with several nodes selected only a warning is
            // shown and copynode keeps its old value.
            JOptionPane.showMessageDialog( this, Tools.getResString("msg.copy.not.support.multisel"),
                                           Tools.getResString("msg.multi.sel"), JOptionPane.WARNING_MESSAGE );
            return;
        }

        // The root SwiftDoc matches no branch, so copying it leaves copynode as it was. The Edit
        // menu's paste items reflect a new copy only after its next rebuild, while the popup is
        // built fresh each time.
        Object node = selectedNode.getUserObject();

        if ( node instanceof Block )
        {
            Block block = ( Block )node;
            copynode = block.clone();
        }
        else if ( node instanceof Repeat )
        {
            Repeat repeat = ( Repeat )node;
            copynode = repeat.clone();
        }
        else if ( node instanceof Choice )
        {
            Choice choice = ( Choice )node;
            copynode = choice.clone();
        }
        else if ( node instanceof Field )
        {
            Field fld = ( Field )node;
            copynode = fld.clone();
        }
        else if ( node instanceof Option )
        {
            Option opt = (Option)node;
            copynode = opt.clone();
        }
        else if ( node instanceof SubField )
        {
            SubField subfld = ( SubField )node;
            copynode = subfld.clone();
        }
        else if ( node instanceof Delimiter )
        {
            Delimiter dlm = (Delimiter)node;
            copynode = dlm.clone();
        }
        else if ( node instanceof Qualifier )
        {
            Qualifier id = (Qualifier)node;
            copynode = id.clone();
        }
    }

    /**
       undo deleted node
     */
    private void undoDelete()
    {
        // Records are replayed from the end of dellist to its start, so each stored position is
        // valid again when its node goes back. With siblings A, B, C, deleting A (pos 0) then C
        // (pos 1 once A is gone) is undone as C at 1, giving B, C, then A at 0, giving A, B, C.
        int count = dellist.size();

        DeleteNode delnode = null;

        // undo the deleted nodes
        for ( int i = count-1; i > 0; i-- )
        {
            delnode = ( DeleteNode )dellist.get(i);
            undoOneNode( delnode.getDelNode(), delnode.getParentNode(), delnode.getDelPos() );
        }

        // The record at index 0 is restored last and through undoLastNode, so it ends up selected;
        // with an empty dellist nothing is restored.
        if ( count > 0 )
        {
            delnode = ( (DeleteNode)dellist.get(0) );
            undoLastNode( delnode.getDelNode(), delnode.getParentNode(), delnode.getDelPos() );
        }

        // Undo is disabled again; dellist is not cleared here, but only the next delete enables
        // Undo, and that delete clears it first.
        isUndo = true;
        ischanged = true;

        buildEditMenu(false);
    }

    /**
       restore the last deleted node to be undone and select it
       @param node the object which has been deleted
       @param ptreenode the parent treenode for the inserted node
       @param pos the position of the inserted node
     */
    private void undoLastNode( Object node, DefaultMutableTreeNode ptreenode, int pos )
    {
        // create new tree node for the object
        DefaultMutableTreeNode child = null;

        // Block, Repeat, Choice, Field and Option get their tree nodes from docTree's create
        // methods; any other object is wrapped in a plain DefaultMutableTreeNode.
        if ( node instanceof Block )
            child = docTree.createBlockNode((Block)node);
        else if ( node instanceof Repeat )
            child = docTree.createRepeatNode((Repeat)node);
        else if ( node instanceof Choice )
            child = docTree.createChoiceNode((Choice)node );
        else if ( node instanceof Field )
            child = docTree.createFieldNode((Field)node );
        else if ( node instanceof Option )
            child = docTree.createOptionNode((Option)node );
        else
            child = new DefaultMutableTreeNode( node );

        selectedNode = child;

        Object parentobj = ptreenode.getUserObject();

        // add the node to parser
        docParser.addNode( parentobj, node, pos );
        // The same pos is used for the parser and the tree model, as recorded at deletion.
        docTree.getTreeModel().insertNodeInto( child, ptreenode, pos );
        // Selecting the restored node fires the tree's selection listener, which also refills the
        // grid and rebuilds the Edit menu.
        docTree.getTree().setSelectionPath( new TreePath(child.getPath()) );

        propGrid.clear();
        propGrid.updateTable( docParser.getNodeValues(node, parentobj) );
    }

    /**
       restore a deleted node without selecting it
       @param node the object which has been deleted
       @param ptreenode the parent treenode for the inserted node
       @param pos the position of the inserted node
     */
    private void undoOneNode( Object node, DefaultMutableTreeNode ptreenode, int pos )
    {
        // create new tree node for the object
        DefaultMutableTreeNode child = null;

        if ( node instanceof Block )
            child = docTree.createBlockNode((Block)node);
        else if ( node instanceof Repeat )
            child = docTree.createRepeatNode((Repeat)node);
        else if ( node instanceof Choice )
            child = docTree.createChoiceNode((Choice)node );
        else if ( node instanceof Field )
            child = docTree.createFieldNode((Field)node );
        else if ( node instanceof Option )
            child = docTree.createOptionNode((Option)node );
        else
            child = new DefaultMutableTreeNode( node );

        // Same as undoLastNode but without touching the selection or the grid; used for every
        // record except the one at index 0.
        Object parentobj = ptreenode.getUserObject();

        // add the node to parser
        docParser.addNode( parentobj, node, pos );
        docTree.getTreeModel().insertNodeInto( child, ptreenode, pos );
    }

    // **********************************************************************************************
    //
    //        pop up menu
    //
    // **********************************************************************************************
    private void showPopupMenu( MouseEvent e )
    {
        // A new popup is built on each right press, so its items always reflect the current node,
        // the copied node and the undo state. It follows the Edit menu's rules, but has no
        // delete-all item and gives the root only undo, paste-block and block items.
        JPopupMenu popup = new JPopupMenu();

        // create delete menu item
        JMenuItem delete = new JMenuItem( Tools.getResString("menu.edit.del"),
                                          new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/del.gif"))) );
        delete.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                deleteNode();
            }
        } );

        JMenuItem undo = new JMenuItem( Tools.getResString("menu.edit.undo"),
                                        new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/undo.gif"))) );
        undo.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                undoDelete();
            }
        } );

        JMenuItem copy = new JMenuItem( Tools.getResString("menu.edit.copy"),
                                        new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/copy.gif"))) );
        copy.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                copyNode();
            }
        } );

        JMenuItem block = new JMenuItem( Tools.getResString("menu.edit.insert.block")  );
        block.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertBlock( new Block(), false );
            }
        } );

        JMenuItem pasteblock = new JMenuItem( Tools.getResString("menu.edit.paste.block") );
        pasteblock.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Block block = (Block)copynode;
                insertBlock( (Block)block.clone(), false );
            }
        } );

        JMenuItem subblock = new JMenuItem( Tools.getResString("menu.edit.insert.subblock") );
        subblock.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertBlock( new Block(), true );
            }
        } );

        JMenuItem pastesubblock = new JMenuItem( Tools.getResString("menu.edit.paste.subblock") );
        pastesubblock.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Block block = (Block)copynode;
                insertBlock( (Block)block.clone(), true );
            }
        } );

        JMenuItem insertfield = new JMenuItem( Tools.getResString("menu.edit.insert.fld")  );
        insertfield.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertField( new Field(), false );
            }
        } );

        JMenuItem pastefield = new JMenuItem( Tools.getResString("menu.edit.paste.fld") );
        pastefield.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Field fld = (Field)copynode;
                insertField( (Field)fld.clone(), false );
            }
        } );

        JMenuItem insertrepeatfield = new JMenuItem( Tools.getResString("menu.edit.insert.repfld")  );
        insertrepeatfield.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertField( new Field(), true );
            }
        } );

        JMenuItem pasterepeatfield = new JMenuItem( Tools.getResString("menu.edit.paste.repeatfld") );
        pasterepeatfield.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Field fld = (Field)copynode;
                insertField( (Field)fld.clone(), true );
            }
        } );

        JMenuItem repeat = new JMenuItem( Tools.getResString("menu.edit.insert.repeat") );
        repeat.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertRepeat( new Repeat(), false );
            }
        } );

        JMenuItem pasterepeat = new JMenuItem( Tools.getResString("menu.edit.paste.repeat") );
        pasterepeat.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Repeat repeat = (Repeat)copynode;
                insertRepeat( (Repeat)repeat.clone(), false );
            }
        } );

        JMenuItem subrepeat = new JMenuItem( Tools.getResString("menu.edit.insert.subrepeat") );
        subrepeat.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertRepeat( new Repeat(), true );
            }
        } );

        JMenuItem pastesubrepeat = new JMenuItem( Tools.getResString("menu.edit.paste.subrepeat") );
        pastesubrepeat.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Repeat repeat = (Repeat)copynode;
                insertRepeat( (Repeat)repeat.clone(), true );
            }
        } );

        JMenuItem choice = new JMenuItem( Tools.getResString("menu.edit.insert.choice") );
        choice.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertChoice( new Choice(), false );
            }
        } );

        JMenuItem subchoice = new JMenuItem( Tools.getResString("menu.edit.insert.subchoice") );
        subchoice.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertChoice( new Choice(), true );
            }
        } );

        JMenuItem pastechoice = new JMenuItem( Tools.getResString("menu.edit.paste.choice") );
        pastechoice.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Choice choice = (Choice)copynode;
                insertChoice( (Choice)choice.clone(), false );
            }
        } );

        JMenuItem pastesubchoice = new JMenuItem( Tools.getResString("menu.edit.paste.subchoice") );
        pastesubchoice.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Choice choice = (Choice)copynode;
                insertChoice( (Choice)choice.clone(), true );
            }
        } );

        JMenuItem insertoption = new JMenuItem( Tools.getResString("menu.edit.insert.option") );
        insertoption.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertOption( new Option(), false );
            }
        } );

        JMenuItem insertsuboption = new JMenuItem( Tools.getResString("menu.edit.insert.suboption") );
        insertsuboption.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertOption( new Option(), true );
            }
        } );

        JMenuItem pasteoption = new JMenuItem( Tools.getResString("menu.edit.paste.option") );
        pasteoption.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Option opt = (Option)copynode;
                insertOption( (Option)opt.clone(), false );
            }
        } );

        JMenuItem pastesuboption = new JMenuItem( Tools.getResString("menu.edit.paste.suboption") );
        pastesuboption.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Option opt = (Option)copynode;
                insertOption( (Option)opt.clone(), true );
            }
        } );

        JMenuItem insertsubfield = new JMenuItem( Tools.getResString("menu.edit.insert.subfld") );
        insertsubfield.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertSubObj( new SubField(), false );
            }
        } );

        JMenuItem pastesubfield = new JMenuItem( Tools.getResString("menu.edit.paste.subfld") );
        pastesubfield.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                SubField subfld = (SubField)copynode;
                insertSubObj( (SubField)subfld.clone(), false );
            }
        } );

        JMenuItem insertoptsubfield = new JMenuItem( Tools.getResString("menu.edit.insert.optsubfld") );
        insertoptsubfield.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertSubObj( new SubField(), true );
            }
        } );

        JMenuItem pasteoptsubfield = new JMenuItem( Tools.getResString("menu.edit.paste.optsubfld") );
        pasteoptsubfield.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                SubField subfld = (SubField)copynode;
                insertSubObj( (SubField)subfld.clone(), true );
            }
        } );

        JMenuItem insertdelimiter = new JMenuItem( Tools.getResString("menu.edit.insert.delimiter") );
        insertdelimiter.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertSubObj( new Delimiter(), false );
            }
        } );

        JMenuItem pastedelimiter = new JMenuItem( Tools.getResString("menu.edit.paste.delimiter") );
        pastedelimiter.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Delimiter delimiter = (Delimiter)copynode;
                insertSubObj( (Delimiter)delimiter.clone(), false );
            }
        } );

        JMenuItem insertoptdelimiter = new JMenuItem( Tools.getResString("menu.edit.insert.optdlm") );
        insertoptdelimiter.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertSubObj( new Delimiter(), true );
            }
        } );

        JMenuItem pasteoptdelimiter = new JMenuItem( Tools.getResString("menu.edit.paste.optdelimiter") );
        pasteoptdelimiter.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Delimiter delimiter = (Delimiter)copynode;
                insertSubObj( (Delimiter)delimiter.clone(), true );
            }
        } );

        JMenuItem insertqualifier = new JMenuItem( Tools.getResString("menu.edit.insert.qualifier") );
        insertqualifier.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertSubObj( new Qualifier(), false );
            }
        } );

        JMenuItem pastequalifier = new JMenuItem( Tools.getResString("menu.edit.paste.qlf") );
        pastequalifier.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Qualifier id = (Qualifier)copynode;
                insertSubObj( (Qualifier)id.clone(), false );
            }
        } );

        JMenuItem insertoptqualifier = new JMenuItem( Tools.getResString("menu.edit.insert.optqlf") );
        insertoptqualifier.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                insertSubObj( new Qualifier(), true );
            }
        } );

        JMenuItem pasteoptqualifier = new JMenuItem( Tools.getResString("menu.edit.paste.optqlf") );
        pasteoptqualifier.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Qualifier id = (Qualifier)copynode;
                insertSubObj( (Qualifier)id.clone(), true );
            }
        } );

        // get parent object info
        DefaultMutableTreeNode parentnode = ( DefaultMutableTreeNode )selectedNode.getParent();
        Object parentobj = null;
        if ( parentnode != null)
            parentobj = ( Object )parentnode.getUserObject();

        // get the selected tree node object
        Object node = selectedNode.getUserObject();

        // As in the Edit menu, Undo and the paste items start disabled and are enabled by the same
        // checks.
        undo.setEnabled( false );
        pasteblock.setEnabled( false );
        pastesubblock.setEnabled( false );
        pasterepeat.setEnabled( false );
        pastechoice.setEnabled( false );
        pastesubchoice.setEnabled( false );
        pastesubrepeat.setEnabled( false );
        pastefield.setEnabled( false );
        pasterepeatfield.setEnabled( false );
        pasteoption.setEnabled( false );
        pastesuboption.setEnabled( false );
        pastesubfield.setEnabled( false );
        pasteoptsubfield.setEnabled( false );
        pastedelimiter.setEnabled( false );
        pasteoptdelimiter.setEnabled( false );
        pastequalifier.setEnabled( false );
        pasteoptqualifier.setEnabled( false );

        if ( !isUndo )
            undo.setEnabled( true );
            
        // if there has copied node, enable the pastexxxxxxx menu
        if ( copynode instanceof Block )
        {
            pasteblock.setEnabled( true );
            pastesubblock.setEnabled( true );
        }
        else if ( copynode instanceof Repeat )
        {
            pasterepeat.setEnabled( true );
            pastesubrepeat.setEnabled( true );
        }
        else if ( copynode instanceof Choice )
        {
            pastechoice.setEnabled( true );
            pastesubchoice.setEnabled( true );
        }
        else if ( copynode instanceof Field )
        {
            pastefield.setEnabled( true );
            pasterepeatfield.setEnabled( true );
        }
        else if ( copynode instanceof Option )
        {
            pasteoption.setEnabled( true );
            pastesuboption.setEnabled( true );
        }
        else if ( copynode instanceof SubField )
        {
            pastesubfield.setEnabled( true );
            pasteoptsubfield.setEnabled( true );
        }
        else if ( copynode instanceof Delimiter )
        {
            pastedelimiter.setEnabled( true );
            pasteoptdelimiter.setEnabled( true );
        }
        else if ( copynode instanceof Qualifier )
        {
            pastequalifier.setEnabled( true );
            pasteoptqualifier.setEnabled( true );
        }

        // The root's popup has no delete or copy, since the root cannot be removed.
        if ( node instanceof SwiftDoc )
        {
            popup.add( undo );
            
            popup.addSeparator();
            popup.add( pasteblock );
            popup.addSeparator();
            popup.add( block );
        }
        else if ( node instanceof Block )
        {
            popup.add( delete );
            popup.add( undo );
            popup.add( copy );
            
            popup.addSeparator();
            
            Block blk = ( Block )node;
            // Block handling matches buildEditMenu: ID "4" blocks switch between field items and
            // block items by their contents.
            if ( blk.getID().equals( "4" ) )
            {
                // if the block has no sub-node, has no line , enable to paste field or block
                if ( blk.getFldList().size()==0 )
                {
                    popup.add( pasterepeat );
                    popup.add( pastechoice );
                    popup.add( pastefield );
                    popup.add( pasteblock );
                    // paste subblock to a block under root
                    if ( parentobj instanceof SwiftDoc )
                        popup.add( pastesubblock );

                    popup.addSeparator();

                    popup.add( repeat );
                    popup.add( choice );
                    popup.add( insertfield );
                    popup.add( block );
                    if ( parentobj instanceof SwiftDoc )
                        popup.add( subblock );
                }
                // if the block  has sub-node, but no line, enable to paste block
                else if ( blk.containBlock() )
                {
                    popup.add( pasteblock );
                    if ( parentobj instanceof SwiftDoc )
                        popup.add( pastesubblock );

                    popup.addSeparator();

                    popup.add( block );
                    if ( parentobj instanceof SwiftDoc )
                        popup.add( subblock );
                }
                else
                {
                    popup.add( pasterepeat );
                    popup.add( pastechoice );
                    popup.add( pastefield );

                    popup.addSeparator();

                    popup.add( repeat );
                    popup.add( choice );
                    popup.add( insertfield );
                }
            }
            else
            {
                popup.add( pasteblock );
                if ( parentobj instanceof SwiftDoc )
                    popup.add( pastesubblock );

                popup.add( pastesubfield );

                popup.addSeparator();

                popup.add( block );
                if ( parentobj instanceof SwiftDoc )
                    popup.add( subblock );

                popup.add( insertsubfield );
            }
        }
        else if ( node instanceof Repeat )
        {
            popup.add( delete );
            popup.add( undo );
            popup.add( copy );
            
            popup.addSeparator();

            popup.add( pasterepeat );
            popup.add( pastechoice );
            popup.add( pastesubchoice );
            popup.add( pastesubrepeat );
            popup.add( pastefield );
            popup.add( pasterepeatfield );

            popup.addSeparator();

            popup.add( repeat );
            popup.add( choice );
            popup.add( subchoice );
            popup.add( subrepeat );

            popup.add( insertfield );
            popup.add( insertrepeatfield );
        }
        else if ( node instanceof Choice )
        {
            popup.add( delete );
            popup.add( undo );
            popup.add( copy );

            popup.addSeparator();
            popup.add( pastefield );

            popup.addSeparator();
            popup.add( insertfield );
        }
        else if ( node instanceof Field )
        {
            popup.add( delete );
            popup.add( undo );
            popup.add( copy );

            popup.addSeparator();
            if ( !( parentobj instanceof Choice ) )
            {
                popup.add( pasterepeat );
                popup.add( pastechoice );
            }
            popup.add( pastefield );
            popup.add( pasteoption );
            popup.add( pastesubfield );
            popup.add( pastedelimiter );
            popup.add( pastequalifier );

            popup.addSeparator();

            if ( !( parentobj instanceof Choice ) )
            {
                popup.add( repeat );
                popup.add( choice );
            }
            popup.add( insertfield );
            popup.add( insertoption );
            popup.add( insertsubfield );
            popup.add( insertdelimiter );
            popup.add( insertqualifier );
        }
        else if ( node instanceof Option )
        {
            popup.add( delete );
            popup.add( undo );
            popup.add( copy );

            popup.addSeparator();
            popup.add( pasteoption );
            popup.add( pastesuboption );
            popup.add( pastesubfield );
            popup.add( pasteoptsubfield );
            popup.add( pastedelimiter );
            popup.add( pasteoptdelimiter );
            popup.add( pastequalifier );
            popup.add( pasteoptqualifier );

            popup.addSeparator();

            popup.add( insertoption );
            popup.add( insertsuboption );
            popup.add( insertsubfield );
            popup.add( insertoptsubfield );
            popup.add( insertdelimiter );
            popup.add( insertoptdelimiter );
            popup.add( insertqualifier );
            popup.add( insertoptqualifier );
        }
        else
        {
            popup.add( delete );
            popup.add( undo );
            popup.add( copy );

            // Any other node whose parent is a Block may only get subfields beside it; elsewhere
            // options and all three kinds of part are offered.
            if ( parentobj instanceof Block )
            {
                popup.addSeparator();
                popup.add( pastesubfield );

                popup.addSeparator();
                popup.add( insertsubfield );
            }
            else
            {
                popup.addSeparator();
                popup.add( pasteoption );
                popup.add( pastesubfield );
                popup.add( pastedelimiter );
                popup.add( pastequalifier );

                popup.addSeparator();

                popup.add( insertoption );
                popup.add( insertsubfield );
                popup.add( insertdelimiter );
                popup.add( insertqualifier );
            }
        }

        // The popup appears at the press location inside the tree.
        popup.show(e.getComponent(), e.getX(), e.getY());
    }

    private void changeSchemaProp()
    {
        // A resize listener snaps the height back to getIniHeight, so the dialog can only change
        // its width.
        final SaveSpecDlg dlg = new SaveSpecDlg( this, Tools.getResString("menu.file.change.prop"), docParser.getSchemaProp() );
        dlg.addComponentListener( new ComponentAdapter()
                                  {
                                      public void componentResized( ComponentEvent e )
                                      {
                                          Dimension sz = dlg.getSize();
                                          dlg.setSize( (int)sz.getWidth(), dlg.getIniHeight() );
                                      }
                                  }
                                );
        dlg.setVisible( true );
        // The static SaveSpecDlg.isOK flag is read after setVisible returns; only an accepted
        // dialog marks the schema changed.
        if ( !SaveSpecDlg.isOK )
            return;
        ischanged = true;
    }

    // **********************************************************************************************
    /**
       Save file into repository
       @param as means the document is saved as other name
       @return if save ok, return true, else return false
    */
    public boolean saveDocSchema( boolean as )
    {
        // olddsgDocPath records the path from before the save, so a failed write can restore it
        // and a save-as can drop the old registry entry.
        olddsgDocPath = dsgDocPath;

        // default file name
        String filename = dsgDocPath;
        // Untitled.ds.xml is proposed when the schema has no path yet.
        if ( filename.length() == 0 )
            filename = "Untitled.ds.xml";

        // save new schema
        if ( as || isnewdsg )
        {
            // A name is asked for on save-as and on the first save of a new schema; the dialog
            // gets the main designer's repository parser, the paths already open, the main tree
            // and the workspace.
            SaveDocumentDlg dlg = new SaveDocumentDlg( this, Tools.getResString("save.doc.schema.file"), filename,
                                                       DJSchemaDesigner.repositoryparser,
                                                       DJSchemaDesigner.openobjmap.keys(),
                                                       DJSchemaDesigner.mainTree,
                                                       DesignerSettings.getWorkSpace() );
            dlg.setVisible( true );

            // Cancelling leaves the path and flags untouched and reports failure.
            if ( !dlg.isOK )
                return false;

            // as becomes true for a new schema too, so generateSchema takes the save-as version
            // and the registry update below runs.
            dsgDocPath = dlg.getDocPath();
            as = true;
        }

        // extend with ds.xml
        if ( !dsgDocPath.endsWith( ".ds.xml" ) )
            dsgDocPath += ".ds.xml";

        // A path without the .ds.xml suffix has just had it appended, so a/b is saved as
        // a/b.ds.xml. If the write fails the previous path is restored.
        if ( !generateSchema( dsgDocPath, as ) )
        {
            dsgDocPath = olddsgDocPath;
            return false;
        }
        
        SchemaProp schemaprop = docParser.getSchemaProp();
        // The caption now uses the schema title instead of the title passed to the constructor.
        setTitle( schemaprop.getTitle() + " - " + dsgDocPath + " (Swift)" );

        ICollection coll = null;
        // The main window's grid is refilled from the collection of the node selected in the main
        // designer's tree; for any other node type the collection passed is null.
        Object node = DJSchemaDesigner.selectedNode.getUserObject();
        if ( node instanceof CollectionNode )
            coll = ( ( CollectionNode )node ).getCollection();
        else if ( node instanceof RepositoryNode )
            coll = ( ( RepositoryNode )node ).getCollection();

        DJSchemaDesigner.mainParser.setCurCollection(coll);
        DJSchemaDesigner.mainParser.getSchemaList();
        DJSchemaDesigner.mainGrid.clear();
        DJSchemaDesigner.mainGrid.updateTable( DJSchemaDesigner.mainParser.getData(colNames) );

        // the designer is a new one
        if ( as || isnewdsg )
        {
            // add the designer dialog to open frame list and remove old info
            DJSchemaDesigner.openobjmap.put( dsgDocPath, this );
            // After a save-as or first save the frame is filed under its new path and leaves the
            // list of unnamed frames, and the entry under the old path is removed.
            DJSchemaDesigner.opennewvec.remove( this );
            DJSchemaDesigner.openobjmap.remove( olddsgDocPath );
        }

        // Both flags are cleared, so closing right after a save asks nothing.
        isnewdsg = false;
        ischanged = false;
        
        return true;
    }

    /**
       save file into repository
       @param filename the saved file name
       @return if save ok, return true, else return false
     */
    public boolean saveDocSchema( String filename )
    {
        // A non-empty argument only means no name prompt; the current dsgDocPath is what gets
        // saved.
        boolean as = false;
        // prevpath is restored if writing fails.
        String prevpath = dsgDocPath;

        // no file name, ask for a new one
        if ( filename.length() == 0 )
        {
            as = true;
            // An empty argument forces a name prompt backed by the DsdLauncher repository, open
            // paths and workspace, with no main tree.
            filename = "Untitled.ds.xml";

            // save new schema
            SaveDocumentDlg dlg = new SaveDocumentDlg( this, Tools.getResString("save.doc.schema.file"), filename,
                                                       DsdLauncher.repositoryparser,
                                                       DsdLauncher.openobjmap.keys(),
                                                       null,
                                                       DsdLauncher.dsdworkspace );
            dlg.setVisible( true );

            // Cancelling leaves the path and flags unchanged.
            if ( !dlg.isOK )
                return false;

            dsgDocPath = dlg.getDocPath();
        }

        // extend with ds.xml
        if ( !dsgDocPath.endsWith( ".ds.xml" ) )
            dsgDocPath += ".ds.xml";

        // as is true only when a name was prompted for, which makes generateSchema use the save-as
        // version.
        if ( !generateSchema( dsgDocPath, as ) )
        {
            dsgDocPath = prevpath;
            return false;
        }
        
        SchemaProp schemaprop = docParser.getSchemaProp();
        setTitle( schemaprop.getTitle() + " - " + dsgDocPath + " (Swift)" );
        
        // store the schema file name
        schemaprop.setSchemaDocFile( dsgDocPath );

        // add the designer dialog to open frame list and remove old info
        DsdLauncher.openobjmap.put( dsgDocPath, this );
        // After every successful save the frame is filed under its path, removed from the unnamed
        // list, and DsdControl is told that it was saved.
        DsdLauncher.opennewvec.remove( this );

        // notify the designer has been saved
		DsdControl.designSaved( this );


        isnewdsg = false;
        ischanged = false;
        
        return true;
    }

    /**
       Edit the code table of field
    */
    private void editCodeValue( int row )
    {
        // Only row 3 of a SubField opens the code editor; every other node or row is ignored.
        Object node = selectedNode.getUserObject();
        String value = "";

        if ( ( node instanceof SubField ) && ( row == 3 ) )
        {
            value = ((SubField)node).getCode();

            // The editor starts from the subfield's current code list, and no table of choices is
            // passed.
            ValueEditorDlg editordlg = new ValueEditorDlg( this, Tools.getResString("dlg.title.edit.code.value"), value, (String[][])null );
            editordlg.setVisible( true );

            if ( !ValueEditorDlg.isOK )
                return;

            // The accepted text goes into the value cell of row 3, and the schema is marked
            // changed.
            propGrid.setCellValueAt( editordlg.getValue() , row, 1 );
            ischanged = true;

            return;
        }
    }

    // -----------------------------------------------------------------------------------------
    //        insert objects to tree
    // -----------------------------------------------------------------------------------------
    // block as the insert object
    private void insertBlock( Object block, boolean issubblock )
    {
        // The parent object is null when the root is selected; it is passed to getNodeValues at
        // the end as context.
        DefaultMutableTreeNode parentnode = ( DefaultMutableTreeNode )selectedNode.getParent();
        Object parentobj = null;
        if ( parentnode != null)
            parentobj = ( Object )parentnode.getUserObject();
        Object curobj = selectedNode.getUserObject();
        // The tree node is created from the block before it is placed.
        DefaultMutableTreeNode child = docTree.createBlockNode( (Block)block );

        // insert a block as child node
        if ( curobj instanceof SwiftDoc )
        {
            // At the root a block always becomes the first child; addNode gets null as its second
            // argument for a first-child insert.
            docTree.getTreeModel().insertNodeInto( child, selectedNode, 0 );
            docParser.addNode( curobj, null, block );
        }
        else if ( curobj instanceof Block )
        {
            // insert into current node as child
            if ( issubblock )
            {
                docTree.getTreeModel().insertNodeInto( child, selectedNode, 0 );
                docParser.addNode( curobj, null, block );
            }
            // insert into the parent node as sibling node
            else
            {
                // For a sibling insert the new node goes right after the selected one in the tree,
                // and the parser gets the selected object as its second argument.
                int index = parentnode.getIndex( selectedNode );
                docTree.getTreeModel().insertNodeInto( child, parentnode, index+1 );
                docParser.addNode( parentobj, curobj, block );
            }
        }

        // The menus offer this only when a SwiftDoc or Block is selected, the two cases handled
        // above.
        docTree.getTreeModel().reload(child);
        // Selecting the new node fires the tree listener, which refills the grid and rebuilds the
        // Edit menu; the grid is then refilled once more here with the selected node's parent as
        // context.
        docTree.getTree().setSelectionPath( new TreePath(child.getPath()) );
        propGrid.clear();
        propGrid.updateTable( docParser.getNodeValues(block,parentobj) );

        selectedNode = child;
        // After an insert the positions stored in dellist could point elsewhere, and Undo is
        // disabled.
        isUndo = true;
        ischanged = true;
    }

    // repeat as the insert object
    private void insertRepeat( Object repeat, boolean issubrepeat )
    {
        DefaultMutableTreeNode parentnode = ( DefaultMutableTreeNode )selectedNode.getParent();
        Object parentobj = null;
        if ( parentnode != null)
            parentobj = ( Object )parentnode.getUserObject();
        Object curobj = selectedNode.getUserObject();
        DefaultMutableTreeNode child = docTree.createRepeatNode( (Repeat)repeat );

        // insert a repeat as child node
        if ( curobj instanceof Block )
        {
            // Under a Block the repeat becomes the first child whatever the flag.
            docTree.getTreeModel().insertNodeInto( child, selectedNode, 0 );
            docParser.addNode( curobj, null, repeat );
        }
        else if ( curobj instanceof Repeat )
        {
            // insert into current node as child
            if ( issubrepeat )
            {
                docTree.getTreeModel().insertNodeInto( child, selectedNode, 0 );
                docParser.addNode( curobj, null, repeat );
            }
            // insert into the parent node as sibling node
            else
            {
                int index = parentnode.getIndex( selectedNode );
                docTree.getTreeModel().insertNodeInto( child, parentnode, index+1 );
                docParser.addNode( parentobj, curobj, repeat );
            }
        }
        else if ( curobj instanceof Field )
        {
            // Next to a Field the repeat becomes its following sibling in the same parent.
            int index = parentnode.getIndex( selectedNode );
            docTree.getTreeModel().insertNodeInto( child, parentnode, index+1 );
            docParser.addNode( parentobj, curobj, repeat );
        }

        docTree.getTreeModel().reload(child);
        docTree.getTree().setSelectionPath( new TreePath(child.getPath()) );
        propGrid.clear();
        propGrid.updateTable( docParser.getNodeValues(repeat,parentobj) );

        selectedNode = child;
        isUndo = true;
        ischanged = true;
    }

    // choice as the insert object
    private void insertChoice( Object choice, boolean issubchoice )
    {
        DefaultMutableTreeNode parentnode = ( DefaultMutableTreeNode )selectedNode.getParent();
        Object parentobj = null;
        if ( parentnode != null)
            parentobj = ( Object )parentnode.getUserObject();
        Object curobj = selectedNode.getUserObject();
        DefaultMutableTreeNode child = docTree.createChoiceNode( (Choice)choice );

        // insert a choice as child node
        if ( curobj instanceof Block )
        {
            // Same placement as insertRepeat: first child of a Block, child or sibling of a Repeat
            // by the flag, next sibling of a Field.
            docTree.getTreeModel().insertNodeInto( child, selectedNode, 0 );
            docParser.addNode( curobj, null, choice );
        }
        else if ( curobj instanceof Repeat )
        {
            // insert into current node as child
            if ( issubchoice )
            {
                docTree.getTreeModel().insertNodeInto( child, selectedNode, 0 );
                docParser.addNode( curobj, null, choice );
            }
            // insert into the parent node as sibling node
            else
            {
                int index = parentnode.getIndex( selectedNode );
                docTree.getTreeModel().insertNodeInto( child, parentnode, index+1 );
                docParser.addNode( parentobj, curobj, choice );
            }
        }
        else if ( curobj instanceof Field )
        {
            int index = parentnode.getIndex( selectedNode );
            docTree.getTreeModel().insertNodeInto( child, parentnode, index+1 );
            docParser.addNode( parentobj, curobj, choice );
        }

        docTree.getTreeModel().reload(child);
        docTree.getTree().setSelectionPath( new TreePath(child.getPath()) );
        propGrid.clear();
        propGrid.updateTable( docParser.getNodeValues(choice,parentobj) );

        selectedNode = child;
        isUndo = true;
        ischanged = true;
    }

    // field as the insert object
    private void insertField( Object node, boolean issubfld )
    {
        DefaultMutableTreeNode parentnode = ( DefaultMutableTreeNode )selectedNode.getParent();
        Object parentobj = null;
        if ( parentnode != null)
            parentobj = ( Object )parentnode.getUserObject();
        Object curobj = selectedNode.getUserObject();
        DefaultMutableTreeNode child = docTree.createFieldNode( (Field)node );

        // insert a field as child node
        if ( curobj instanceof Block || curobj instanceof Choice )
        {
            // A field under a Block or Choice is placed first, and parentobj is switched to the
            // selected object so the grid receives the field's actual parent.
            docTree.getTreeModel().insertNodeInto( child, selectedNode, 0 );
            docParser.addNode( curobj, null, node );
            parentobj = curobj;
        }
        // current node is a repeat
        else if ( curobj instanceof Repeat )
        {
            // insert into current node as child
            if ( issubfld )
            {
                docTree.getTreeModel().insertNodeInto( child, selectedNode, 0 );
                docParser.addNode( curobj, null, node );
            }
            // insert into the parent node as sibling node
            else
            {
                int index = parentnode.getIndex( selectedNode );
                docTree.getTreeModel().insertNodeInto( child, parentnode, index+1 );
                docParser.addNode( parentobj, curobj, node );
            }
        }
        else if ( curobj instanceof Field )
        {
            int index = parentnode.getIndex( selectedNode );
            docTree.getTreeModel().insertNodeInto( child, parentnode, index+1 );
            docParser.addNode( parentobj, curobj, node );
        }

        docTree.getTreeModel().reload(child);
        docTree.getTree().setSelectionPath( new TreePath(child.getPath()) );

        selectedNode = child;
        propGrid.clear();
        propGrid.updateTable( docParser.getNodeValues(node,parentobj) );

        isUndo = true;
        ischanged = true;
    }

    // option as the insert object
    private void insertOption( Object node, boolean subopt )
    {
        DefaultMutableTreeNode parentnode = ( DefaultMutableTreeNode )selectedNode.getParent();
        Object parentobj = null;
        if ( parentnode != null)
            parentobj = ( Object )parentnode.getUserObject();
        Object curobj = selectedNode.getUserObject();
        DefaultMutableTreeNode child = docTree.createOptionNode( (Option)node );

        // A Field always takes the option as its first child; an Option or any other selected node
        // takes it as a child when subopt is true and as the next sibling otherwise.
        if ( curobj instanceof Field || subopt )
        {
            docTree.getTreeModel().insertNodeInto( child, selectedNode, 0 );
            docParser.addNode( curobj, null, node );
        }
        else
        {
            int index = parentnode.getIndex( selectedNode );
            docTree.getTreeModel().insertNodeInto( child, parentnode, index+1 );
            docParser.addNode( parentobj, curobj, node );
        }

        docTree.getTreeModel().reload(child);
        docTree.getTree().setSelectionPath( new TreePath(child.getPath()) );

        selectedNode = child;
        propGrid.clear();
        propGrid.updateTable( docParser.getNodeValues(node,parentobj) );

        isUndo = true;
        ischanged = true;
    }

    // subfld,delimiter,qualifier as the insert object
    private void insertSubObj( Object node, boolean underopt )
    {
        DefaultMutableTreeNode parentnode = ( DefaultMutableTreeNode )selectedNode.getParent();
        Object parentobj = null;
        if ( parentnode != null)
            parentobj = ( Object )parentnode.getUserObject();
        Object curobj = selectedNode.getUserObject();
        // Parts are leaves, so a plain tree node wrapping the object is enough.
        DefaultMutableTreeNode child = new DefaultMutableTreeNode(node);

        // A Field or Block always receives the part as its first child, whatever underopt says.
        if ( curobj instanceof Field || curobj instanceof Block )
        {
            docTree.getTreeModel().insertNodeInto( child, selectedNode, 0 );
            docParser.addNode( curobj, null, node );
        }
        else
        {
            // For other nodes underopt puts the part inside the selected node, which the menus
            // offer only for an Option; otherwise it goes right after the selected node.
            if ( underopt )
            {
                docTree.getTreeModel().insertNodeInto( child, selectedNode, 0 );
                docParser.addNode( curobj, null, node );
            }
            else
            {
                int index = parentnode.getIndex( selectedNode );
                docTree.getTreeModel().insertNodeInto( child, parentnode, index+1 );
                docParser.addNode( parentobj, curobj, node );
            }
        }

        docTree.getTreeModel().reload(child);
        docTree.getTree().setSelectionPath( new TreePath(child.getPath()) );

        selectedNode = child;
        propGrid.clear();
        propGrid.updateTable( docParser.getNodeValues(node,parentobj) );

        isUndo = true;
        ischanged = true;
    }
    
    // **********************************************************************************************
    //
    //        Functions
    //
    // **********************************************************************************************
    /** Generate schema file */
    private boolean generateSchema( String filename, boolean as )
    {
        // Saving needs an author name: the loop keeps showing the properties dialog until one is
        // set, and a cancelled dialog ends the save with an error.
        SchemaProp schemaprop = docParser.getSchemaProp();

        while ( schemaprop.getAuthorName().length() == 0 )
        {
            JOptionPane.showMessageDialog( null, Tools.getResString("msg.author.req.schema.def.one"), Tools.getResString("msg.author.name.error"), JOptionPane.WARNING_MESSAGE );
            // show Schema Property dialog
            final SaveSpecDlg dlg = new SaveSpecDlg( this, Tools.getResString("menu.file.change.prop"), docParser.getSchemaProp() );
            dlg.addComponentListener( new ComponentAdapter()
                                      {
                                          public void componentResized( ComponentEvent e )
                                          {
                                              Dimension sz = dlg.getSize();
                                              dlg.setSize( (int)sz.getWidth(), dlg.getIniHeight() );
                                          }
                                      }
                                    );
            dlg.setVisible( true );
            
            if ( !SaveSpecDlg.isOK )
            {
                JOptionPane.showMessageDialog( null, Tools.getResString("msg.schema.fail.undef.author.name"), Tools.getResString("msg.author.name.error"), JOptionPane.ERROR_MESSAGE );
                return false;
            }
        }

        // The XML is built as one string; property text goes through Tools.escapeXml, while names
        // are placed in CDATA sections.
        StringBuffer xmlbuf = new StringBuffer();
        SwiftDoc docdoc = docParser.getDoc();
        
        // root element
        xmlbuf.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" );
        xmlbuf.append( "<DocumentSchema>" );

        //----------------------------------------------------------------------------------------
        //        DocumentSchemaProperties
        //----------------------------------------------------------------------------------------
        xmlbuf.append( "<DocumentSchemaProperties>" );

        // title
        xmlbuf.append( "<Title>" + Tools.escapeXml( schemaprop.getTitle() ) + "</Title>" );
    
        // subject
        xmlbuf.append( "<Subject>" + Tools.escapeXml( schemaprop.getSubject() ) + "</Subject>" );
         
        // author name
        xmlbuf.append( "<AuthorName>" + Tools.escapeXml( schemaprop.getAuthorName() ) + "</AuthorName>" );
    
        // trading partner
        xmlbuf.append( "<TradingPartner>" + Tools.escapeXml( schemaprop.getTradingPartner() ) + "</TradingPartner>" );

        // version
        if ( as )
        {
            // A save-as writes the save-as version and makes it the current version.
            xmlbuf.append( "<Version>" + schemaprop.getSaveAsVersion() + "</Version>" );
            schemaprop.setVersion( schemaprop.getSaveAsVersion() );
        }
        else 
        {
            // On a plain save, if the new version equals the current one, the version is bumped
            // with Tools.getNewVersion and stored as both; otherwise the chosen new version is
            // used. The SchemaProp keeps this change even if the write below fails.
            if ( schemaprop.getNewVersion().equals( schemaprop.getVersion() ) )
            {
                String ver = Tools.getNewVersion( schemaprop.getVersion() );
                schemaprop.setVersion( ver );
                schemaprop.setNewVersion( ver );
                xmlbuf.append( "<Version>" + ver + "</Version>" );
            }
            else
            {
                String ver = schemaprop.getNewVersion();
                schemaprop.setVersion( ver );
                xmlbuf.append( "<Version>" + ver + "</Version>" );
            }
        }
        
        // creation date
        xmlbuf.append( "<CreationDate>" + Tools.local2GMT(schemaprop.getCreationDate()) + "</CreationDate>" );

        // last modified date
        xmlbuf.append( "<LastModified>" + Tools.local2GMT(schemaprop.getLastModified()) + "</LastModified>" );

        // industry type
        xmlbuf.append( "<IndustryType>" + Tools.escapeXml( schemaprop.getIndustryType() ) + "</IndustryType>" );
    
        // description
        xmlbuf.append( "<Description>" + Tools.escapeXml( schemaprop.getDescription() ) + "</Description>" );

        xmlbuf.append( "</DocumentSchemaProperties>" );

        // transaction
        xmlbuf.append( "<Transaction>" );
        // The transaction carries the document's ID, name, standard and standard version, followed
        // by its child nodes.
        xmlbuf.append( "<ID>" + docdoc.getID() + "</ID>" );
        xmlbuf.append( "<Name><![CDATA[" + docdoc.getName() + "]]></Name>" );
        xmlbuf.append( "<Standard>" + docdoc.getStandard() + "</Standard>" );
        xmlbuf.append( "<StdVersion>" + docdoc.getVersion() + "</StdVersion>" );

        // child node
        xmlbuf.append( "<ChildNodes>" );
        
        // Only top-level Blocks are written; other entries of the root list are skipped, as in
        // createSample.
        Vector fldlist = docdoc.getFldList();
        for ( int i = 0; i < fldlist.size(); i ++ )
        {
            if ( fldlist.get(i) instanceof Block )
                populateBlock( (Block)fldlist.get(i), xmlbuf );
        }

        xmlbuf.append( "</ChildNodes>" );

        xmlbuf.append( "</Transaction>" );

        // document root end
        xmlbuf.append( "</DocumentSchema>" );

        // save document into document management system
        int pos = filename.lastIndexOf( "/" );
        // The name after the last '/' becomes the document name, and the text from index 13 up to
        // that '/' becomes the repository directory.
        String docname = filename.substring( pos + 1 );
        String path = filename.substring(13,pos);
        try
        {
            // The repository is opened as a file system through a Database= connection string
            // naming that directory.
            RepositoryManager rm = new RepositoryManager();
            rm.setRepositoryType( "FILESYSTEM" );

            // connect to the file system repository
            String conString = "Database=";
            conString+=path;
            ICollection coll = rm.Connect( conString );

            String[] names = coll.getDocumentNames();
            boolean found = false;

            // The loop scans every name without stopping; found is true if any name equals the
            // document name exactly.
            for ( int i = 0; i < names.length; i ++ )
            {
                if ( names[i].equals( docname ) )
                {
                    found = true;
                }
            }

            IDocument idoc = null;

            // An existing document is overwritten; otherwise a new one is added first.
            if ( found )
                idoc = coll.getDocument( docname );
            else
                idoc = coll.AddDocument( docname );

            // Content is encoded as UTF-8, matching the encoding named in the XML declaration.
            idoc.setContent( xmlbuf.toString().getBytes( "UTF-8" ) );
            return true;
        }
        catch( Exception e )
        {
            // Any failure in the repository calls is reported with its message and the method
            // returns false, so the callers restore the previous path.
            Object[] arguments = { e.getMessage() };
            String result = MessageFormat.format( Tools.getResString("msg.fail.create.document"), arguments );

            JOptionPane.showMessageDialog( this, result, "RepositoryException",
                                           JOptionPane.ERROR_MESSAGE );
        }
        return false;
    }

    /** populate swift block */
    private void populateBlock( Block block, StringBuffer buf )
    {
        // A block element holds its ID and Status followed directly by its children in list order,
        // with no ChildNodes wrapper.
        buf.append( "<Block>" );
            
        buf.append( "<ID>" + block.getID() + "</ID>" );
        buf.append( "<Status>" + block.getStatus() + "</Status>" );

        Vector flist = block.getFldList();
        for ( int i = 0; i < flist.size(); i ++ )
        {
            Object obj = flist.get(i);
            // Block children may be fields, nested blocks, subfields, repeats or choices; other
            // types are left out.
            if ( obj instanceof Field )
            {
                populateField( (Field)obj, buf );
            }
            else if ( obj instanceof Block )
            {
                populateBlock( (Block)obj, buf );
            }
            else if ( obj instanceof SubField )
            {
                populateSubField( (SubField)obj, buf );
            }
            else if ( obj instanceof Repeat )
            {
                populateRepeat( (Repeat)obj, buf );
            }
            else if ( obj instanceof Choice )
            {
                populateChoice( (Choice)obj, buf );
            }
        }

        buf.append( "</Block>" );
    }

    /** populate swift repeat */
    private void populateRepeat( Repeat repeat, StringBuffer buf )
    {
        // Repeats nest fields, other repeats and choices.
        buf.append( "<Repeat>" );
            
        buf.append( "<ID>" + repeat.getID() + "</ID>" );
        buf.append( "<Status>" + repeat.getStatus() + "</Status>" );

        Vector flist = repeat.getFldList();
        for ( int i = 0; i < flist.size(); i ++ )
        {
            Object obj = flist.get(i);
            if ( obj instanceof Field )
            {
                populateField( (Field)obj, buf );
            }
            else if ( obj instanceof Repeat )
            {
                populateRepeat( (Repeat)obj, buf );
            }
            else if ( obj instanceof Choice )
            {
                populateChoice( (Choice)obj, buf );
            }
        }

        buf.append( "</Repeat>" );
    }

    /** populate swift choice */
    private void populateChoice( Choice choice, StringBuffer buf )
    {
        // Only Field children of a choice are written.
        buf.append( "<Choice>" );
            
        buf.append( "<ID>" + choice.getID() + "</ID>" );
        buf.append( "<Status>" + choice.getStatus() + "</Status>" );

        Vector flist = choice.getFldList();
        for ( int i = 0; i < flist.size(); i ++ )
        {
            Object obj = flist.get(i);
            if ( obj instanceof Field )
            {
                populateField( (Field)obj, buf );
            }
        }

        buf.append( "</Choice>" );
    }

    /** populate field */
    private void populateField( Field fld, StringBuffer buf )
    {
        // Field children are wrapped in ChildNodes; anything that is not a SubField, Delimiter or
        // Qualifier is cast to Option.
        buf.append( "<Field>" );
        
        buf.append( "<Tag>" + fld.getTag() + "</Tag>" );
        buf.append( "<Name><![CDATA[" + fld.getName() + "]]></Name>" );
        buf.append( "<Status>" + fld.getStatus() + "</Status>" );
        buf.append( "<Sequence>" + fld.getSeq() + "</Sequence>" );

        buf.append( "<ChildNodes>" );
        
        Vector sublist = fld.getSubFldList();
        for ( int i = 0; i < sublist.size(); i ++ )
        {
            Object obj = sublist.get(i);
            if ( obj instanceof SubField )
            {
                populateSubField( (SubField)obj, buf );
            }
            else if ( obj instanceof Delimiter )
            {
                populateDelimiter( (Delimiter)obj, buf );
            }
            else if ( obj instanceof Qualifier )
            {
                populateQualifier( (Qualifier)obj, buf );
            }
            else
            {
                populateOption( (Option)obj, buf );
            }
        }

        buf.append( "</ChildNodes>" );

        buf.append( "</Field>" );
    }

    /** population sub field */
    private void populateSubField( SubField subfld, StringBuffer buf )
    {
        // Only the code is escaped; format and sequence are written as they are and the name goes
        // into CDATA.
        buf.append( "<SubField>" );
        
        buf.append( "<Format>" + subfld.getFormat() + "</Format>" );
        buf.append( "<Name><![CDATA[" + subfld.getName() + "]]></Name>" );
        buf.append( "<Sequence>" + subfld.getSeq() + "</Sequence>" );
        buf.append( "<Code>" + Tools.escapeXml( subfld.getCode() ) + "</Code>" );
        
        buf.append( "</SubField>" );
    }

    /** populate delimiter */
    private void populateDelimiter( Delimiter dlm, StringBuffer buf )
    {
        buf.append( "<Delimiter>" );
        
        // The format is written as it is, including the word CrLf for a line-break delimiter.
        buf.append( "<Format>" + dlm.getFormat() + "</Format>" );
        buf.append( "<Sequence>" + dlm.getSeq() + "</Sequence>" );
        
        buf.append( "</Delimiter>" );
    }

    /** populate qualifier */
    private void populateQualifier( Qualifier id, StringBuffer buf )
    {
        buf.append( "<Qualifier>" );
        
        buf.append( "<ID>" + id.getID() + "</ID>" );
        buf.append( "<Sequence>" + id.getSeq() + "</Sequence>" );
        
        buf.append( "</Qualifier>" );
    }

    /** populate option */
    private void populateOption( Option option, StringBuffer buf )
    {
        // An option has no ID or status of its own; it only wraps its children, and nested options
        // recurse.
        buf.append( "<Option>" );
        
        Vector optlist = option.getSubFldList();
        for ( int i = 0; i < optlist.size(); i ++ )
        {
            Object obj = optlist.get(i);
            if ( obj instanceof SubField )
            {
                populateSubField( (SubField)obj, buf );
            }
            else if ( obj instanceof Delimiter )
            {
                populateDelimiter( (Delimiter)obj, buf );
            }
            else if ( obj instanceof Qualifier )
            {
                populateQualifier( (Qualifier)obj, buf );
            }
            else
            {
                populateOption( (Option)obj, buf );
            }
        }

        buf.append( "</Option>" );
    }

    /**
         new schema document
    */
    public void newSchema()
    {
        // the document is not save
        if ( isnewdsg )
        {
            // An unsaved new schema is offered a save-as first; whatever the answer, ischanged is
            // then cleared so the next prompt is skipped.
            if ( JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.schema"),
                                    Tools.getResString("menu.file.savedoc"), JOptionPane.YES_NO_OPTION ) )
            {
                if ( isdsdcontrol )
                    saveDocSchema( "" );
                else
                    saveDocSchema( true );
            }

            ischanged = false;
        }

        // only save the changes
        if ( ischanged )
        {
            // An existing schema with edits is offered a normal save of its current path.
            if ( JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.changes"),
                                    Tools.getResString("msg.save.changes"), JOptionPane.YES_NO_OPTION ) )
            {
                if ( isdsdcontrol )
                    saveDocSchema( dsgDocPath );
                else
                    saveDocSchema( false );
            }
        }

        // These flags are reset before the file chooser opens.
        isnewdsg = true;
        ischanged = false;

        // select the SWIFT schema file
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle( "Open new SWIFT schema" );
        fc.setCurrentDirectory( new File(DesignerSettings.getCurrentDir()) );

        // filter xml files
        fc.setFileFilter( new FileFilter() {
         // Accept all directories and xml files.
         public boolean accept(File f) {
                        // Only .xml names, in any case, and directories are listed.
                        return f.getName().toLowerCase().endsWith(".xml") ||
                                f.isDirectory();
         }

         // The description of this filter
         public String getDescription() {
             return Tools.getResString("file.ext.schema");
         }
        });

        if ( fc.showOpenDialog( this ) != JFileChooser.APPROVE_OPTION )
            return;

        String  filename = fc.getSelectedFile().toString();

        // the file is not a SWIFT file
        int schematype = new DesignerLogParser( filename ).getSchemaType();
        // The chosen file must report schema type 3 from DesignerLogParser; any other value shows
        // an error and keeps the current document.
        if ( schematype != 3 )
        {
            JOptionPane.showMessageDialog( this, Tools.getResString("msg.file.not.SWIFT"), Tools.getResString("msg.schema.type.error"),
                                           JOptionPane.ERROR_MESSAGE );
            return;
        }

        // The chosen directory is remembered for the next chooser.
        DesignerSettings.setCurrentDir( fc.getSelectedFile().getParentFile().getPath() );
        DesignerSettings.saveSettings();
        
        // The old parser reference is dropped before the new file is parsed; gc only requests a
        // collection.
        docParser = null;
        Runtime.getRuntime().gc();
        docParser = new SwiftParser( filename );

        // set creation date
        SchemaProp schemaprop = docParser.getSchemaProp();
        // The loaded schema is treated as new: both dates are set to now.
        schemaprop.setLastModified( Tools.getCurTime() );
        schemaprop.setCreationDate( Tools.getCurTime() );

        // remove old info from the open frame list
        if ( !isdsdcontrol )
        {
            // The old registration is removed from the registry this frame uses: the path map when
            // the frame had a path, the unnamed-frame list otherwise.
            if ( dsgDocPath.length() > 0 )
                DJSchemaDesigner.openobjmap.remove( dsgDocPath );
            else
                DJSchemaDesigner.opennewvec.remove( this );
        }
        else
        {
            if ( dsgDocPath.length() > 0 )
                DsdLauncher.openobjmap.remove( dsgDocPath );
            else
                DsdLauncher.opennewvec.remove( this );
        }

        // The tree is rebuilt from the new document, the root becomes current, and the undo record
        // is dropped because its nodes belong to the old document.
        docTree.reBuildTree( docParser.getDoc() );
        selectedNode = docTree.getRootNode();
        dellist.clear();
        isUndo = true;
        // buildEditMenu runs after selectedNode is reset, because it reads the current node's
        // type.
        buildEditMenu(false);

        docTree.getTreeModel().reload();

        propGrid.clear();
        propGrid.updateTable( docParser.getDocProps() );

        // An empty path marks the frame as unnamed, so the next save prompts for a name.
        dsgDocPath = "";

        setTitle( Tools.getResString("frame.title.untitled.SWIFT") );
        
        // add the designer dialog to the new frame list
        if ( !isdsdcontrol )
            DJSchemaDesigner.opennewvec.add( this );
        else
            DsdLauncher.opennewvec.add( this );
    }

    // **********************************************************************************************
    //
    // Close Window
    //
    // **********************************************************************************************
    /**
         Close editing window
    */
    public void closeWindow()
    {
        // Whenever isnewdsg is true, dsgDocPath is empty, so under DSD control the string overload
        // also asks for a name. A failed or cancelled save keeps the window open, while answering
        // No closes without saving.
        if ( isnewdsg )
        {
            if ( JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.doc.schema"),
                                    Tools.getResString("menu.file.savedoc"), JOptionPane.YES_NO_OPTION ) )
            {
                if ( isdsdcontrol ? !saveDocSchema( dsgDocPath ) : !saveDocSchema( true ) )
                    return;
            }

            // Clearing ischanged keeps the next prompt from asking again.
            ischanged = false;
        }

        if ( ischanged )
        {
            // A changed existing schema is offered a save to its current path; a failed save keeps
            // the window open.
            if ( JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.changes"),
                                    Tools.getResString("msg.save.changes"), JOptionPane.YES_NO_OPTION ) )
            {
                if ( isdsdcontrol ? !saveDocSchema( dsgDocPath ) : !saveDocSchema( false ) )
                    return;
            }
        }

        // remove the designer dialog from the open frame list
        if ( !isdsdcontrol )
        {
            // The frame leaves the registry it was filed in; under DSD control DsdControl is also
            // told that it closed.
            if ( dsgDocPath.length() > 0 )
                DJSchemaDesigner.openobjmap.remove( dsgDocPath );
            else
                DJSchemaDesigner.opennewvec.remove( this );
        }
        else
        {
            if ( dsgDocPath.length() > 0 )
                DsdLauncher.openobjmap.remove( dsgDocPath );
            else
                DsdLauncher.opennewvec.remove( this );

            // claim designer close
            DsdControl.designClosed( this );
        }

        // dispose releases the frame; gc only requests a collection.
        dispose();
        Runtime.getRuntime().gc();
    }
}
