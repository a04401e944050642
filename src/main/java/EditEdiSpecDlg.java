/*
 * Swing frame for editing an EDI schema specification: a tree of the document's loops, segments,
 * composites and elements sits beside a two-column property grid, and grid edits are applied to
 * the selected tree node's user object through docParser. Selecting a tree node fills the grid and
 * rebuilds the Edit menu, while committed cells and typed keystrokes are stored through
 * docParser.setNodeValue by fixed row index. Inserts, pastes, deletes and undo change the tree
 * model and the parser together, and deletes keep cloned copies with their sibling positions so
 * the most recent delete can be put back. Saving writes the schema through CreateEDISchema and
 * writes element values and masks to a separate code-set XML file, and each of the two has its own
 * dirty flag. The isdsdcontrol flag picks which host the frame registers with and reports to:
 * DJSchemaDesigner, or DsdLauncher and DsdControl.
 */
import com.datajunction.repository.ICollection;

import common.DJGrid;
import common.DeleteNode;
import common.DesignerSettings;
import common.EditorCommon;
import common.FileInputDlg;
import common.SaveSpecDlg;
import common.SchemaProp;
import common.Tools;
import common.ValueEditorDlg;

import edi.CodeEditorDlg;
import edi.CodeLibEditor;
import edi.CodeParser;
import edi.CodeSetParser;
import edi.Composite;
import edi.Convert2XMLSchema;
import edi.CreateEDISample;
import edi.CreateEDISchema;
import edi.DataProfileDlg;
import edi.EdiParser;
import edi.EdiTree;
import edi.Edifile;
import edi.Element;
import edi.ElementValue;
import edi.GxmlDoc;
import edi.Loop;
import edi.SegLibDlg;
import edi.SegLibEditor;
import edi.SegLibParser;
import edi.Segment;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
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
import javax.swing.JLabel;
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

public class EditEdiSpecDlg extends JFrame implements EditorCommon{
	
    private JMenuBar menuBar;
    /**
     * Kept as a field so buildEditMenu(false) can empty and refill the same menu whenever the
     * selection, the clipboard or the undo state changes, without adding a second Edit menu to the
     * bar.
     */
    private JMenu edit;
    
    /**
     * Tree view built from docParser's document; each tree node's user object is the model object
     * that the grid edits and that the parser's add and remove calls receive.
     */
    private EdiTree docTree;
    /**
     * Property grid whose value column is addressed by fixed row index for each node kind: row 3
     * the required flag, row 4 the element data type or the loop and segment usage count, row 7
     * the operator, row 8 the element value, row 9 the data mask and row 11 the extract-rule flag.
     */
    private DJGrid propGrid;
    /**
     * Model of the document being edited, replaced wholesale by newSchema; the tree is rebuilt
     * from it whenever it is replaced.
     */
    private EdiParser docParser;
    
    private JTabbedPane tabbed;
    /**
     * Tree node shown in the grid and the target of every insert, paste and edit. The selection
     * listener sets it, and the insert, delete and undo methods set it directly because they also
     * move the tree selection. It must not be null, since buildEditMenu and the grid listeners use
     * it without a check.
     */
    private DefaultMutableTreeNode selectedNode;
    
    /**
     * Clipboard holding a clone made by copyNode. Each paste clones it again, so repeated pastes
     * insert separate objects, and its class decides which paste items are enabled. It stays null
     * until the first copy, which leaves every paste item disabled.
     */
    private Object copynode;
	/**
	 * DeleteNode records from the latest delete, in the order the nodes were removed. Each
	 * confirmed delete and delete all clear it, so only the most recent delete can be undone.
	 */
	private Vector dellist;
	
    /**
     * Enables the Undo items. Set by a delete, cleared by insert, undo and delete all.
     */
    private boolean isUndo = false;
    /**
     * Empty while the document has no schema file. It drives the title, whether a save must ask
     * for a name, and the key under which the host maps this frame.
     */
    private String dsgDocPath = "";
    /**
     * Path before the current save. It is used to restore dsgDocPath when a save ends without an
     * author name, and to drop the old key from the host map after a save under a new name.
     */
    private String olddsgDocPath = "";
    
    private String dsgAuthor = "";
    private String dsgDescription = "";
    private String createDate = "";
    
    private String dsgRulePath = "";
    /**
     * Code-set file last loaded or saved; while it is empty, saveCodes always asks for a file
     * name.
     */
    private String dsgCodePath = "";
    
    /**
     * True for a document that has no schema file of its own yet, including one loaded by
     * newSchema, so the next save always goes through the save dialog.
     */
    private boolean isnewdsg = false;
    /**
     * Element values, data masks and loaded code sets mark iscodechanged because they are written
     * to the code-set file; every other edit marks ischanged. Closing and newSchema prompt for
     * each flag separately.
     */
    private boolean ischanged = false;
    private boolean iscodechanged = false;
    
	private JTextField codeField;
	private JTextField ruleField;
	
	/**
	 * Chooses the host: true uses saveDocSchema(String) and registers with DsdLauncher and
	 * DsdControl; false uses saveDocSchema(boolean) and registers with DJSchemaDesigner.
	 */
	private boolean isdsdcontrol;
	/**
	 * Column names handed to DJSchemaDesigner.mainParser.getData when the host's schema list is
	 * refreshed after a save.
	 */
	private String[] colNames;
	
	/**
	 * Static, so one segment library parser is shared by every open editor frame. It is loaded in
	 * the static initializer and replaced by changeSegLib and importSegment; null means no library
	 * is loaded, and importSegment then asks for a file.
	 */
	private static SegLibParser segParser;
	/**
	 * Shared code library parser handed to the value editor in editEleValue. It is loaded in the
	 * static initializer and replaced by changeCodeTable, and it is null when the configured file
	 * is missing.
	 */
	private static CodeParser codeParser;
	
	public static boolean isInitailOK = true;

	static final String[]  propNames  = {Tools.getResString("col.title.name"), 
                                        Tools.getResString("col.title.value")};
    /**
     * Required-flag choices for loops and segments in row 3; eleReqNames adds "N" and is used for
     * elements and composites.
     */
    static final String[]  reqNames   = {"O", "M", "C", "X"};
    static final String[]  eleReqNames= {"O", "M", "C", "N", "X"};
    /**
     * Data type choices for element row 4 of a type 0 document; types 1 and 2 use edifactDtypes
     * instead.
     */
    static final String[]  x12Dtypes  = {"ID", "AN", "DT", "TM", "R", "B",
                                        "N0", "N1", "N2", "N3","N4", "N5", "N6", "N7","N8", "N9",
                                        "N10","N11","N12","N13","N14","N15","N16","N17","N18","N19","N20"};
    static final String[]  edifactDtypes = {"a","n","an"};
    /**
     * Operators for element row 7; when row 7 holds "like", editEleValue opens the value editor in
     * its like mode.
     */
    static final String[]  opNames    = {"=", "<>", "<", "<=", ">", ">=", "like"};
    
    /**
     * Choices for the extract-rule row 11; only noName is offered when canSetRule returns false,
     * so "Yes" can't be picked there.
     */
    static final String[]  yesnoNames = {"Yes", "No"};
    static final String[]  noName   = {"No"};
    
    /**
     * Code and mask pairs offered by setDataMaskDlg for elements of type DT; datemask2 serves type
     * AN and timemask serves type TM.
     */
    private static final String[][] datemask = {{"1", "yyyymmdd"},
    									{"2", "yymmdd"},
    									{"3", "mmddyyyy"},
    									{"4", "mmddyy"}};
    
    private static final String[][] datemask2 = {{"1", "yyyymmdd"},
    												{"2", "yyyymmdd-yyyymmdd"}};
    
    private static final String[][] timemask = {{"1", "H24MMSS"},
    									{"2", "H24MMSSTT1"},
    									{"3", "H24MMSSTT2"},
    									{"4", "H24MM"},
    									{"5", "HHMMSS"},
    									{"6", "HHMMSSTT1"},
    									{"7", "HHMMSSTT2"},
    									{"8", "HHMM"}};
    
    static final int COL_PROP_NAME      = 0;
    static final int COL_PROP_VALUE     = 1;

    
	/**
	 * Loads the shared segment and code libraries once, when the class is first used, from the
	 * paths stored in DesignerSettings. An empty or missing path leaves the parser null so later
	 * calls can ask for a file. An OutOfMemoryError while parsing is reported in a dialog and also
	 * leaves the parser null.
	 */
	static 
	{
		String strfile = DesignerSettings.getEdiSegLib();
		if (strfile != null && strfile.length() >0){
			File file = new File(strfile);
			try{
				if (file.exists()){
					segParser = new SegLibParser(strfile);
				}
				else
					segParser = null;
			}catch(OutOfMemoryError e){
				Object[] arguments = {e.getMessage()};
				String result = MessageFormat.format(Tools.getResString("msg.error.in"), arguments);
	    		JOptionPane.showMessageDialog(null,result, "OutOfMemoryError in SegLib", 
	    				JOptionPane.ERROR_MESSAGE);
	    			 
			}
		}else
			segParser = null;
		
		strfile = DesignerSettings.getEdiCodeLib();
		if (strfile != null && strfile.length() >0){
			File file = new File(strfile);
			try{
				if (file.exists()){
					codeParser = new CodeParser(strfile);
				}
				else
					codeParser = null;
			}catch(OutOfMemoryError e){
				Object[] arguments = {e.getMessage()};
				String result = MessageFormat.format(Tools.getResString("msg.error.in"), arguments);
	    		JOptionPane.showMessageDialog(null,result, "OutOfMemoryError in CodeLibTable", 
	    				JOptionPane.ERROR_MESSAGE);
	    		 
			}
		}else
			codeParser = null;
	}
	
    /**
     * Opens an existing schema when docname is non-empty by parsing it into a new EdiParser;
     * otherwise it edits the caller's parser as a new document. The tree, grid, menus and toolbar
     * are then built around docParser.
     */
    public EditEdiSpecDlg(String title, String docname, EdiParser parser, boolean isdsdcontrol, String[] colNames){
    	super();
    	
        setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/edi.jpg")));
        
        dsgDocPath = docname;
        olddsgDocPath = docname;
        this.isdsdcontrol = isdsdcontrol;
        this.colNames = colNames;
        
       	dellist = new Vector();
       	
       	// A loaded schema keeps its creation date and only gets a new modification time and its
       	// file path; a new document gets both timestamps.
       	if (dsgDocPath.length() > 0){
       		docParser = new EdiParser(dsgDocPath);
       		SchemaProp schemaprop = docParser.getSchemaProp();
       		schemaprop.setLastModified(Tools.getCurTime());
       		schemaprop.setSchemaDocFile(dsgDocPath);
       		isnewdsg = false;
       	}else{
       		docParser = parser;
       		SchemaProp schemaprop = docParser.getSchemaProp();
       		schemaprop.setLastModified(Tools.getCurTime());
       		schemaprop.setCreationDate(Tools.getCurTime());
       		isnewdsg = true;
       	}
       	
       	// Without a path, a type other than 0 or 1 leaves the frame title empty.
       	if (docname.length() == 0){
       		// Document type 0 is X12 and type 1 is EDIFACT. Any other value is shown as RENVIDOR
       		// when a path is present.
       		if (docParser.getDocType() == 0){
       			setTitle(Tools.getResString("frame.title.untitled.X12"));
       		}else if (docParser.getDocType() == 1){
        		setTitle(Tools.getResString("frame.title.untitled.EDIFACT"));
        	}
       	}
        else{
        	if (docParser.getDocType() == 0)
        		setTitle(title + " - " + docname + " EDI (X12)");
        	else if (docParser.getDocType() == 1)
    			setTitle(title + " - " + docname + " (EDIFACT)");
        	else
    			setTitle(title + " - " + docname + " (RENVIDOR)");
		}
        
       	// Must run before buildMenus: createTree sets selectedNode to the root, and buildEditMenu
       	// reads selectedNode's parent and user object.
       	docTree = createTree();
       	
       	JPanel treepane = new JPanel();
       	treepane.setLayout(new BorderLayout());
       	treepane.add(docTree, BorderLayout.CENTER);
       	treepane.add(createDisplayFld(), BorderLayout.SOUTH);
       	
        // Built after the tree. The tree's selection listener uses propGrid, and this order works
        // only because createTree selects row 0 before attaching that listener.
        propGrid   = createPropGrid();
        tabbed       = new JTabbedPane();
        tabbed.addTab(Tools.getResString("col.title.properties"), propGrid);
        buildMenus();

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, 
        		treepane, tabbed);
    	splitPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    	// Gives the tree 300 pixels and the grid the rest of the frame width.
    	splitPane.setDividerLocation(300);
        
    	JToolBar toolBar = getToolBar();
        toolBar.setRollover(true);
	    getContentPane().add(toolBar,  BorderLayout.NORTH);
        getContentPane().add(splitPane,  BorderLayout.CENTER);
        
