import com.datajunction.repository.ICollection;

import common.DJGrid;
import common.DesignerSettings;
import common.EditorCommon;
import common.SaveSpecDlg;
import common.SchemaProp;
import common.Tools;

import hl7v2.Choice;
import hl7v2.Comp;
import hl7v2.DataType;
import hl7v2.Field;
import hl7v2.FieldParser;
import hl7v2.Group;
import hl7v2.HL7Doc;
import hl7v2.HL7File;
import hl7v2.HL7Parser;
import hl7v2.HL7Tree;
import hl7v2.SegParser;
import hl7v2.Segment;
import hl7v2.Segment2;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.TreeMap;
import java.util.Vector;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import xmldb.CollectionNode;
import xmldb.RepositoryNode;
import xmldb.SaveDocumentDlg;

/**
 * Editor window for an HL7 v2 message structure. Each edit updates the tree, the grid and the
 * parser's model together.
 */
public class EditHL7SpecV2Dlg extends JFrame implements EditorCommon {

	private HL7Tree msgTree;			// tree model of the document
	private DJGrid msgGrid;				// table model of the document

	private HL7Parser msgParser;		// HL7 message parser to parse hl7 file
	private DefaultMutableTreeNode selectedMsgNode;  // current selected tree node
	private boolean isUndo = true;		// need for undo
	private String dsgDocPath = "";		// schema file path
	private String olddsgDocPath = "";	// old schema file path save

	/**
	 * isnewmsg stays true until the first save; ismsgchanged is cleared on every save.
	 */
	private boolean isnewmsg = false;
	private boolean ismsgchanged = false;

	// save column names
	private String[] colNames;

	// the segment parser and the field parser
	private static SegParser segParser;
	/**
	 * Static, so shared by every editor window; when null, sample output falls back as
	 * createSegment and createField show.
	 */
	private static FieldParser fldParser;

	/** Prints a group in HL7 message structure notation.
	 * Optional groups are enclosed in [ ], repeating groups in { }.
	 * @param group The group to print
	 * @param buf The output string buffer
	 * @param scount The indentation level
	 */
	private void printGroup(Group group, StringBuffer buf, int scount) {
		// Required repeating groups open with "{", optional ones with "[", optional repeating ones
		// with "[{"; min 1 and max 1 gets no brackets. The closing marks below must mirror these.
		if (group.getMinOccurs().equals("1") && group.getMaxOccurs().equals(">1"))
			buf.append("{\r\n");
		else if (group.getMinOccurs().equals("0") && group.getMaxOccurs().equals("1"))
			buf.append("[\r\n");
		else if (group.getMinOccurs().equals("0") && group.getMaxOccurs().equals(">1"))
			buf.append("[{\r\n");

		Vector seglist = group.getSegList();
		for (int i=0; i < seglist.size(); i++) {
			// Each child line gets two spaces per level; a nested group indents its own children
			// one level deeper.
			for (int j=0; j < scount; j++)
				buf.append("  ");
			Object obj = seglist.get(i);
			if (obj instanceof Segment)
				printSegment((Segment)obj, buf);
			else if (obj instanceof Group) {
				int newcount = scount + 1;
				printGroup((Group)obj, buf, newcount++);
			}
			else if (obj instanceof Choice)
				printChoice((Choice)obj, buf);
		}

		if (group.getMinOccurs().equals("1") && group.getMaxOccurs().equals(">1"))
			buf.append("}\r\n");
		else if (group.getMinOccurs().equals("0") && group.getMaxOccurs().equals("1"))
			buf.append("]\r\n");
		else if (group.getMinOccurs().equals("0") && group.getMaxOccurs().equals(">1"))
			buf.append("}]\r\n");
	}

