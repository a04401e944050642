/*
 * Wraps a single-selection JTable in a scroll pane and backs it with an inner table model over a
 * rectangular Object[][] array. Row insert, append and delete build a new array, swap it in and
 * fire the matching model event so the view follows. Editability is set on the outer panel through
 * setEditCol and setEditColFrom and read back by the model's isCellEditable. Per-row editors
 * stored in a RowEditorModel are returned first by the table's getCellEditor, and JTable's
 * defaults are used otherwise.
 */
package common;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Hashtable;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

public class DJGrid extends JPanel{

        private MyTableModel tableModel;
        private JTableX table;
		/**
		 * Together with colFromEditable, this makes every column at or past editColFrom editable.
		 * editcol and colEditable override that rule for a single column.
		 */
		private int editColFrom;
		private boolean colFromEditable =  false;
		/**
		 * -1 matches no column, so until setEditCol is called only the from-column rule applies.
		 */
		private int editcol=-1;
		private boolean colEditable =  false;
		private JScrollPane scrollPane;

	public DJGrid(String[] columnNames, Object[][] data) {
		super();

		tableModel =  new MyTableModel(columnNames, data);
		table = new JTableX(tableModel);

		// Asks the scroll pane for a 500 by 70 viewport. The GridLayout(1, 0) set below then
		// stretches the scroll pane to fill the panel.
		table.setPreferredScrollableViewportSize(new Dimension(500, 70));
		// Allow the user to select only one row at a time
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// For init, select first row.
		if(data.length > 0)
			table.setRowSelectionInterval(0, 0);

		scrollPane = new JScrollPane(table);

		setLayout(new GridLayout(1, 0));
		add(scrollPane);
	}

	public JTable getTable(){
		return table;
	}

	public JScrollPane getScrollPane(){
		return scrollPane;
	}

	public MyTableModel getTableModel(){
		return tableModel;
	}

	public RowEditorModel getRowEditorModel(){
		return table.getRowEditorModel();
	}

	public int getSelectedRow(){
		return table.getSelectedRow();
	}

	public int getSelectedColumn(){
		return table.getSelectedColumn();
	}

	public void setEditColFrom(int fromcol, boolean editable){
		editColFrom = fromcol;
		colFromEditable = editable;
		}

	public void setEditCol(int col, boolean edit){
		editcol = col;
		colEditable = edit;
		}

	public void removeTableRow(int row){
		tableModel.deleteRow(row);
	}

	public void insertTableRowAt(Object[][] data, int row){
		tableModel.insertRowAt(data, row);
	}

	public void appendTableRow(Object[][] data){
		tableModel.appendRow(data);
	}

	public void updateTable(Object[][] data){
		tableModel.updateTable(data);
	}

	public void clear(){
		tableModel.clear();
	}

	public void setCellValueAt(Object value, int row, int col){
		tableModel.setValueAt(value, row, col);
	}

	public Object getCellValueAt(int row, int col){
		return tableModel.getValueAt(row, col);
	}

	public Object[][] getGridData(){
		return tableModel.getGridData();
	}

	public int getRowCount(){
		return tableModel.getRowCount();
	}

	public void removeAllEditors(){
		table.getRowEditorModel().removeAllEditors();
	}

	public void addEditorForRow(int row, int col, TableCellEditor e){
		table.getRowEditorModel().addEditorForRow(row, col, e);
	}

	public void removeEditorForRow(int row){
		table.getRowEditorModel().removeEditorForRow(row);
	}


	/* *****  OVER-RIDE THE ABSTRACT TABLE FUNCTIONS HERE ******* */

	class MyTableModel extends AbstractTableModel {

	  private String[] columnNames;
  	  private  Object[][] data;

	  public MyTableModel(String[] columnNames, Object[][] data){
		   this.columnNames=columnNames;
		    this.data=data;
		}

	  public int getColumnCount() {
		  return columnNames.length;
	  }

