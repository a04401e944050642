package hl7v2;

import common.DJTree;

import java.awt.Component;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Tree with a String label at the root, one Segment2 node per segment, and one node per field
 * under each segment.
 */
public class SegLibTree extends DJTree {
	public SegLibTree(String name) {
		super(name);
	    // Lets the user select several nodes that are not next to each other.
	    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
	    tree.setCellRenderer(new MyRenderer());	    
	}
	/**
	 * Clears the tree and fills it again from the given segment library.
	 * @param root
	 */
	public void reBuildTree(SegParser segParser, String root) {
		//first we clear the tree
		clear();
		// The root's user object must stay a String; reloadTree uses that to recognise a selected
		// root.
		rootNode.setUserObject(root);
		populateTree(segParser);
	}
	
	/**
	 * Returns the first Segment2 node whose ID equals id, or null. Segments sit only directly
	 * under the root, so the search finds them in the order they were added.
	 */
	public DefaultMutableTreeNode getSegNode(String id) {
		Enumeration<?> e = rootNode.depthFirstEnumeration();
		while( e.hasMoreElements() ) {
			DefaultMutableTreeNode findnode = (DefaultMutableTreeNode)(e.nextElement() );
			Object node = findnode.getUserObject();
			if (node instanceof Segment2) {
				if(((Segment2)node).getID().equals(id)) {
					return findnode;
				}
			}
		}
		return null;	//not found	
	}
	/**
	 * 
	 * @param segnode the node in which we want to find the field
	 * @param index the old index of a field in a segment before a segment lib is changed
	 * @return the node of the field at that index if it exists, otherwise the node of 
	 * the last field in the segment's field list, or null if the segment has no fields
	 */
	public DefaultMutableTreeNode getFldNode(DefaultMutableTreeNode segnode, int index) {
		if(segnode.getChildCount() == 0) return null;
		// Clamps an index that is too high to the last field, e.g. with 5 fields, index 7 gives
		// the child at index 4.
		if(segnode.getChildCount() < index+1) 
			return (DefaultMutableTreeNode)(segnode.getChildAt(segnode.getChildCount()-1 ) ); 		
		else 
			return (DefaultMutableTreeNode)(segnode.getChildAt(index));
	}
	