	/** Inserts a segment into hl7 message.
	 * @param seg The segment to add
     * @param issubsegment Is it a subsegment
	 */
	private void insertSegment(Object seg, boolean issubsegment) {
		DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedMsgNode.getParent();
		Object parentobj = null;
		if (parentnode != null)
			parentobj = parentnode.getUserObject();
		Object curobj = selectedMsgNode.getUserObject();

		DefaultMutableTreeNode child = msgTree.createSegNode((Segment)seg);
		// Under the document node the new segment always goes first. As a sibling it goes right
		// after the selected node, and the parser gets the parent and the node to follow, so model
		// order matches tree order.
		if (curobj instanceof HL7Doc) {
			msgTree.getTreeModel().insertNodeInto(child,
				(DefaultMutableTreeNode)selectedMsgNode, 0);
			msgParser.addNode(curobj, null, seg);
		}
		else if (curobj instanceof Group) {
			if (issubsegment) {
				msgTree.getTreeModel().insertNodeInto(child,
					(DefaultMutableTreeNode)selectedMsgNode, 0);
				msgParser.addNode(curobj, null, seg);
			}
			else {
				int index = parentnode.getIndex((DefaultMutableTreeNode)selectedMsgNode);
				msgTree.getTreeModel().insertNodeInto(child, parentnode, index+1);
				msgParser.addNode(parentobj, curobj, seg);
			}
		}
		else if (curobj instanceof Choice) {
			if (issubsegment) {
				msgTree.getTreeModel().insertNodeInto(child,
					(DefaultMutableTreeNode)selectedMsgNode, 0);
				msgParser.addNode(curobj, null, seg);
			}
			else {
				int index = parentnode.getIndex((DefaultMutableTreeNode)selectedMsgNode);
				msgTree.getTreeModel().insertNodeInto(child, parentnode, index+1);
				msgParser.addNode(parentobj, curobj, seg);
			}
		}
		else if (curobj instanceof Segment) {
			int index = parentnode.getIndex((DefaultMutableTreeNode)selectedMsgNode);
			msgTree.getTreeModel().insertNodeInto(child, parentnode, index+1);
			msgParser.addNode(parentobj, curobj, seg);
		}
		// Selection moves to the new node and the grid shows its values; the message is marked
		// changed.
		msgTree.getTreeModel().reload(child);
		msgTree.getTree().setSelectionPath(new TreePath(child.getPath()));
		selectedMsgNode = child;
		msgGrid.clear();
		msgGrid.updateTable(msgParser.getNodeValues(seg));
		isUndo = true;
		ismsgchanged = true;
	}

	/** Inserts a group into hl7 message.
	 * @param group The group to add
	 * @param issubgroup Is the group added into the selected group?
	 */
	private void insertGroup(Object group, boolean issubgroup) {
		DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedMsgNode.getParent();
		Object parentobj = null;
		if (parentnode != null)
			parentobj = parentnode.getUserObject();
		Object curobj = selectedMsgNode.getUserObject();

		DefaultMutableTreeNode child = msgTree.createGroupNode((Group)group);
		// Same placement as insertSegment: first child of the document, or of the selected group
		// when issubgroup; otherwise right after the selected node.
		if (curobj instanceof HL7Doc) {
			msgTree.getTreeModel().insertNodeInto(child,
				(DefaultMutableTreeNode)selectedMsgNode, 0);
			msgParser.addNode(curobj, null, group);
		}
		else if (curobj instanceof Group) {
			if (issubgroup) {
				msgTree.getTreeModel().insertNodeInto(child,
					(DefaultMutableTreeNode)selectedMsgNode, 0);
				msgParser.addNode(curobj, null, group);
			}
			else {
				int index = parentnode.getIndex((DefaultMutableTreeNode)selectedMsgNode);
				msgTree.getTreeModel().insertNodeInto(child, parentnode, index+1);
				msgParser.addNode(parentobj, curobj, group);
			}
		}
		else if (curobj instanceof Segment) {
			int index = parentnode.getIndex((DefaultMutableTreeNode)selectedMsgNode);
			msgTree.getTreeModel().insertNodeInto(child, parentnode, index+1);
			msgParser.addNode(parentobj, curobj, group);
		}
		else if (curobj instanceof Choice) {
			int index = parentnode.getIndex((DefaultMutableTreeNode)selectedMsgNode);
			msgTree.getTreeModel().insertNodeInto(child, parentnode, index+1);
			msgParser.addNode(parentobj, curobj, group);
		}
		msgTree.getTreeModel().reload(child);
		msgTree.getTree().setSelectionPath(new TreePath(child.getPath()));
		msgGrid.clear();
		msgGrid.updateTable(msgParser.getNodeValues(group));
		selectedMsgNode = child;
		isUndo = true;
		ismsgchanged = true;
	}

