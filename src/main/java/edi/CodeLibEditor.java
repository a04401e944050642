/*
 * Shows a modal dialog for editing a code value library. The left grid lists element codes by
 * 1-based row number and ID, and the right grid lists the value and name pairs of the element code
 * selected on the left. A single CodeParser holds the library in memory: grid edits are pushed
 * into it by table model listeners, while the add and remove buttons change it first and then
 * rebuild the affected grid from it. The File menu either saves that in-memory data as XML through
 * generateLib and escapeXml, or replaces the parser with one for another file.
 */
package edi;

import common.DJGrid;
import common.DesignerSettings;
import common.Tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Editor dialog for Element Code Value library files (DCL).
 */

public class CodeLibEditor extends JDialog {

  /**
   * Left grid, with one row per element code, filled from docParser.getCodeData; its selection
   * decides which element code the right grid shows and edits.
   */
  private DJGrid typeGrid;
  /**
   * Right grid, holding the code values of one element code; it is rebuilt from docParser whenever
   * that element code changes.
   */
  private DJGrid valueGrid;

  /**
   * In-memory library shared by both grids and by saving; it is replaced as a whole when another
   * file is opened.
   */
  private CodeParser docParser;  

  private JMenuBar menuBar;
  
  /**
   * File that plain Save writes to; set by the constructor and replaced by Open and Save As.
   */
  private String docPath;

  private boolean ischanged = false;


  /**
   * Column titles of the left grid; their count is also the column count asked of getCodeData.
   */
  static final String[] codeNames = {
    Tools.getResString("col.title.line"),
    Tools.getResString("col.title.id")
  };

  /**
   * Column titles of the right grid, in the parser's order: code value in column 0, name in column
   * 1.
   */
  static final String[] valueNames = {
    Tools.getResString("col.title.value"),
    Tools.getResString("col.title.name")
  };


  public CodeLibEditor(Frame frame,String title,String filename) {
    super(frame,title,true);
    docPath = filename;
    // The library is parsed before the grids are created, because createTypeGrid and
    // createValueGrid read their first rows from docParser.
    docParser = new CodeParser(filename);

    JSplitPane splitPane = null;
    JPanel lbuttonPane = createLButtonPanel();
    JPanel rbuttonPane = createRButtonPanel();
    // typeGrid's selection listener uses valueGrid, which is assigned on the next line, before the
    // dialog can be shown and a row selected.
    typeGrid = createTypeGrid();
    valueGrid = createValueGrid();

    JPanel valuePane = new JPanel();
    valuePane.setLayout(new BorderLayout());
    valuePane.add(valueGrid,BorderLayout.CENTER);
    valuePane.add(rbuttonPane,BorderLayout.SOUTH);

    JPanel codePane = new JPanel();
    codePane.setLayout(new BorderLayout());
    codePane.add(typeGrid,BorderLayout.CENTER);
    codePane.add(lbuttonPane,BorderLayout.SOUTH);

    // Element codes go on the left and their values on the right; with continuous layout on, both
    // sides are redrawn while the divider is dragged.
    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,true,codePane,valuePane);
    splitPane.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    splitPane.setBorder(new EtchedBorder());
    splitPane.setOneTouchExpandable(true);

    // The divider location is how many pixels from the left edge
    // of the JSplitPane will the divider be located.
    splitPane.setDividerLocation(270); 

    JPanel centerPane = new JPanel();
    centerPane.setLayout(new GridLayout(0,1)); 
    centerPane.add(splitPane); 

    buildMenus();                    

    JPanel mainPane = new JPanel();
    mainPane.setLayout(new BorderLayout()); 
    mainPane.add(centerPane,BorderLayout.CENTER);
    setContentPane(mainPane);