	  public int getRowCount() {
		  return data.length;
	  }

	  public String getColumnName(int col) {
		return columnNames[col];
	  }

	  public Object getValueAt(int row, int col) {
		return data[row][col];
	  }

	  public Object[][] getGridData(){
		return data;
	  }

	  /**
	   * JTable picks renderers and editors from this class, so a column whose row 0 holds an
	   * Integer is shown and edited as a number. It needs a non-null cell in row 0, so an empty
	   * table or a null first cell throws here.
	   */
	  public Class getColumnClass(int c) {
		return getValueAt(0, c).getClass();
	  }

	  public boolean isCellEditable(int row, int col) {
		// Example: setEditColFrom(2, true) then setEditCol(3, false) makes columns 2 and 4 onward
		// editable and column 3 read-only. This works because the editcol test runs first.
		boolean editable = false;
		if(editcol == col )
			editable = colEditable;
		else if(colFromEditable){
			if(col  >= editColFrom)
				editable = true;
			}
		return editable;
	  }

	  public void setValueAt(Object value, int row, int col) {
		// A column counts as Integer when its row-0 value is one. The new value, an Integer or a
		// numeric String, is stored as an Integer. On a parse failure the trace is printed and the
		// cell keeps its old value.
		if(data[0][col]  instanceof Integer){
			try{
				data[row][col] = new Integer(value.toString());
				fireTableCellUpdated(row, col);
				}
			catch(NumberFormatException e){
				e.printStackTrace();
				}
			}
		else{
			data[row][col] = value;
		 	fireTableCellUpdated(row, col);
			}
		}


	public synchronized void deleteRow(int row){
		int i,tmp;

		// Rows outside 0 to length - 1 are ignored and leave the data unchanged.
		if(row < 0) return;
		if( (row+1) > data.length) return;

		// The deleted event goes out while the old array is still in place. Listeners reading the
		// model during it still see the old row count.
		fireTableRowsDeleted(row,row);
		Object[][] newdata = new Object[data.length-1][columnNames.length];
		// tmp is the next free slot in the shorter array. Deleting row 1 of 4 copies rows 0, 2 and
		// 3 into slots 0, 1 and 2.
		tmp = -1;
		for(i=0; i < data.length; i++){
			if(i != row)
			{
			tmp++;
			for(int j=0; j < columnNames.length; j++){
				newdata[tmp][j] = data[i][j];
				}
			}
		}
		data = newdata;
		}

	public synchronized void insertRowAt(Object[][] idata, int row)
	{
			int i,tmp;

			// New rows go after row, not at it, so row must name an existing row. A table with no
			// rows, or a row past the end, leaves the data unchanged.
			if(row < 0) return;
			if( (row+1) > data.length) return;

			// Example: 3 rows, row 0 and two new rows give 5 rows. Old row 0 stays at 0, the new
			// rows go to 1 and 2, old rows 1 and 2 move to 3 and 4, and an insert event covers 1
			// to 2.
			Object[][] newdata = new Object[data.length+idata.length][columnNames.length];
			for(i=0; i < (row+1); i++){
				for(int j=0; j < columnNames.length; j++)
					newdata[i][j] = data[i][j];
				}
			tmp = 0;
			for(i=(row+1); i < row+idata.length+1; i++){
				for(int j=0; j < columnNames.length; j++){
					newdata[i][j] = idata[tmp][j];
					}
				tmp++;
				}
			// remaining original rows follow the inserted ones
			tmp = row+1;
			for(i=(row+idata.length+1); i < data.length+idata.length; i++){
				for(int j=0; j < columnNames.length; j++){
					newdata[i][j] = data[tmp][j];
					}
				tmp++;
				}
		data = newdata;
		fireTableRowsInserted(row+1, row+idata.length);
	}