	/** Inserts a choice into hl7 message.
	* @param choice The choice to add
    * @param issubchoice Is this choice added into the selected group?
	*/
	private void insertChoice(Object choice, boolean issubchoice) {
		DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedMsgNode.getParent();
		Object parentobj = null;
		if (parentnode != null)
			parentobj = parentnode.getUserObject();
		Object curobj = selectedMsgNode.getUserObject();

		DefaultMutableTreeNode child = msgTree.createChoiceNode((Choice)choice);
		// Only segment, choice and group selections are handled here.
		if (curobj instanceof Segment) {
			int index = parentnode.getIndex((DefaultMutableTreeNode)selectedMsgNode);
			msgTree.getTreeModel().insertNodeInto(child, parentnode, index+1);
			msgParser.addNode(parentobj, curobj, choice);
		}
		else if (curobj instanceof Choice) {
			int index = parentnode.getIndex((DefaultMutableTreeNode)selectedMsgNode);
			msgTree.getTreeModel().insertNodeInto(child, parentnode, index+1);
			msgParser.addNode(parentobj, curobj, choice);
		}
		else if (curobj instanceof Group) {
			if (issubchoice) {
				msgTree.getTreeModel().insertNodeInto(child,
					(DefaultMutableTreeNode)selectedMsgNode, 0);
				msgParser.addNode(curobj, null, choice);
			}
			else {
				int index = parentnode.getIndex((DefaultMutableTreeNode)selectedMsgNode);
				msgTree.getTreeModel().insertNodeInto(child, parentnode, index+1);
				msgParser.addNode(parentobj, curobj, choice);
			}
		}
		msgTree.getTreeModel().reload(child);
		msgTree.getTree().setSelectionPath(new TreePath(child.getPath()));
		msgGrid.clear();
		msgGrid.updateTable(msgParser.getNodeValues(choice));
		selectedMsgNode = child;
		isUndo = true;
		ismsgchanged = true;
	}

