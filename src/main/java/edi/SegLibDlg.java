/*
 * Shows a modal dialog with two grids side by side, both filled from the SegLibParser passed in.
 * The left grid lists library segments, and the right one lists the elements of whichever segment
 * row is selected. Selecting a segment row clears the element grid and reloads it for that row. OK
 * and Cancel both hide the dialog and record the outcome in the static isOK flag, after which
 * getSegment asks the parser for the segment at the selected row.
 */
package edi;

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

//SegLibDlg.java - modal dlg to show a custom segment library file
public class SegLibDlg extends JDialog 
{
  private DJGrid segGrid;
  private DJGrid eleGrid;
  private SegLibParser seglibparser;

  /**
   * Static, so all instances share it; each constructor resets it to false, and a caller reads it
   * after the modal dialog is hidden to tell OK from Cancel.
   */
  public static boolean isOK = false;

  static final String[] segNames = {Tools.getResString("col.title.line"), 
	  									Tools.getResString("col.title.id"), 
	  									Tools.getResString("col.title.name")};

  static final String[] eleNames = {Tools.getResString("col.title.id"),
  										Tools.getResString("col.title.name"),
	  									Tools.getResString("col.title.sequence"),
	  									Tools.getResString("col.title.datatype"),
	  									Tools.getResString("col.title.minsize"),
	  									Tools.getResString("col.title.maxsize")};

  public SegLibDlg(Frame frame, String title, SegLibParser parser)
  {
    super(frame, title, true);
    // Clears any result left by an earlier dialog before this one is shown.
    isOK = false;
    seglibparser = parser;

    // segGrid is built first; its selection listener reads the eleGrid field only when it fires,
    // so eleGrid must be assigned before any segment row is selected.
    segGrid = createsegGrid();
    eleGrid = createeleGrid();

    JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, segGrid, eleGrid);
    splitPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    splitPane.setOneTouchExpandable(true);
    splitPane.setDividerLocation(230);

    JPanel okPane = createOKPanel();

    JPanel mainPane = new JPanel();
    mainPane.setLayout(new BorderLayout());
    mainPane.add(splitPane, BorderLayout.CENTER);
    mainPane.add(okPane, BorderLayout.SOUTH);

    this.setContentPane(mainPane);

    setSize(600, 500);
  }

//  create buttons along bottom of the dialog
  private JPanel createOKPanel()
  {
    JButton okButton = new JButton(Tools.getResString("button.ok"));
    okButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Hiding a modal dialog ends the wait in the caller's setVisible(true), so the caller then
        // reads isOK.
        setVisible(false);
        isOK = true;
      }
    });

    JButton cancelButton = new JButton(Tools.getResString("button.cancel"));
    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        setVisible(false);
        isOK = false;
      }
    });

    JPanel contentPane = new JPanel();
    contentPane.setLayout(new FlowLayout(FlowLayout.CENTER));
    contentPane.add(okButton);
    contentPane.add(cancelButton);

    Tools.equalizeButtonWidths( new JButton[] { okButton, cancelButton } );

    return contentPane;
  }

  private DJGrid createsegGrid()
  {
      DJGrid table = new DJGrid(segNames, 
          seglibparser.getLibSegData(segNames.length));
      
      ListSelectionModel rowSM = table.getTable().getSelectionModel();
      rowSM.addListSelectionListener(new ListSelectionListener()
      {
          public void valueChanged(ListSelectionEvent e)
          {
              ListSelectionModel lsm = (ListSelectionModel)e.getSource();
              eleGrid.clear();
              // getMinSelectionIndex gives the first selected row, or -1 when the selection is
              // empty, and is passed on unchanged.
              eleGrid.updateTable(seglibparser.getLibEleData(eleNames.length, lsm.getMinSelectionIndex()));
          }
      });

      // Widths of 30, 70 and 130 follow the segNames order: line, id, name.
      TableColumn column = table.getTable().getColumnModel().getColumn(0);
      column.setPreferredWidth(30);

      column = table.getTable().getColumnModel().getColumn(1);
      column.setPreferredWidth(70);

      column = table.getTable().getColumnModel().getColumn(2);
      column.setPreferredWidth(130);

      return table;
  }

  private DJGrid createeleGrid()
  {
      // Before any selection the element grid shows the rows for segment index 0.
      DJGrid table = new DJGrid(eleNames, 
			    				seglibparser.getLibEleData(eleNames.length, 0));

      return table;
  }

  public Segment getSegment()
  {
    // Passes the selected row of the segment grid to the parser's getCopySegment; callers use it
    // once isOK shows the dialog closed with OK.
    return seglibparser.getCopySegment(segGrid.getSelectedRow());
  }
}