	public synchronized void appendRow(Object[][] adata){
		int i;

		if(adata.length == 0) return;

		// Example: 3 rows plus 2 appended give 5 rows and an insert event for rows 3 to 4. Each
		// row of adata is read only up to the column count.
		Object[][] newdata = new Object[data.length+adata.length][columnNames.length];
		for(i=0; i < data.length; i++){
			for(int j=0; j < columnNames.length; j++)
				newdata[i][j] = data[i][j];
			}
		for(i=0; i < adata.length; i++){
			for(int j=0; j < columnNames.length; j++)
				newdata[i+data.length][j] = adata[i][j];
			}
		data = newdata;
		fireTableRowsInserted(data.length-adata.length, data.length-1);
		}

	/**
	 * Replaces the array with the one given, without copying. Empty input is ignored, so use
	 * clear() to empty the table. Only the change in row count is announced, so a selected row
	 * that is still there stays selected.
	 */
	public synchronized void updateTable(Object[][] newdata){
		if(newdata.length == 0) return;

		int oldcount = data.length;
		data = newdata;
		if(data.length > oldcount)
			fireTableRowsInserted(oldcount, data.length-1);
		else if(data.length < oldcount)
			fireTableRowsDeleted(data.length, oldcount-1);
		// The row events cover only added or removed rows. The repaint shows changed values in
		// rows that exist in both arrays.
		table.repaint();
	}

	public synchronized void clear(){
		if(data.length == 0) return;

		fireTableRowsDeleted(0,data.length-1);
		// A zero-row array keeps the column count, so the column names stay and later appends
		// still work.
		Object[][] newdata = new Object[0][columnNames.length];
		data = newdata;
	}


}/* End of Class MyTableModel */


class RowEditorModel {
    /**
     * Maps a row number, boxed as Integer, to one ColTableCellEditor. The numbers are fixed keys
     * and do not move when rows are inserted or deleted in the model.
     */
    private Hashtable data;

    public RowEditorModel() {
        data = new Hashtable();
    }

    public void addEditorForRow(int row, int col, TableCellEditor e) {
		ColTableCellEditor ce = new ColTableCellEditor();
		ce.setEditor(e);
		ce.setCol(col);
        // put replaces any earlier entry for the same row, so each row holds an editor for at most
        // one column.
        data.put(new Integer(row),  ce);
    }

    public void removeEditorForRow(int row) {
        data.remove(new Integer(row));
    }

    public void removeAllEditors() {
        data.clear();
    }

    public TableCellEditor getEditor(int row, int col) {
		// Example: after addEditorForRow(2, 1, e), getEditor(2, 1) returns e and getEditor(2, 0)
		// returns null.
		ColTableCellEditor ce = (ColTableCellEditor)data.get(new Integer(row));
		if(ce != null && ce.getCol() == col)
			return ce.getEditor();
		else
			return null;
    }
}

/**
 * Pairs an editor with the single column it applies to within its row.
 */
class ColTableCellEditor{
	TableCellEditor te;
	int col;

	public ColTableCellEditor(){}

	public void setEditor(TableCellEditor te){
		this.te = te;
		}

	public void setCol(int col){
		this.col = col;
		}

	public TableCellEditor getEditor(){
		return te;
		}

	public int getCol(){
		return col;
		}
}

class JTableX extends JTable {
    protected RowEditorModel rm;

    public JTableX(MyTableModel model) {
        super(model);
        rm = new RowEditorModel();
    }

    public RowEditorModel getRowEditorModel() {
        return rm;
    }

    /**
     * JTable asks this method for the editor of each cell it edits. A row editor whose column
     * matches is returned first; otherwise JTable's class-based default editor is used.
     */
    public TableCellEditor getCellEditor(int row, int col) {
        TableCellEditor tmpEditor = null;
        // rm is assigned only after super(model) returns, so a call made from within JTable's
        // constructor would find it null.
        if (rm != null)
            tmpEditor = rm.getEditor(row, col);
        if (tmpEditor != null)  return tmpEditor;

        return super.getCellEditor(row, col);
    }
}
}
