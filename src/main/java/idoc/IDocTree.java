/*
 * Shows a parsed IDoc schema as a Swing tree. The root holds the parser, each entry of its element
 * list becomes a child, and populateSegment adds each segment's entries below it, recursing into
 * nested segments while elements stay leaves. A renderer gives segment and element nodes their own
 * icons.
 */
package idoc;

import common.DJTree;

import java.awt.Component;
import java.awt.Toolkit;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

public class IDocTree extends DJTree {

	private IDocXSchemaParser doc;

	public IDocTree(IDocXSchemaParser doc) {

		super(doc);
		// Several separate nodes may be selected at once.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		this.doc = doc;
		tree.setCellRenderer(new MyRenderer());
	}

	/**
	 * rebuild tree
	 * @param  doc
	 */
	public void reBuildTree(IDocXSchemaParser doc) {
	
		this.clear();
		rootNode.setUserObject(doc);
		this.doc = doc;
		populateTree();
	}
	
	/**
	 * populate tree
	 */
	public void populateTree() {
	
		// One child per list entry, in list order; every entry must be a Segment or the cast
		// throws ClassCastException.
		Vector elementlist = doc.getElementList();
		Segment seg;
		DefaultMutableTreeNode segNode = null;
		for (int i = 0; i < elementlist.size(); i++) {
			seg = (Segment)elementlist.get(i);
			segNode = new DefaultMutableTreeNode(seg);
			rootNode.add(segNode);
			populateSegment(segNode, seg);
		}
	}

	/**
	 * populate segment
	 * @param  node, segment tree node
	 * @param  seg, segment object
	 */
	private void populateSegment(DefaultMutableTreeNode node, Segment seg) {
	
		// Entries keep their list order; only Segment entries recurse, so any other object becomes
		// a leaf.
		Vector elementlist = seg.getElementList();
		Object obj;
		DefaultMutableTreeNode objNode = null;
		for (int i = 0; i < elementlist.size(); i++) {
			obj = elementlist.get(i);
			objNode = new DefaultMutableTreeNode(obj);
			node.add(objNode);
			if (obj instanceof Segment) {
				populateSegment(objNode, (Segment)obj);
			}
		}
	}

	/**
	 * create a node and populate with the segment
	 * @param  seg, segment object
	 */
	public DefaultMutableTreeNode createSegNode(Segment seg) {
	
		// Builds a detached subtree that is not added to rootNode; the caller inserts it.
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(seg);
		populateSegment(node, seg);
		return node;
	}

	/**
	 * create a node and populate with the element
	 */
	public DefaultMutableTreeNode createEleNode(Element ele) {
	
		// Element nodes get no children.
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(ele);
		return node;
	}

	// For tree display
	class MyRenderer extends DefaultTreeCellRenderer {

		/**
		 * The icons load from image files found through getResource, relative to this class's
		 * package.
		 */
		ImageIcon segmentIcon = new ImageIcon( 
			Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/segment.gif")));
		ImageIcon elementIcon = new ImageIcon( 
			Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/element.gif")));

		public MyRenderer() {
		}
		
		public Component getTreeCellRendererComponent(JTree tree, Object value,
			   boolean sel, boolean expanded, boolean leaf, int row,
			   boolean hasFocus) {
			// The default renderer sets the text and colours first; the icon is then replaced for
			// Segment and Element nodes, and other nodes keep the default icon.
			super.getTreeCellRendererComponent(tree, value, sel, expanded,
											   leaf, row, hasFocus);
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
			Object nodeobj = node.getUserObject();
			if (nodeobj instanceof Element) {
				setIcon(elementIcon);
			} else if (nodeobj instanceof Segment) {
				setIcon(segmentIcon);
			}
			return this;
		}
	}
}
