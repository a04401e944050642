/*
 * Modal dialog that lets the user pick a segment from a library held by a SegParser. The left grid
 * lists the library segments. The right grid shows the fields of the segment selected on the left
 * and refills on each selection change. OK and Cancel both hide the dialog and record the choice
 * in the static isOK flag. The caller reads that flag after setVisible(true) returns, then calls
 * getSegment to take the selected segment from the parser.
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

/**
 * 选择消息段的对话框
 *
 */
public class SegLibDlg extends JDialog {
    //消息段表格控件
    private DJGrid segGrid;

    //数据元素表格控件
    private DJGrid fldGrid;

    //消息段解析类
    private SegParser seglibparser;

    //对话框是否OK
    public static boolean isOK = false;

    //消息段表格标题栏
    static final String[] segNames = {Tools.getResString("col.title.line"), Tools.getResString("col.title.id"), Tools.getResString("col.title.name")};

    //数据元素表格标题栏
    static final String[] eleNames = {Tools.getResString("col.title.id"), Tools.getResString("col.title.name"), Tools.getResString("col.title.datatype"), Tools.getResString("col.title.maxlen")};

    public SegLibDlg(Frame frame, String title, SegParser parser) {
        super(frame, title, true);
        // isOK is static and shared by every instance, so it is reset here, and closing the window
        // without a button leaves it false.
        isOK = false;
        seglibparser = parser;
        // fldGrid must be assigned before any row is selected, because the listener added in
        // createsegGrid clears and refills it.
        segGrid = createsegGrid();
        fldGrid = createfldGrid();
        //创建分隔面板并加入两个表格
        JSplitPane splitPane =
                new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                        true,
                        segGrid,
                        fldGrid);
        splitPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        splitPane.setOneTouchExpandable(true);
        // 230 pixels equals the sum of the segment grid's preferred column widths, 30 + 70 + 130.
        splitPane.setDividerLocation(230);
        JPanel okPane = createOKPanel();
        //创建对话框的内容面板
        JPanel mainPane = new JPanel();
        mainPane.setLayout(new BorderLayout());
        mainPane.add(splitPane, BorderLayout.CENTER);
        mainPane.add(okPane, BorderLayout.SOUTH);
        setContentPane(mainPane);
        setSize(600, 500);
    }

    /**
     * 创建OK、Cancel按钮
     */
    private JPanel createOKPanel() {
        JButton okButton = new JButton(Tools.getResString("button.ok"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Hiding the modal dialog lets the caller's setVisible(true) return; isOK records
                // which button closed it.
                SegLibDlg.this.setVisible(false);
                isOK = true;
            }
        });

        JButton cancelButton = new JButton(Tools.getResString("button.cancel"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SegLibDlg.this.setVisible(false);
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
     * 创建消息段表格
     */
    private DJGrid createsegGrid() {
        DJGrid table = new DJGrid(segNames, seglibparser.getLibSegData(segNames.length));
        ListSelectionModel rowSM = table.getTable().getSelectionModel();
        rowSM.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // getMinSelectionIndex gives the topmost selected row, or -1 when the selection
                // has been cleared, and that index is passed straight to the parser.
                ListSelectionModel lsm = (ListSelectionModel) e.getSource();
                fldGrid.clear();
                fldGrid.updateTable(seglibparser.getLibFldData(eleNames.length, lsm.getMinSelectionIndex()));
            }
        });
        TableColumn column = table.getTable().getColumnModel().getColumn(0);
        column.setPreferredWidth(30);
        column = table.getTable().getColumnModel().getColumn(1);
        column.setPreferredWidth(70);
        column = table.getTable().getColumnModel().getColumn(2);
        column.setPreferredWidth(130);
        return table;
    }

    /**
     * 创建数据元素表格
     */
    private DJGrid createfldGrid() {
        // The grid starts out filled with the fields of library row 0, before any row is selected.
        DJGrid table = new DJGrid(eleNames, seglibparser.getLibFldData(eleNames.length, 0));
        return table;
    }


    /**
     * 获取消息段
     */
    public Segment getSegment() {
        // The selected row index of the segment grid picks the library segment; isOK should be
        // checked first, since Cancel also leaves a selection in place.
        return seglibparser.getCopySegment(segGrid.getSelectedRow());
    }
}