    setSize(600,500);

  }

  /** 
   * Creates the menu and menu items.
   */
  protected void buildMenus() {

    // Create the menu bar.
    menuBar = new JMenuBar();
    menuBar.setOpaque(true);

    // Build the File menu.
    buildFileMenu();

    // Bind menu bar to the dialog.
    setJMenuBar(menuBar);     

  }

  /**
   * File menu options
   */
  protected void buildFileMenu() { 

    // Build File menu.
    JMenu file = new JMenu(Tools.getResString("menu.file"));
    file.setMnemonic(KeyEvent.VK_F);

    // File->Open library.
    JMenuItem newlib = new JMenuItem(Tools.getResString("menu.file.open.lib"));
    newlib.setMnemonic(KeyEvent.VK_O);

    // File->Save.
    JMenuItem save = new JMenuItem(Tools.getResString("menu.file.save.lib"));
    save.setMnemonic(KeyEvent.VK_S); 

    // File->Save As.
    JMenuItem saveas = new JMenuItem(Tools.getResString("menu.file.save.as.lib"));
    saveas.setMnemonic(KeyEvent.VK_A);

    // File->Exit.
    JMenuItem exit = new JMenuItem(Tools.getResString("menu.file.exitwindow"));
    exit.setMnemonic(KeyEvent.VK_X); 

    // Add action listeners.
    newlib.addActionListener(new ActionListener() {
                             public void actionPerformed(ActionEvent e) {
                               newLib();
                             }         
                           });

    save.addActionListener(new ActionListener() {
                           public void actionPerformed(ActionEvent e) {
                             saveLib(false);
                           }         
                         });

    saveas.addActionListener(new ActionListener() {
                             public void actionPerformed(ActionEvent e) {
                               saveLib(true);
                             }
                           });

    exit.addActionListener(new ActionListener() {
                           public void actionPerformed(ActionEvent e) {
                             closeWindow();
                           }         
                         });

    // Add menu items to File menu.
    file.add(newlib);
    file.add(save);
    file.add(saveas);
    file.addSeparator();
    file.add(exit);   

    // Add menu to menu bar.
    menuBar.add(file);

  }

  /**
   * Creates a panel with two command buttons.
   */
  private JPanel createLButtonPanel() {

    // Create buttons.
    JButton add = new JButton(Tools.getResString("button.add"));
    // These buttons change the list of element codes; the pair built in createRButtonPanel changes
    // the values of the selected element code.
    add.addActionListener(new ActionListener(){
                          public void actionPerformed(ActionEvent e) {
                            addEleCode();                                                 
                          } 
                        }); 
    JButton remove = new JButton(Tools.getResString("button.remove"));
    remove.addActionListener(new ActionListener(){
                             public void actionPerformed(ActionEvent e) {
                               removeEleCode();
                             } 
                           });

    JPanel contentPane = new JPanel();
    contentPane.setLayout(new FlowLayout(FlowLayout.CENTER));
    contentPane.add(add); contentPane.add(remove);
    Tools.equalizeButtonWidths(new JButton[]{add, remove });
    return contentPane;
  }

  /**
   * Creates a panel with two command buttons.
   */
  private JPanel createRButtonPanel() {

    // Create buttons.
    JButton add = new JButton(Tools.getResString("button.add"));
    add.addActionListener(new ActionListener(){
                          public void actionPerformed(ActionEvent e) {
                            addCodeValue();                                                 
                          } 
                        });
    JButton remove = new JButton(Tools.getResString("button.remove"));
    remove.addActionListener(new ActionListener(){
                             public void actionPerformed(ActionEvent e) {
                               removeCodeValue(); 
                             } 
                           });

    JPanel contentPane = new JPanel();
    contentPane.setLayout(new FlowLayout(FlowLayout.CENTER));
    contentPane.add(add); contentPane.add(remove);
    Tools.equalizeButtonWidths(new JButton[]{add, remove });
    return contentPane;
  }

  /**
   * Creates the table listing the element codes.  
   */
  private DJGrid createTypeGrid() {

    // Rows come from getCodeData, so column 0 holds the 1-based position and column 1 the ID, and
    // a row index equals the element code's index in the parser.
    final DJGrid table = new DJGrid(codeNames,docParser.getCodeData(codeNames.length));
    table.setEditColFrom(1,true);
    table.getTable().setSelectionBackground(Color.green);
    table.getTable().setSelectionForeground(Color.red);
    table.getTable().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

    // Listen for when the selection changes.
    ListSelectionModel rowSM = table.getTable().getSelectionModel();
    rowSM.addListSelectionListener(new ListSelectionListener() {
                                   public void valueChanged(ListSelectionEvent e) {
                                       ListSelectionModel lsm = (ListSelectionModel)e.getSource();
                                       // A negative minimum means nothing is selected, for example
                                       // after the grid is cleared, so the right grid keeps its
                                       // rows. With several rows selected, the lowest one is
                                       // shown: selecting rows 2 and 4 shows the values of row 2.
                                       if (lsm.getMinSelectionIndex()<0) return;
                                       valueGrid.clear();
                                       valueGrid.updateTable(docParser.getEditorValueData(valueNames.length,lsm.getMinSelectionIndex(),false)); 
                                    }
                                   });

    // Handle cell editing events

    TableModel model = table.getTable().getModel();
    model.addTableModelListener(new TableModelListener(){
                                public void tableChanged(TableModelEvent e) {
                                  // Only cell updates are written back; inserted or deleted rows
                                  // are ignored here.
                                  if (e.getType() != TableModelEvent.UPDATE) return;
                                  // The edited cell is located through the row and column carried
                                  // by the event, not through the current selection.
                                  int row = e.getFirstRow();
                                  int col = e.getColumn();
                                  // Whichever column was edited, its text becomes the ID of the
                                  // element code at that row.
                                  docParser.setCodeData(row,table.getCellValueAt(row,col).toString());
                                  }
                                });          

    TableColumn column = null;
    column = table.getTable().getColumnModel().getColumn(0);
    column.setPreferredWidth(20);
    column = table.getTable().getColumnModel().getColumn(1);
    column.setPreferredWidth(80);

    return table;
  }

  /**
   * Creates the table listing the code values of the selected element code.  
   */
  private DJGrid createValueGrid() {

    // The grid starts on element code 0, matching the left grid before anything is selected;
    // getEditorValueData needs that index to exist, so the library must hold at least one element
    // code.
    final DJGrid table = new DJGrid(valueNames,docParser.getEditorValueData(valueNames.length,0,false));

    table.getTable().setSelectionBackground(Color.green);
    table.getTable().setSelectionForeground(Color.red);
    table.getTable().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    table.setEditColFrom(0,true);

    // Handle editing events

    TableModel model = table.getTable().getModel();
    model.addTableModelListener(new TableModelListener(){
                                public void tableChanged(TableModelEvent e) {
                                  if (e.getType() != TableModelEvent.UPDATE) return;
                                  int row = e.getFirstRow();
                                  int col = e.getColumn();                      
                                  // The value is stored under the element code selected in the
                                  // left table, or code 0 (shown first) when none is selected, with
                                  // column 0 as the code value and column 1 as the code name.
                                  int code = typeGrid.getSelectedRow();
                                  if (code < 0) code = 0;
                                  docParser.setCodeValue(code,row,col,table.getCellValueAt(row,col).toString()); 
                                }
                                });

    return table; 
  }

  /**
   * Offers to save, then lets the user pick another library and rebuilds both grids from a new
   * parser for it.
   */
  private void newLib() {

    // Answering Yes writes the current library to its present path before another one is
    // opened. Answering No drops the edits.
    if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(null,Tools.getResString("msg.ask.save.lib"),Tools.getResString("msg.save.lib"),JOptionPane.YES_NO_OPTION))
      saveLib(false);
    ischanged = false;

    JFileChooser fc = new JFileChooser();
    fc.setDialogTitle(Tools.getResString("dlg.title.open.new.codevalue.lib"));
    fc.setCurrentDirectory(new File(DesignerSettings.getCurrentDir()));
    fc.setFileFilter(new FileFilter() {
                    public boolean accept(File f) {
                      // Directories are accepted so the user can browse into them; files must end
                      // in .dcl.xml, in any letter case.
                      return (f.getName().toLowerCase().endsWith(".dcl.xml")||f.isDirectory());
                    }
                    public String getDescription() {
                      return Tools.getResString("file.ext.libfile.dcl");    
                    }
                    });
    // Cancelling keeps the current parser, grids and path; a save chosen above has already been
    // written by then.
    if (JFileChooser.APPROVE_OPTION != fc.showOpenDialog(this))
      return;

    docPath = fc.getSelectedFile().toString();

    docParser = null;
    Runtime.getRuntime().gc();  
    // The old parser is dropped before the new file is parsed; the gc call is only a request to
    // the runtime.
    docParser = new CodeParser(docPath);
    typeGrid.clear();
    // The left grid is refilled first, then the right grid shows element code 0 of the new
    // library, the same start state as the constructor.
    typeGrid.updateTable(docParser.getCodeData(codeNames.length));
    valueGrid.clear();
    valueGrid.updateTable(docParser.getEditorValueData(valueNames.length,0,false));
    Object[] arguments = {docPath};
    // The title resource receives the path as its {0} argument.
    String result =MessageFormat.format(Tools.getResString("dlg.title.edit.codelib"),arguments);
    setTitle(result);
  }

  /**
   * Writes the library to docPath, first asking for a new path when as is true, then shows the
   * path in the title.
   */
  private void saveLib(boolean as) {

    // Save data to DCL
    if (as) {
      JFileChooser fc = new JFileChooser();
      fc.setDialogTitle(Tools.getResString("dlg.title.save.codevalue.lib"));
      fc.setCurrentDirectory(new File(DesignerSettings.getCurrentDir()));
      fc.setFileFilter(new FileFilter() {
                        public boolean accept(File f) {
                          return (f.getName().toLowerCase().endsWith(".dcl.xml")||f.isDirectory());
                        }
                        public String getDescription() {
                          return Tools.getResString("file.ext.libfile.dcl");    
                        }
                        });

      // Cancelling Save As writes nothing and leaves docPath as it was.
      if (JFileChooser.APPROVE_OPTION != fc.showOpenDialog(this))
        return;

      // docPath is replaced before writing, so later plain Saves go to the newly chosen file.
      docPath = fc.getSelectedFile().toString();           
    }

    // The extension is added only for Save As, and the check is case sensitive: codes becomes
    // codes.dcl.xml, while codes.DCL.XML becomes codes.DCL.XML.dcl.xml.
    if (!docPath.endsWith(".dcl.xml")&&as)
      docPath += ".dcl.xml";

    generateLib(docPath);

    Object[] arguments = {docPath};
    String result =MessageFormat.format(Tools.getResString("dlg.title.edit.codelib"),arguments);
    setTitle(result);
    ischanged = false;
  }

  /**
   * Builds the whole document in one buffer and hands it to the writer in a single call, after
   * every element code has been appended.
   */
  private void generateLib(String filename) {
    StringBuffer xmlbuf = new StringBuffer();

    xmlbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");  
    xmlbuf.append("<StandardCodes Standard=\"");
    // A library parsed without a Standard attribute has a null standard, which escapeXml turns
    // into the text null.
    xmlbuf.append(escapeXml(docParser.getStandard()));
    xmlbuf.append("\">");

    Vector eclist = docParser.getEleCodeList();
    // Element codes are written in list order, so their 1-based numbers in the left grid survive a
    // save and reload.
    for (int i=0;i<eclist.size();i++) {

      ElementCode ec = (ElementCode)eclist.get(i);
      
      xmlbuf.append("<ElementCode ID=\"");
      xmlbuf.append(escapeXml(ec.getID()));
      xmlbuf.append("\">"); 

      populateEleCode(ec,xmlbuf);
      xmlbuf.append("</ElementCode>");
    }

    xmlbuf.append("</StandardCodes>");
    Tools.writeUTF_8File(filename,xmlbuf,true);

  }

  /**
   * Appends one Code element per entry of ec, in list order, each holding its escaped value and
   * name; an element code with no entries yields an empty ElementCode element.
   */
  private void populateEleCode(ElementCode ec,StringBuffer xmlbuf) {  

    Vector clist = ec.getElementCodeList();

    for (int i=0;i<clist.size();i++) {

      Code code = (Code)clist.get(i);

      xmlbuf.append("<Code>");

      // A null value or name is written as the text null, and the parser reads it back as that
      // four-letter string.
      xmlbuf.append("<CodeValue>"+escapeXml(code.getValue())+"</CodeValue>");

      xmlbuf.append("<CodeName>"+escapeXml(code.getName())+"</CodeName>");

      xmlbuf.append("</Code>");

    }
  }

  /**
   * Escapes XML special characters; null is written as "null".
   */
  private static String escapeXml(Object value) {
    String text = String.valueOf(value);
    // The ampersand is replaced first so that the entities added by the later replacements are not
    // escaped again; for example "a<b & \"c\"" becomes a&lt;b &amp; &quot;c&quot;.
    return text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
  }

  private void removeEleCode() {
    // Rows selected in the left grid serve directly as indexes into the parser's list, because
    // that grid lists element codes in list order.
    docParser.removeEles(typeGrid.getTable().getSelectedRows());
    typeGrid.clear();
    typeGrid.updateTable(docParser.getCodeData(codeNames.length));
    // With no row selected the value grid shows code 0, as at start-up.
    valueGrid.clear();
    // An empty library leaves the right grid empty, since getEditorValueData needs element code 0
    // to exist.
    if (docParser.getEleCodeList().size() > 0)
      valueGrid.updateTable(docParser.getEditorValueData(valueNames.length,0,false));
  }

  private void removeCodeValue() {
    // With no element code selected (-1) there is nothing to remove the values from.
    if (typeGrid.getSelectedRow() < 0) return;
    // Row indexes of the right grid are indexes into the selected element code's value list,
    // because that grid is built from the list in order.
    docParser.removeCodes(typeGrid.getSelectedRow(),valueGrid.getTable().getSelectedRows());
    valueGrid.clear();
    valueGrid.updateTable(docParser.getEditorValueData(valueNames.length,typeGrid.getSelectedRow(),false));
  }

  private void addEleCode() {
    // The new element code has no ID and no values. The right grid is not refreshed here, so it
    // keeps the rows it showed before.
    docParser.addEleCode();
    typeGrid.clear();
    typeGrid.updateTable(docParser.getCodeData(codeNames.length));
  }

  private void addCodeValue() {
    // Values need an element code to belong to, so nothing happens while no left row is selected.
    if (typeGrid.getSelectedRow() < 0) return;
    docParser.addCodeValue(typeGrid.getSelectedRow());
    valueGrid.clear();
    valueGrid.updateTable(docParser.getEditorValueData(valueNames.length,typeGrid.getSelectedRow(),false));
    // Selects the last row of the refreshed grid; the row count has to be read after updateTable
    // for this to be the new size.
    valueGrid.getTable().getSelectionModel().setSelectionInterval(valueGrid.getRowCount()-1,valueGrid.getRowCount()-1);
  }

  private void closeWindow() {
    // Only hides the dialog; unsaved edits stay in docParser and are not offered for saving.
    this.setVisible(false);
  }

}
