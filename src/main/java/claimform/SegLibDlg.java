/*
 * Shows a modal dialog for picking a record from a library read through ClaimLibParser. The left
 * grid lists library segments, and selecting a row refills the right grid with that segment's
 * elements. OK or Cancel hides the dialog and stores the choice in the static isOK flag, after
 * which getRecord asks the parser for the record at the selected left row.
 */
package claimform;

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

public class SegLibDlg extends JDialog {
    private DJGrid segGrid;
    private DJGrid eleGrid;

    private ClaimLibParser libparser;
    /**
     * Static, so it holds the outcome of the most recent OK or Cancel across every instance of the
     * dialog. Each new dialog starts it at false.
     */
    public static boolean isOK = false;
    /**
     * Column titles for the segment grid; its length, 3, is also the column count requested from
     * the parser.
     */
    final static String[] segNames = {Tools.getResString("col.title.line"), 
				      Tools.getResString("col.title.id"), 
				      Tools.getResString("col.title.name")};
    /**
     * Column titles for the element grid; its length, 5, is passed to the parser as the column
     * count for element rows.
     */
    final static String[] eleNames = 
	{Tools.getResString("col.title.id"), 
	 Tools.getResString("col.title.name"),
	 Tools.getResString("col.title.req"), 
	 Tools.getResString("col.title.pic"), 
	 Tools.getResString("col.title.len")};

    public SegLibDlg(Frame frame, String title, ClaimLibParser parser) {
	// The true argument makes the dialog modal.
	super(frame, title, true);	
	libparser = parser;
	isOK = false;
	// segGrid is built first; its selection listener reads the eleGrid field only when a selection
	// event arrives, which works because eleGrid is assigned on the next line.
	segGrid = createsegGrid();
	eleGrid = createeleGrid();
	JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, 
			       true, 
			       segGrid, 
			       eleGrid);
        splitPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        splitPane.setOneTouchExpandable(true);
	// 230 pixels matches the sum of the segment grid's preferred column widths, 30 + 70 + 130.
	splitPane.setDividerLocation(230);
	JPanel okPane = createOKPanel();
	JPanel mainPane = new JPanel();
	mainPane.setLayout(new BorderLayout());
	mainPane.add(splitPane, BorderLayout.CENTER);
	mainPane.add(okPane, BorderLayout.SOUTH);
	setContentPane(mainPane);
	setSize(600,500);
    }
    private JPanel createOKPanel() {
	JButton okButton = new JButton(Tools.getResString("button.ok"));
	okButton.addActionListener(new ActionListener () {
		public void actionPerformed(ActionEvent e) {
		    setVisible(false);
		    isOK = true;
		}
	    });
	JButton cancelButton = new JButton(Tools.getResString("button.cancel"));
	cancelButton.addActionListener(new ActionListener () {
		public void actionPerformed(ActionEvent e) {
		    setVisible(false);
		    isOK = false;
		}
	    });
	JPanel contentPane = new JPanel();
	contentPane.setLayout(new FlowLayout(FlowLayout.CENTER));
	contentPane.add(okButton);
	contentPane.add(cancelButton);
	Tools.equalizeButtonWidths(new JButton[] {okButton, cancelButton});

	return contentPane;
    }
    private DJGrid createsegGrid() {
	DJGrid table = new DJGrid(segNames, libparser.getLibSegData(segNames.length));
	ListSelectionModel rowSM = table.getTable().getSelectionModel();
	rowSM.addListSelectionListener(new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
		    // On any selection change the element grid is cleared and refilled;
		    // getMinSelectionIndex gives the first selected row, or -1 when nothing is selected,
		    // and that index goes to the parser as is.
		    ListSelectionModel lsm = (ListSelectionModel)e.getSource();
		    eleGrid.clear();
		    eleGrid.updateTable(libparser.getLibEleData(eleNames.length, lsm.getMinSelectionIndex()));
		}
	    });

	//Set column width in segGrid
	TableColumn column = null;
	column = table.getTable().getColumnModel().getColumn(0);
	column.setPreferredWidth(30);

	column = table.getTable().getColumnModel().getColumn(1);
	column.setPreferredWidth(70);

	column = table.getTable().getColumnModel().getColumn(2);
	column.setPreferredWidth(130);

	return table;
    }
    private DJGrid createeleGrid() {
	// Starts with the elements of segment row 0 before any row is selected.
	DJGrid table = new DJGrid(eleNames, libparser.getLibEleData(eleNames.length, 0));
	return table;
    }

    /**
     * The grid's selected row index is passed straight to the parser as the library position.
     */
    public Record getRecord() {
	return libparser.getCopyRecord(segGrid.getSelectedRow());
    }
}
