/*
 * A modal dialog for editing one text value, with optional help from a CodeParser. With a parser,
 * a left grid lists code ids and a right grid lists the values for the selected id. Picking an id
 * reloads the value grid, and double-clicking a value copies it into the text area. In append
 * mode, checked values can be added to the text, joined with "|". A File menu loads a .txt file
 * into the text area or saves the text as UTF-8. OK and Cancel hide the dialog and set the shared
 * static isOK flag, which callers read together with getValue once the modal dialog returns.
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
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;

/**
 * Dialog for editing a code value
 */
public class CodeEditorDlg extends JDialog {

  /**
   * Holds the value being edited; getValue returns its text, and file open/save and the grid
   * actions all read or change it.
   */
  private JTextArea valueField;
  private DJGrid idGrid;
  private DJGrid valueGrid;
  /**
   * May be null; then neither grid is built, idGrid and valueGrid stay null, and only the text
   * area, menu and OK/Cancel panel are shown.
   */
  private CodeParser codeParser;
  private String codeid;
  /**
   * In append mode, picked values are joined to existing text with "|", the value grid gets a
   * third checkbox column, and the select/unselect/add button panel is shown.
   */
  private boolean isappend;
  private JMenuBar menuBar;

  /**
   * Static, so every dialog shares this flag. Each dialog starts it at false, and only OK sets it
   * to true.
   */
  public static boolean isOK = false;

  /**
   * Its length, 2, is passed to getCodeIdData as the column count for the id grid rows.
   */
  static final String[] codeNames = { Tools.getResString("col.title.line"), Tools.getResString("col.title.id") };

  static final String[] valueNames = { Tools.getResString("col.title.value"), Tools.getResString("col.title.name") };
  /**
   * The third column is the boolean column at index 2 that the select/unselect buttons set and
   * addToMap reads.
   */
  static final String[] valueAppendNames = { Tools.getResString("col.title.value"), Tools.getResString("col.title.name"),
    Tools.getResString("col.title.add2map") };

  /**
   * Creates the dialog
   */
  public CodeEditorDlg(Frame frame, String title, String value, boolean isappend, String codeid, CodeParser codeParser) {
    super(frame, title, true);
    isOK = false;

    this.codeid = codeid;
    this.codeParser = codeParser;
    this.isappend = isappend;

    JSplitPane splitPane = null;
    // idGrid is built before valueGrid, but its selection listener is added only after the initial
    // row is selected, so it never touches valueGrid before valueGrid exists.
    if (codeParser != null) {
      JPanel buttonPane = createButtonPanel();
      idGrid = createidGrid();
      valueGrid = createvalueGrid();

      JPanel valuePane = new JPanel();
      valuePane.setLayout(new BorderLayout());
      valuePane.add(valueGrid, "Center");
      // The select/unselect/add buttons work on column 2, which only the append-mode grid has, so
      // they are added only then.
      if (isappend) {
        valuePane.add(buttonPane, "South");
      }
      splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, idGrid, valuePane);
      splitPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      splitPane.setBorder(new EtchedBorder());
      splitPane.setOneTouchExpandable(true);
      splitPane.setDividerLocation(230);
    }

    JPanel okPane = createOKPanel();
    valueField = new JTextArea(value);
    valueField.setBackground(Color.white);
    valueField.setLineWrap(true);
    valueField.setBorder(BorderFactory.createEmptyBorder(20, 5, 20, 5));
    valueField.setBorder(new EtchedBorder());
    JScrollPane scpEnteringData = new JScrollPane(valueField);

    JPanel centerPane = new JPanel();
    // GridLayout(0, 1) stacks the text area above the split pane in one column of equal-height
    // cells; without a parser the text area fills the whole centre.
    centerPane.setLayout(new GridLayout(0, 1));

    centerPane.add(scpEnteringData);
    if (codeParser != null) {
      centerPane.add(splitPane);
    }

    buildMenus();
    JPanel mainPane = new JPanel();
    mainPane.setLayout(new BorderLayout());
    mainPane.add(centerPane, "Center");
    mainPane.add(okPane, "South");