	/** Builds the message segments from an HL7 instance file.
	 */
	private void createInstance() {
		JFileChooser fc = new JFileChooser();
		fc.setDialogType(JFileChooser.OPEN_DIALOG);
		fc.setDialogTitle(Tools.getResString("dlg.title.select.hl7.instance"));
		fc.setCurrentDirectory(new File(DesignerSettings.getSampleDir()));
		fc.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				return (f.getName().toLowerCase().endsWith(".hl7") ||
					(f.getName().toLowerCase().endsWith(".txt")) ||
					(f.isDirectory()));
			}
			public String getDescription() {
				return Tools.getResString("file.ext.hl7");
			}
		});
		// Show HL7 instance opening dialog
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		String filename = fc.getSelectedFile().toString();
		HL7File hl7file = new HL7File(filename);
		// isValid returning 1 means the file is not HL7; the document is left as it was.
		if (hl7file.isValid() == 1) { // not a hl7 file
			Object[] arguments = {filename};
			String result = MessageFormat.format(Tools.getResString("msg.file.not.HL7.file"), arguments);
			JOptionPane.showMessageDialog(this, result, Tools.getResString("msg.not.HL7.file"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		StringBuffer id = new StringBuffer();
		Vector seglist = new Vector();
		boolean foundMSH = false;
		int position = 1;
		int idcount = 1;
		String oldid = "";

		// get all segment ids up to the next message header
		while (hl7file.getSegID(id) > 0) {
			hl7file.getCurPos();

			if (id.toString().equals("MSH")) {
				if (foundMSH)
					break;
				else
					foundMSH = true;
			}

			Segment seg = new Segment();
			seg.setID(id);
			seg.setName("");
			seg.setSeq("" + (seglist.size() + 1));
			seglist.add(seg);
			hl7file.nextSegment();
		}

		// The question comes after the file is read; answering No (1) leaves the current document
		// untouched.
		if (1 == JOptionPane.showConfirmDialog(this, Tools.getResString("msg.ask.overwrite.schema"),
			Tools.getResString("msg.override.file"), JOptionPane.YES_NO_OPTION)) // NO option
			return;

		// The whole segment list is replaced, so earlier groups and choices are dropped; tree,
		// selection and grid are rebuilt from it.
		msgParser.getDoc().setID("Untitled");
		msgParser.getDoc().setName("");
		msgParser.getDoc().setSegList(seglist);
		msgTree.reBuildTree(msgParser.getDoc());
		selectedMsgNode = msgTree.getRootNode();
		msgTree.getTreeModel().reload();
		msgGrid.clear();
		msgGrid.updateTable(msgParser.getDocProps());
	}

	/** Changes the properties of a message.
	 */
	private void changeSchemaProp() {
		final SaveSpecDlg dlg = new SaveSpecDlg(this,
			Tools.getResString("menu.file.change.prop"), msgParser.getSchemaProp());
		// Only width follows user resizing; height is reset to SaveSpecDlg.getIniHeight().
		dlg.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension sz = dlg.getSize();
				int i = (int) sz.getWidth();
				dlg.setSize(i, SaveSpecDlg.getIniHeight());
			}
		});
		dlg.setVisible(true);
		if (!SaveSpecDlg.isOK)
			return;
	}

	/** Saves the HL7 schema document.
	 * @param as If true, or if the message is new, it will open a dialog to
	 * choose where to save the document, otherwise, use the current location
 	 */
	public boolean saveDocSchema(boolean as) {
		// The old path is kept so the open-document map can drop its entry once the path changes.
		olddsgDocPath = dsgDocPath;
		String filename = dsgDocPath;
		if (filename.length() == 0) {
			// The default name is only the suggestion shown in the dialog.
			filename = "Untitled.ds.xml";
		}

		if (as || isnewmsg) {
			SaveDocumentDlg dlg = new SaveDocumentDlg(this,
				Tools.getResString("save.doc.schema.file"), filename,
				DJSchemaDesigner.repositoryparser, DJSchemaDesigner.openobjmap.keys(),
				DJSchemaDesigner.mainTree, DesignerSettings.getWorkSpace());
			dlg.setVisible(true);
			if (!dlg.isOK)
				return false;

			// as becomes true whenever the dialog ran, so a new message is saved as a save-as.
			dsgDocPath = dlg.getDocPath();
			as = true;
		}

		// Any chosen path gets the suffix, e.g. "lab" becomes "lab.ds.xml".
		if (!dsgDocPath.endsWith(".ds.xml"))
			dsgDocPath += ".ds.xml";

		generateSchema(dsgDocPath, as);

		SchemaProp schemaprop = msgParser.getSchemaProp();
		setTitle(schemaprop.getTitle() + " - " + dsgDocPath + " (HL7)");

		// update the design list
		ICollection coll = null;
		// coll stays null when the selected designer node is neither a collection nor a
		// repository.
		Object node = DJSchemaDesigner.selectedNode.getUserObject();
		if (node instanceof CollectionNode)
			coll = ((CollectionNode)node).getCollection();
		else if (node instanceof RepositoryNode)
			coll = ((RepositoryNode)node).getCollection();
		DJSchemaDesigner.mainParser.setCurCollection(coll);
		DJSchemaDesigner.mainParser.getSchemaList();
		DJSchemaDesigner.mainGrid.clear();
		DJSchemaDesigner.mainGrid.updateTable(DJSchemaDesigner.mainParser.getData(colNames));

		if (as || isnewmsg) {
			DJSchemaDesigner.openobjmap.put(dsgDocPath, this);
			DJSchemaDesigner.opennewvec.remove(this);
			DJSchemaDesigner.openobjmap.remove(olddsgDocPath);
		}
		isnewmsg = false;
		ismsgchanged = false;
		return true;
	}

	/** Saves the HL7 schema document.
	 * @param filename If it is empty, open a dialog to choose where to save
	 * the document, otherwise, use the current location.
 	*/
	public boolean saveDocSchema(String filename) {
		// A non-empty filename only skips the dialog; the save goes to the current dsgDocPath, not
		// to filename.
		boolean as = false;
		if (filename.length() == 0) {
			as = true;
			filename = "Untitled.ds.xml";
			SaveDocumentDlg dlg = new SaveDocumentDlg(this,
				Tools.getResString("save.doc.schema.file"), filename,
				DsdLauncher.repositoryparser, DsdLauncher.openobjmap.keys(),
				null, DsdLauncher.dsdworkspace);
			dlg.setVisible(true);
			if (!dlg.isOK)
				return false;

			dsgDocPath = dlg.getDocPath();
		}

		if (!dsgDocPath.endsWith(".ds.xml"))
			dsgDocPath += ".ds.xml";
		generateSchema(dsgDocPath, as);

		SchemaProp schemaprop = msgParser.getSchemaProp();
		setTitle(schemaprop.getTitle() + " - " + dsgDocPath + " (HL7)");
		// The saved path is recorded in the schema properties, the launcher map and DsdControl.
		schemaprop.setSchemaDocFile(dsgDocPath);
		DsdLauncher.openobjmap.put(dsgDocPath, this);
		DsdLauncher.opennewvec.remove(this);
		DsdControl.designSaved(this);

		isnewmsg = false;
		ismsgchanged = false;
		return true;
	}

	/** Exports HL7 message into HL7 instance format.
	 */
	private void createSample() {
		// Default name is the schema path plus ".txt", e.g. "a.ds.xml.txt", or "untitled.txt" with
		// no path.
		String filename = dsgDocPath + ".txt";
		if (dsgDocPath.length() == 0)
			filename = "untitled.txt";
		JFileChooser fc = new JFileChooser();
		fc.setApproveButtonText(Tools.getResString("button.create"));
		fc.setDialogTitle(Tools.getResString("dlg.title.HL7.sample.file"));
		fc.setCurrentDirectory(new File(DesignerSettings.getSampleDir()));
		fc.setSelectedFile(new File(filename));
		fc.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				return (f.getName().toLowerCase().endsWith(".txt"))
						|| (f.isDirectory());
			}
			public String getDescription() {
				return Tools.getResString("file.ext.hl7");
			}
		});
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		filename = fc.getSelectedFile().toString();
		DesignerSettings.setCurrentDir(fc.getSelectedFile().getParentFile().getPath());
		DesignerSettings.saveSettings();

		// The sample is built in memory first, so a declined overwrite writes nothing.
		StringBuffer samplebuf = new StringBuffer();
		try {
			Vector slist = msgParser.getDoc().getSegList();
			for (int i=0; i < slist.size(); i++) {
				Object obj = slist.get(i);
				if (obj instanceof Segment)
					createSegment((Segment)obj, samplebuf);
				// Only the first alternative of a choice is written; an empty choice writes
				// nothing.
				if (obj instanceof Choice) {
					Choice choice = (Choice)obj;
					if (0 < choice.getSegList().size())
						createSegment((Segment)choice.getSegList().get(0), samplebuf);
				}
				else if (obj instanceof Group) {
					createGroup((Group)obj, samplebuf);
				}
			}

			File file = new File(filename);
			if (file.exists()) {
				Object[] arguments = {filename};
				String result = MessageFormat.format(
					Tools.getResString("msg.ask.existing.overwrite.schema"), arguments);
				if (1 == JOptionPane.showConfirmDialog(this, result,
					Tools.getResString("msg.override.file"), JOptionPane.YES_NO_OPTION)) {
					return;
				}
			}

			FileOutputStream output = new FileOutputStream(file);
			// getBytes uses the platform default charset.
			output.write(samplebuf.toString().getBytes());
			output.close();
		}
		catch(IOException e) {
            Object[] arguments = {filename};
			String result = MessageFormat.format(
				Tools.getResString("msg.fail.write.file"), arguments);
            JOptionPane.showMessageDialog(this, result,
                Tools.getResString("msg.file.error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Creates a sample group.
	* @param group The group node
	* @param buf The output sample string buffer
	*/
	private void createGroup(Group group, StringBuffer buf) {
		Vector slist = group.getSegList();
		for (int i=0; i < slist.size(); i++) {
			Object obj = slist.get(i);
			if (obj instanceof Segment)
				createSegment((Segment)obj, buf);
			else if (obj instanceof Group)
				createGroup((Group)obj, buf);
			else if (obj instanceof Choice) {
				Choice choice = (Choice)obj;
				if (0 < choice.getSegList().size())
					createSegment((Segment)choice.getSegList().get(0), buf);
			}
		}
	}

	/** Creates a sample segment.
	* @param seg The segment node
	* @param buf The output sample string buffer
	*/
	private void createSegment(Segment seg, StringBuffer buf) {
		buf.append(seg.getID() + "|");
		boolean isMSH = seg.getID().equals("MSH");
		// Without the segment library, or for an ID it does not list, only the ID and a trailing
		// "|" are written.
		if (segParser == null)
			return;

		TreeMap seglib = segParser.getSeglib();
		if (!seglib.containsKey(seg.getID()))
			return;

		Segment2 seg2 = (Segment2)seglib.get(seg.getID());
		Vector flist = seg2.getFieldList();
		for (int i=0; i < flist.size(); i++) {
			// For MSH the ID plus "|" already forms MSH-1, the field separator, so the first field
			// entry is skipped and MSH-2 is written as the literal encoding characters.
			if (i == 0 && isMSH) // the first field for segment MSH at index 0
				continue;
			else if (i == 1 && isMSH) {
				buf.append("^~\\&|");
				continue;
			}

			Object obj = flist.get(i);
			if (obj instanceof Field)
				createField((Field)obj, buf);

			// Fields are joined with "|" and the last one ends the segment with a carriage return,
			// the HL7 segment terminator.
			if (i == flist.size() - 1)
				buf.append("\r");
			else
				buf.append("|");
		}
	}

	/** Creates a sample field.
	* @param fld The field node
	* @param buf The output sample string buffer
	*/
	private void createField(Field fld, StringBuffer buf) {
		// Without the field library the field is written as one plain value of its full length.
		if (fldParser == null) {
			fillValue(fld.getDataType(), fld.getIntLen(), buf);
			return;
		}

		TreeMap fldlib = fldParser.getFldlib();
		// An unknown field ID or data type leaves the field empty; createSegment still writes the
		// following separator, so later field positions are kept.
		if (!fldlib.containsKey(fld.getID()))
			return;
		TreeMap dtlib = fldParser.getDTlib();
		if (!dtlib.containsKey(fld.getDataType()))
			return;

		DataType dtype = (DataType)dtlib.get(fld.getDataType());
		Vector clist = dtype.getCompList();
		if (clist.size() == 0) {
			fillValue(fld.getDataType(), fld.getIntLen(), buf);
			return;
		}

		// Components are joined by "^", each filled to the same average length.
		int len = getAvgCompLen(fld.getIntLen(), clist);
		if (len < 1)
			return;
		for (int i=0; i < clist.size(); i++) {
			Object obj = clist.get(i);
			if (obj instanceof Comp)
				createComp((Comp)obj, buf, len);
			if (i != clist.size() - 1)
				buf.append("^");
		}
	}

	/** Creates a sample component.
	* @param comp The component node
	* @param buf The output sample string buffer
	* @param len The average component length
	*/
	private void createComp(Comp comp, StringBuffer buf, int len) {
		// Reached only from createField after fldParser has been checked, so it is not null here.
		// Subcomponents are joined with "&", each filled to the full len.
		TreeMap dtlib = fldParser.getDTlib();
		if (!dtlib.containsKey(comp.getDataType()))
			return;

		DataType dtype = (DataType)dtlib.get(comp.getDataType());
		Vector clist = dtype.getCompList();
		if (clist.size() == 0) {
			fillValue(comp.getDataType(), len, buf);
			return;
		}
		for (int i=0; i < clist.size(); i++) {
			Object obj = clist.get(i);
			Comp ccomp = (Comp)obj;
			fillValue(ccomp.getDataType(), len, buf);
			if (i != clist.size() - 1)
				buf.append("&");
		}
	}

	/** Fills a sample component value.
	* @param dt The data type
	* @param len The average component length
	* @param buf The output sample string buffer
	*/
	private void fillValue(String dt, int len, StringBuffer buf) {
		if (dt.equals("ST") || dt.equals("FT") || dt.equals("TX")) {
			for (int i=0; i<len; i++)
				buf.append("X");
		}
		else if (dt.equals("NM")) {
			for (int i=0; i<len; i++)
				buf.append("9");
		}
		else if (dt.equals("SI")) {
			for (int i=0; i<len; i++)
				buf.append("1");
		}
		else if (dt.equals("ID") || dt.equals("IS")) {
			for (int i=0; i<len; i++)
				buf.append("A");
		}
		else if (dt.equals("DT")) {
			buf.append("19991231");
		}
		else if (dt.equals("TM")) {
			buf.append("123030");
		}
		else if (dt.equals("TS")) {
			buf.append("19991231123030");
		}
		else if (dt.equals("TN")){
			buf.append("999-9999");
		}
		else {
			for (int i=0; i<len; i++)
				buf.append("X");
		}
	}

	/** Gets the average component length
	* @param maxlen The field maximum length
	* @param compList The component list
	*/
	public int getAvgCompLen(int maxlen, Vector compList) {
		// Splits a field's length among its components that have no fixed width. Separators and
		// fixed-width types (DT 8, TM 6, TS 14, TN 8) are taken from maxlen first, and each
		// fixed-width component is removed from the divisor. For example, maxlen 60 with
		// components ST, DT, NM, none with subcomponents in the data type library: count 3,
		// separators leave 58, DT leaves 50 and count 2, so 25 each.
		int count = 1;
		int csize = compList.size();
		if (csize > 0) {
			count += csize - 1; // for the separators
			maxlen -= csize - 1;
		}

		for (int i=0; i < csize; i++) {
			Comp comp = (Comp)compList.get(i);
			if (comp.getDataType().equals("DT")) {
				maxlen -= 8;
				count--;
			}
			else if (comp.getDataType().equals("TM")) {
				maxlen -= 6;
				count--;
			}
			else if (comp.getDataType().equals("TS")) {
				maxlen -= 14;
				count--;
			}
			else if (comp.getDataType().equals("TN")) {
				maxlen -= 8;
				count--;
			}

			// A component whose own type has subcomponents adds scsize-1 slots and scsize-1 "&"
			// separators, and its fixed-width subcomponents are taken out the same way.
			TreeMap dtlib = fldParser.getDTlib();
			if (dtlib.containsKey(comp.getDataType())) {
				DataType dtype = (DataType)dtlib.get(comp.getDataType());
				int scsize = dtype.getCompList().size();
				if (scsize > 0) {
					count += scsize - 1;
					maxlen -= scsize - 1;
				}
				for (int j=0; j < scsize; j++) {
					Comp scomp = (Comp)dtype.getCompList().get(j);
					if (scomp.getDataType().equals("DT")) {
						maxlen -= 8;
						count--;
					}
					else if (scomp.getDataType().equals("TM")) {
						maxlen -= 6;
						count--;
					}
					else if (scomp.getDataType().equals("TS")) {
						maxlen -= 14;
						count--;
					}
					else if (scomp.getDataType().equals("TN")) {
						maxlen -= 8;
						count--;
					}
				}
			}
		}
		// Integer division rounds down, and the result can fall below 1 when fixed parts use up
		// maxlen; createField then leaves the field empty.
		return (maxlen/count);
	}
}