     	// Closing the frame goes through closeWindow, so the save prompts and host deregistration
     	// also run here.
     	// closeWindow disposes the window, or keeps it when a save asked for is not done.
     	this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
     	this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { 
				closeWindow();
			}
		});
     	
        this.setBounds(36, 48, 750, 530);
    }

    /**
     * Builds the strip under the tree that shows the current code-set file path. codeField is
     * read-only; loadCodes and saveCodes update it and newSchema clears it.
     */
    private JPanel createDisplayFld()
    {
    	JLabel codeLabel = new JLabel(Tools.getResString("label.codeset.file"));
    	JLabel ruleLabel = new JLabel(Tools.getResString("label.rules.file"));

    	codeField = new JTextField();
    	codeField.setEditable(false);
    	
    	ruleField = new JTextField();
    	ruleField.setEditable(false);
    	
    	codeLabel.setLabelFor(codeField);
    	ruleLabel.setLabelFor(ruleField);

        JPanel labelPane = new JPanel();
    	// GridLayout(0, 1) stacks any number of rows in one column, which keeps labels and fields
    	// aligned row by row.
    	labelPane.setLayout(new GridLayout(0, 1));

        labelPane.add(codeLabel);
        
        JPanel fieldPane = new JPanel();
        fieldPane.setLayout(new GridLayout(0, 1));
    	fieldPane.add(codeField);
        
        JPanel contentPane = new JPanel();
        contentPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
        contentPane.setLayout(new BorderLayout());
        contentPane.add(labelPane, BorderLayout.WEST);
        contentPane.add( fieldPane, BorderLayout.CENTER);
        
    	return contentPane;
    }
    
    public String getDocPath(){
		return(dsgDocPath);
	}
	
	public boolean getIsChanged(){
		return ischanged;
	}
	
	public void setIsChanged(boolean changed){
		ischanged = changed;
	}
	
	/**
	 * Opens the code editor for an element's value in row 8, reached by a right-click on that row.
	 * For a type 0 document the code lookup id is "CD." plus the element ID, so element 98 gives
	 * "CD.98"; otherwise it is the element's IdRef. The current value, and whether row 7 is
	 * "like", are passed in, and on OK the result goes back into row 8. The cast requires the
	 * selected node to be an Element.
	 */
	private void editEleValue()
	{
		Object node = selectedNode.getUserObject();
		Element ele = (Element)node;
		String codeid = ele.getIdRef();
		if (docParser.getDocType() == 0){
			codeid = "CD.";
			codeid += ele.getID();
		}
		
		CodeEditorDlg editordlg = new CodeEditorDlg(this, Tools.getResString("dlg.title.edit.value"),
											propGrid.getCellValueAt(8, 1).toString(), 
											propGrid.getCellValueAt(7, 1).toString().compareTo("like")==0,
											codeid, codeParser);
		editordlg.setVisible(true);
		
		// Cancelling leaves row 8 and the change flags untouched.
		if (!CodeEditorDlg.isOK)
			return;
		propGrid.setCellValueAt(editordlg.getValue(), 8, 1);
		ischanged = true;
	}

    /**
     * The call order here is the order of the menus on the bar: File, Edit, Help.
     */
    protected void buildMenus()
    {
        menuBar = new JMenuBar();
        menuBar.setOpaque(true);
        
        buildFileMenu();  //populate the file menu
        buildEditMenu(true);  //populate the edit menu
        buildHelpMenu();  //populate the help menu

        setJMenuBar(menuBar);
    }
    
    /**
     * Builds the File menu and wires each item to its action; Save and Save As pick the
     * saveDocSchema overload that matches the host given by isdsdcontrol.
     */
    protected void buildFileMenu()
    {
    	JMenu          file        = new JMenu(Tools.getResString("menu.file"));
    	file.setMnemonic(KeyEvent.VK_F);
        
        JMenuItem     newschema   = new JMenuItem(Tools.getResString("menu.file.opennewdoc"));
        newschema.setMnemonic(KeyEvent.VK_O);
        JMenuItem     save        = new JMenuItem(Tools.getResString("menu.file.savedoc"), 
        				new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/save.gif"))));
        save.setMnemonic(KeyEvent.VK_S);
        JMenuItem     saveas      = new JMenuItem(Tools.getResString("menu.file.saveasdoc"), 
        				new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/saveas.gif"))));
        saveas.setMnemonic(KeyEvent.VK_A);
        
        JMenuItem     loadcode    = new JMenuItem(Tools.getResString("menu.file.loadcodeset"));
        JMenuItem     savecode    = new JMenuItem(Tools.getResString("menu.file.savecodeset"));
        JMenuItem     saveascode  = new JMenuItem(Tools.getResString("menu.file.saveascodeset"));
        
        JMenuItem     subset      = new JMenuItem("Data Profiling");
        subset.setMnemonic(KeyEvent.VK_D);
        JMenuItem     schemaprop = new JMenuItem(Tools.getResString("menu.file.change.prop"));
        schemaprop.setMnemonic(KeyEvent.VK_R);
        
        JMenuItem     sample     = new JMenuItem(Tools.getResString("menu.file.create.sample"));
        sample.setMnemonic(KeyEvent.VK_S);
        JMenuItem     xmlschema  = new JMenuItem("Create W3C XML Schema");
        sample.setMnemonic(KeyEvent.VK_C);
        JMenuItem     instance   = new JMenuItem("Create Schema From Data Instance");
        instance.setMnemonic(KeyEvent.VK_C);
        
        JMenuItem     changeseg  = new JMenuItem(Tools.getResString("menu.file.select.seglib"));
        changeseg.setMnemonic(KeyEvent.VK_L);
        JMenuItem     editseg    = new JMenuItem(Tools.getResString("menu.file.edit.seglib"));
        editseg.setMnemonic(KeyEvent.VK_S);
        
        JMenuItem     editcode   = new JMenuItem(Tools.getResString("menu.file.edit.codevalue"));
        editcode.setMnemonic(KeyEvent.VK_C);
        
        JMenuItem     changecode = new JMenuItem(Tools.getResString("menu.file.select.codevalue"));
        changecode.setMnemonic(KeyEvent.VK_C);
        
        JMenuItem     exit       = new JMenuItem(Tools.getResString("menu.file.exitwindow"));
        exit.setMnemonic(KeyEvent.VK_X);


        newschema.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
                 newSchema();
            }
        });
        save.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	// In host mode the current path is passed. An empty path there makes
            	// saveDocSchema(String) ask for a name, and so does a document that holds codes.
            	if (isdsdcontrol)
            		saveDocSchema(dsgDocPath);
            	else
            		saveDocSchema(false);
            }
        });
        
        saveas.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	// An empty name forces saveDocSchema(String) to open the save dialog.
            	if (isdsdcontrol)
        		saveDocSchema("");
            	else
            		saveDocSchema(true);
            }
        });
        loadcode.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
                 loadCodes();
            }
        });
        
        savecode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                 saveCodes(false);
            }
        });
        
        saveascode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                 saveCodes(true);
            }
        });
        
        subset.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
                 dataProfiling();
            }
        });
        schemaprop.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
                changeSchemaProp();
            }
        });
        
       changeseg.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
                changeSegLib();
            }
        });
       
       editseg.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
                editSegLib();
            }
        });
       
       changecode.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	changeCodeTable();
            }
        });
       
       editcode.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	editCodeTable();
            }
        });
      
       sample.addActionListener(new java.awt.event.ActionListener() {
           public void actionPerformed(ActionEvent e) {

           	// Builds a sample from the current document and its path; an unsaved document passes
           	// an empty path.
           	CreateEDISample.createSample(docParser, dsgDocPath);
           }
       });
       
       instance.addActionListener(new java.awt.event.ActionListener() {
           public void actionPerformed(ActionEvent e) {
           	
           	createInstance();
           }
       });
       
       xmlschema.addActionListener(new java.awt.event.ActionListener() {
           public void actionPerformed(ActionEvent e) {

           	// Converts the in-memory document, so unsaved edits are included.
           	Convert2XMLSchema.convert2XSD(docParser.getDoc());
           }
       });

        exit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
            
                closeWindow();
            }
        });

        // Separators group the schema, code-set, sample, segment library and code library items.
        file.add(newschema);
        file.add(save);
        file.add(saveas);
        file.add(schemaprop);
        file.addSeparator();
        file.add(loadcode);
        file.add(savecode);
        file.add(saveascode);
        file.addSeparator();
        file.add(sample);
        file.addSeparator();
        file.add(changeseg);
        file.add(editseg);
        file.addSeparator();
        file.add(changecode);
        file.add(editcode);
        file.addSeparator();
        file.add(exit);
        menuBar.add(file);
    }
    
    /**
     * Builds the Edit menu for the selected node. The first call creates the menu and adds it to
     * the bar. Later calls, made after each selection change, delete, undo or delete all, empty
     * the menu and refill it with newly created items, so listeners never pile up on old items.
     * The node kind decides which items appear, and the clipboard's class decides which paste
     * items are enabled.
     */
    protected void buildEditMenu(boolean isfirst)
    {  
    	if (isfirst){
    		edit  = new JMenu(Tools.getResString("menu.edit")); 
    		edit.setMnemonic(KeyEvent.VK_E);
    	}
    	JMenuItem     delete  = new JMenuItem(Tools.getResString("menu.edit.del"), 
    				new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/del.gif"))));
    	delete.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0));
    	delete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
                 deleteNode();
            }
        });
    	JMenuItem     deleteall  = new JMenuItem(Tools.getResString("menu.edit.delall"), 
				new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/del.gif"))));
		deleteall.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	            	
	                 deleteAllNode();
        }});
    	 JMenuItem     copy  = new JMenuItem(Tools.getResString("menu.edit.copy"), 
				new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/copy.gif"))));
    	copy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	copyNode();
        	}
     });
        JMenuItem     undo  = new JMenuItem(Tools.getResString("menu.edit.undo"), 
			new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/undo.gif"))));
        undo.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	            	
	            	undoDelete();
	        	}
	     });
    	
        JMenuItem      insertseg    = new JMenuItem(Tools.getResString("menu.edit.insert.seg")); 
        insertseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	// A new segment goes in as a sibling after the selection, or as the first child
            	// under the root; see insertSegment for placement.
            	insertSegment(new Segment(), false);
        	}});
        JMenuItem      pasteseg    = new JMenuItem(Tools.getResString("menu.edit.paste.seg")); 
        pasteseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
         	
            	// The cast relies on this item being enabled only while copynode is a Segment.
            	// Cloning here lets the same clipboard be pasted more than once.
            	Segment seg = (Segment)copynode;
            	insertSegment(seg.clone(), false);
        	}});
        JMenuItem      insertsubseg    = new JMenuItem(Tools.getResString("menu.edit.insert.subseg")); 
        insertsubseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	insertSegment(new Segment(), true);
        	}});
        JMenuItem      pastesubseg    = new JMenuItem(Tools.getResString("menu.edit.paste.subseg")); 
        pastesubseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
         	
            	Segment seg = (Segment)copynode;
            	insertSegment(seg.clone(), true);
        	}});
        JMenuItem      importseg  = new JMenuItem(Tools.getResString("menu.edit.import.seg")); 
        importseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	importSegment(false);
        	}});
        JMenuItem      importsubseg  = new JMenuItem(Tools.getResString("menu.edit.import.subseg")); 
        importsubseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	importSegment(true);
        	}});
        JMenuItem      loop   = new JMenuItem(Tools.getResString("menu.edit.insert.loop")); 
        loop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	insertLoop(new Loop(), false);
        	}});
        JMenuItem      pasteloop    = new JMenuItem(Tools.getResString("menu.edit.paste.loop")); 
        pasteloop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
         	
            	Loop loop = (Loop)copynode;
            	insertLoop(loop.clone(), false);
        	}});
        JMenuItem      subloop = new JMenuItem(Tools.getResString("menu.edit.insert.subloop"));
        subloop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	insertLoop(new Loop(), true);
        	}});
        JMenuItem      pastesubloop    = new JMenuItem(Tools.getResString("menu.edit.paste.subloop")); 
        pastesubloop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
         	
            	Loop loop = (Loop)copynode;
            	insertLoop(loop.clone(), true);
        	}});
        JMenuItem      composite = new JMenuItem(Tools.getResString("menu.edit.insert.composite"));
        composite.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	insertComposite(new Composite());
        	}});
        JMenuItem      pastecomposite = new JMenuItem(Tools.getResString("menu.edit.paste.composite"));
        pastecomposite.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	Composite comp = (Composite)copynode;
            	insertComposite(comp.clone());
        	}});
        JMenuItem      element   = new JMenuItem(Tools.getResString("menu.edit.insert.element"));
        element.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	// Type 1 documents start new elements with data type "a", the first EDIFACT
            	// choice; other types keep the Element default.
            	Element ele = new Element();
            	if (docParser.getDocType() == 1)
            		ele.setDataType("a");
            	insertElement(ele, false);
        	}});
        JMenuItem      pasteelement   = new JMenuItem(Tools.getResString("menu.edit.paste.element"));
        pasteelement.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	Element ele = (Element)copynode;
            	insertElement(ele.clone(), false);
        	}});
        JMenuItem      subelement = new JMenuItem(Tools.getResString("menu.edit.insert.subelement"));
        subelement.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	Element ele = new Element();
            	if (docParser.getDocType() == 1)
            		ele.setDataType("a");
            	insertElement(ele, true);
        	}});
        JMenuItem      pastesubelement    = new JMenuItem(Tools.getResString("menu.edit.paste.subelement")); 
        pastesubelement.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	Element ele = (Element)copynode;
            	insertElement(ele.clone(), true);
        	}});
        
        edit.removeAll();
        edit.add(delete);
        edit.add(undo);
        edit.add(deleteall);
        edit.add(copy);
        edit.addSeparator();
        
        // Undo follows isUndo, which only a delete sets. Paste items start disabled, and the ones
        // matching the clipboard's class are switched on below.
        undo.setEnabled(isUndo);
        pasteloop.setEnabled(false);
        pastesubloop.setEnabled(false);
        pasteseg.setEnabled(false);
        pastesubseg.setEnabled(false);
        pastecomposite.setEnabled(false);
        pasteelement.setEnabled(false);
        pastesubelement.setEnabled(false);
        
        // Example: after copying a Segment, selecting a Loop shows all four loop and segment paste
        // items, with only the two segment ones enabled.
        if (copynode instanceof Loop){
        	pasteloop.setEnabled(true);
        	pastesubloop.setEnabled(true);
        }else if (copynode instanceof Segment){
        	pasteseg.setEnabled(true);
        	pastesubseg.setEnabled(true);
        }else if (copynode instanceof Composite){
        	pastecomposite.setEnabled(true);
        }else if (copynode instanceof Element){
        	pasteelement.setEnabled(true);
        	pastesubelement.setEnabled(true);
        }
        
        // The root has no parent, so parentobj stays null for it.
        DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedNode.getParent();
        Object parentobj = null;
        if (parentnode != null)
        	parentobj = parentnode.getUserObject();
        
        Object node = selectedNode.getUserObject();
        
        // The root accepts loops and segments as top-level children, and a loop also accepts them
        // as its first children. A segment takes composites and elements, and a composite takes
        // elements only.
        if (node instanceof GxmlDoc){
       		edit.add(pasteloop);
       		edit.add(pasteseg);
        	edit.addSeparator();
        	edit.add(loop);
        	edit.add(insertseg);
        	edit.addSeparator();
        	edit.add(importseg);
        }else if (node instanceof Loop){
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
        }else if (node instanceof Segment){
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
        }else if (node instanceof Composite){
        	edit.add(pastecomposite);
        	edit.add(pasteelement);
        	edit.add(pastesubelement);
        	edit.addSeparator();
        	edit.add(composite);
        	edit.add(element);
        	edit.add(subelement);
        }else if (node instanceof Element){
        	// Composites are offered beside an element only when that element sits directly under
        	// a segment, so a composite never gets one inside it.
        	if (parentobj instanceof Segment)
        		edit.add(pastecomposite);
        	edit.add(pasteelement);
        	edit.addSeparator();
        	if (parentobj instanceof Segment)
        		edit.add(composite);
        	edit.add(element);
        }
        
        if (isfirst)  
        	menuBar.add(edit);
    }
    
    protected void buildHelpMenu()
    {
    	JMenu          help        = new JMenu(Tools.getResString("menu.help"));
    	help.setMnemonic(KeyEvent.VK_H);
        
        JMenuItem     topics      = new JMenuItem(Tools.getResString("menu.help.topics"), 
        				new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/help.gif"))));
        topics.setMnemonic(KeyEvent.VK_T);
        JMenuItem     about       = new JMenuItem(Tools.getResString("menu.help.about"));
        about.setMnemonic(KeyEvent.VK_A);
        
        about.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
                Tools.showAboutBox(0);
            }
        });
        
        topics.addActionListener(new java.awt.event.ActionListener() {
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
     * Creates the tree for docParser's document and selects and expands the root. It then attaches
     * the listeners that refill the grid on selection and open the popup on a right-click.
     */
    private EdiTree createTree(){
    	
    	EdiTree tree = new EdiTree(docParser.getDoc());
    	tree.populateTree(true);
    	
    	selectedNode = tree.getRootNode();
    	// Selecting row 0 before the listener is attached keeps the listener from firing while
    	// propGrid is still null during construction.
    	tree.getTree().setSelectionRow(0);
    	tree.getTree().expandRow(0);
    	
    	tree.getTree().addTreeSelectionListener(new TreeSelectionListener() {

            public void valueChanged(TreeSelectionEvent e) {

            	// Refills the grid for the newly selected node. Any open cell editor is removed,
            	// the rows are replaced, and the per-row combo editors are rebuilt for the node's
            	// kind; then the Edit menu is rebuilt.
            	selectedNode = (DefaultMutableTreeNode)e.getPath().getLastPathComponent();
            	Object node = selectedNode.getUserObject();
            	
            	// removeEditor drops the open editor without storing its value; text typed into a
            	// text editor has already been written to the model by the key listeners in
            	// createPropGrid.
            	propGrid.getTable().removeEditor();
                propGrid.clear();
                propGrid.removeAllEditors();
                
                if (node instanceof GxmlDoc)
                	propGrid.updateTable(docParser.getDocProps());
                else if (node instanceof Element)
                {
                	propGrid.updateTable(docParser.getNodeValues(node));
                	JComboBox cb = new JComboBox(eleReqNames); 
                	DefaultCellEditor ed = new DefaultCellEditor(cb);
                	propGrid.addEditorForRow(3, 1, ed); 
                	
                	// Types 1 and 2 share the EDIFACT list.
                	if (docParser.getDocType() == 0)
                		cb = new JComboBox(x12Dtypes);
                	else if (docParser.getDocType() == 1 || docParser.getDocType() == 2)
                		cb = new JComboBox(edifactDtypes);
                	ed = new DefaultCellEditor(cb);
                    propGrid.addEditorForRow(4, 1, ed);
                    
                    cb = new JComboBox(opNames);
                	ed = new DefaultCellEditor(cb);
                    propGrid.addEditorForRow(7, 1, ed);
                    
                    Element ele = (Element)node;
                    // Row 11 offers "Yes" only where canSetRule allows an extract rule.
                    if (canSetRule(selectedNode))
                    	cb = new JComboBox(yesnoNames);
                    else
                    	cb = new JComboBox(noName);
                	ed = new DefaultCellEditor(cb);
                    propGrid.addEditorForRow(11, 1, ed);
                    
                     // In type 1 documents, elements una1 to una4 and una6, matched ignoring case,
                     // get a value combo from EdiParser.ascichars instead of free text.
                     // populateEleCode writes these values as indexes from getAsciIndex.
                     if (docParser.getDocType() == 1 &&
                    		 (ele.getID().toLowerCase().compareTo("una1") == 0 ||
                    				 ele.getID().toLowerCase().compareTo("una2") == 0 ||
                    				 ele.getID().toLowerCase().compareTo("una3") == 0 ||
                    				 ele.getID().toLowerCase().compareTo("una4") == 0 ||
                    				 ele.getID().toLowerCase().compareTo("una6") == 0)){
                    	 cb = new JComboBox(EdiParser.ascichars);
                    	 ed = new DefaultCellEditor(cb);
                         propGrid.addEditorForRow(8, 1, ed);
                     }
                }else
            	{
                	propGrid.updateTable(docParser.getNodeValues(node));
                	
                    // Composites take eleReqNames for the required row; loops and segments take
                    // reqNames.
                    JComboBox cb = null;
                    if (node instanceof Composite)
                		cb = new JComboBox(eleReqNames);
                    else
                		cb = new JComboBox(reqNames); 
                	DefaultCellEditor ed = new DefaultCellEditor(cb);
                	propGrid.addEditorForRow(3, 1, ed);
            	}
                // Selecting the first row gives the table-model listener, which reads the selected
                // row, a valid row until the user picks another.
                propGrid.getTable().setRowSelectionInterval(0, 0);
                buildEditMenu(false);
            }
        });
    	
    	tree.getTree().addMouseListener( new MouseAdapter() {

            public void mousePressed(MouseEvent e) {
              	
            	// Only the right button opens the popup, which acts on selectedNode.
            	if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
            		showPopupMenu(e); 
            }

        });

    	return tree;
    }
    
    /**
     * Decides whether an element may be marked as an extract rule. It returns true when the owning
     * segment's ID has an underscore after its first character. Otherwise it returns true only
     * when the segment is the first child of a loop that has a sequence, and another loop under
     * the grandparent has the same sequence. Example: segment N1, first in a loop with sequence 2,
     * beside another loop with sequence 2, gives true.
     */
    private boolean canSetRule(DefaultMutableTreeNode elenode)
    {
    	if (docTree.getTree().isSelectionEmpty())
    		return false;
    	
    	// The user-object path of selectedNode runs from the document root down to the element. A
    	// path of one entry is the root alone, which has no owning segment.
    	Object nodes[] = selectedNode.getUserObjectPath();
    	Object node = null;
    	Object parent = null;
    	Object pparent = null;

    	//treepath = Doc->nodes
    	if (nodes.length - 2 < 0 )
    		return false;
    	else if (nodes[nodes.length - 2] instanceof Composite){	//treepath = Doc->nodes->composite->element
    		// When the element's parent is a composite, the segment is one level further up, and
    		// so are its container and that container's parent.
    		node = nodes[nodes.length - 3];
        	parent = nodes[nodes.length - 4];
        	if (nodes.length > 4)
            	pparent = nodes[nodes.length - 5];
    	}else{	//treepath = Doc->nodes->element
    		node = nodes[nodes.length - 2];
    		parent = nodes[nodes.length - 3];
        	if (nodes.length > 3)
            	pparent = nodes[nodes.length - 4];
    	}
    	
    	String id = ((Segment) node).getID();
    	// indexOf > 0, so "N1_2" qualifies but an ID starting with an underscore does not.
    	if (id.indexOf('_')>0)
    		return true;
    	
    	String seq = "";
    	if (parent instanceof Loop)
    		seq = ((Loop)parent).getSeq();
    	
    	// A segment placed directly under the root has no pparent, and only a Loop parent supplies
    	// a sequence, so both cases end here with false.
    	if (pparent == null || seq == null || seq.length() == 0)
    		return false;
    	
    	Vector list = null;
    	if (pparent instanceof Loop)
    		list = ((Loop) pparent).getSegList();
    	else
    		list = ((GxmlDoc) pparent).getSegList();
    	
    	// index stays -1 when the parent is not a loop, and the test below needs index 0, meaning
    	// the segment is its loop's first child.
    	int index = -1;
    	if (parent instanceof Loop){
	 		Vector l = ((Loop) parent).getSegList();
	 		index = l.indexOf(node);
    	}
    		
    	for (int i = 0; i < list.size(); i++){
			Object o = list.get(i);
			// The segment's own loop is skipped so it can't match its own sequence.
			if (o instanceof Loop && o != parent){
				String s = ((Loop)o).getSeq();
				if (s.compareTo(seq)==0 && index == 0)
					return true;
			}
    	}
    	return false;
    }
    
    /**
     * Called on a mouse press in row 9 of an element. The value column stays editable only for
     * data types DT, TM and AN, the types that have mask tables in setDataMaskDlg. The cast to
     * Element runs before the row test, so callers must check the node kind first, as the grid's
     * mouse listener does.
     */
    private void setDataMask(){
    	int row = propGrid.getSelectedRow();
    	Object node = selectedNode.getUserObject();
    	Element ele = (Element)node;
    	
		if (row == 9 && node instanceof Element){
			if (ele.getDataType().compareTo("DT") != 0 && ele.getDataType().compareTo("TM") != 0 && ele.getDataType().compareTo("AN") != 0)
				propGrid.setEditCol(1, false);
			else
				propGrid.setEditCol(1, true);
		}else
			propGrid.setEditCol(1, true);
    }
    
    /**
     * Opens the mask chooser for row 9 on a right-click: DT uses datemask, TM uses timemask and AN
     * uses datemask2, and other types return without a dialog. The chosen mask goes into row 9 and
     * marks iscodechanged, since populateEleCode saves masks with the code set.
     */
    private void setDataMaskDlg(){
    	int row = propGrid.getSelectedRow();
    	Object node = selectedNode.getUserObject();
    	Element ele = (Element)node;
    	
		if (row == 9 && node instanceof Element){
			ValueEditorDlg editordlg = null;
			if (ele.getDataType().equals("DT"))
				editordlg = new ValueEditorDlg(this, Tools.getResString("dlg.title.edit.date.mask"),
												propGrid.getCellValueAt(9, 1).toString(), datemask);
			else if (ele.getDataType().equals("TM"))
				editordlg = new ValueEditorDlg(this, Tools.getResString("dlg.title.edit.time.mask"),
												propGrid.getCellValueAt(9, 1).toString(), timemask);
			else if (ele.getDataType().equals("AN"))
				editordlg = new ValueEditorDlg(this, Tools.getResString("dlg.title.edit.date.mask4AN"),
						propGrid.getCellValueAt(9, 1).toString(), datemask2);
			else
				return;
			
			editordlg.setVisible(true);
			if (!ValueEditorDlg.isOK)
				return;
			propGrid.setCellValueAt(editordlg.getValue(), row, 1);
			iscodechanged = true;
		}
    }
    
    /**
     * Builds the property grid, starting with the document's properties, and attaches three
     * listeners. A table-model listener validates and stores committed cells, key listeners store
     * text while it is typed, and a mouse listener locks or unlocks cells and opens the value and
     * mask dialogs.
     */
    private DJGrid createPropGrid() {
    	
    	final DJGrid table = new DJGrid(propNames, docParser.getDocProps());
    	table.getTable().setSelectionBackground(Color.green);
    	table.getTable().setSelectionForeground(Color.red);
    	table.setEditColFrom(1, true);
    	
    	TableColumn column = table.getTable().getColumnModel().getColumn(0);
        column.setPreferredWidth(105);
        column = table.getTable().getColumnModel().getColumn(1);
        column.setPreferredWidth(315);
    
    	TableModel model = table.getTable().getModel();
        model.addTableModelListener(new TableModelListener() {

            public void tableChanged(TableModelEvent e) {
              
            	// The row and column are taken from the grid's selection rather than from the
            	// event, so the handler assumes the edited cell is the selected one.
            	if (e.getType() != TableModelEvent.UPDATE)  //only react to cell updates
              	return; 
            	
            	int row = table.getSelectedRow();
            	int col = table.getSelectedColumn();
            	
            	Object node = selectedNode.getUserObject();
            	
            	// Row 4 of a loop or segment is its usage count. A leading '>' is allowed and
            	// stripped before parsing, and anything below 1 or not a number is replaced by
            	// "1". For example, ">5" parses to 5 and is kept, while ">0" gives 0 and "abc"
            	// fails to parse, so both become "1". A lone ">" is not stripped, fails to parse
            	// and also becomes "1".
            	if ((node instanceof Loop || node instanceof Segment )&& row == 4)
            	{
            		int usect = 0;
            		try{
            			String strct = table.getCellValueAt(row, 1).toString();
            			strct = strct.trim();
            			if (strct.length() > 1 && strct.charAt(0) == '>')
            				strct = strct.substring(1);
            			usect = (new Integer(strct)).intValue();
            		}catch(NumberFormatException exp){
            		}
            		if (usect < 1)
            			table.setCellValueAt("1", row, 1);
            	}
            	
            	// Lowering the required flag from M needs confirmation. If the user refuses, the
            	// grid is refilled from the model and the method returns before the new value is
            	// stored, so the node stays mandatory. The default 'C' never prompts.
            	if (!(node instanceof GxmlDoc) && row == 3 && col == 1){
            		char req = 'C';
            		if (node instanceof Loop)
                		req = ((Loop)node).getUsrRequired();
                    else if (node instanceof Segment)
                    	req = ((Segment)node).getUsrRequired();
                    else if (node instanceof Composite)
                    	req = ((Composite)node).getUsrRequired();
                    else if (node instanceof Element)
                    	req = ((Element)node).getUsrRequired();
            		
            		// The new choice is read from the combo editor, which holds the value just
            		// picked.
            		DefaultCellEditor ce = (DefaultCellEditor)table.getTable().getCellEditor(row, col);	
              	    JComboBox cb = (JComboBox)ce.getComponent();
              	    String item = cb.getSelectedItem().toString();
              	    if (req == 'M' && item.compareTo("M") != 0){
              	    	if (!changeMandatory()){
    		            	table.clear();
    		                table.updateTable(docParser.getNodeValues(node));
    		              	return;
    		            }
              	    }
            	}
            	
            	// Stores the cell text in the model field that the parser maps to this row index,
            	// then reloads the tree node so a changed name or ID shows in its label.
            	docParser.setNodeValue(selectedNode.getUserObject(),
            			row,
            			table.getCellValueAt(row, 1).toString());
            	
            	docTree.getTreeModel().reload(selectedNode);
            	
            	// Element row 8 is the value, which is saved with the code set, so it marks
            	// iscodechanged; any other row marks the schema changed.
            	if (node instanceof Element && row == 8)
            		iscodechanged = true;
            	else
            		ischanged = true;
            }
        });
    	
    	// Writes text cell edits to the model on each key release instead of waiting for the
    	// editor to commit. The outer listener on the table handles the key that starts editing
    	// and hooks editorKeyListener onto the editor's text field, which then handles the keys
    	// typed inside it.
    	table.getTable().addKeyListener(new KeyAdapter() {
			private final KeyAdapter editorKeyListener = new KeyAdapter() {
				public void keyReleased(KeyEvent e) {
					if (e.isActionKey() || !(e.getComponent() instanceof JTextField))
						return;

					int rr = table.getSelectedRow();
					docParser.setNodeValue(selectedNode.getUserObject(),
							rr, ((JTextField) e.getComponent()).getText());

					// Only edits to row 0 reload the tree node, so the tree label follows what is
					// typed there.
					if (rr == 0)
						docTree.getTreeModel().reload(selectedNode);
				}
			};

			public void keyReleased(KeyEvent e) {
				// Arrow, function and other action keys navigate rather than change text, so they
				// are not stored.
				if (e.isActionKey())
					return;

				int r = table.getSelectedRow();
				int c = table.getSelectedColumn();
				DefaultCellEditor ce = (DefaultCellEditor) table.getTable()
						.getCellEditor(r, c);
				final Component co = ce.getComponent();
				// This runs on every key, so the listener is removed before it is added, which
				// keeps exactly one copy on the editor component.
				co.removeKeyListener(editorKeyListener);
				co.addKeyListener(editorKeyListener);
				if (table.getTable().isCellEditable(r, c)
						&& co instanceof JTextField) {
					docParser.setNodeValue(selectedNode.getUserObject(), r,
							((JTextField) co).getText());
					if (r == 0)
						docTree.getTreeModel().reload(selectedNode);
				}
			}
		});
    	
    	table.getTable().addMouseListener( new MouseAdapter() {

            // Row 2 is read-only for the root, elements and composites and editable otherwise. For
            // element row 9, setDataMask then applies its own lock by data type. The unlock comes
            // first so that a lock from an earlier click never sticks to another row.
            public void mousePressed(MouseEvent e) {
              	
            	int row = table.getSelectedRow();
            	Object node = selectedNode.getUserObject();
            	if (row == 2 && (node instanceof GxmlDoc || node instanceof Element || node instanceof Composite))
            		table.setEditCol(1, false);
            	else
            		table.setEditCol(1, true);
            	
            	if (row == 9 && node instanceof Element)
            		setDataMask();
            }
            
            public void mouseClicked(MouseEvent e) {
            	
            	int row = table.getSelectedRow();
                // A right-click opens the value editor on row 8 and the mask chooser on row 9;
                // both are element rows.
                if (row == 8 && (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
            		editEleValue();
                if (row == 9 && (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
                	setDataMaskDlg();
            }

        });
        
    	return table;
    }
	
	/**
	 * Returns true only for Yes; No or closing the prompt keeps the mandatory flag.
	 */
	private boolean changeMandatory(){
	    	
    	if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this,
  				  Tools.getResString("msg.ask.change.req"), 
  				  Tools.getResString("msg.change.req"),
  				  JOptionPane.YES_NO_OPTION)){
    		
  			return false;
    	}
    	return true;
	}
	
	/**
	 * Lists names as plain popup items at the click point; the items carry no actions.
	 */
	private void showValue(String[] names, MouseEvent e){
		JPopupMenu popup = new JPopupMenu();
		for (int i = 0; i< names.length; i++){
			popup.add(names[i]);
		}
		popup.show(e.getComponent(), e.getX(), e.getY());
	}
    
	/**
	 * Rebuilds the document from a sample data file. After the file checks, every segment ID read
	 * from it becomes a new Segment with an empty name and a sequence of 1, 2, 3 and so on in file
	 * order, all placed at the top level without loops. For example, a file with ISA, GS and ST
	 * segments gives three segments with sequences 1, 2 and 3. Nothing changes until the user
	 * confirms overwriting the schema.
	 */
	private void createInstance()
	{
		JFileChooser fc = new JFileChooser();
		fc.setDialogType(JFileChooser.OPEN_DIALOG);
		fc.setDialogTitle("Select EDI Data Instance");
		fc.setCurrentDirectory(new File(DesignerSettings.getCurrentDir()));
		fc.setFileFilter(new javax.swing.filechooser.FileFilter() {

            public boolean accept(File f){
            	return f.getName().toLowerCase().endsWith(".edi") || f.isDirectory();
            }

            public String getDescription(){
                return Tools.getResString("file.ext.edi");
            }
        });
		
   	 	StringBuffer id = new StringBuffer();
   	 	boolean foundISA = false;
   	 	Vector seglist;
   	 	Segment seg;
   	 	
		int returnVal = fc.showOpenDialog(this);
		if (returnVal != JFileChooser.APPROVE_OPTION)
			return;
		
		String filename = fc.getSelectedFile().toString();
		Edifile edifile;
		try {
			edifile = new Edifile(filename);
		} catch (IOException e) {
			Object[] arguments = { filename };
			String result = MessageFormat.format(Tools.getResString("msg.fail.open.file"), arguments);
			JOptionPane.showMessageDialog(this, result, Tools.getResString("msg.file.error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// A separator status of 2 rejects the file as not EDI, and 1 rejects it as having a
		// malformed ISA segment; any other value goes on.
		if (edifile.getSeperators() == 2){
			JOptionPane.showMessageDialog(this, filename + ": is not an EDI file",
					  "Not an EDI File", JOptionPane.ERROR_MESSAGE);
			return;
		}else if(edifile.getSeperators() == 1){
			JOptionPane.showMessageDialog(this, filename + ": contains malformed ISA segment",
					  "Malformed ISA Segment", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		seglist = new Vector();
		
   	 	while(edifile.getSegID(id) > 0){
	 		
	 		if (id.toString().equals("ISA"))
	 			foundISA = true;
	 		else
	 			foundISA = false;	 			
	          
	 		seg = new Segment(); 
	 		seg.setID(id);
	 		seg.setName("");
	 		// The sequence is taken before the add, so the first segment gets "1".
	 		seg.setSeq("" + (seglist.size() + 1));
	 		seglist.add(seg); 
	 		
	 		edifile.nextSegment();
	 		
	 	}
		
	 	// No keeps the current document.
	 	if (JOptionPane.NO_OPTION == JOptionPane.showConfirmDialog(this,
  				  Tools.getResString("msg.ask.overwrite.schema"), 
  				  Tools.getResString("msg.override.file"),
  				  JOptionPane.YES_NO_OPTION)){
	 		return;
	 	}
	 	
		// The segment list is replaced wholesale. The tree is then rebuilt and the selection reset
		// to the root, since the old tree nodes no longer exist.
		docParser.getDoc().setID("Untitled");
		docParser.getDoc().setName("");
		docParser.getDoc().setSegList(seglist);
		ischanged = true;
		
		docTree.reBuildTree(docParser.getDoc());
		
		selectedNode = docTree.getRootNode();
        docTree.getTreeModel().reload();
        propGrid.clear();
       	propGrid.updateTable(docParser.getDocProps());
	}
	
	/**
	 * Builds a fixed toolbar whose Save, Delete and Help buttons do what the matching menu items
	 * do, including the host-dependent choice of save method.
	 */
	private JToolBar getToolBar() {
	    
		JToolBar toolBar = new JToolBar();
		JButton button = null;
		
		button = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/save.gif"))));
		button.setToolTipText(Tools.getResString("menu.file.savedoc"));
		button.addActionListener(new ActionListener() {
	           public void actionPerformed(ActionEvent e) {
	        	   if (isdsdcontrol)
	   				saveDocSchema(dsgDocPath);
	   			else
	   				saveDocSchema(false);
	        }});
	    toolBar.add(button);
	    
	    button = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/del.gif"))));
		button.setToolTipText(Tools.getResString("menu.edit.del"));
		button.addActionListener(new ActionListener() {
	           public void actionPerformed(ActionEvent e) {
	        	   deleteNode();
	        }});
	    toolBar.add(button);
	    
		button = new JButton(new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/help.gif"))));
		button.setToolTipText(Tools.getResString("menu.help.topics"));
		button.addActionListener(new ActionListener() {
		           public void actionPerformed(ActionEvent e) {
		        	   Tools.showHelpTopics();
		        }});
	    toolBar.add(button);
	   
	    toolBar.setFloatable(false);
	    return toolBar;
	}
	
	/**
	 * Builds a new context menu on each right-click with the same actions as the Edit menu. Unlike
	 * that menu, the root offers no delete or copy, while delete, undo and copy are shown for
	 * every other kind. Paste items are enabled by the clipboard's class, as in buildEditMenu.
	 */
	private void showPopupMenu(MouseEvent e){
		 
		JPopupMenu popup = new JPopupMenu();
		
		 
		JMenuItem     delete  = new JMenuItem(Tools.getResString("menu.edit.del"), 
	    				new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/del.gif"))));
		delete.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	            	
	                 deleteNode();
	        }});
		JMenuItem     undo  = new JMenuItem(Tools.getResString("menu.edit.undo"), 
				new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/undo.gif"))));
		undo.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	            	
	            	undoDelete();
	        	}
		});
		JMenuItem     copy  = new JMenuItem(Tools.getResString("menu.edit.copy"), 
				new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/copy.gif"))));
		copy.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	            	
	            	copyNode();
	        	}
		});
		
		JMenuItem      insertseg    = new JMenuItem(Tools.getResString("menu.edit.insert.seg")); 
        insertseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	insertSegment(new Segment(), false);
        	}});
        JMenuItem      pasteseg    = new JMenuItem(Tools.getResString("menu.edit.paste.seg")); 
        pasteseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
         	
            	// Cloning at paste time keeps the clipboard separate from the inserted node.
            	Object obj = ((Segment)copynode).clone();
            	insertSegment(obj, false);
        	}});
        JMenuItem      insertsubseg    = new JMenuItem(Tools.getResString("menu.edit.insert.subseg")); 
        insertsubseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	insertSegment(new Segment(), true);
        	}});
        JMenuItem      pastesubseg    = new JMenuItem(Tools.getResString("menu.edit.paste.subseg")); 
        pastesubseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
         	
            	Object obj = ((Segment)copynode).clone();
            	insertSegment(obj, true);
        	}});
        JMenuItem      importseg  = new JMenuItem(Tools.getResString("menu.edit.import.seg")); 
        importseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	importSegment(false);
        	}});
        JMenuItem      importsubseg  = new JMenuItem(Tools.getResString("menu.edit.import.subseg")); 
        importsubseg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	importSegment(true);
        	}});
        JMenuItem      loop   = new JMenuItem(Tools.getResString("menu.edit.insert.loop")); 
        loop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	insertLoop(new Loop(), false);
        	}});
        JMenuItem      pasteloop    = new JMenuItem(Tools.getResString("menu.edit.paste.loop")); 
        pasteloop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
         	
            	Loop loop = (Loop)copynode;
            	insertLoop(loop.clone(), false);
        	}});
        JMenuItem      subloop = new JMenuItem(Tools.getResString("menu.edit.insert.subloop"));
        subloop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	insertLoop(new Loop(), true);
        	}});
        JMenuItem      pastesubloop    = new JMenuItem(Tools.getResString("menu.edit.paste.subloop")); 
        pastesubloop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
         	
            	Loop loop = (Loop)copynode;
            	insertLoop(loop.clone(), true);
        	}});
        JMenuItem      composite = new JMenuItem(Tools.getResString("menu.edit.insert.composite"));
        composite.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	insertComposite(new Composite());
        	}});
        JMenuItem      pastecomposite = new JMenuItem(Tools.getResString("menu.edit.paste.composite"));
        pastecomposite.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	Composite comp = (Composite)copynode;
            	insertComposite(comp.clone());
        	}});
        JMenuItem      element   = new JMenuItem(Tools.getResString("menu.edit.insert.element"));
        element.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	Element ele = new Element();
            	if (docParser.getDocType() == 1)
            		ele.setDataType("a");
            	insertElement(ele, false);
        	}});
        JMenuItem      pasteelement   = new JMenuItem(Tools.getResString("menu.edit.paste.element"));
        pasteelement.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	Element ele = (Element)copynode;
            	insertElement(ele.clone(), false);
        	}});
        JMenuItem      subelement = new JMenuItem(Tools.getResString("menu.edit.insert.subelement"));
        subelement.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	Element ele = new Element();
            	if (docParser.getDocType() == 1)
            		ele.setDataType("a");
            	insertElement(ele, true);
        	}});
        JMenuItem      pastesubelement    = new JMenuItem(Tools.getResString("menu.edit.paste.subelement")); 
        pastesubelement.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	Element ele = (Element)copynode;
            	insertElement(ele.clone(), true);
        	}});
        
        DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedNode.getParent();
        Object parentobj = null;
        if (parentnode != null)
        	parentobj = parentnode.getUserObject();
        
        Object node = selectedNode.getUserObject();
        
        pasteloop.setEnabled(false);
    	pastesubloop.setEnabled(false);
    	pasteseg.setEnabled(false);
    	pastesubseg.setEnabled(false);
    	pastecomposite.setEnabled(false);
    	pasteelement.setEnabled(false);
    	pastesubelement.setEnabled(false);
    	undo.setEnabled(isUndo);
    	
    	if (copynode instanceof Loop){
    		pasteloop.setEnabled(true);
    		pastesubloop.setEnabled(true);
    	}else if (copynode instanceof Segment){
    		pasteseg.setEnabled(true);
    		pastesubseg.setEnabled(true);
    	}else if (copynode instanceof Composite){
    		pastecomposite.setEnabled(true);
    	}else if (copynode instanceof Element){
    		pasteelement.setEnabled(true);
    		pastesubelement.setEnabled(true);
    	}
    	
		if (node instanceof GxmlDoc){
			popup.add(undo);
	        popup.addSeparator();
			popup.add(pasteloop);
			popup.add(pasteseg);
			popup.addSeparator();
			popup.add(loop);
			popup.add(insertseg);
			popup.addSeparator();
			popup.add(importseg);
		}else if (node instanceof Loop){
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
		}else if (node instanceof Segment){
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
		}else if (node instanceof Composite){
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
		}else if (node instanceof Element){
			popup.add(delete);
			popup.add(undo);
			popup.add(copy);
			popup.addSeparator();
			if (parentobj instanceof Segment)
				popup.add(pastecomposite);
			popup.add(pasteelement);
			popup.addSeparator();
			if (parentobj instanceof Segment)
				popup.add(composite);
        	popup.add(element);
		}
		
		popup.show(e.getComponent(), e.getX(), e.getY());
	}
	
	/**
	 * Copies one node to the clipboard as a clone, so later edits to the original leave the copy
	 * unchanged. The root is not copied and leaves copynode as it was. The Edit menu's paste items
	 * pick up the new clipboard on its next rebuild, while the popup reads it each time it opens.
	 */
	private void copyNode(){
		
		// With several nodes selected, the copy is refused, since the clipboard holds a single
		// node.
		if (docTree.getTree().getSelectionCount() > 1){
			JOptionPane.showMessageDialog(this, Tools.getResString("msg.copy.not.support.multisel"),
							  Tools.getResString("msg.multi.sel"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		Object node = selectedNode.getUserObject();
		
		if (node instanceof Loop){
			Loop loop = (Loop)node;
			copynode = loop.clone();
		}
		else if (node instanceof Segment){
			Segment seg = (Segment)node;
			copynode = seg.clone();
		}
		else if (node instanceof Composite){
			Composite comp = (Composite)node;
			copynode = comp.clone();
		}
		else if (node instanceof Element){
			Element ele = (Element)node;
			copynode = ele.clone();
		}
	}
	
	/**
	 * Deletes every selected node after confirmation. Nodes whose ancestor is also selected are
	 * skipped, since removing the ancestor removes them. The last remaining path goes through
	 * deleteLastNode, which also moves the selection; the rest go through deleteOneNode. Example:
	 * selecting loop L, segment S inside L and segment T deletes L, skips S and deletes T last.
	 */
	private void deleteNode(){
		
		if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this,
		          Tools.getResString("msg.ask.del.nodes"),
		          Tools.getResString("msg.del.nodes"),
		          JOptionPane.YES_NO_OPTION)){
			return;
		}
		
		// Cleared only after confirmation, so cancelling keeps the previous delete undoable.
		dellist.clear();
		
		TreePath[] paths = docTree.getTree().getSelectionPaths();
		if (paths == null)
			return;
		
		int count = paths.length;
		int last = count - 1;
		// Walks back from the end past paths that lie under another selected path. Because it
		// stops at index 0, index 0 may itself be such a path, which the check below handles.
		while (last > 0 && isDescendant(paths, last))
			last--;
		DefaultMutableTreeNode treenode;
		
		for (int i = 0; i < count; i ++){
			treenode = (DefaultMutableTreeNode)paths[i].getLastPathComponent();
			if (i != last && !isDescendant(paths, i))
				deleteOneNode(treenode);
		}
		
		DefaultMutableTreeNode lastnode = (DefaultMutableTreeNode)paths[last].getLastPathComponent();
		if (!isDescendant(paths, last))
			deleteLastNode(lastnode);
		
		// Enables Undo, and the menu rebuild below shows the item enabled.
		if (count > 0)
			isUndo = true;
		ischanged = true;
		
		buildEditMenu(false);
	}
	
	/**
	 * Returns true when another selected path is an ancestor of the path at pos. The i != pos test
	 * is needed because TreePath.isDescendant also returns true for the path itself.
	 */
	private boolean isDescendant(TreePath[] paths, int pos){
		
		TreePath aTreePath = paths[pos];
		TreePath treepath;
		
		int count = paths.length;
		for (int i = 0; i < count; i ++){
			if (i != pos){
				treepath = paths[i];
				if (treepath.isDescendant(aTreePath))
					return true;
			}			
		}
		
		return false;
	}
	/**
	 * Removes one node and records how to put it back. A clone goes into the record, and its
	 * position among its siblings is read from the parent model object before removal, while the
	 * node is still there. Both the parser and the tree model drop the node, and the parent tree
	 * node is kept in the record because undo reinserts under it. The root is refused with a
	 * warning and nothing is recorded.
	 */
	private void deleteOneNode(DefaultMutableTreeNode treenode){
		
		Object delnode = null;
		DefaultMutableTreeNode delparentNode=null;
		int delpos = 0;
		
		Object node = treenode.getUserObject();
		
		if (node instanceof GxmlDoc){
			JOptionPane.showMessageDialog(this, Tools.getResString("msg.cannot.delete.root.node"),
							  Tools.getResString("msg.root.node"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		if (node instanceof Loop)
			delnode = ((Loop)node).clone();
		else if (node instanceof Segment)
			delnode = ((Segment)node).clone();
		else if (node instanceof Composite)
			delnode = ((Composite)node).clone();
		else if (node instanceof Element)
			delnode = ((Element)node).clone();
		
		delparentNode = (DefaultMutableTreeNode)treenode.getParent();
		Object parentobj = delparentNode.getUserObject();
		
		if (parentobj instanceof GxmlDoc)
			delpos = ((GxmlDoc)parentobj).getSiblingPos(node);
		else if (parentobj instanceof Loop)
			delpos = ((Loop)parentobj).getSiblingPos(node);
		else if (parentobj instanceof Segment)
			delpos = ((Segment)parentobj).getSiblingPos(node);
		else if (parentobj instanceof Composite)
			delpos = ((Composite)parentobj).getSiblingPos(node);
		
		docParser.removeNode(parentobj, node);
		
		docTree.getTreeModel().removeNodeFromParent(treenode);
		
		DeleteNode  delete = new DeleteNode();
		delete.setDelNode(delnode);
		delete.setDelPos(delpos);
		delete.SetParentNode(delparentNode);
		dellist.add(delete);
	}
	
	/**
	 * Does what deleteOneNode does and also chooses what to select afterwards: the previous
	 * sibling, or, if there is none, the previous node in tree order. The choice is made before
	 * removal, while the node still has a parent and siblings, and the grid is then filled for the
	 * chosen node.
	 */
	private void deleteLastNode(DefaultMutableTreeNode treenode){
		
		Object delnode = null;
		DefaultMutableTreeNode delparentNode=null;
		int delpos = 0;
		
		Object node = treenode.getUserObject();
		
		if (node instanceof GxmlDoc){
			JOptionPane.showMessageDialog(this, Tools.getResString("msg.cannot.delete.root.node"),
							  Tools.getResString("msg.root.node"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		if (node instanceof Loop)
			delnode = ((Loop)node).clone();
		else if (node instanceof Segment)
			delnode = ((Segment)node).clone();
		else if (node instanceof Composite)
			delnode = ((Composite)node).clone();
		else if (node instanceof Element)
			delnode = ((Element)node).clone();
		
		delparentNode = (DefaultMutableTreeNode)treenode.getParent();
		Object parentobj = delparentNode.getUserObject();
		
		if (parentobj instanceof GxmlDoc)
			delpos = ((GxmlDoc)parentobj).getSiblingPos(node);
		else if (parentobj instanceof Loop)
			delpos = ((Loop)parentobj).getSiblingPos(node);
		else if (parentobj instanceof Segment)
			delpos = ((Segment)parentobj).getSiblingPos(node);
		else if (parentobj instanceof Composite)
			delpos = ((Composite)parentobj).getSiblingPos(node);
		
		// For a first child, the previous node in tree order is its parent, so deleting the first
		// segment of a loop selects the loop itself.
		DefaultMutableTreeNode prenode = treenode.getPreviousSibling();
		if (prenode == null)
			prenode = treenode.getPreviousNode();
		
		docParser.removeNode(parentobj, node);
		
		docTree.getTreeModel().removeNodeFromParent(treenode);
		
		selectedNode = prenode;
		docTree.getTreeModel().reload(selectedNode);
		docTree.getTree().setSelectionPath(new TreePath(selectedNode.getPath()));
        propGrid.clear();
        propGrid.updateTable(docParser.getNodeValues(selectedNode.getUserObject()));
		
		DeleteNode  deletenode = new DeleteNode();
		deletenode.setDelNode(delnode);
		deletenode.setDelPos(delpos);
		deletenode.SetParentNode(delparentNode);
		dellist.add(deletenode);
	}
	
	/**
	 * Removes every node below the root from the tree and the model after confirmation. The undo
	 * list is cleared, so this can't be undone.
	 */
	private void deleteAllNode(){
		
		if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this,
		          Tools.getResString("msg.del.all.nodes"),
		          Tools.getResString("del.all.nodes"),
		          JOptionPane.YES_NO_OPTION)){
			return;
		}
		
		selectedNode = docTree.getRootNode();
		selectedNode.removeAllChildren();
		docTree.getTreeModel().reload();
		
		docParser.removeAllNodes();
		
		propGrid.clear();
        propGrid.updateTable(docParser.getDocProps());
		
		dellist.clear();
		isUndo = false;
		ischanged = true;
		buildEditMenu(false);
	}
	
	/**Open the CodeSet table file
     */
    private void loadCodes()
    {
    	// Loads a code-set file and overwrites element values from it. Each element's key is the
    	// segment record ID plus ".E.", the element ID, "." and the element's sequence. For
    	// elements inside a composite, ".C.", the composite ID, "." and the composite sequence are
    	// inserted first. With record ID R, element 143 at sequence 1 inside composite C040 at
    	// sequence 2 gives R.C.C040.2.E.143.1.
    	JFileChooser fc = new JFileChooser();
        fc.setDialogType(JFileChooser.OPEN_DIALOG);
        fc.setCurrentDirectory(new File(DesignerSettings.getCurrentDir()));
        fc.setDialogTitle("Open a CodeSet File");
        fc.setFileFilter(new javax.swing.filechooser.FileFilter() {

                    public boolean accept(File f) {
                        return f.getName().toLowerCase().endsWith(".dsc.xml") || f.isDirectory();
                    }

                    public String getDescription() {
                        return Tools.getResString("file.ext.codeset");
                    }
                });

        int returnVal = fc.showOpenDialog(this);
        if (returnVal != JFileChooser.APPROVE_OPTION)
            return;
        // No aborts, while closing the prompt goes ahead.
        if (JOptionPane.NO_OPTION == JOptionPane.showConfirmDialog(this,
        		  				  	  Tools.getResString("msg.ask.overwrite.codeset"), 
        		  				  	  Tools.getResString("msg.overwrite.codeset"),
        		  				  	  JOptionPane.YES_NO_OPTION))
  			return;
        
        dsgCodePath = fc.getSelectedFile().toString();
        CodeSetParser cs = new CodeSetParser(dsgCodePath);
        
        Hashtable codesettable = cs.getCodeSetTable();
        
        GxmlDoc gxmldoc = docParser.getDoc();
        Vector slist = gxmldoc.getSegList();
			
        // The top-level list holds only loops and segments, and loops are walked recursively.
        for (int i = 0; i < slist.size(); i++){
        	
        	Object segobj = slist.get(i);
        	
        	if ( segobj instanceof Loop){
        		Loop loop = (Loop)segobj;
        		fillLoopCode(loop, codesettable);
        	}
        	else{
        		Segment seg = (Segment)segobj;
        		fillSegCode(seg, codesettable);
        	}
        }
					
		// The grid is refreshed because the selected element's value may have just changed.
		Object curobj = selectedNode.getUserObject();
				
		propGrid.clear();
		propGrid.updateTable(docParser.getNodeValues(curobj));
		
		iscodechanged = true;
		
		// The chosen file becomes the starting directory setting and is shown in codeField.
		DesignerSettings.setCurrentDir(dsgCodePath);
 		DesignerSettings.saveSettings();
 		codeField.setText(dsgCodePath);
    }
    
    /**
     * Recursive walk that fills every segment in a loop and in its nested loops.
     */
    private void fillLoopCode(Loop loop, Hashtable codesettable){
		
		Vector slist = loop.getSegList();
		
		for (int i = 0; i < slist.size(); i++){
        	
        	Object segobj = slist.get(i);
        	
        	if ( segobj instanceof Loop)
        		fillLoopCode((Loop) segobj, codesettable);
        	else{
        		Segment seg = (Segment)segobj;
        		fillSegCode(seg, codesettable);
        	}	
        }	
	}
    
	/**
	 * Builds each element's key prefix: the segment record ID for direct elements, or that ID
	 * extended with the composite's ID and sequence for elements inside a composite. A composite's
	 * children are all taken to be elements.
	 */
	private void fillSegCode(Segment seg, Hashtable codesettable){
	    				       				
		Vector eList = seg.getElementList();
		 
		String recid = seg.getRecID();
	
		for(int j = 0; j < eList.size(); j++){
	    	Object obj = eList.get(j);
			if (obj instanceof Element){
				Element ele = (Element)obj;
				fillEleCode(ele, codesettable, recid);
			}
			else{
				Composite comp = (Composite)obj;
				String id = recid;
				id += ".C.";
				id += comp.getID();
				id += ".";
				id += comp.getSeq();
				
				for (int k = 0; k < comp.getElementList().size(); k++){
					
					Element e = (Element)comp.getElementList().get(k);
					fillEleCode(e, codesettable, id);
				}
			}
		}
	}
	
	/**
	 * Completes the key with ".E.", the element ID and the sequence. It then copies the matching
	 * entry into the element's value, or resets the value when the table has no entry. Elements
	 * flagged as extract rules keep their value, and populateEleCode skips them too, so their
	 * values never pass through a code-set file.
	 */
	private void fillEleCode(Element ele, Hashtable codesettable, String recid){
		
		recid += ".E.";
		recid += ele.getID();
		recid += ".";
		recid += ele.getSeq();
		
		ElementValue val = (ElementValue)codesettable.get(recid);
		ElementValue eval = ele.getElementValue();
		
		if (eval.getIsRule().equals("Yes"))
			return;
		
		if (val == null)
			eval.reset();
		else
			val.copyTo(eval);
	}
	
	/**
	 * Sets the rule text of every loop and segment nested in loop from ruletable by record ID,
	 * clearing it where no entry exists; the rule of loop itself is not set here.
	 */
	private void fillLoopRule(Loop loop, Hashtable ruletable){
		
		Vector slist = loop.getSegList();
		 
		for (int i = 0; i < slist.size(); i++){
	        	
	        Object segobj = slist.get(i);
	        
	        if ( segobj instanceof Loop){
	        	Loop lp = (Loop)segobj;
	        	
	        	String value = (String) ruletable.get(lp.getRecID());
	    		if (value == null)
	    			lp.setRule("");
	    		else
	    			lp.setRule(value);
	    		
	        	fillLoopRule(lp, ruletable);
	        }
	        else{
	        	Segment seg = (Segment)segobj;
	        	String value = (String) ruletable.get(seg.getRecID());
	    		if (value == null)
	    			seg.setRule("");
	    		else
	    			seg.setRule(value);
	        	 
	    	}
	    }
	}
	
    /**
     * Writes the code-set file. With no current path, or when as is true, a chooser asks for a
     * name, starting from Untitled.dsc.xml. A name without the .dsc.xml ending gets it added, so
     * "codes" becomes "codes.dsc.xml". Cancelling leaves the file, the flag and the field
     * unchanged.
     */
    private void saveCodes(boolean as)
    {
        if(dsgCodePath.length() == 0)
            as = true;
        if(as)
        {

            JFileChooser fc = new JFileChooser();
            fc.setDialogType(JFileChooser.SAVE_DIALOG);
            fc.setCurrentDirectory(new File(DesignerSettings.getCurrentDir()));
            if (dsgCodePath.length() == 0)
            	fc.setSelectedFile(new File("Untitled.dsc.xml"));
            else
            	fc.setSelectedFile(new File(dsgCodePath));
            fc.setDialogTitle("Save a CodeSet File");
            fc.setApproveButtonText("Save");
            fc.setFileFilter(new javax.swing.filechooser.FileFilter() {

                        public boolean accept(File f) {
                            return f.getName().toLowerCase().endsWith(".dsc.xml") || f.isDirectory();
                        }

                        public String getDescription() {
                            return Tools.getResString("file.ext.codeset");
                        }
                    });
            int returnVal = fc.showOpenDialog(this);
            if(returnVal != JFileChooser.APPROVE_OPTION)
                return;
            dsgCodePath = fc.getSelectedFile().toString();
            if(!dsgCodePath.endsWith(".dsc.xml"))
                dsgCodePath = dsgCodePath + ".dsc.xml";
        }
       
        // After writing, iscodechanged is cleared, and the path is saved as the current directory
        // setting and shown in codeField.
        generateCode(dsgCodePath);

        iscodechanged = false;
        
        DesignerSettings.setCurrentDir(dsgCodePath);
 		DesignerSettings.saveSettings();
 		codeField.setText(dsgCodePath);
    }
    
    /**
     * Builds the code-set XML in memory and writes it as UTF-8: a DocumentCode root with the
     * creation and modification dates and a Codes list. It walks the document in the same order
     * and with the same keys that loadCodes uses to read values back.
     */
    private void generateCode(String filename)
    {
        StringBuffer gXMLbuf = new StringBuffer();
        GxmlDoc gxmldoc = docParser.getDoc();
        SchemaProp schemaprop = docParser.getSchemaProp();
        	
        gXMLbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
       
        gXMLbuf.append("<DocumentCode>");
        
        gXMLbuf.append("<CreationDate>"+ schemaprop.getCreationDate()+ "</CreationDate>");
        gXMLbuf.append("<LastModified>"+schemaprop.getLastModified()+ "</LastModified>");
        
        gXMLbuf.append("<Codes>");
        
        Vector slist = gxmldoc.getSegList();
        
        for (int i = 0; i < slist.size(); i++){
        	
        	Object segobj = slist.get(i);
        	
        	if ( segobj instanceof Loop){
        		Loop loop = (Loop)segobj;
        		populateLoopCode(loop, gXMLbuf);
        	}else{
        		Segment seg = (Segment)segobj;
        		populateSegCode(seg, gXMLbuf, seg.getRecID());
        	}
        }
   
        gXMLbuf.append("</Codes>");
        gXMLbuf.append("</DocumentCode>");
         
        Tools.writeUTF_8File(filename, gXMLbuf, true);
    }
    
    /**
     * Saves the schema for the DJSchemaDesigner host; as forces a new name. Returns false when the
     * save dialog is cancelled or no author name is given, and true otherwise. On success the
     * title, the host's schema list and its map of open frames are updated, and the dirty flags
     * are cleared.
     */
    public boolean saveDocSchema(boolean as)
    {
    	olddsgDocPath = dsgDocPath;
    	String filename = dsgDocPath;
    	boolean keepold = false;
    	
    	// A new document offers Untitled.ds.xml as the name.
    	if (filename.length() == 0)
    		filename = "Untitled.ds.xml";
    	
		// Cancel saves as a new schema under a new name. OK passes keepold, and a finished save clears the code-set flag.
		if(docParser.foundCode())
        {
            if(JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.save.as.new.schema"), Tools.getResString("msg.save.as.new.schema"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION)
            {
                as = true;
                filename = "Untitled.ds.xml";
            } else
            {
                keepold = true;
            }
        }
        // A new document has no file yet, so it also goes through the dialog, and as is then
        // treated as true for the rest of the save.
        if(as || isnewdsg)
        {
            SaveDocumentDlg dlg = new SaveDocumentDlg(this, Tools.getResString("save.doc.schema.file"), filename,
            				  DJSchemaDesigner.repositoryparser, DJSchemaDesigner.openobjmap.keys(),
            			      DJSchemaDesigner.mainTree, DesignerSettings.getWorkSpace());

            dlg.setVisible(true);
            if(!dlg.isOK)
            	return false;
            dsgDocPath = dlg.getDocPath();  
            as = true;
        }
        
        Cursor oldcs = getCursor();						 
		// The previous cursor is restored at the end.
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		
        // The extension is added when missing, so "orders" becomes "orders.ds.xml".
        if(!dsgDocPath.endsWith(".ds.xml"))
            dsgDocPath = dsgDocPath + ".ds.xml";
       
        generateSchema(dsgDocPath, as, keepold);
        
        SchemaProp schemaprop = docParser.getSchemaProp();
        // An empty author name means generateSchema wrote nothing, so the old path is restored and
        // the save is reported as failed.
        if (schemaprop.getAuthorName().length() == 0){
        	dsgDocPath = olddsgDocPath;
        	setCursor(oldcs);
        	return false;
        }
        if (docParser.getDocType() == 0)
        	setTitle(schemaprop.getTitle() + " - " + dsgDocPath + " EDI (X12)");
        else if (docParser.getDocType() == 1)
        	setTitle(schemaprop.getTitle() + " - " + dsgDocPath + " (EDIFACT)");
        else
        	setTitle(schemaprop.getTitle() + " - " + dsgDocPath + " (DOC_RENVIDOR)");
        
        ICollection coll = null;
		// The host's selected tree node decides the collection whose schema list is reloaded; any
		// other node kind passes a null collection.
		Object node = DJSchemaDesigner.selectedNode.getUserObject();
		if (node instanceof CollectionNode)
			coll = ((CollectionNode)node).getCollection();
		else if (node instanceof RepositoryNode)
			coll = ((RepositoryNode)node).getCollection();
		DJSchemaDesigner.mainParser.setCurCollection(coll);
		
        DJSchemaDesigner.mainParser.getSchemaList();
        
        DJSchemaDesigner.mainGrid.clear();
		DJSchemaDesigner.mainGrid.updateTable(DJSchemaDesigner.mainParser.getData(colNames));
		
        // The frame is re-registered under its new path and removed from the host's list of
        // unsaved documents and from its old key.
        if(as || isnewdsg){
            DJSchemaDesigner.openobjmap.put(dsgDocPath, this);
            DJSchemaDesigner.opennewvec.remove(this);
            DJSchemaDesigner.openobjmap.remove(olddsgDocPath);
        }
        
        isnewdsg = false;
        ischanged = false;
        // The code-set flag is cleared only when the user chose to keep the existing codes at the
        // prompt above.
        if (keepold)
        	iscodechanged = false;
        setCursor(oldcs);
        return true;
    }
    
    /**
     * Saves the schema for the DsdLauncher host. An empty filename, or a document that holds
     * codes, opens the save dialog; otherwise the argument is only tested for emptiness and the
     * file written is dsgDocPath. Returns false when the dialog is cancelled or no author name is
     * given. On success the frame is registered under its path and DsdControl.designSaved is
     * called.
     */
    public boolean saveDocSchema(String filename)
    {
    	boolean as = false;
    	boolean keepold = false;
    	
    	if (filename.length() == 0 || docParser.foundCode()){
    		as = true;
    		if(docParser.foundCode())
            {
                // Here Cancel still opens the dialog and only OK sets keepold, so both answers
                // save under a name chosen in the dialog.
                if(JOptionPane.showConfirmDialog(this, 
                		Tools.getResString("msg.ask.save.as.new.schema"), 
                		Tools.getResString("msg.save.as.new.schema"), 
                		JOptionPane.OK_CANCEL_OPTION) != JOptionPane.CANCEL_OPTION)
                {
                	keepold = true;
                }
            }
    	
    		filename = "Untitled.ds.xml";
        	SaveDocumentDlg dlg = new SaveDocumentDlg(this, Tools.getResString("save.doc.schema.file"), filename,
        				  DsdLauncher.repositoryparser, DsdLauncher.openobjmap.keys(),
        			      null, DsdLauncher.dsdworkspace);

        	dlg.setVisible(true);
        	
        	if(!dlg.isOK)
            	return false;
        	dsgDocPath = dlg.getDocPath();
    	}
    	
        if(!dsgDocPath.endsWith(".ds.xml"))
            dsgDocPath = dsgDocPath + ".ds.xml";
        generateSchema(dsgDocPath, as, keepold);
        SchemaProp schemaprop = docParser.getSchemaProp();
        if (schemaprop.getAuthorName().length() == 0)
        	return false;
        
        if (docParser.getDocType() == 0)
        	setTitle(schemaprop.getTitle() + " - " + dsgDocPath + " EDI (X12)");
        else if (docParser.getDocType() == 1)
        	setTitle(schemaprop.getTitle() + " - " + dsgDocPath + " (EDIFACT)");
        else
        	setTitle(schemaprop.getTitle() + " - " + dsgDocPath + " (DOC_RENVIDOR)");
        // The schema properties record the file just written.
        schemaprop.setSchemaDocFile(dsgDocPath);
        
        DsdLauncher.openobjmap.put(dsgDocPath, this);
        DsdLauncher.opennewvec.remove(this);
        
  		DsdControl.designSaved(this);
        
        isnewdsg = false;
        ischanged = false;
        if (keepold)
        	iscodechanged = false;
        return true;
    }
    
    /**
     * Asks for an author name until one is given, then writes the schema through CreateEDISchema.
     * Each pass warns and opens the properties dialog. Cancelling that dialog reports the failure
     * and returns without writing, which callers detect by finding the author name still empty.
     */
    private void generateSchema(String filename, boolean as, boolean keepold)
    {
    	SchemaProp schemaprop = docParser.getSchemaProp();
        
		while (schemaprop.getAuthorName().length() == 0){
		  
		    JOptionPane.showMessageDialog(null, 
		    		Tools.getResString("msg.author.req.schema.def.one"),
		    		Tools.getResString("msg.author.name.error"),
		    		JOptionPane.WARNING_MESSAGE);
		    
		    final SaveSpecDlg dlg = new SaveSpecDlg(this, Tools.getResString("menu.file.change.prop"), 
					docParser.getSchemaProp());
					
		    // The width may change on resize, but the height is held at the dialog's initial
		    // height.
		    dlg.addComponentListener(new ComponentAdapter(){
				  public void componentResized(ComponentEvent e){
					   Dimension sz = dlg.getSize();
						dlg.setSize((int) sz.getWidth(), SaveSpecDlg.getIniHeight());
				  }
		    });
					 
			dlg.setVisible(true);
			
		    if (!SaveSpecDlg.isOK){
		    	JOptionPane.showMessageDialog(null, 
						Tools.getResString("msg.schema.fail.undef.author.name"),
        				Tools.getResString("msg.author.name.error"),
        				JOptionPane.ERROR_MESSAGE);
        	
		    	return;
		    }
		}
         
        CreateEDISchema.generateSchema(docParser, filename, as, keepold);
    }
    
    /**
     * Recursive walk that appends codes for every segment in a loop and in its nested loops, keyed
     * by each segment's record ID.
     */
    private void populateLoopCode(Loop loop, StringBuffer buf){
    		
    	Vector slist = loop.getSegList();
    	
    	for (int i = 0; i < slist.size(); i++){
        	
        	Object segobj = slist.get(i);
        	
        	if ( segobj instanceof Loop){
        		Loop lp = (Loop)segobj;
        		populateLoopCode(lp, buf);
        	}else{
        		Segment seg = (Segment)segobj;
        		populateSegCode(seg, buf, seg.getRecID());
        	}
        }	
    }
    
    /**
     * Appends a Rule entry, with the record ID and the rule text wrapped in CDATA, for the loop
     * when it has a rule, then does the same for every nested loop and segment in order.
     */
    private void populateLoopRule(Loop loop, StringBuffer buf){
		
    	if (loop.getRule().length() > 0){
			buf.append("<Rule>");		
			buf.append("<ID>" + loop.getRecID() + "</ID>");
			buf.append("<Value><![CDATA[" + loop.getRule() + "]]></Value>");
			buf.append("</Rule>");
		}
			
		Vector slist = loop.getSegList();
		    
		for (int i = 0; i < slist.size(); i++){
	        	
		    Object segobj = slist.get(i);
		        
		    if ( segobj instanceof Loop){
		         	
		       	Loop lp = (Loop)segobj;
		       	populateLoopRule(lp, buf);
		       } else{
		        
		   		Segment seg = (Segment)segobj;
		       	populateSegRule(seg, buf);
		    }
		}
	}
    
	/**
	 * Appends codes for a segment's elements; elements inside a composite get the composite's ID
	 * and sequence added to the key, matching fillSegCode.
	 */
	private void populateSegCode(Segment seg, StringBuffer buf, String recid){
	    				       				
		Vector eList = seg.getElementList();
	    				       			   
		for(int j = 0; j < eList.size(); j++){
			    	
			Object obj = eList.get(j);
			if (obj instanceof Element){
				Element ele = (Element)obj;
				populateEleCode(ele, buf, recid);
			}else{
				Composite comp = (Composite)obj;
				String id = recid;
				id += ".C.";
				id += comp.getID();
				id += ".";
				id += comp.getSeq();
				
				for (int k = 0; k < comp.getElementList().size(); k++){
					
					Element e = (Element)comp.getElementList().get(k);
					populateEleCode(e, buf, id);
				}
			}
		}
	}
	
	/**
	 * Appends one Code entry for an element that has a value or a data mask; elements with
	 * neither, and extract-rule elements, produce nothing. The value is wrapped in CDATA, except
	 * for EDIFACT UNA elements, whose value is written as the index returned by getAsciIndex.
	 * Other fields are appended as they are.
	 */
	private void populateEleCode(Element ele, StringBuffer buf, String recid){
		
		ElementValue val = ele.getElementValue();
		if (val.getIsRule().equals("Yes"))
			return;
		
		if(ele.getElementValue().getValue().length() > 0 ||
				ele.getElementValue().getDataMask().length() > 0)
			{
            buf.append("<Code>");
            buf.append("<ID>"+ recid + ".E." +ele.getID()+ "." + ele.getSeq() + "</ID>");
            buf.append("<Operator>" + val.getOperator() + "</Operator>");
            if (docParser.getDocType() == 1 &&
           		 (ele.getID().toLowerCase().compareTo("una1") == 0 ||
           				 ele.getID().toLowerCase().compareTo("una2") == 0 ||
           				 ele.getID().toLowerCase().compareTo("una3") == 0 ||
           				 ele.getID().toLowerCase().compareTo("una4") == 0 ||
           				 ele.getID().toLowerCase().compareTo("una6") == 0))
            	buf.append("<Value>" + docParser.getAsciIndex(val.getValue()) + "</Value>");
            else
            	buf.append("<Value><![CDATA[" + val.getValue() + "]]></Value>");
            buf.append("<Datamask>" + val.getDataMask() + "</Datamask>");
            buf.append("<Description>" + val.getDesc() + "</Description>");
            buf.append("<ExtractRule>" + val.getIsRule() + "</ExtractRule>");
            buf.append("</Code>");
        }
	}
	
	/**
	 * Appends a Rule entry for a segment only when its rule text is not empty.
	 */
	private void populateSegRule(Segment seg, StringBuffer buf){
		
		if (seg.getRule().length() > 0){
			buf.append("<Rule>");		
			buf.append("<ID>"+seg.getRecID()+"</ID>");
			buf.append("<Value><![CDATA[" + seg.getRule() + "]]></Value>");
			buf.append("</Rule>");
		}
	}
	
    /**
     * Runs the data profiling dialog over the document's segments. Before it opens, every loop and
     * segment has its match flags cleared. On OK, every loop and segment whose first match flag is
     * still false is removed, and the tree is rebuilt from the document with the root selected.
     */
    private void dataProfiling()
    {
    	String title = "Data Profiling for ";
    	if (dsgDocPath.length() == 0){
       		if (docParser.getDocType() == 0)
       			title += Tools.getResString("frame.title.untitled.X12");
       		else if (docParser.getDocType() == 1)
       			title += Tools.getResString("frame.title.untitled.EDIFACT");
       	}
        else{
        	title += " - ";
        	title += dsgDocPath;
        	if (docParser.getDocType() == 0)
        		title += " EDI (X12)";
        	else if (docParser.getDocType() == 1)
    			title += " (EDIFACT)";
        	else
    			title += " (RENVIDOR)";
		}
    	
    	setMatchOption(docParser.getDoc().getSegList());
    	
        DataProfileDlg dlg = new DataProfileDlg(this, title, docParser.getDocType(), docParser.getDoc().getSegList());
        dlg.setVisible(true);
        if(DataProfileDlg.isOK){
        	ischanged = true;
        	removeMisMatch(docParser.getDoc().getSegList());
			selectedNode = docTree.getRootNode();
			selectedNode.removeAllChildren();
			docTree.getTreeModel().reload();
			
			docTree.populateTree(true);
			
			selectedNode = docTree.getRootNode();
			docTree.getTree().setSelectionRow(0);
			docTree.getTree().expandRow(0);
			
			propGrid.clear();
	        propGrid.updateTable(docParser.getDocProps());
		}
    }
    
    /**
     * Clears both match flags of every loop and segment, recursing into loops.
     */
    private void setMatchOption(Vector slist){
    	
    	 for (int i = 0; i < slist.size(); i++){
         	
	        	Object segobj = slist.get(i);
	        	
	        	if ( segobj instanceof Loop){
	        		Loop lp = (Loop)segobj;
	        		lp.setMatch1(false);
	        		lp.setMatch2(false);
	        		setMatchOption(lp.getSegList());
	        	}else{
	        		Segment seg = (Segment)segobj;
	        		seg.setMatch1(false);
	        		seg.setMatch2(false);
	        	}
         }	
    	
    }
    
    /**
     * Removes unmatched loops and segments in place. After a removal, i is stepped back so the
     * entry that slid into the slot is checked next. With [A, B, C] and B unmatched, B is removed
     * at i = 1, i drops to 0, and the loop goes on at 1, which is now C. A removed loop takes its
     * children with it; kept loops are walked recursively.
     */
    private void removeMisMatch(Vector slist){
    	
    	 for (int i = 0; i < slist.size(); i++){
          	
 	        	Object segobj = slist.get(i);
 	        	
 	        	if ( segobj instanceof Loop){
 	        		Loop lp = (Loop)segobj;
 	        		if(!lp.getMatch1()){
 	        			i--;
 	        			slist.remove(segobj);
 	        			continue;
 	        		}else 
 	        			removeMisMatch(lp.getSegList());
 	        	}else{
 	        		Segment seg = (Segment)segobj;
 	        		if(!seg.getMatch1()){
	        			i--;
	        			slist.remove(segobj);
	        			continue;
	        		}
 	        	}
          }	
     	
     }
    
    /**
     * Asks for a segment library file, stores it in the settings and opens the library editor on
     * it.
     */
    private void editSegLib(){
    	
    	String strsegLib = DesignerSettings.getEdiSegLib();
		
		final FileInputDlg dlg = new FileInputDlg(this, Tools.getResString("menu.file.select.seglib"),
												strsegLib, Tools.getResString("enter.seglib.file"),
												".dsl.xml", Tools.getResString("file.ext.seglib"));
		
		// Holds the height at the dialog's initial height while allowing width changes.
		dlg.addComponentListener(new ComponentAdapter(){
			  public void componentResized(ComponentEvent e){
				   Dimension sz = dlg.getSize();
				   dlg.setSize((int) sz.getWidth(), FileInputDlg.getIniHeight());
			  }
        });
			 
		dlg.setVisible(true);
		
    	if (!FileInputDlg.isOK)
    		return;
    	
    	strsegLib = dlg.getFileName();
    	DesignerSettings.setEdiSegLib(strsegLib);
		DesignerSettings.saveSettings();
    	
    	Object[] arguments = {strsegLib};
    	String result = MessageFormat.format(Tools.getResString("dlg.title.edit.seglib"), arguments);
    	SegLibEditor segdlg = new SegLibEditor(this, result, strsegLib);
    	segdlg.setVisible(true);
    }
    
    /**
     * Asks for a segment library file, stores it in the settings and reloads the shared segParser
     * from it. A missing file sets segParser to null, so the next import asks for a library again.
     */
    private void changeSegLib(){
    	
    	String strsegLib = DesignerSettings.getEdiSegLib();
		
		final FileInputDlg dlg = new FileInputDlg(this, Tools.getResString("menu.file.select.seglib"),
												strsegLib, Tools.getResString("enter.seglib.file"),
												".dsl.xml", Tools.getResString("file.ext.seglib"));
		
		dlg.addComponentListener(new ComponentAdapter(){
			  public void componentResized(ComponentEvent e){
				   Dimension sz = dlg.getSize();
				   dlg.setSize((int) sz.getWidth(), FileInputDlg.getIniHeight());
			  }
        });
			 
		dlg.setVisible(true);
		
    	if (!FileInputDlg.isOK)
    		return;
    	
    	strsegLib = dlg.getFileName();
    	DesignerSettings.setEdiSegLib(strsegLib);
		DesignerSettings.saveSettings();
		
		File file = new File(strsegLib);
		
		try{
			if (file.exists()){
				segParser = new SegLibParser(strsegLib);
			}
			else
				segParser = null;
    	}catch(OutOfMemoryError e){
			// An OutOfMemoryError while parsing closes this editor frame after the message.
			Object[] arguments = {e.getMessage()};
			String result = MessageFormat.format(Tools.getResString("msg.error.in"), arguments);
    		JOptionPane.showMessageDialog(this,result, "OutOfMemoryError in changeSegLib", 
    				JOptionPane.ERROR_MESSAGE);
    			setVisible(false);  //Hide the frame.
				dispose(); //Free the system resources.
		}
		
    }
    
    /**
     * Asks for a code library file and opens the code library editor on it, but only after
     * checking that its standard is X12 or EDIFACT, ignoring case. Otherwise an error is shown and
     * the setting is left unchanged. The local codeParser shadows the shared field, which keeps
     * its value.
     */
    private void editCodeTable()
    {
    	String strcodeLib = DesignerSettings.getEdiCodeLib();
		
		final FileInputDlg dlg = new FileInputDlg(this, Tools.getResString("menu.file.select.codevalue"),
												strcodeLib, Tools.getResString("enter.codevaluelib.file"),
												".dcl.xml", Tools.getResString("file.ext.codevaluelib"));
		
		dlg.addComponentListener(new ComponentAdapter(){
			  public void componentResized(ComponentEvent e){
				   Dimension sz = dlg.getSize();
				   dlg.setSize((int) sz.getWidth(), FileInputDlg.getIniHeight());
			  }
        });
	 
		dlg.setVisible(true);
		
    	if (!FileInputDlg.isOK)
    		return;
    	
    	strcodeLib = dlg.getFileName();
    	
    	CodeParser codeParser = new CodeParser(strcodeLib);
    	if (codeParser.getStandard().compareToIgnoreCase("X12") != 0 && 
    			codeParser.getStandard().compareToIgnoreCase("EDIFACT") != 0){
    		JOptionPane.showMessageDialog(this, Tools.getResString("msg.selected.not.edi.lib"),
					  Tools.getResString("dlg.title.notlib.file"), JOptionPane.ERROR_MESSAGE);
			return;
    	}
		
		DesignerSettings.setEdiCodeLib(strcodeLib);
		DesignerSettings.saveSettings();
    	Object[] arguments = {strcodeLib};
    	String result = MessageFormat.format(Tools.getResString("dlg.title.edit.codelib"), arguments);
    	CodeLibEditor codedlg = new CodeLibEditor(this, result, strcodeLib);
    	codedlg.setVisible(true);
    	
    }
    
    /**
     * Asks for a code library file, stores it in the settings and reloads the shared codeParser
     * used by the value editor. A missing file sets it to null, and an OutOfMemoryError closes
     * this frame.
     */
    private void changeCodeTable(){
    	
    	String strcodeLib = DesignerSettings.getEdiCodeLib();
		
		final FileInputDlg dlg = new FileInputDlg(this, Tools.getResString("menu.file.select.codevalue"),
												strcodeLib, Tools.getResString("enter.codevaluelib.file"),
												".dcl.xml", Tools.getResString("file.ext.codevaluelib"));
		
		dlg.addComponentListener(new ComponentAdapter(){
			  public void componentResized(ComponentEvent e){
				   Dimension sz = dlg.getSize();
				   dlg.setSize((int) sz.getWidth(), FileInputDlg.getIniHeight());
			  }
        });
			 
		dlg.setVisible(true);
		
    	if (!FileInputDlg.isOK)
    		return;
    	
    	strcodeLib = dlg.getFileName();
    	
    	DesignerSettings.setEdiCodeLib(strcodeLib);
		DesignerSettings.saveSettings();
		
		File file = new File(strcodeLib);
		
		try{
			if (file.exists()){
				codeParser = new CodeParser(strcodeLib);
			}
			else
				codeParser = null;
    	}catch(OutOfMemoryError e){
			Object[] arguments = {e.getMessage()};
			String result = MessageFormat.format(Tools.getResString("msg.error.in"), arguments);
    		JOptionPane.showMessageDialog(this,result, "OutOfMemoryError in changeCodeTable", 
    				JOptionPane.ERROR_MESSAGE);
    			setVisible(false);  //Hide the frame.
				dispose(); //Free the system resources.
		}
    }
    
    /**
     * Inserts a loop and selects it. Under the root, or under a loop when issubloop is true, it
     * becomes the first child. Next to a loop or a segment it becomes the sibling right after the
     * selection, so a segment at index 2 gets the new loop at index 3. The parser receives the
     * parent, the node to insert after (null for a first child) and the loop, matching the tree.
     */
    private void insertLoop(Object loop, boolean issubloop){
    	
    	DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedNode.getParent();
		Object parentobj = null;
		if (parentnode != null)
			parentobj = parentnode.getUserObject();
			
		Object curobj = selectedNode.getUserObject();
		
		DefaultMutableTreeNode child = docTree.createLoopNode((Loop)loop);
    
		if (curobj instanceof GxmlDoc){
			docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
			docParser.addNode(curobj, null, loop);
		}else if (curobj instanceof Loop){
			if (issubloop){
				docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
				docParser.addNode(curobj, null, loop);
			}else{
				int index = parentnode.getIndex(selectedNode); 
				docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
				docParser.addNode(parentobj, curobj, loop);
			}
		}else if (curobj instanceof Segment){
			int index = parentnode.getIndex(selectedNode); 
			docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
			docParser.addNode(parentobj, curobj, loop);
		}
		
		docTree.getTreeModel().reload(child);
		docTree.getTree().setSelectionPath(new TreePath(child.getPath()));
		
		propGrid.clear();
		propGrid.updateTable(docParser.getNodeValues(loop));
		
		selectedNode = child;
		// An insert shifts sibling positions, so the recorded delete positions would no longer
		// fit, and Undo is disabled.
		isUndo = false;
		ischanged = true;
    }
    
    /**
     * Inserts a segment and selects it, with the same placement as insertLoop. It becomes the
     * first child of the root, or of a loop when issubsegment is true; otherwise it becomes the
     * sibling after the selected loop or segment.
     */
    private void insertSegment(Object seg, boolean issubsegment){
    	
    	DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedNode.getParent();
		Object parentobj = null;
		if (parentnode != null)
			parentobj = parentnode.getUserObject();
			
		Object curobj = selectedNode.getUserObject();
		
		DefaultMutableTreeNode child = docTree.createSegNode((Segment)seg);
    
		if (curobj instanceof GxmlDoc){
			docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
			docParser.addNode(curobj, null, seg);
		}else if (curobj instanceof Loop){
			if (issubsegment){
				docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
				docParser.addNode(curobj, null, seg);
			}else{
				int index = parentnode.getIndex(selectedNode); 
				docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
				docParser.addNode(parentobj, curobj, seg);
			}	
		}else if (curobj instanceof Segment){
			int index = parentnode.getIndex(selectedNode); 
			docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
			docParser.addNode(parentobj, curobj, seg);

		}
		
		docTree.getTreeModel().reload(child);
		docTree.getTree().setSelectionPath(new TreePath(child.getPath()));
		
		selectedNode = child;
		propGrid.clear();
		propGrid.updateTable(docParser.getNodeValues(seg));
		
		isUndo = false;
		ischanged = true;
    }
    
    /**
     * Inserts a composite and selects it: as the first child of a selected segment, or as the
     * sibling after a selected composite or element.
     */
    private void insertComposite(Object comp){
    	
    	DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedNode.getParent();
		Object parentobj = null;
		if (parentnode != null)
			parentobj = parentnode.getUserObject();
			
		Object curobj = selectedNode.getUserObject();
		
		DefaultMutableTreeNode child = docTree.createCompNode((Composite)comp);
    
		if (curobj instanceof Segment){
			docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
			docParser.addNode(curobj, null, comp);
		}else if (curobj instanceof Composite || curobj instanceof Element){
			int index = parentnode.getIndex(selectedNode); 
			docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
			docParser.addNode(parentobj, curobj, comp);
		}
		
		docTree.getTreeModel().reload(child);
		docTree.getTree().setSelectionPath(new TreePath(child.getPath()));
		
		selectedNode = child;
		propGrid.clear();
		propGrid.updateTable(docParser.getNodeValues(comp));
		
		isUndo = false;
		ischanged = true;
    }
    
    /**
     * Inserts an element and selects it. It becomes the first child of a selected segment, or of a
     * selected composite when issubelement is true; otherwise it becomes the sibling after the
     * selected composite or element. Elements have no children, so a plain tree node wraps them.
     */
    private void insertElement(Object node, boolean issubelement){
    	
    	DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedNode.getParent();
		Object parentobj = null;
		if (parentnode != null)
			parentobj = parentnode.getUserObject();
			
		Object curobj = selectedNode.getUserObject();
		
		DefaultMutableTreeNode child = new DefaultMutableTreeNode(node);
    
		if (curobj instanceof Segment){
			docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
			docParser.addNode(curobj, null, node);
		}else if (curobj instanceof Composite){
			if (issubelement){
				docTree.getTreeModel().insertNodeInto(child, selectedNode, 0);
				docParser.addNode(curobj, null, node);
			}else{
				int index = parentnode.getIndex(selectedNode); 
				docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
				docParser.addNode(parentobj, curobj, node);
			}
		}else if (curobj instanceof Element){
			int index = parentnode.getIndex(selectedNode); 
			docTree.getTreeModel().insertNodeInto(child, parentnode, index + 1);
			docParser.addNode(parentobj, curobj, node);
		}
		
		docTree.getTreeModel().reload(child);
		docTree.getTree().setSelectionPath(new TreePath(child.getPath()));
		
		selectedNode = child;
		propGrid.clear();
		propGrid.updateTable(docParser.getNodeValues(node));
		
		isUndo = false;
		ischanged = true;
    }
    
	/**
	 * Puts back the nodes of the latest delete in the reverse of their removal order, so every
	 * recorded position is valid again when it is used. Example, with positions as sibling
	 * indexes: deleting A and C from [A, B, C] records A at 0, then C at 1 in [B, C]. Undo inserts
	 * C at 1, giving [B, C], then A at 0, giving [A, B, C]. Entry 0 goes last, through
	 * undoLastNode, so that node ends up selected.
	 */
	private void undoDelete(){
		
    	int count = dellist.size();
    	DeleteNode delnode=null;
    	for (int i = count - 1; i > 0; i --){
    		delnode = (DeleteNode)dellist.get(i);
    		undoOneNode(delnode.getDelNode(), delnode.getParentNode(), delnode.getDelPos());
    	}
    	
    	if (count > 0){
    		delnode = (DeleteNode)dellist.get(0);
    		undoLastNode(delnode.getDelNode(), delnode.getParentNode(), delnode.getDelPos());
    	}
    	
    	// One level only: Undo stays disabled until the next delete records a new list.
    	isUndo = false;
		ischanged = true;
    	
    	buildEditMenu(false);
	}
	
	/**
	 * Recreates the tree node for a restored object and adds the object to the parser and the tree
	 * at its recorded position under the recorded parent. It then selects the node and shows its
	 * properties. The restored object is the clone taken at delete time.
	 */
	private void undoLastNode(Object node, DefaultMutableTreeNode ptreenode, int pos){
	
		DefaultMutableTreeNode child=null;
		
		if (node instanceof Loop)
			child = docTree.createLoopNode((Loop)node);
		else if (node instanceof Segment)
			child = docTree.createSegNode((Segment)node);
		else if (node instanceof Composite)
			child = docTree.createCompNode((Composite)node);
		else if (node instanceof Element)
			child = new DefaultMutableTreeNode(node);
		
		selectedNode = child;
		
		Object parentobj = ptreenode.getUserObject();
		docParser.addNode(parentobj, node, pos);
		
		docTree.getTreeModel().insertNodeInto(child,ptreenode, pos);
		
		docTree.getTree().setSelectionPath(new TreePath(child.getPath()));
		
		propGrid.clear();
		propGrid.updateTable(docParser.getNodeValues(node));
	}
	
	/**
	 * Same as undoLastNode, but leaves the selection and the grid unchanged.
	 */
	private void undoOneNode(Object node, DefaultMutableTreeNode ptreenode, int pos){
		
		DefaultMutableTreeNode child=null;
		
		if (node instanceof Loop)
			child = docTree.createLoopNode((Loop)node);
		else if (node instanceof Segment)
			child = docTree.createSegNode((Segment)node);
		else if (node instanceof Composite)
			child = docTree.createCompNode((Composite)node);
		else if (node instanceof Element)
			child = new DefaultMutableTreeNode(node);
		
		Object parentobj = ptreenode.getUserObject();
		docParser.addNode(parentobj, node, pos);
		
		docTree.getTreeModel().insertNodeInto(child,ptreenode, pos);
	}
	
    /**
     * Inserts a segment chosen from the segment library. When no library is loaded, the user is
     * asked for a file first; a cancelled dialog or a missing file shows a warning and stops.
     * insertSegment places the chosen segment.
     */
    private void importSegment(boolean issubsegment){
    	
		if (segParser == null){
			final FileInputDlg dlg = new FileInputDlg(this, Tools.getResString("menu.file.select.seglib"),
					  							"", Tools.getResString("enter.seglib.file"),
					  							".dsl.xml", Tools.getResString("file.ext.seglib"));
			
			dlg.addComponentListener(new ComponentAdapter(){
				  public void componentResized(ComponentEvent e){
					   Dimension sz = dlg.getSize();
					   dlg.setSize((int) sz.getWidth(), FileInputDlg.getIniHeight());
				  }
		    });
			 
			dlg.setVisible(true);
			
			if (!FileInputDlg.isOK || !(new File(dlg.getFileName())).exists())	{
				JOptionPane.showMessageDialog(this, Tools.getResString("msg.seg.lib.not.defined"),
								  Tools.getResString("msg.seg.lib.error"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			DesignerSettings.setEdiSegLib(dlg.getFileName());
			DesignerSettings.saveSettings();
			segParser=new SegLibParser(dlg.getFileName());
		}
		
		SegLibDlg libdlg = new  SegLibDlg(this, DesignerSettings.getEdiSegLib(), segParser);
		libdlg.setVisible(true);

		if (!SegLibDlg.isOK)
			return;

		insertSegment(libdlg.getSegment(), issubsegment);
    }
    
    /**
     * Opens the schema properties dialog on the parser's SchemaProp; OK marks the schema changed.
     */
    private void changeSchemaProp()
    {
        final SaveSpecDlg dlg = new SaveSpecDlg(this, Tools.getResString("menu.file.change.prop"), 
        					docParser.getSchemaProp());
        dlg.addComponentListener(new ComponentAdapter(){
			  public void componentResized(ComponentEvent e){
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
     * Replaces the edited document with another EDI schema file. Pending saves are offered first,
     * then a chooser picks the file, which must report schema type 0. The loaded document counts
     * as new: the path, the code and rule paths, the flags and undo are reset, so its next save
     * asks for a name. The frame leaves the host's map under its old path and joins the host's
     * list of unsaved documents.
     */
    public void newSchema(){
    	if(isnewdsg){
    		if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this,
		          Tools.getResString("msg.ask.save.schema"),
		          Tools.getResString("menu.file.savedoc"),
		          JOptionPane.YES_NO_OPTION)){
        		if (isdsdcontrol)
           			saveDocSchema("");
           		else
           			saveDocSchema(true);
    		}
	        // Cleared so the changes prompt below doesn't ask again about the same document.
	        ischanged= false;
    	}
    	
    	if(ischanged){
	        if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this,
	          Tools.getResString("msg.ask.save.changes"),
	          Tools.getResString("msg.save.changes"),
	          JOptionPane.YES_NO_OPTION)){
	           
	        	if (isdsdcontrol)
	           		saveDocSchema(dsgDocPath);
	           	else
	           		saveDocSchema(false);
	        }
        }
        
        if(iscodechanged){
	        if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this,
	          Tools.getResString("msg.ask.save.codeset"),
	          Tools.getResString("save.codeset.change"),
	          JOptionPane.YES_NO_OPTION))
	                saveCodes(false);
        }
        
		JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Open new EDI schema");
        fc.setCurrentDirectory(new File(DesignerSettings.getCurrentDir()));
        fc.setFileFilter(new javax.swing.filechooser.FileFilter() {

            public boolean accept(File f) {
                return f.getName().toLowerCase().endsWith(".xml") || f.isDirectory();
            }

            public String getDescription() {
                return Tools.getResString("file.ext.schema");
            }
        });

        int returnVal = fc.showOpenDialog(this);
        if (returnVal != JFileChooser.APPROVE_OPTION)
            return;
        
        String filename = fc.getSelectedFile().toString();
        DesignerLogParser log = new DesignerLogParser(filename);
        if (log.getSchemaType() != 0){
        	JOptionPane.showMessageDialog(this, Tools.getResString("msg.file.not.EDI"), 
        			Tools.getResString("msg.schema.type.error"), JOptionPane.ERROR_MESSAGE);
        	return;
        }
            
        // The folder of the chosen file becomes the starting directory setting.
        DesignerSettings.setCurrentDir(fc.getSelectedFile().getParentFile().getPath());
        DesignerSettings.saveSettings();
       
        isnewdsg = true;
        ischanged = false;
        iscodechanged = false;
        isUndo = false;
        
        dsgRulePath = "";
        dsgCodePath = "";
        
		codeField.setText("");
		ruleField.setText("");
		
		// The old parser is dropped before the new file is parsed so its document can be
		// collected.
		docParser = null;
		System.gc();
		
		docParser = new EdiParser(filename);
		SchemaProp schemaprop = docParser.getSchemaProp();
		schemaprop.setLastModified(Tools.getCurTime());
		schemaprop.setCreationDate(Tools.getCurTime());
		
		// Runs before dsgDocPath is cleared below, since the old path is the key to remove.
		if (!isdsdcontrol){
			if(dsgDocPath.length() > 0)
				DJSchemaDesigner.openobjmap.remove(dsgDocPath);
	   		else
	   			DJSchemaDesigner.opennewvec.remove(this);
		}else{
			if(dsgDocPath.length() > 0)
				DsdLauncher.openobjmap.remove(dsgDocPath);
	   		else
	   			DsdLauncher.opennewvec.remove(this);
		}
		
		docTree.reBuildTree(docParser.getDoc());
		
		selectedNode = docTree.getRootNode();
        docTree.getTreeModel().reload();
        propGrid.clear();
		propGrid.updateTable(docParser.getDocProps());
		buildEditMenu(false);
		
		dsgDocPath = "";
        if (docParser.getDocType() == 0)
    		setTitle(Tools.getResString("frame.title.untitled.X12"));
        else if (docParser.getDocType() == 1)
            setTitle(Tools.getResString("frame.title.untitled.EDIFACT"));
        
        if (!isdsdcontrol)
        	DJSchemaDesigner.opennewvec.add(this);
	   	else
	   		DsdLauncher.opennewvec.add(this);
    }
    
    /**
     * Closes the frame after offering pending saves. If the user answers Yes to a schema save and
     * the save then fails or is cancelled, the method returns and the window stays open; answering
     * No goes on. A code-set save does not stop the close. The frame is then removed from its host
     * by path, or from the unsaved list when it has no path, DsdControl is notified in host mode,
     * and the window is disposed.
     */
    public void closeWindow()
    {
		if(isnewdsg){
    		if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this,
		          Tools.getResString("msg.ask.save.doc.schema"),
		          Tools.getResString("menu.file.savedoc"),
		          JOptionPane.YES_NO_OPTION)){
	        		// The ternary picks the save overload for the host and returns when that save
	        		// reports failure.
	        		if (isdsdcontrol ? !saveDocSchema("") : !saveDocSchema(true))
	        			return;
    		}
	        ischanged= false;
    	}
    	
    	if(ischanged){
	        if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this,
	          Tools.getResString("msg.ask.save.changes"),
	          Tools.getResString("msg.save.changes"),
	          JOptionPane.YES_NO_OPTION)){
	           
	        	if (isdsdcontrol ? !saveDocSchema(dsgDocPath) : !saveDocSchema(false))
	        		return;
	        }
        }
        
        if(iscodechanged){
	        if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this,
	          Tools.getResString("msg.ask.save.codeset"),
	          Tools.getResString("save.codeset.change"),
	          JOptionPane.YES_NO_OPTION))
	                saveCodes(false);
        }
       if (!isdsdcontrol){
    	   if(dsgDocPath.length() > 0)
   			DJSchemaDesigner.openobjmap.remove(dsgDocPath);
       		else
       			DJSchemaDesigner.opennewvec.remove(this);
        }
        else{
        	if(dsgDocPath.length() > 0)
       			DsdLauncher.openobjmap.remove(dsgDocPath);
           		else
           			DsdLauncher.opennewvec.remove(this);
        
           	DsdControl.designClosed(this);
        }
        
		dispose();
        System.gc();
    } 
}