	/**
	 * when the segment library are changed,then the tree need to be refresh
	 * after refresh it, the selected node should be update:
	 * - if the old selected node is a segment node and if it exists in the rebuilt Segment Tree, then it remains same
	 *   otherwise,the root node is selected.
	 * - if the old selected node is a field node, and the old Segment parent node of it
	 *   exists, then the field at the same index (or the last field) is selected, otherwise,
	 *   the root node is selected
	 * @param segParser
	 * @param root
	 * @param selectedSegNode this node is one of the nodes of the old Segment Tree
	 */
	public void reloadTree(SegParser segParser, String root, DefaultMutableTreeNode selectedSegNode) {
		// The new tree is built first; selectedSegNode still belongs to the old tree and is used
		// only to read its user object and position. Segments are matched by ID and fields by
		// their index inside the segment, not by identity.
		reBuildTree(segParser, root);
        getTree().expandRow(0);
		Object obj = selectedSegNode.getUserObject();
		if(obj instanceof String) {
			selectedSegNode = getRootNode();
			getTree().setSelectionRow(0);
		}
		else if(obj instanceof Segment2) {
			DefaultMutableTreeNode segnode = getSegNode(((Segment2)obj).getID());
			if(segnode == null) {
				selectedSegNode = getRootNode();
				getTree().setSelectionRow(0);
			}
			else {
				selectedSegNode = segnode;
				// Refreshes the model under the matched segment before it is selected and scrolled
				// into view.
				getTreeModel().reload(selectedSegNode);
				getTree().setSelectionPath(new TreePath(selectedSegNode.getPath()));
				getTree().scrollPathToVisible(new TreePath(selectedSegNode.getPath()));
			}
		}
		else {
			// Anything that is neither the root String nor a Segment2 is treated as a field. Its
			// parent must then hold a Segment2, or the cast fails.
			DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)(selectedSegNode.getParent() );
			Object parentobj = parentnode.getUserObject();
			DefaultMutableTreeNode segnode = getSegNode(((Segment2)parentobj).getID());
			if(segnode == null) {
				selectedSegNode = getRootNode();
				getTree().setSelectionRow(0);
			}
			else {
				DefaultMutableTreeNode fldnode = getFldNode(segnode, parentnode.getIndex(selectedSegNode));
				if(fldnode == null) {
					selectedSegNode = getRootNode();
					getTree().setSelectionRow(0);
				}
				else {
					selectedSegNode = fldnode;
					TreePath tp = new TreePath(selectedSegNode.getPath());
					getTree().setSelectionPath(tp);
					getTree().scrollPathToVisible(tp);
				}
			}
		}
	}
	
	/**
	 * A null parser leaves only the root. TreeMap keeps its keys sorted, so segments appear in key
	 * order, and every value must be a Segment2.
	 */
	public void populateTree(SegParser segParser) {
		if(segParser == null) return;
		TreeMap<?,?> seglib = segParser.getSeglib();
		DefaultMutableTreeNode childNode = null;
		for (int i=0; i < seglib.size(); i++)
		{
			childNode =
				new DefaultMutableTreeNode(
					seglib.get(seglib.keySet().toArray()[i]));
			rootNode.add(childNode);
			populateSegment(childNode, (Segment2)seglib.get(seglib.keySet().toArray()[i]));
		}
	}
	
	/**
	 * Adds one child node per entry in the segment's field list, in list order.
	 */
	private void populateSegment(DefaultMutableTreeNode node,  Segment2 seg2) {
		Vector<?> fldlist = seg2.getFieldList();
		DefaultMutableTreeNode childNode = null;
		for (int i=0; i < fldlist.size(); i++) {
			childNode = new DefaultMutableTreeNode(fldlist.get(i));
			node.add(childNode);
		}
	}
	
	/**
	 * Builds a detached segment node with the same shape as populateTree produces; the caller must
	 * add it to the tree.
	 */
	public  DefaultMutableTreeNode createSegNode(Segment2 seg) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(seg);
		Vector<?> seglist = seg.getFieldList();
		DefaultMutableTreeNode childNode = null;
		
		for (int i=0; i < seglist.size(); i++)
		{
			Object obj = seglist.get(i);
			childNode =
				new DefaultMutableTreeNode(obj);
			node.add(childNode);
		}
		return node;
	}
	public  DefaultMutableTreeNode createFieldNode(Field fld) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(fld);
		return node;
	}
	
	/**
	 * Picks the icon from the type of the user object: one for segments, and two for fields
	 * depending on getIsFldLib. The root and any other node keep the default icon.
	 */
	class MyRenderer extends DefaultTreeCellRenderer {
		ImageIcon segmentIcon = new ImageIcon(
				 Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/segment.gif"))); //$NON-NLS-1$
		ImageIcon fieldIcon = new ImageIcon(
				 Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/field.gif"))); //$NON-NLS-1$
		ImageIcon rfieldIcon = new ImageIcon(
				 Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/rfield.gif"))); //$NON-NLS-1$

		public MyRenderer() {
		}

		@Override
		public Component getTreeCellRendererComponent(
							JTree tree,
							Object value,
							boolean sel,
							boolean expanded,
							boolean leaf,
							int row,
							boolean hasFocus) {

			// The super call sets text, colours and the default icon first; the code below only
			// replaces the icon.
			super.getTreeCellRendererComponent(
							tree, value, sel,
							expanded, leaf, row,
							hasFocus);	
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
			Object nodeobj = node.getUserObject();
			if(nodeobj instanceof Segment2) 
				setIcon(segmentIcon);
			else if(nodeobj instanceof Field) {
				Field fld = (Field)nodeobj;
				if(fld.getIsFldLib() ) setIcon(fieldIcon);
				else setIcon(rfieldIcon);
			}
			return this;
		}
	}
}
