/*
 * Shows a modal dialog for editing a code library XML file. The left grid lists the element codes
 * held by a CodeParser (row number, type, table, name), and the right grid lists the value/name
 * codes of the element selected on the left. Selecting a left row stores its index in shownEle and
 * refills the right grid. Cell edits in either grid are written straight back to the parser
 * through table-model listeners, and the add/remove buttons change the parser and then refill the
 * grids from it. The File menu opens another library after offering to save, saves to the current
 * path, or saves under a new name; generateLib writes the parser's lists back using the same
 * element and attribute names the parser reads.
 */
package hl7;

import common.DJGrid;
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
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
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

public class CodeLibEditor extends JDialog {

  /**
   * Left grid: one row per ElementCode, in the parser's list order.
   */
  private DJGrid typeGrid;
  /**
   * Right grid: the codes of the ElementCode at position shownEle.
   */
  private DJGrid valueGrid;
  /**
   * Holds the library being edited and is replaced when another file is opened; the listeners read
   * this field on each event, so they follow the new parser.
   */
  private CodeParser docParser;
  private JMenuBar menuBar;
  /**
   * Target of a plain save; set by the constructor, by opening a file and by save-as.
   */
  private String docPath;
  private boolean ischanged = false;
  // Index of the ElementCode whose codes the value grid currently shows.
  private int shownEle = 0;
  
  /**
   * Four titles, so getCodeData is asked for four columns, which it fills completely.
   */
  final static String[] codeNames = {
      Tools.getResString("col.title.line"),
      Tools.getResString("col.title.type"),
      Tools.getResString("col.title.table"),
      Tools.getResString("col.title.name")};

  /**
   * Two titles, so getEditorValueData is called with addmap false and no third column is needed.
   */
  final static String[] valueNames = {
      Tools.getResString("col.title.value"),
      Tools.getResString("col.title.name")};

  /**
   * Choices offered by the type column's combo box; they are the same strings getCodeData filters
   * on for opt 1 and 2.
   */
  static final String[] optType = {"User", "HL7"};
  
  public CodeLibEditor(Frame frame, String title, String filename) {
    super(frame, title, true);
    
    docPath = filename;
    // The file is parsed before the grids are built, since both grids take their first rows from
    // the parser.
    docParser = new CodeParser(filename);

    JSplitPane splitPane = null;

    // lbuttonPane adds and removes codes and goes under the value grid on the right; rbuttonPane
    // adds and removes element codes and goes under the type grid on the left.
    JPanel lbuttonPane = createLButtonPanel();
    JPanel rbuttonPane = createRButtonPanel();
    
    // Order matters: getCodeData, called while building the type grid, fills the display list that
    // getEditorValueData reads when the value grid is built.
    typeGrid = createTypeGrid();
    valueGrid = createValueGrid();

    JPanel valuePane = new JPanel();
    valuePane.setLayout(new BorderLayout());
    valuePane.add(valueGrid, BorderLayout.CENTER);
    valuePane.add(lbuttonPane, BorderLayout.SOUTH);

    JPanel codePane = new JPanel();
    codePane.setLayout(new BorderLayout());
    codePane.add(typeGrid, BorderLayout.CENTER);
    codePane.add(rbuttonPane, BorderLayout.SOUTH);

    splitPane =
        new JSplitPane(
            JSplitPane.HORIZONTAL_SPLIT, true, codePane, valuePane);
    splitPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    splitPane.setBorder(new EtchedBorder());
    splitPane.setOneTouchExpandable(true);
    // Starts the divider 270 pixels from the left, roughly half of the 600-pixel-wide dialog.
    splitPane.setDividerLocation(270);

    JPanel centerPane = new JPanel();
    // One column and any number of rows, so the single split pane fills the whole center.
    centerPane.setLayout(new GridLayout(0,1));
    centerPane.add(splitPane);

    buildMenus();

    JPanel mainPane = new JPanel();
    mainPane.setLayout(new BorderLayout());
    mainPane.add(centerPane, BorderLayout.CENTER);
    
    setContentPane(mainPane);
    setSize(600, 500);
  }

  protected void buildMenus() {
      //Create the menu bar.
      menuBar = new JMenuBar();
      menuBar.setOpaque(true);
      //Build the file menu.
      buildFileMenu();
      setJMenuBar(menuBar);
  }
  
