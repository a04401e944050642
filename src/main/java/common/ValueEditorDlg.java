/*
 * Shows a modal dialog for editing a text value. A text area holds the result. When a value list
 * is given, a grid of those values and an Add button sit beside it, so a row's value can be
 * appended to the text or can replace it. OK and Cancel both hide the dialog and record the choice
 * in the static isOK flag. Once the modal call returns, the caller reads that flag and then reads
 * getValue.
 */
package common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;
import javax.swing.table.TableColumn;

/**
 * Title:        ValueEditorDlg
 * Description:  This is an enumeration data type value editor dialog.
 */
public class ValueEditorDlg extends JDialog {

    /**
     * Holds the result text, which Add can change and the user can edit freely.
     */
    private JTextArea valueField;
    private DJGrid valueGrid;
    private String[][] valuelist;

    // whether the OK button is pressed
    public static boolean isOK = false;

    // whether new value is appended to resulting value
    public boolean isappended = true;

    /**
     * Column titles for the grid: column 0 is the line, and column 1 is the value that addValue
     * copies.
     */
    static final String[] valueNames = {
        Tools.getResString("col.title.line"),
        Tools.getResString("col.title.value")
    };

    /**
     * Constructor of ValueEditorDlg.
     *
     * param frame     Parent frame of this modal dialog
     * param title     Title of this modal dialog
     * param value     Initial value of resulting text field
     * param vlist     The value list to choose from
     */
    public ValueEditorDlg(Frame frame, String title, String value, String[][] vlist) {
        // Being modal, setVisible(true) blocks the caller until OK or Cancel hides the dialog.
        super(frame, title, true);
        // isOK is static and shared by every instance, so it is reset here so that a previous
        // dialog's OK is not carried over.
        isOK = false;

        valuelist = vlist;

        valueField = new JTextArea(value);
        valueField.setBackground(Color.white);
        valueField.setBorder(BorderFactory.createEmptyBorder(20, 5, 20, 5));
        valueField.setBorder(new EtchedBorder());
        JScrollPane scrollPane = new JScrollPane(valueField);

        JPanel centerPane = new JPanel();
        centerPane.setLayout(new GridLayout(0, 1));
        centerPane.add(scrollPane);

        JSplitPane splitPane = null;
        // With a null vlist, neither the grid nor the Add button is built and valueGrid stays
        // null; addValue is only reachable through that button.
        if (valuelist != null) {
            JPanel buttonPane = createAddPanel();
            valueGrid = createvalueGrid();

            JPanel valuePane = new JPanel();
            valuePane.setLayout(new BorderLayout());
            valuePane.add(valueGrid, BorderLayout.CENTER);
            valuePane.add(buttonPane, BorderLayout.SOUTH);

            splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, centerPane, valuePane);
            splitPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            splitPane.setBorder(new EtchedBorder());
            // Puts the divider at 350 pixels of the 600-pixel-wide dialog, so the text side starts
            // wider than the grid.
            splitPane.setDividerLocation(350);
        }
        JPanel okPane = createOKPanel();

        // Create contentPane
        JPanel mainPane = new JPanel();
        mainPane.setLayout(new BorderLayout());
        if (splitPane != null) {
            mainPane.add(splitPane, BorderLayout.CENTER);
        }
        else {
            mainPane.add(centerPane, BorderLayout.CENTER);
        }
        mainPane.add(okPane, BorderLayout.SOUTH);
        this.setContentPane(mainPane);
        this.setSize(600, 500);
    }

    /**
     * Builds the grid from valuelist and weights column widths 10 to 70, so the value column gets
     * most of the room.
     */
    private DJGrid createvalueGrid() {
        DJGrid table = new DJGrid(valueNames, valuelist);
        table.getTable().setSelectionBackground(Color.green);
        table.getTable().setSelectionForeground(Color.red);

        TableColumn column = table.getTable().getColumnModel().getColumn(0);
        column.setPreferredWidth(10);
        column = table.getTable().getColumnModel().getColumn(1);
        column.setPreferredWidth(70);
        return table;
    }

    /**
     * Create add panel of value editor dialog.
     */
    private JPanel createAddPanel() {
        JButton add;
        add = new JButton(Tools.getResString("button.add"));

        add.addActionListener (
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    addValue();
                }
            }
        );

        // Create contentPane
        JPanel contentPane = new JPanel();
        contentPane.setLayout (new FlowLayout(FlowLayout.CENTER));
        contentPane.add(add);

        return contentPane;
     }

    /**
     * Create OK/Cancel panel of value editor dialog.
     */
    private JPanel createOKPanel() {
        JButton okButton;
        okButton = new JButton(Tools.getResString("button.ok"));

        okButton.addActionListener (
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // OK hides the dialog, which releases the blocked caller, and records
                    // acceptance in the shared flag.
                    setVisible (false);
                    isOK = true;
                }
            }
        );

        JButton cancelButton;
        cancelButton = new JButton(Tools.getResString("button.cancel"));

        cancelButton.addActionListener (
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Cancel hides the dialog the same way but marks the result as rejected.
                    setVisible (false);
                    isOK = false;
                }
            }
        );

        // Create contentPane
        JPanel contentPane = new JPanel();
        contentPane.setLayout (new FlowLayout(FlowLayout.CENTER));
        contentPane.add(okButton);
        contentPane.add(cancelButton);

        return contentPane;
     }

    /**
     * Appends when the text is non-empty and isappended is true; otherwise it replaces. For
     * example, text "A" with the selected row's value "B" gives "A|B", and empty text gives "B".
     */
    private void addValue() {
        if ((valueField.getText().length() > 0) && isappended) {
            valueField.append("|");
            valueField.append(valueGrid.getCellValueAt(valueGrid.getSelectedRow(), 1).toString());
        }
        else {
            valueField.setText(valueGrid.getCellValueAt(valueGrid.getSelectedRow(), 1).toString());
        }
    }

    /**
     * Returns the current text, including any manual edits, whether OK or Cancel was pressed;
     * callers check isOK first.
     */
    public String getValue() {
        return valueField.getText();
    }
}
