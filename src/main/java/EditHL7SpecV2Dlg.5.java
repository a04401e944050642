import common.DJGrid;
import common.DeleteNode;
import common.DesignerSettings;
import common.EditorCommon;
import common.Tools;

import hl7v2.Choice;
import hl7v2.Code;
import hl7v2.CodeLibTree;
import hl7v2.CodeParser;
import hl7v2.CodeTable;
import hl7v2.Comp;
import hl7v2.DataType;
import hl7v2.Field;
import hl7v2.Field2;
import hl7v2.FieldParser;
import hl7v2.FldLibTree;
import hl7v2.Group;
import hl7v2.HL7Doc;
import hl7v2.HL7Parser;
import hl7v2.HL7Tree;
import hl7v2.MsgDefParser;
import hl7v2.PrintSchema;
import hl7v2.SegLibTree;
import hl7v2.SegParser;
import hl7v2.Segment;
import hl7v2.Segment2;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class EditHL7SpecV2Dlg extends JFrame implements EditorCommon{

	private HL7Tree msgTree;
	private DJGrid msgGrid;
	private HL7Parser msgParser;
	private DJGrid segLibGrid;
	private DJGrid fldLibGrid;
	private DJGrid codeLibGrid;
	private SegLibTree segLibTree;
	private FldLibTree fldLibTree;
	private CodeLibTree codeLibTree;
	private DefaultMutableTreeNode selectedMsgNode;
	private DefaultMutableTreeNode selectedSegNode;
	private DefaultMutableTreeNode selectedFldNode;
	private DefaultMutableTreeNode selectedCodeNode;
	private Object copynode;
	

	private static DeleteNode delsegnode;
	private boolean isUndo = true;
	private static boolean isSegUndo = true;
	private boolean ismsgchanged = false;
	private static CodeParser codeParser;
	private static SegParser segParser;
	private static FieldParser fldParser;
	private static boolean issegchanged = false;
	private static boolean isfldchanged = false;
	private static boolean iscodechanged = false;
	
	
	
	
	/**
	 * Restores the node recorded by the last deleteSegNode into the parser and the tree at the
	 * position saved then, selects it and marks the single undo step as used.
	 */
	private void undoSegNode(){
		DefaultMutableTreeNode child = null;
		Object node = delsegnode.getDelNode();
		DefaultMutableTreeNode ptreenode = delsegnode.getParentNode();
		int pos = delsegnode.getDelPos();
		
		// The stored object is the clone taken at delete time, so the restored node is a copy and
		// not the instance the tree held before.
		if(node instanceof Segment2)
			child = segLibTree.createSegNode((Segment2)node);
		else if(node instanceof Field)
			child = segLibTree.createFieldNode((Field)node);
		
		selectedSegNode = child;
		Object parentobj = ptreenode.getUserObject();
		segParser.addNode(parentobj, node,pos);
		segLibTree.getTreeModel().insertNodeInto(child,ptreenode,pos);
		segLibTree.getTree().setSelectionPath(new TreePath(child.getPath()));
		segLibGrid.clear();
		segLibGrid.updateTable(segParser.getNodeValues(node));
		// A second undo stays disabled until another delete records a new node.
		isSegUndo = true;
		issegchanged = false;
	}
	
	/**
	 * Removes the selected segment-library node from both the parser and the tree and records a
	 * clone, its parent tree node and its position in delsegnode so undoSegNode can put it back.
	 * Only the most recent delete is kept.
	 */
	private void deleteSegNode(){
		Object delnode = null;
		DefaultMutableTreeNode delparentNode = null;
		int delpos = 0;
		Object node = selectedSegNode.getUserObject();
		// The clone is taken before removal so the undo record does not share the instance that is
		// being removed.
		if(node instanceof Segment2)
			delnode = ((Segment2)node).clone();
		else if(node instanceof Field)
			delnode = ((Field)node).clone();
		
		delparentNode = (DefaultMutableTreeNode)selectedSegNode.getParent();
		Object parentobj = delparentNode.getUserObject();
		
		// The position is worked out before removeNode runs, while the node is still in the key
		// list or among its siblings. A String parent is the library root, so the index comes from
		// the segment key list.
		if(parentobj instanceof String){
			delpos = segParser.getSegIndex(segParser.getSegKeys(), node.toString());
		}else if(parentobj instanceof Segment2){
			delpos = ((Segment2)parentobj).getSiblingPos(node);
		}
		
		// The node to select next has to be found before removal. A first child has no previous
		// sibling, so the preorder previous node, which is then the parent, is used instead.
		DefaultMutableTreeNode prenode = selectedSegNode.getPreviousSibling();
		if(prenode == null)
			prenode = selectedSegNode.getPreviousNode();
		segParser.removeNode(parentobj, node);
		segLibTree.getTreeModel().removeNodeFromParent(selectedSegNode);
		selectedSegNode = prenode;
		segLibTree.getTreeModel().reload(selectedSegNode);
		segLibTree.getTree().setSelectionPath(new TreePath(selectedSegNode.getPath()));
		segLibGrid.clear();
		segLibGrid.updateTable(segParser.getNodeValues(selectedSegNode.getUserObject()));
		
		delsegnode.setDelNode(delnode);
		delsegnode.setDelPos(delpos);
		delsegnode.SetParentNode(delparentNode);

		isSegUndo = false;
		issegchanged = true;
	}
	
	private void InsertCodeTable(Object node){
		DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedCodeNode.getParent();
		Object parentobj = null;
		if(parentnode != null)			
			parentobj = parentnode.getUserObject();
					
		Object curobj = selectedCodeNode.getUserObject();
		DefaultMutableTreeNode child = new DefaultMutableTreeNode(node);
				
		// Under the root the parser is updated first, because the tree index is looked up in the
		// table key list that must already hold the new node.
		if(curobj instanceof String){		
			codeParser.addNode(curobj, null, node);
			int index = codeParser.getTableIndex(codeParser.getTableKeys(), node.toString());
			codeLibTree.getTreeModel().insertNodeInto(child, selectedCodeNode,index);
		}else if(curobj instanceof CodeTable){
			// A CodeTable picked on a CodeTable goes in beside it at its sorted place under the
			// parent. Anything else goes in as the first child of that table.
			if(node instanceof CodeTable){
				codeParser.addNode(parentobj, null, node);
				int index = codeParser.getTableIndex(codeParser.getTableKeys(), node.toString());
				codeLibTree.getTreeModel().insertNodeInto(child, parentnode,index);
			}
			else{
				codeLibTree.getTreeModel().insertNodeInto(child, selectedCodeNode,0);
				codeParser.addNode(curobj, null, node);
			}
		}else if(curobj instanceof Code){
				
			// A node added on a Code goes right after it. For example, with the Code at index 2,
			// the new node lands at index 3, and the Code is passed to the parser as the reference
			// entry.
			int index = parentnode.getIndex(selectedCodeNode);
			codeLibTree.getTreeModel().insertNodeInto(child, parentnode,index+1);
			codeParser.addNode(parentobj, curobj, node);
		}
		codeLibTree.getTreeModel().reload(child);
		codeLibTree.getTree().setSelectionPath(new TreePath(child.getPath()));
		selectedCodeNode = child;
		codeLibGrid.clear();
		codeLibGrid.updateTable(codeParser.getNodeValues(node));
		codeLibTree.getTree().scrollPathToVisible(new TreePath(selectedCodeNode.getPath()));
		iscodechanged = true;
	}
	
	private void sortField(){
		fldLibTree.reBuildTree(fldParser, DesignerSettings.getHL7FldLib());
		fldLibTree.getTree().setSelectionRow(0);
		fldLibTree.getTree().expandRow(0);
	}
	private void InsertField(Object node){
		DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedFldNode.getParent();
		Object parentobj = null;
		if(parentnode != null)			
			parentobj = parentnode.getUserObject();			
		Object curobj = selectedFldNode.getUserObject();
		DefaultMutableTreeNode child = new DefaultMutableTreeNode(node);
		
		if(curobj instanceof String){
			// The two root categories keep separate key lists, so a node's sorted index is looked
			// up in the list of its own category.
			if(curobj.toString().equals("Fields")){
				fldParser.addNode(curobj, null, node);
				int index = fldParser.getFldIndex(fldParser.getFldKeys(), node.toString());
				fldLibTree.getTreeModel().insertNodeInto(child, selectedFldNode,index);				
			}
			else if(curobj.toString().equals("DataTypes")){
				fldParser.addNode(curobj, null, node);
				int index = fldParser.getFldIndex(fldParser.getDTKeys(), node.toString());
				fldLibTree.getTreeModel().insertNodeInto(child, selectedFldNode,index);
			}
		}else if(curobj instanceof Field2){
			fldParser.addNode(parentobj, null, node);
			int index = fldParser.getFldIndex(fldParser.getFldKeys(), node.toString());
			fldLibTree.getTreeModel().insertNodeInto(child, parentnode,index);
				
		}else if(curobj instanceof DataType){
				
			if(node instanceof DataType){
				fldParser.addNode(parentobj, null, node);
				int index = fldParser.getFldIndex(fldParser.getDTKeys(), node.toString());
				fldLibTree.getTreeModel().insertNodeInto(child, parentnode,index);
			}
			else{
				fldLibTree.getTreeModel().insertNodeInto(child, selectedFldNode,0);
				fldParser.addNode(curobj, null, node);
			}
		}else if(curobj instanceof Comp){
			int index = parentnode.getIndex(selectedFldNode);
			fldLibTree.getTreeModel().insertNodeInto(child, parentnode,index+1);
			fldParser.addNode(parentobj, curobj, node);
				
		}
		fldLibTree.getTreeModel().reload(child);
		fldLibTree.getTree().setSelectionPath(new TreePath(child.getPath()));
		selectedFldNode = child;
		fldLibGrid.clear();
		fldLibGrid.updateTable(fldParser.getNodeValues(node));
		fldLibTree.getTree().scrollPathToVisible(new TreePath(selectedFldNode.getPath()));

		isfldchanged = true;
	}
	
	private void InsertSegment(Object node){
		DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedSegNode.getParent();
		Object parentobj = null;
		if(parentnode != null)			
			parentobj = parentnode.getUserObject();			
		Object curobj = selectedSegNode.getUserObject();
		DefaultMutableTreeNode child = new DefaultMutableTreeNode(node);
		
		if(curobj instanceof String){
			segParser.addNode(curobj, null, node);
			int index = segParser.getSegIndex(segParser.getSegKeys(), node.toString());
			segLibTree.getTreeModel().insertNodeInto(child, selectedSegNode,index);
		}else if(curobj instanceof Segment2){
			
			// A Segment2 picked on a Segment2 is placed among the library segments in sorted
			// order. Any other node becomes the first child of the selected segment.
			if(node instanceof Segment2){
				segParser.addNode(parentobj, null, node);
				int index = segParser.getSegIndex(segParser.getSegKeys(), node.toString());
				segLibTree.getTreeModel().insertNodeInto(child, parentnode,index);
			}
			else{
				segLibTree.getTreeModel().insertNodeInto(child, selectedSegNode,0);
				segParser.addNode(curobj, null, node);
			}
		}else if(curobj instanceof Field){
			// A node added on a Field goes directly after it, and the Field is passed to the
			// parser as the reference point.
			int index = parentnode.getIndex(selectedSegNode);
			segLibTree.getTreeModel().insertNodeInto(child, parentnode,index+1);
			segParser.addNode(parentobj, curobj, node);
		}
		segLibTree.getTreeModel().reload(child);
		segLibTree.getTree().setSelectionPath(new TreePath(child.getPath()));
		selectedSegNode = child;
		segLibGrid.clear();
		segLibGrid.updateTable(segParser.getNodeValues(node));
		segLibTree.getTree().scrollPathToVisible(new TreePath(selectedSegNode.getPath()));
		issegchanged = true;
	}
	
	private void showMsgPopupMenu(MouseEvent e){
		JPopupMenu popup = new JPopupMenu();
		JMenuItem delete = new JMenuItem(Tools.getResString("menu.edit.del"),new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/del.gif"))));
		delete.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent arg0) {
				deleteMsgNode();
			}
		});
		JMenuItem undo = new JMenuItem(Tools.getResString("menu.edit.undo"),new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/undo.gif"))));
		undo.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent arg0) {
				undoMsgDelete();
			}
		});
		JMenuItem copy = new JMenuItem(Tools.getResString("menu.edit.copy"),new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/copy.gif"))));
		copy.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent arg0) {
				copyNode();
			}
		});
		
		JMenuItem pasteseg = new JMenuItem(Tools.getResString("menu.edit.paste.seg"));
		pasteseg.addActionListener(new ActionListener() {			
			public void actionPerformed(ActionEvent arg0) {
				Object obj = ((Segment)copynode).clone();
				insertSegment(obj,false);
			}
		});
		
		JMenuItem insertseg = new JMenuItem(Tools.getResString("menu.edit.insert.seg"));
		insertseg.addActionListener(new ActionListener() {		
			public void actionPerformed(ActionEvent arg0) {				
				insertSegment(new Segment(),false);
			}
		});
		JMenuItem insertsubseg = new JMenuItem(Tools.getResString("menu.edit.insert.subseg"));
		insertsubseg.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent arg0) {				
				insertSegment(new Segment(),true);
			}
		});
		
		JMenuItem pastesubseg = new JMenuItem(Tools.getResString("menu.edit.paste.subseg"));
		pastesubseg.addActionListener(new ActionListener() {			
			public void actionPerformed(ActionEvent arg0) {
				Object obj = ((Segment)copynode).clone();
				insertSegment(obj,true);
			}
		});
		
		JMenuItem group = new JMenuItem(Tools.getResString("menu.edit.insert.group"));
		group.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				insertGroup(new Group(),false);
			}
		});
		JMenuItem pastegroup = new JMenuItem(Tools.getResString("menu.edit.paste.group"));
		pastegroup.addActionListener(new ActionListener() {		
			public void actionPerformed(ActionEvent arg0) {
				Group group = (Group)copynode;				
				insertGroup(group.clone(),false);
			}
		});
		JMenuItem subgroup = new JMenuItem(Tools.getResString("menu.edit.insert.subgroup"));
		subgroup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				insertGroup(new Group(),true);
			}
		});
		JMenuItem pastesubgroup = new JMenuItem(Tools.getResString("menu.edit.paste.subgroup"));
		pastesubgroup.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent arg0) {
				Group group = (Group)copynode;				
				insertGroup(group.clone(),true);
			}
		});
		
		JMenuItem choice = new JMenuItem(Tools.getResString("menu.edit.insert.choice"));
		choice.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent arg0) {
				insertChoice(new Choice(),false);
			}
		});
		
		JMenuItem pastechoice = new JMenuItem(Tools.getResString("menu.edit.paste.choice"));
		pastechoice.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent arg0) {
				Choice choice = (Choice)copynode;
				insertChoice(choice.clone(),false);
			}
		});
		
		JMenuItem subchoice = new JMenuItem(Tools.getResString("menu.edit.insert.subchoice"));
		subchoice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				insertChoice(new Choice(),true);
			}
		});
		
		JMenuItem pastesubchoice = new JMenuItem(Tools.getResString("menu.edit.paste.subchoice"));
		pastesubchoice.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent arg0) {
				Choice choice = (Choice)copynode;
				insertChoice(choice.clone(),true);
			}
		});
		
		DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedMsgNode.getParent();
		Object parentobj = null;
		if(parentnode != null)			
			parentobj = parentnode.getUserObject();		
		Object node = selectedMsgNode.getUserObject();
		
		// Every paste item starts disabled and is turned on only for the type held in copynode.
		// This keeps the casts in the paste listeners matched to the copied object.
		undo.setEnabled(false);
		pastegroup.setEnabled(false);
		pastesubgroup.setEnabled(false);
		pasteseg.setEnabled(false);
		pastesubseg.setEnabled(false);
		pastechoice.setEnabled(false);
		pastesubchoice.setEnabled(false);
		
		// isUndo is false only while a deleted message node is waiting to be restored.
		if(!isUndo)
			undo.setEnabled(true);
		
		if(copynode instanceof Group){
			pastegroup.setEnabled(true);
			pastesubgroup.setEnabled(true);
		}else if(copynode instanceof Segment){
			pasteseg.setEnabled(true);
			pastesubseg.setEnabled(true);
		}else if(copynode instanceof Choice){
			pastechoice.setEnabled(true);
			pastesubchoice.setEnabled(true);
		}
		
		// The document root can't be deleted or copied, so it gets only undo, paste and insert
		// items.
		if(node instanceof HL7Doc){
			popup.add(undo);
			popup.addSeparator();
			popup.add(pastegroup);
			popup.add(pasteseg);
			popup.addSeparator();
			popup.add(group);
			popup.add(insertseg);
		}else if(node instanceof Group){
			popup.add(delete);
			popup.add(undo);
			popup.add(copy);
			popup.addSeparator();
			popup.add(pastegroup);
			popup.add(pastesubgroup);
			popup.add(pastechoice);
			popup.add(pastesubchoice);
			popup.add(pasteseg);
			popup.add(pastesubseg);
			popup.addSeparator();
			popup.add(group);
			popup.add(subgroup);
			popup.add(choice);
			popup.add(subchoice);
			popup.add(insertseg);
			popup.add(insertsubseg);
		}else if(node instanceof Segment){
			popup.add(delete);
			popup.add(undo);
			popup.add(copy);
			popup.addSeparator();
			// A segment inside a Choice gets no group or choice items, because a Choice holds only
			// segments, as printChoice's cast of every entry shows.
			if(!(parentobj instanceof Choice)){
				popup.add(pastegroup);
				popup.add(pastechoice);
			}
			popup.add(pasteseg);
			popup.addSeparator();
			if(!(parentobj instanceof Choice)){
				popup.add(group);
				popup.add(choice);
			}
			popup.add(insertseg);
		}else if(node instanceof Choice){
			popup.add(delete);
			popup.add(undo);
			popup.add(copy);
			popup.addSeparator();
			popup.add(pastegroup);
			popup.add(pastechoice);
			popup.add(pasteseg);
			popup.add(pastesubseg);
			popup.addSeparator();
			popup.add(group);
			popup.add(choice);
			popup.add(insertseg);
			popup.add(insertsubseg);
		}
		popup.show(e.getComponent(), e.getX(), e.getY());
	}
	
	private void printSchema(){
		StringBuffer buf = new StringBuffer();
		// The header lines start with '#', and each schema line ends with CRLF.
		buf.append("#Standard: "+msgParser.getDoc().getStandard()+"\r\n");
		buf.append("#Version: "+msgParser.getDoc().getVersion()+"\r\n");
		buf.append("#Message: "+msgParser.getDoc().getID()+"\r\n");
		buf.append("#Description: "+msgParser.getDoc().getName()+"\r\n\r\n");
		Vector seglist = msgParser.getDoc().getSegList();
		for(int i=0;i<seglist.size();i++){
			Object obj = seglist.get(i);
			if(obj instanceof Segment)
				printSegment((Segment)obj,buf);
			else if(obj instanceof Group)
				printGroup((Group)obj, buf, 0);
			else if(obj instanceof Choice)
				printChoice((Choice)obj, buf);
		}
		

		final PrintSchema printdlg = new PrintSchema(buf.toString(),this);		
		printdlg.exportSchema.addActionListener(new ActionListener() {		
			public void actionPerformed(ActionEvent arg0) {
				Object[] options = { "OK", "CANCEL" };
				// Option 0 is OK. Closing the dialog or picking CANCEL leaves the message
				// unchanged.
				if (0 != JOptionPane.showOptionDialog(null,
						Tools.getResString("msg.overwrite.msg2"),
						Tools.getResString("msg.overwrite.msg"),
						JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
						null, options, options[0])) {
					return;
				}
				if(!printdlg.checkFile())
					return;
				// The current list is cleared first so the parsed text replaces the existing
				// structure and is not added to it.
				msgParser.getDoc().getSegList().clear();
				MsgDefParser.parserMsg(printdlg.getText(), msgParser.getDoc());
				// One-element arrays let resetSeq advance the segment and loop counters and have
				// the caller see the new values. Both counters start numbering at 1.
				int[] countseg = new int[1];
				int[] countloop = new int[1];
				countseg[0] = 1;
				countloop[0] = 1;
		
				msgParser.getDoc().resetSeq(msgParser.getDoc().getSegList(), countseg, countloop);
				msgTree.reBuildTree(msgParser.getDoc());
				// After the rebuild the old tree nodes are gone, so the selection is reset to the
				// new root.
				selectedMsgNode = msgTree.getRootNode();
				msgTree.getTreeModel().reload();
				msgGrid.clear();
				msgGrid.updateTable(msgParser.getDocProps());
				processReload();
				ismsgchanged = true;
			}
		});
		printdlg.setVisible(true);		
	}
	/**
	 * Writes a choice on one line with its members separated by '|'. For example, segments A, B
	 * and C give "< A|B|C >". Every entry must be a Segment.
	 */
	private void printChoice(Choice choice,StringBuffer buf){
		buf.append("< ");
		Vector seglist = choice.getSegList();
		for(int i=0;i<seglist.size();i++){
			Segment seg = (Segment)seglist.get(i);
			buf.append(seg.getID());
			// A separator goes only between entries, so the last ID has none after it.
			if(i<seglist.size()-1)
				buf.append('|');
		}
		buf.append(" >\r\n");
	}
	
	private void printSegment(Segment seg,StringBuffer buf){
		// Writes {ID} for min 1 / max >1, [ID] for 0/1 and [{ID}] for 0/>1. The values are
		// compared as exact strings, so any other pair, such as 1/1 or a numeric maximum like "2",
		// prints the bare ID.
		if(seg.getMinOccurs().equals("1")&&seg.getMaxOccurs().equals(">1")){
			buf.append('{');
			buf.append(seg.getID());
			buf.append('}');
			buf.append("\r\n");
		}else if(seg.getMinOccurs().equals("0")&&seg.getMaxOccurs().equals("1")){
			buf.append('[');
			buf.append(seg.getID());
			buf.append(']');
			buf.append("\r\n");
		}else if(seg.getMinOccurs().equals("0")&&seg.getMaxOccurs().equals(">1")){
			buf.append("[{");
			buf.append(seg.getID());
			buf.append("}]");
			buf.append("\r\n");
		}else{
			buf.append(seg.getID());
			buf.append("\r\n");			
		}			
	}
	
	
	
}