    setContentPane(mainPane);
    setSize(600, 500);
  }

  /**
   * Build the menus the editor will use.
   */
  protected void buildMenus() {
    menuBar = new JMenuBar();
    menuBar.setOpaque(true);
    
    buildFileMenu();
    
    setJMenuBar(menuBar);
  }

  /**
   * Build file menu
   */
  protected void buildFileMenu() {
    JMenu file = new JMenu(Tools.getResString("menu.file"));
    file.setMnemonic(KeyEvent.VK_F);
    JMenuItem newlib = new JMenuItem(Tools.getResString("menu.file.open.codefile"));
    newlib.setMnemonic(KeyEvent.VK_O);
    JMenuItem save = new JMenuItem(Tools.getResString("menu.file.save.codefile"));
    save.setMnemonic(KeyEvent.VK_S);

    newlib.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        openCodeFile();
      }
    });

    save.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        saveCodeFile();
      }
    });

    file.add(newlib);
    file.add(save);
    menuBar.add(file);
  }


  /**
   * Open code file
   */
  private void openCodeFile() {
    //Show the dialog; wait for the user's response.
    JFileChooser fc = new JFileChooser();
    fc.setDialogTitle(Tools.getResString("menu.file.open.codefile"));
    fc.setCurrentDirectory(new File(DesignerSettings.getCurrentDir()));
    fc.setFileFilter(new FileFilter() {
      public boolean accept(File f) {
        return f.getName().toLowerCase().endsWith(".txt") || f.isDirectory();
      }

      public String getDescription() {
        return Tools.getResString("file.ext.text");
      }
    });

    if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
      return;
    }

    try {
      BufferedReader in = new BufferedReader(new FileReader(fc.getSelectedFile()));

      char[] buf = new char[1024];
      // The buffer is sized from the file length, and cnt counts the chars actually read, so only
      // the filled part reaches the text area.
      char[] filebuf = new char[(int) fc.getSelectedFile().length()];
      int cnt = 0;
      int n;
      // read returns -1 at end of file, which ends the loop; each chunk is copied in at offset
      // cnt.
      while ((n = in.read(buf)) > 0) {
        System.arraycopy(buf, 0, filebuf, cnt, n);
        cnt += n;
      }

      in.close();
      // Clearing first makes the append replace the old text rather than add to it; on a read
      // failure this line is never reached and the text stays unchanged.
      valueField.setText("");
      valueField.append(String.valueOf(filebuf, 0, cnt));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * save code file
   */
  private void saveCodeFile() {
    //Show the dialog; wait for the user's response.
    JFileChooser fc = new JFileChooser();
    fc.setApproveButtonText("Save");
    fc.setDialogTitle(Tools.getResString("menu.file.save.codefile"));
    fc.setCurrentDirectory(new File(DesignerSettings.getCurrentDir()));
    fc.setFileFilter(new FileFilter() {
      public boolean accept(File f) {
        return f.getName().toLowerCase().endsWith(".txt") || f.isDirectory();
      }

      public String getDescription() {
        return Tools.getResString("file.ext.text");
      }
    });

    // The open dialog is reused for saving; only its approve button text says Save.
    if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
      return;
    }

    try {
      // The text is always encoded as UTF-8, not in the platform default charset.
      BufferedWriter writer = new BufferedWriter(
              new OutputStreamWriter(
              new FileOutputStream(fc.getSelectedFile()), "UTF8"));
      writer.write(valueField.getText(), 0, valueField.getText().length());
      writer.close();
    } catch (IOException e) {
      // The chosen path is passed as argument {0} of the localized error message.
      Object[] arguments = { fc.getSelectedFile().getPath() };
      String result = MessageFormat.format(Tools.getResString("msg.fail.write.file"), arguments);
      JOptionPane.showMessageDialog(this, result, Tools.getResString("msg.file.error"), JOptionPane.ERROR_MESSAGE);
    }
  }


  /**
   * build ok panel
   */
  private JPanel createOKPanel() {
    final JButton okButton = new JButton(Tools.getResString("button.ok"));
    okButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        // Hiding the modal dialog lets the caller's blocking setVisible(true) return, after which
        // it reads isOK and getValue.
        setVisible(false);
        isOK = true;
      }
    });

    final JButton cancelButton = new JButton(Tools.getResString("button.cancel"));
    cancelButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        setVisible(false);
        isOK = false;
      }
    });

    JPanel contentPane = new JPanel();
    contentPane.setLayout(new FlowLayout(FlowLayout.CENTER));
    contentPane.add(okButton);
    contentPane.add(cancelButton);
    Tools.equalizeButtonWidths(new JButton[]{okButton, cancelButton});

    return contentPane;
  }


  /**
   * build button panel
   */
  private JPanel createButtonPanel() {
    final JButton select = new JButton(Tools.getResString("button.select.all"));
    select.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        // Sets the checkbox in column 2 of each row; addToMap later collects the rows whose
        // checkbox is true.
        for (int i=0;i<valueGrid.getTable().getRowCount();i++) {
          valueGrid.getTable().setValueAt(Boolean.TRUE,i,2);
        }
      }
    });

    final JButton unselect = new JButton(Tools.getResString("button.unselect.all"));
    unselect.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        for (int i=0;i<valueGrid.getTable().getRowCount();i++) {
          valueGrid.getTable().setValueAt(Boolean.FALSE,i,2);
        }
      }
    });


    final JButton add = new JButton(Tools.getResString("button.add"));
    add.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        // Appends every checked value to the text area; see addToMap.
        addToMap();
      }
    });

    JPanel contentPane = new JPanel();
    contentPane.setLayout(new FlowLayout(FlowLayout.CENTER));
    contentPane.add(select);
    contentPane.add(unselect);
    contentPane.add(add);
    Tools.equalizeButtonWidths(new JButton[]{select, unselect, add});

    return contentPane;
  }


  /*
   * create id grid
   */
  private DJGrid createidGrid() {
    // Rows come from the parser for the given codeid, with one cell per column title.
    final DJGrid table = new DJGrid(CodeEditorDlg.codeNames,
            codeParser.getCodeIdData(CodeEditorDlg.codeNames.length, codeid));
    // Preselects the parser's current id row so it matches the values shown first in valueGrid.
    table.getTable().setRowSelectionInterval(codeParser.getCodeIdPos(), codeParser.getCodeIdPos());
    this.setTitle("Edit Value - CodeID(" + codeParser.getCodeId(codeParser.getCodeIdPos()) + ")");
    ListSelectionModel rowSM = table.getTable().getSelectionModel();
    rowSM.addListSelectionListener(new ListSelectionListener() {

      public void valueChanged(ListSelectionEvent e) {
        ListSelectionModel lsm = (ListSelectionModel) e.getSource();

        // On each selection change, the value grid is emptied and refilled for the lowest selected
        // row, with as many columns as the current mode's titles.
        valueGrid.clear();
        if (isappend) {
          valueGrid.updateTable(codeParser.getEditorValueData(CodeEditorDlg.valueAppendNames.length,
                  lsm.getMinSelectionIndex(), isappend));
        } else {
          valueGrid.updateTable(codeParser.getEditorValueData(CodeEditorDlg.valueNames.length,
                  lsm.getMinSelectionIndex(), isappend));
        }
        // The title shows the code id of the now selected row.
        setTitle("Edit Value - CodeID(" + codeParser.getCodeId(table.getSelectedRow()) + ")");
      }
    });
    TableColumn column;
    column = table.getTable().getColumnModel().getColumn(0);
    // Preferred widths of 10 and 70 keep the line column narrow next to the id column.
    column.setPreferredWidth(10);
    column = table.getTable().getColumnModel().getColumn(1);
    column.setPreferredWidth(70);
    return table;
  }


  /*
   * create value grid
   */
  private DJGrid createvalueGrid() {
    String[] colNames = null;
    if (isappend) {
      colNames = CodeEditorDlg.valueAppendNames;
    } else {
      colNames = CodeEditorDlg.valueNames;
    }
    // The first data comes from the parser's current id position, the same row preselected in
    // idGrid.
    final DJGrid table = new DJGrid(colNames, codeParser.getEditorValueData(colNames.length, codeParser.getCodeIdPos(), isappend));
    table.getTable().setSelectionBackground(Color.green);
    table.getTable().setSelectionForeground(Color.red);

    if (isappend) {
      // Only in append mode is column 2 handed to setEditColFrom, so the checkbox column exists
      // only then.
      table.setEditColFrom(2, true);
    }

    table.getTable().addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
         // Only left-button double clicks copy a value; single clicks just select the row.
         if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
             if (e.getClickCount () != 2) { return; }

             int row = table.getSelectedRow();
             // Example: with text "A" in append mode, double-clicking a row whose first cell is
             // "B" gives "A|B"; otherwise the text is replaced by "B".
             if (valueField.getText().length() > 0 && isappend) {
                valueField.append("|");
                valueField.append(table.getCellValueAt(row, 0).toString());
             } else {
                valueField.setText(table.getCellValueAt(row, 0).toString());
             }
         }
      }
    });


    return table;
  }

  /*
   * add the checked values to the value field
   */
  private void addToMap() {
    StringBuffer strbuf = new StringBuffer();
    // j counts checked rows so "|" goes only between collected values; with rows X, Y, Z and only
    // X and Z checked, strbuf becomes "X|Z".
    int j = 0;
    for (int i=0;i<valueGrid.getTable().getRowCount();i++) {
         if((Boolean)valueGrid.getTable().getValueAt(i,2)) { // column 2 selected, then has selected
            if (j>0) {
               strbuf.append("|");
            }
            j ++;
            strbuf.append(valueGrid.getTable().getValueAt(i,0).toString());
         }
     }

     // Existing text gets a "|" before the new values, so text "A" plus "X|Z" becomes "A|X|Z".
     if (valueField.getText().length() > 0) {
        valueField.append("|");
        valueField.append(strbuf.toString());
     } else {
        valueField.setText(strbuf.toString());
     }

  }

  /**
   * @return the edited value
   */
  public String getValue() {
    // Returns the current text whether the dialog ended with OK or Cancel; callers tell the two
    // apart by isOK.
    return valueField.getText();
  }
}