  /**
   * Save and Save As both go through saveLib and differ only in whether a file is chosen first;
   * Exit only hides the dialog.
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

     newlib.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {newLib();}
     });
     
     save.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {saveLib(false);}
      });
      
      saveas.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {saveLib(true);}
      });
      
     exit.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {closeWindow();}
     });
    
     file.add(newlib);
     file.add(save);
     file.add(saveas);
     file.addSeparator();
     file.add(exit);
     
     menuBar.add(file);
  }
  
  /**
   * Both buttons only hide the dialog; neither saves nor restores the library.
   */
  private JPanel createOKPanel() {
    JButton okButton = new JButton(Tools.getResString("button.ok"));
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
      }
    });

    JButton cancelButton = new JButton(Tools.getResString("button.cancel"));
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
      }
    });

    JPanel contentPane = new JPanel();
    contentPane.setLayout(new FlowLayout(FlowLayout.CENTER));
    contentPane.add(okButton);
    contentPane.add(cancelButton);

    Tools.equalizeButtonWidths(new JButton[] { okButton, cancelButton });

    return contentPane;
  }

  private JPanel createLButtonPanel() {
    JButton add = new JButton(Tools.getResString("button.add"));
    add.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        addCodeValue();
      }
    });

    JButton remove = new JButton(Tools.getResString("button.remove"));
    remove.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        removeCodeValue();
      }
    });

    JPanel contentPane = new JPanel();
    contentPane.setLayout(new FlowLayout(FlowLayout.CENTER));
    contentPane.add(add);
    contentPane.add(remove);

    Tools.equalizeButtonWidths(new JButton[] { add, remove });

    return contentPane;
  }

  private JPanel createRButtonPanel() {
    JButton add = new JButton(Tools.getResString("button.add"));
    add.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        addEleCode();
      }
    });

    JButton remove = new JButton(Tools.getResString("button.remove"));
    remove.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        removeEleCode();
      }
    });

    JPanel contentPane = new JPanel();
    contentPane.setLayout(new FlowLayout(FlowLayout.CENTER));
    contentPane.add(add);
    contentPane.add(remove);

    Tools.equalizeButtonWidths(new JButton[] { add, remove });

    return contentPane;
  }

  /**
   * Built from the full element list (opt 0), so grid row r is element r of the parser's master
   * list, which both listeners below rely on.
   */
  private DJGrid createTypeGrid() {
    final DJGrid table =
        new DJGrid(codeNames, docParser.getCodeData(codeNames.length, 0));
    table.setEditColFrom(1, true);
    table.getTable().setSelectionBackground(Color.green);
    table.getTable().setSelectionForeground(Color.red);
    table.getTable().setSelectionMode(
        ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

    ListSelectionModel rowSM = table.getTable().getSelectionModel();
    rowSM.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        ListSelectionModel lsm = (ListSelectionModel) e.getSource();
        // An empty selection, as after the grid is cleared, reports -1; the value grid is then
        // left as it is.
        if (lsm.getMinSelectionIndex() < 0) return;
        // With several rows selected the lowest is shown; for example, selecting rows 2 and 5
        // shows element 2.
        shownEle = lsm.getMinSelectionIndex();
        valueGrid.clear();
        valueGrid.updateTable(
            docParser.getEditorValueData(valueNames.length,
                shownEle, false));
      }
    });

    TableModel model = table.getTable().getModel();
    model.addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        // Inserts and deletes caused by refilling the grid are ignored; only cell edits are copied
        // back.
        if (e.getType() != TableModelEvent.UPDATE) return;

        // The edited cell is located from the event, not from the current selection. The row is
        // used as an index into the parser's full list, which matches the grid rows because
        // getCodeData is called with opt 0 and copies every entry in order.
        int row = e.getFirstRow();
        int col = e.getColumn();
        // Column 0 holds the 1-based row number, which setCodeData ignores; columns 1 to 3 set
        // type, table and name.
        docParser.setCodeData(row, col, table.getCellValueAt(row, col).toString());
      }
    });
    // Column widths; the type column is edited with a combo box.
    TableColumn column = table.getTable().getColumnModel().getColumn(0);
    column.setPreferredWidth(5);
    column = table.getTable().getColumnModel().getColumn(1);
    column.setPreferredWidth(10);
    // Through this editor the type can only be set to User or HL7.
    JComboBox cb = new JComboBox(optType);
    column.setCellEditor(new DefaultCellEditor(cb));

    column = table.getTable().getColumnModel().getColumn(2);
    column.setPreferredWidth(10);

    column = table.getTable().getColumnModel().getColumn(3);
    column.setPreferredWidth(60);

    return table;
  }

  /**
   * Starts with the codes of element 0, matching shownEle's initial value.
   */
  private DJGrid createValueGrid() {
    final DJGrid table =
        new DJGrid(valueNames, docParser.getEditorValueData(valueNames.length,
            0, false));
    table.getTable().setSelectionBackground(Color.green);
    table.getTable().setSelectionForeground(Color.red);
    table.getTable().setSelectionMode(
        ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

    table.setEditColFrom(0, true);
    TableModel model = table.getTable().getModel();
    model.addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        // Only cell edits are copied back; refilling the grid after a selection change is ignored
        // here.
        if (e.getType() != TableModelEvent.UPDATE) return;
        int row = e.getFirstRow();
        int col = e.getColumn();
        // The edit goes to the code at this row of the ElementCode shown in the value grid. Grid
        // rows follow the element's code list order.
        docParser.setCodeValue(shownEle, row, col, table
            .getCellValueAt(row, col).toString());
      }
    });

    return table;
  }

  /**
   * Offers to save the current library, lets the user pick a .dcl.xml file, then replaces the
   * parser and refills both grids from it.
   */
  private void newLib()
  {
     //Save the old lib
      if (JOptionPane.YES_OPTION ==
          JOptionPane.showConfirmDialog(
              null,
              Tools.getResString("msg.ask.save.lib"),
              Tools.getResString("msg.save.lib"),
              JOptionPane.YES_NO_OPTION))
      {
        // Yes writes to the current docPath without asking for a name.
        saveLib(false);
      }      
      this.ischanged = false;
      //Read a new lib
      JFileChooser fc = new JFileChooser();
      
      fc.setDialogTitle(Tools.getResString("dlg.title.open.new.codevalue.lib"));
      
      fc.setCurrentDirectory(new File(common.DesignerSettings.getCurrentDir()));

      // Show code library files and directories.
      fc.setFileFilter(new FileFilter() {
        public boolean accept(File f) {
          return f.getName().toLowerCase().endsWith(".dcl.xml") || f.isDirectory();
        }

        public String getDescription() {
          return Tools.getResString("file.ext.libfile.dcl");
        }
      });

      int returnVal = fc.showOpenDialog(this);
      // On cancel the current library stays loaded, already saved if the user chose Yes above.
      if (returnVal != JFileChooser.APPROVE_OPTION) return;

      docPath = fc.getSelectedFile().toString();
      
      // The old parser is dropped and a collection is requested before the new file is parsed.
      docParser = null;
      Runtime.getRuntime().gc();
      docParser = new CodeParser(docPath);
      //update the grids
      typeGrid.clear();
      // The type grid is refilled first, so the display list is rebuilt before the value grid
      // reads it.
      typeGrid.updateTable(
              docParser.getCodeData(codeNames.length, 0));
      // Reset because the value grid now shows element 0 of the new file.
      shownEle = 0;
      valueGrid.clear();
      valueGrid.updateTable(
              docParser.getEditorValueData(valueNames.length, 0, false));
      
      Object [] arguments = new Object[] {docPath};
      // The resource pattern receives the path as its only argument.
      String result = MessageFormat.format(Tools.getResString("dlg.title.edit.codelib"), arguments);
      setTitle(result);
  }
  
  /**
   * With as true the user picks a file first and cancelling returns before anything is written;
   * with as false the library is written to docPath.
   */
  private void saveLib(boolean as)
  {
    if (as)
    {
      JFileChooser fc = new JFileChooser();
      
      fc.setDialogTitle(Tools.getResString("dlg.title.save.codevalue.lib"));
   
      fc.setCurrentDirectory(new File(common.DesignerSettings.getCurrentDir()));
     
      // Show code library files and directories.
      fc.setFileFilter(new FileFilter() {
        public boolean accept(File f) {
          return f.getName().toLowerCase().endsWith(".dcl.xml") || f.isDirectory();
        }

        public String getDescription() {
          return Tools.getResString("file.ext.libfile.dcl");
        }
      });
      
      int returnVal = fc.showOpenDialog(this);
      if (returnVal != JFileChooser.APPROVE_OPTION) return;
      
      docPath = fc.getSelectedFile().toString();
    }
    
    // Only save-as adds the extension: choosing "codes" writes "codes.dcl.xml", while a name
    // already ending in ".dcl.xml" is kept as is.
    if(!docPath.endsWith(".dcl.xml") && as)
      docPath += ".dcl.xml";
      
    generateLib(docPath);
    
    Object [] arguments = new Object[] {docPath};
    String result = MessageFormat.format(Tools.getResString("dlg.title.edit.codelib"), arguments);
    setTitle(result);
    this.ischanged = false;
  }

  /**
   * Builds the whole document in memory: one StandardCodes root, one ElementCode per element with
   * Type, Table and Name attributes, and one Code with CodeValue and CodeName per code. The result
   * is then passed to Tools.writeUTF_8File.
   */
  private void generateLib(String filename)
  {
      StringBuffer xmlbuf = new StringBuffer ();
      xmlbuf.append ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      xmlbuf.append ("<StandardCodes Standard=\"HL7\">");
      
      //get the elementCodes;
      Vector eclist = docParser.getEleCodeList();
      for (int i = 0;i < eclist.size(); i++)
      {
        ElementCode ec = (ElementCode) eclist.get(i);
        // Values are escaped so that a quote or ampersand in them cannot end the attribute early
        // or break the document.
        xmlbuf.append ("<ElementCode Type=\"" + escapeXml(ec.getType()));
        xmlbuf.append ("\" Table=\"" + escapeXml(ec.getTable()));
        xmlbuf.append ("\" Name=\"" + escapeXml(ec.getName()) + "\">");
        
        this.populateEleCode(ec, xmlbuf);
        xmlbuf.append ("</ElementCode>");
      }
      
      xmlbuf.append ("</StandardCodes>");
      
      Tools.writeUTF_8File (filename, xmlbuf, true);
  }
  
  private void populateEleCode(ElementCode ec, StringBuffer xmlbuf)
  {
    // Codes are written in list order, the same order the value grid rows use.
    Vector clist = ec.getElementCodeList ();
    for (int i = 0; i < clist.size(); i++) {
      Code code = (Code) clist.get (i);
      xmlbuf.append ("<Code>");
      xmlbuf.append ("<CodeValue>" + escapeXml(code.getValue()) + "</CodeValue>");
      xmlbuf.append ("<CodeName>" + escapeXml(code.getName()) + "</CodeName>");
      xmlbuf.append ("</Code>");
    }
  }

  // Escapes markup characters for use in XML text and attribute values.
  private static String escapeXml(Object value)
  {
    // String.valueOf turns a null value into the text "null", so an unset field is written as that
    // text rather than throwing.
    String text = String.valueOf(value);
    StringBuffer escaped = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // For example, Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;; all other characters are
      // copied unchanged.
      switch (c) {
      case '&':
        escaped.append("&amp;");
        break;
      case '<':
        escaped.append("&lt;");
        break;
      case '>':
        escaped.append("&gt;");
        break;
      case '"':
        escaped.append("&quot;");
        break;
      case '\'':
        escaped.append("&apos;");
        break;
      default:
        escaped.append(c);
      }
    }
    return escaped.toString();
  }
  
  /**
   * The selected value-grid rows are used as positions in the code list of the ElementCode
   * shown in the value grid.
   */
  private void removeCodeValue() {
    // With no row selected the array is empty and nothing is removed; the grid is then refilled
    // from the parser's updated list.
    docParser.removeCodes(shownEle, valueGrid.getTable()
        .getSelectedRows());
    valueGrid.clear();
    valueGrid.updateTable(
            docParser.getEditorValueData(valueNames.length, shownEle, false));
  }

  /**
   * The selected type-grid rows are removed and the type grid is refilled from the parser.
   */
  private void removeEleCode() {
    // With no row selected nothing is removed, but both grids are still refreshed.
    docParser.removeEles(typeGrid.getTable().getSelectedRows());
    typeGrid.clear();
    typeGrid.updateTable(docParser.getCodeData(codeNames.length, 0));
    // Reset to element 0 because the element that was shown may have been removed.
    shownEle = 0;
    valueGrid.clear();
    // getEditorValueData reads index 0 of the display list, so it is called only when an element
    // remains; otherwise the value grid stays empty.
    if (docParser.getEleCodeList().size() > 0)
      valueGrid.updateTable(
              docParser.getEditorValueData(valueNames.length, 0, false));
  }

  /**
   * The new element code goes at the end of the list; the type grid is refilled from the parser.
   */
  private void addEleCode() {
    // Only the type grid is refilled; the value grid keeps showing the element at shownEle.
    docParser.addEleCode();
    typeGrid.clear();
    typeGrid.updateTable(docParser.getCodeData(codeNames.length, 0));
  }

  /**
   * Codes are added to the element selected in the type grid; with no selection nothing happens.
   */
  private void addCodeValue() {
    if(typeGrid.getSelectedRow() < 0)
     return;
    
    docParser.addCodeValue(typeGrid.getSelectedRow());

    valueGrid.clear();
    valueGrid.updateTable(
            docParser.getEditorValueData(valueNames.length, typeGrid.getSelectedRow(), false));
    // Selects the last row, which holds the blank code just appended; for example, with 3 codes
    // before the add, row 3 is selected.
    valueGrid.getTable().getSelectionModel().setSelectionInterval(valueGrid.getRowCount()-1, valueGrid.getRowCount()-1);
  }

  /**
   * Hides the dialog without saving or asking.
   */
  private void closeWindow() {
    this.setVisible(false);
  }
}
