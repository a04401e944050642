/*
 * Builds a modal dialog for choosing data files and setting how a data file is delimited, and it
 * can also walk an EDI file against a parsed segment schema. The left pane's file grid gains rows
 * through a file chooser and loses its selected row on Remove. The right pane's property grid uses
 * combo-box editors whose selections feed setWrap and setSep, which store the wrap string, the
 * terminator and the separator bytes in fields. OK and Cancel only hide the dialog and set the
 * static isOK, so a caller reads isOK after the modal show returns. parseEdiFile recurses into
 * loops, using applyRules and foundRule to pick which loop to enter.
 */
package edi;

import common.DJGrid;
import common.DesignerSettings;
import common.Tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.EtchedBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;

/**
 * The byte fields hold single character codes chosen in the property grid, and segterm and wrap
 * hold the terminator and line-wrap strings, emptied before each new choice.
 */
public class DataProfileDlg extends JDialog{
	private int filetype = 0;
	private DJGrid filesGrid;
	private byte subelesep;
	private byte elesep;
	private byte dcmlnote;
	private byte rlsind;
	private StringBuffer segterm = new StringBuffer();
	private StringBuffer wrap = new StringBuffer();
	private Vector seglist;
	/**
	 * Static, so one value is shared by every instance; the constructor resets it to false and
	 * only the OK button sets it to true.
	 */
	public static boolean isOK = false;
	final static String[] fileNames = {"Files"};
	final static String[] propNames = {"Property", Tools.getResString("col.title.value")};
	final static String[] wrapNames = {"None","CR-LF","LF","CR","LF-CR"};
	/**
	 * Each entry with a code ends in four hex digits in parentheses, which setSep reads back as
	 * the separator byte; "None" and "CR-LF" carry no code.
	 */
	final static String[] sepNames = {"None","STX(0001)","SOT(0002)","ETX(0003)","EOT(0004)",
		"ENQ(0005)","ACK(0006)","BEL(0007)","BS(0008)","HT(0009)","LF(000A)","VT(000B)","FF(000C)",
		"CR(000D)","SO(000E)","SI(000F)","DLE(0010)","DC1(0011)","DC2(0012)","DC3(0013)","DC4(0014)",
		"NAK(0015)","SYN(0016)","ETB(0017)","CAN(0018)","EM(0019)","SUB(001A)","ESC(001B)",
		"FS/IS4(001C)","GS/IS3(001D)","RS/IS2(001E)","US/IS1(001F)","SP(0020)","!(0021)","\"(0022)",
		"#(0023)","$(0024)","%(0025)","&(0026)","'(0027)","((0028)",")(0029)","*(002A)","+(002B)",
		",(002C)","-(002D)",".(002E)","/(002F)",":(003A)",";(003B)","<(003C)","=(003D)",">(003E)",
		"?(003F)","@(0040)","[(005B)","\\(005C)","](005D)","^(005E)","_(005F)","`(0060)","{(007B)",
		"|(007C)","}(007D)","~(007E)","DEL(007F)","CR-LF"};
	/**
	 * Dialog size is 600*500.
	 * @param frame The parent frame.
	 * @param title Dialog title.
	 * @param type Specify the data file type.
	 * @param slist The edi schema parsed from design file.
	 */
	public DataProfileDlg(JFrame frame, String title, int type, Vector slist){
		// The third argument makes the dialog modal, so the caller's show blocks until OK or
		// Cancel hides it.
		super(frame,title, true);
		isOK = false;
		filetype = type;
		seglist = slist;
		// The property panel is built first because getData, reached from it, seeds the separator
		// fields from filetype.
		JPanel propPane = createPropertyPanel();
		JPanel filePane = createFilePanel();
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, filePane, propPane);

		splitPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		splitPane.setBorder(new EtchedBorder());
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerLocation(300);
		
		JPanel mainPane = new JPanel();
		mainPane.setBorder(BorderFactory.createEmptyBorder(10, 15, 10, 15));
		mainPane.setLayout(new BorderLayout());
		mainPane.add(splitPane, BorderLayout.CENTER);
		mainPane.add(createOKPanel(), BorderLayout.SOUTH);

