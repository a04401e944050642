/*
 * Modal dialog that lets the user pick one field from a parsed field library. The left grid lists
 * every field from the FieldParser, and selecting a row refills the right grid with that field's
 * components and subcomponents. OK or Cancel hides the dialog and records the choice in the static
 * isOK flag; getField then returns a copy of the selected field.
 */
package hl7;

import common.DJGrid;
import common.Tools;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

public class FldLibDlg extends JDialog
{

  private DJGrid fieldGrid;

  private DJGrid fldDetlGrid;

  private FieldParser fldlibparser;

  /**
   * Static, so it is shared by every dialog; the constructor resets it to false so a dialog closed
   * without pressing a button reads as cancelled.
   */
  public static boolean isOK = false;

  /**
   * Column headings; the array lengths set the column counts passed to getLibFldData and
   * getLibFldDetlData.
   */
  static final String[] fldNames =
  {Tools.getResString("col.title.line"),
      Tools.getResString("col.title.id"),
      Tools.getResString("col.title.name")};

  static final String[] eleNames =
  {Tools.getResString("col.title.id"),
      Tools.getResString("col.title.name"),
      Tools.getResString("col.title.datatype"),
      Tools.getResString("col.title.maxlen")};

  public FldLibDlg(Frame frame, String title, FieldParser parser)
  {
    // true makes the dialog modal, so showing it blocks the caller until OK or Cancel hides it.
    super(frame, title, true);
    isOK = false;
    fldlibparser = parser;
    // fieldGrid is built first, but its selection listener only runs once the user selects a row,
    // after fldDetlGrid has been assigned on the next line.
    fieldGrid = createfieldGrid();
    fldDetlGrid = createfldDetlGrid();

    JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, fieldGrid,
        fldDetlGrid);
    splitPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    splitPane.setOneTouchExpandable(true);
    splitPane.setDividerLocation(230);

    JPanel okPane = createOKPanel();

    JPanel mainPane = new JPanel();
    mainPane.setLayout(new BorderLayout());
    mainPane.add(splitPane, BorderLayout.CENTER);
    mainPane.add(okPane, BorderLayout.SOUTH);

    setContentPane(mainPane);
    setSize(600, 500);
  }

  private JPanel createOKPanel()
  {
    JButton okButton = new JButton();

    okButton.setText(Tools.getResString("button.ok"));
    okButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        FldLibDlg.this.setVisible(false);
        isOK = true;
      }
    });

    JButton cancelButton = new JButton();
    cancelButton.setText(Tools.getResString("button.cancel"));
    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        FldLibDlg.this.setVisible(false);
        isOK = false;
      }
    });
    JPanel contentPane = new JPanel();
    contentPane.setLayout(new FlowLayout(FlowLayout.CENTER));
    contentPane.add(okButton);
    contentPane.add(cancelButton);
    Tools.equalizeButtonWidths(new JButton[]
    {okButton, cancelButton});
    return contentPane;
  }

  private DJGrid createfieldGrid()
  {
    DJGrid table = new DJGrid(fldNames, fldlibparser.getLibFldData(fldNames.length));
    ListSelectionModel rowSM = table.getTable().getSelectionModel();
    rowSM.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        ListSelectionModel lsm = (ListSelectionModel) e.getSource();
        // The detail grid is cleared and refilled for the first selected row; getMinSelectionIndex
        // returns -1 when the selection is empty.
        fldDetlGrid.clear();
        fldDetlGrid.updateTable(fldlibparser.getLibFldDetlData(eleNames.length,
            lsm.getMinSelectionIndex()));
      }
    });

    // then set column width
    TableColumn column = table.getTable().getColumnModel().getColumn(0);
    column.setPreferredWidth(30);
    column = table.getTable().getColumnModel().getColumn(1);
    column.setPreferredWidth(70);
    column = table.getTable().getColumnModel().getColumn(2);
    column.setPreferredWidth(130);
    return table;
  }

  private DJGrid createfldDetlGrid()
  {
    // Shows the first field's details at start, so the library must contain at least one field.
    DJGrid table = new DJGrid(eleNames, fldlibparser.getLibFldDetlData(eleNames.length, 0));
    return table;
  }
  
  public Field getField()
  {
    // The selected row number is used directly as the index into the parser's list, because the
    // grid rows were built in list order.
    return fldlibparser.getCopyField(fieldGrid.getSelectedRow());
  }
}