		setContentPane(mainPane);
		setSize(600,500);
	}
	private JPanel createOKPanel(){
		JButton okButton = new JButton(Tools.getResString("button.ok"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Hiding rather than disposing keeps the fields readable by the caller after the
				// dialog closes.
				setVisible(false);
				isOK = true;
			}
		});
		JButton cancelButton = new JButton(Tools.getResString("button.cancel"));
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
		return contentPane;
	}
	private JPanel createFilePanel(){
		JButton addButton = new JButton(Tools.getResString("button.add"));
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addFile();
			}
		});
		JButton removeButton = new JButton(Tools.getResString("button.remove"));
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteFile();
			}
		});
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
		buttonPane.add(addButton);
		buttonPane.add(removeButton);
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(new JLabel("Data Files",JLabel.CENTER), BorderLayout.NORTH);
		contentPane.add(buttonPane, BorderLayout.SOUTH);
		//set content
		filesGrid = createfileGrid();
		contentPane.add(filesGrid, BorderLayout.CENTER);
		return contentPane;
	}
	private JPanel createPropertyPanel(){
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BorderLayout());
		//set property list content
		contentPane.add(createpropGrid(), BorderLayout.CENTER);
		contentPane.add(new JLabel("Data Properties",JLabel.CENTER), BorderLayout.NORTH);
		return contentPane;
	}
	private DJGrid createfileGrid(){
		// Starts with zero rows and the single "Files" column; addFile and deleteFile replace the
		// whole data array on each change.
		DJGrid table = new DJGrid(fileNames, new Object[0][1]);
		table.getTable().setSelectionBackground(java.awt.Color.green);
		table.getTable().setSelectionForeground(java.awt.Color.red);
		return table;
	}
	private DJGrid createpropGrid(){
		DJGrid table = new DJGrid(propNames,getData());
		// Only column 1, the value column, is editable, so property names cannot be changed.
		table.setEditColFrom(1,true);
		JComboBox cb = new JComboBox(wrapNames);
		cb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JComboBox box = (JComboBox) e.getSource();
				setWrap(box.getSelectedItem().toString());
			}
		});
		DefaultCellEditor ed = new DefaultCellEditor(cb);
		// Row 0 always gets the line-wrap editor; the separator editors for rows 1 to 5 are added
		// only for filetype 1, whose data has six rows.
		table.addEditorForRow(0,1,ed);
		// Each of rows 1 to 5 gets its own combo box, because every listener passes a fixed type
		// number, 1 to 5, to setSep.
		if(filetype == 1){
			cb = new JComboBox(sepNames);
			cb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JComboBox box = (JComboBox) e.getSource();
					setSep(box.getSelectedItem().toString(),1);
				}
			});
			ed = new DefaultCellEditor(cb);
			table.addEditorForRow(1,1,ed);
			cb = new JComboBox(sepNames);
			cb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JComboBox box = (JComboBox) e.getSource();
					setSep(box.getSelectedItem().toString(),2);
				}
			});
			ed = new DefaultCellEditor(cb);
			table.addEditorForRow(2,1,ed);
			cb = new JComboBox(sepNames);
			cb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JComboBox box = (JComboBox) e.getSource();
					setSep(box.getSelectedItem().toString(),3);
				}
			});
			ed = new DefaultCellEditor(cb);
			table.addEditorForRow(3,1,ed);
			cb = new JComboBox(sepNames);
			cb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JComboBox box = (JComboBox) e.getSource();
					setSep(box.getSelectedItem().toString(),4);
				}
			});
			ed = new DefaultCellEditor(cb);
			table.addEditorForRow(4,1,ed);
			cb = new JComboBox(sepNames);
			cb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JComboBox box = (JComboBox) e.getSource();
					setSep(box.getSelectedItem().toString(),5);
				}
			});
			ed = new DefaultCellEditor(cb);
			table.addEditorForRow(5,1,ed);
		}
		TableColumn column = table.getTable().getColumnModel().getColumn(0);
		// Preferred widths of 30 and 50 set the relative share of the two columns when the table
		// fills the pane.
		column.setPreferredWidth(30);
		column = table.getTable().getColumnModel().getColumn(1);
		column.setPreferredWidth(50);
		return table;
	}
	private Object[][] getData(){
		Object[][] data= null;
		// Types 0 and 2 get only the LineWrap row; any other type except 1 leaves data null.
		if(filetype == 0){
			data = new Object[1][2];
			data[0][0] = "LineWrap";
			data[0][1] = "None";
		}else if(filetype == 2){
			data = new Object[1][2];
			data[0][0] = "LineWrap";
			data[0][1] = "None";
		}else if(filetype == 1){//edi == 1
			// Filetype 1 gets six rows whose default display strings are entries of sepNames, so
			// the combo boxes can show them as current choices.
			data = new Object[6][2];
			data[0][0] = "LineWrap";
			data[1][0] = "SegmentTerminator";
			data[2][0] = "ElementSeparator";
			data[3][0] = "SubElementSeparator";
			data[4][0] = "ReleaseIndicator";
			data[5][0] = "DecimalNotation";
			data[0][1] = "None";
			data[1][1] = "CR-LF";
			data[2][1] = "*(002A)";
			data[3][1] = ":(003A)";
			data[4][1] = "?(003F)";
			data[5][1] = ",(002C)";
			//set to program internal value
			segterm.append("\r\n");
			subelesep = 0x2a;
			elesep = 0x3a;
			dcmlnote = 0x3f;
			rlsind = 0x2c;
		}
		return data;
	}
	private void setWrap(String rp){
		// Clears the previous choice first, so the buffer never holds two wrap strings; "None" or
		// any unknown name leaves it empty.
		if(wrap.length() > 0)
			wrap.delete(0,wrap.length());
		if(rp.equals("CR-LF"))
			wrap.append("\r\n");
		else if(rp.equals("LF"))
			wrap.append("\n");
		else if(rp.equals("CR"))
			wrap.append("\r");
		else if(rp.equals("LF-CR"))
			wrap.append("\n\r");
	}
	/**
	 * On exit i is the character code given in parentheses in the name of sp, e.g. "*(002A)"
	 * gives 0x2A and ":(003A)" gives 0x3A. A name without a code keeps its index in sepNames, or
	 * sepNames.length when absent.
	 */
	private void setSep(String sp, int type){
		// The byte counter can hold indexes only up to 127, which the length of sepNames stays
		// below.
		byte i = 0;
		for(i = 0; i < sepNames.length; i++){
			if(sp.equals(sepNames[i]))
				break;
		}
		if(i < sepNames.length){
			// lastIndexOf finds the code even when the name itself is a parenthesis: for "((0028)"
			// p is 1, the substring is "0028" and i becomes 0x28; for "SP(0020)" p is 2 and i
			// becomes 0x20.
			int p = sepNames[i].lastIndexOf('(');
			if(p >= 0)
				i = (byte)Integer.parseInt(sepNames[i].substring(p + 1, p + 5), 16);
		}
		if(type == 1){
			if(segterm.length() > 0)
				segterm.delete(0, segterm.length());
			// "CR-LF" is stored as the two characters. Any other choice appends the character
			// with code i, e.g. '*'.
			if(sp.equals("CR-LF"))				
				segterm.append("\r\n");
			else
				segterm.append((char)i);
		}else if(type == 2){//sub-element separator
			// The other four types overwrite a single byte; for "None", which has no code, that
			// byte becomes 0, its index.
			subelesep = i;
		}else if(type == 3){//element separator
			elesep = i;
		}else if(type == 4){//decimal notation
			dcmlnote = i;
		}else if(type == 5){//release indicator
			rlsind = i;
		}
	}
	private void deleteFile(){
		//delete the row from file table
		if(filesGrid.getRowCount() == 0)
			return;
		int row = filesGrid.getSelectedRow();
		if(row < 0)
			return;
		// Builds an array one row shorter and copies every row except the selected one, so the
		// remaining files keep their order.
		Object[][] data = new Object[filesGrid.getRowCount()-1][1];
		Object[][] olddata = filesGrid.getGridData();
		int n = 0;
		for(int i = 0; i < filesGrid.getRowCount(); i++){
			if(i != filesGrid.getSelectedRow()){
				data[n++][0] = olddata[i][0];
			}
		}
		filesGrid.updateTable(data);
	}
	private void addFile(){
		JFileChooser fc = new JFileChooser();
		fc.setDialogType(JFileChooser.OPEN_DIALOG);
		fc.setDialogTitle("Add Edi File");
        // Set the current directory in file dialog box
		fc.setCurrentDirectory(new File(DesignerSettings.getCurrentDir()));
        fc.setFileFilter(new FileFilter () {
            public boolean accept(File f) {
                // Shows only names ending in ".edi" in any letter case, plus directories so the
                // user can navigate.
                return f.getName().toLowerCase().endsWith(".edi") ||
                       f.isDirectory();
            }
            public String getDescription() {
                return Tools.getResString("file.ext.edi");
            }
        });
		int returnVal = fc.showOpenDialog(this);

		if(returnVal == JFileChooser.APPROVE_OPTION) {
			// Copies the old rows and appends the chosen path as the new last row, so one approved
			// choice adds exactly one row.
			Object[][] data = new Object[filesGrid.getRowCount()+1][1];
			Object[][] olddata = filesGrid.getGridData();
			for(int i = 0; i < filesGrid.getRowCount(); i++){
				data[i][0] = olddata[i][0];
			}
			data[filesGrid.getRowCount()][0] = fc.getSelectedFile().toString();
			filesGrid.updateTable(data);
		} 
	}
	/**
	 * This is simple parse EDI file, just parse schema only against the given 
	 * segments, no validation but count.
	 * seglist must be segment schema.
	 * @param seglist
	 * @param edifile
	 */
	private void parseEdiFile(Vector seglist, Edifile edifile){
		StringBuffer ID = new StringBuffer();
		int count = 1;
		int max_seg_count = 1;
		int act_seg_count = 0;
		int headpos = 0;
		boolean schemaLS = false;
		boolean docLS = false;
		for(int i = 0; i < seglist.size(); i++){
			// The walk stops as soon as getSegID reports 0 for the next document segment.
			if(edifile.getSegID(ID) == 0)
				break;
			edifile.getPosition();
			count = 1;
			act_seg_count = 0;
			Object obj = seglist.get(i);
			if(obj instanceof Segment){//if the object is segment
				Segment seg = (Segment)obj;
				// When the document shows GS but the schema has reached IEA at the top level, i is
				// set to 0 and the loop increment resumes matching at schema entry 1; a schema
				// with a parent ends this recursion level instead.
				if(ID.toString().equals("GS") && seg.getID().equals("IEA")){
					if(seg.getParent() != null)
						return;
					if(i > 1){
						i = 0;
						continue;
					}
				}
				if(ID.toString().equals("ST") && seg.getID().equals("GE")){
					if(seg.getParent() != null)
						return;
					if(i > 1){
						// The same restart for ST against GE resumes at entry 3 after the
						// increment.
						i = 2;
						continue;
					}
				}
				// headpos remembers where the first UNH or MHD entry sits, so a repeated message
				// header can rewind the walk to it.
				if((seg.getID().equals("UNH") || seg.getID().equals("MHD")) && headpos == 0){
					//save the count for UNH, MHD
					headpos = i;
				}
				if(ID.toString().equals("MHD")){
					if(seg.getParent() != null)
						return;
					if(headpos == 0)
						return;
					if(i > headpos){
						// Setting i to headpos minus 1 lets the loop increment land back on the
						// header entry, and headpos is cleared so the header records itself again.
						i = headpos - 1;
						headpos = 0;
						continue;
					}
				}
				if(ID.toString().equals("UNH") && seg.getID().equals("UNG")){
					if(seg.getParent() != null)
						return;
					if(headpos == 0)
						return;
					if(i > headpos){
						i = headpos - 1;
						headpos = 0;
						continue;
					}
				}
				if(ID.toString().equals("LS")) {
					docLS = true;
				}
				// Consecutive schema entries with the same real ID are grouped: two "N1" entries
				// with maximum uses 1 and 2 give count 2 and max_seg_count 3.
				String tag = seg.getRealID(); //gaurd element inside loop needs parent's loop ID, so get real ID
				max_seg_count = seg.getMaxUseNum();
				// An "LS" tag marks the schema as inside an LS/LE pair; together with docLS it
				// decides below whether loops are entered.
				if (tag.equals("LS")){
					schemaLS = true;
				}
				if (tag.equals("LE")) {
					schemaLS = false;
					docLS = false;
				}
				while(true){
					// Each exit path steps i back one, so i ends on the last entry of the group
					// and the for-loop increment moves past it.
					if(++i >= seglist.size()){
						i--;
						break;
					}
					obj = seglist.get(i);
					if(obj instanceof Loop){ //exit
						i--;
						break;
					}
					seg = (Segment)obj;
					String nexttag = seg.getRealID();
					if(!tag.equals(nexttag)){
						i--;
						break;
					}else{
						count++;
						max_seg_count += seg.getMaxUseNum();
					}
				}
				// Consumes every consecutive document segment with this tag, stopping early at the
				// summed maximum only when the last schema entry's isNumLessThan is true.
				while(ID.toString().equals(tag)){
					act_seg_count++;
					edifile.nextSegment();
					if(max_seg_count == act_seg_count && seg.isNumLessThan())
						break; //exit once the maximum use count is reached
					if(edifile.getSegID(ID) == 0)
						break;
				}
				if(act_seg_count > 0){
					// Marks every schema entry in the group, counted back from i, as matched.
					for(int j = 0; j < count; j++){
						seg = (Segment)seglist.get(i-j);
						seg.setMatch2(true);
					}
				}
			}else { //if the object is loop
				//apply rules to the run of sibling loops
				Loop loop = (Loop)obj;
				String oldseq = loop.getSeq();
				String oldid = loop.getLoop1SegID();
				while(true){
					if(++i >= seglist.size()){
						i--;
						break;
					}
					obj = seglist.get(i);
					if(obj instanceof Segment){ //exit
						i--;
						break;
					}
					loop = (Loop)obj;
					String seq = loop.getSeq();
					String id = loop.getLoop1SegID();
					// Loops join one group only when their sequence string is non-empty and both
					// it and the first segment ID match the first loop's.
					if(oldseq.length() > 0 && seq.equals(oldseq) && id.equals(oldid))
						count++;
					else{
						i--;
						break;
					}
				}
				while(true){
					// Inside an LS schema range with no LS seen in the document, the loops are
					// skipped.
					if((schemaLS && !docLS))
						break;
					// pos is the first loop of the group, because i ends on its last.
					int pos = i - (count - 1);
					pos = applyRules(pos,count,seglist,edifile);
					if(pos == -1)
						break;
					obj = seglist.get(pos);
					loop = (Loop)obj;
					if(ID.toString().equals(oldid)){
						act_seg_count++;
						// Recurses into the chosen loop's segment list, then repeats while the
						// document's current segment ID still equals the group's first segment ID.
						parseEdiFile(loop.getSegList(),edifile);
						if(edifile.getSegID(ID) == 0)
							break;
					}else{
						break;
					}
				}
				if(act_seg_count > 0){
					for(int j = 0; j < count; j++){
						loop = (Loop)seglist.get(i-j);
						loop.setMatch2(true);
					}
				}
			}
		}
	}
	private int applyRules(int pos, int count, Vector looplist, Edifile edifile){
		// Returns the index of the first loop in the range whose segment list passes foundRule, or
		// -1 when none does.
		for(int i = pos; i < pos + count; i++){
			Loop loop = (Loop)looplist.get(i);
			if(foundRule(loop.getSegList(),edifile)){
				return i;
			}
		}
		return -1;
	}
	private boolean foundRule(Vector seglist, Edifile edifile){
		//walk the elements of every segment; always reports a match
		for(int i = 0; i < seglist.size(); i++){
			Object obj = seglist.get(i);
			if(obj instanceof Segment){
				Segment seg = (Segment)obj;
				Vector elelist = seg.getElementList();
				int j = 0;
				while(j < elelist.size()){
					obj = elelist.get(j);
					if(obj instanceof Element){
						Element ele = (Element)obj;
					}else{
						Composite comp = (Composite)obj;
						Vector subelelist = comp.getElementList();
						for(int k = 0; k < subelelist.size(); k++){
							Element ele = (Element)subelelist.get(k);
						}
					}
					j++;
				}
			}
		}
		return true;
	}
}
