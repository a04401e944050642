/*
 * Builds a Swing tree that mirrors a GxmlDoc's nesting: loops contain segments and nested loops,
 * segments contain elements, and composites contain their component elements. Every segment list
 * is walked in order and each entry gets its own node. Any entry that is not a Segment is cast to
 * Loop and recursed into. One constructor builds only the path up to a chosen object and records
 * that object's node in selectedTreeNode. The create* methods return detached subtrees for the
 * caller to insert, and MyRenderer gives each node an icon from the type of its user object.
 */
package edi;

import common.DJTree;

import java.awt.Component;
import java.awt.Toolkit;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

public class EdiTree extends DJTree {

	/**
	 * Document read by populateTree and populateExpTree. The Vector constructor never sets it, so
	 * that tree needs reBuildTree(GxmlDoc) before either populate method can be used.
	 */
	private GxmlDoc doc;
	/**
	 * Set only by populateExpTree when it reaches the selected object; otherwise it keeps its
	 * previous value, which is null at first.
	 */
	private DefaultMutableTreeNode selectedTreeNode;

	public EdiTree(GxmlDoc doc) {
		super(doc);
		// Lets the user select several unrelated nodes at once; the (root, selected) constructor
		// does not set this mode.
		tree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		this.doc = doc;
		tree.setCellRenderer(new MyRenderer());
	}

	public EdiTree(Object root, Object selected) {
		super("");
		tree.setCellRenderer(new MyRenderer());
		// root must be a GxmlDoc or the cast throws ClassCastException; doc is assigned before
		// populateExpTree because that method reads it.
		doc = (GxmlDoc) root;
		populateExpTree(selected);
	}

	/**
	 * Produces a flat tree: each list item becomes a child of the root, labelled by type. Segment
	 * items get element and composite children, while any other item, Loop included, stays a leaf.
	 */
	public EdiTree(Vector list, String type) {
		super(type);
		tree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		tree.setCellRenderer(new MyRenderer());

		DefaultMutableTreeNode childNode = null;
		for (int i = 0; i < list.size(); i++) {
			childNode = new DefaultMutableTreeNode(list.get(i));
			rootNode.add(childNode);
			if (list.get(i) instanceof Segment)
				populateSegNode(childNode, (Segment) list.get(i));
		}
	}

	public void reBuildTree(GxmlDoc doc) {
		// clear() runs first so the new nodes do not pile onto the old ones; the root's user
		// object becomes the document itself, and elements are always included.
		clear();
		rootNode.setUserObject(doc);
		this.doc = doc;
		populateTree(true);
	}

	public void reBuildTree(Vector list, String type) {
		clear();
		rootNode.setUserObject(type);
		DefaultMutableTreeNode childNode = null;
		for (int i = 0; i < list.size(); i++) {
			childNode = new DefaultMutableTreeNode(list.get(i));
			rootNode.add(childNode);
			if (list.get(i) instanceof Segment)
				populateSegNode(childNode, (Segment) list.get(i));
		}
	}

	public DefaultMutableTreeNode getSelectedTreeNode() {
		return selectedTreeNode;
	}

	/**
	 * Adds nodes in document order only until the selected object is reached, then stops. For
	 * example, with entries [S1, L1(S2, S3), S4] and selected S3, it adds S1, L1, S2 and S3, sets
	 * selectedTreeNode to S3's node and never adds S4.
	 */
	public void populateExpTree(Object selected) {
		Vector seglist = doc.getSegList();
		DefaultMutableTreeNode childNode = null;
		for (int i = 0; i < seglist.size(); i++) {
			childNode = new DefaultMutableTreeNode(seglist.get(i));
			rootNode.add(childNode);
			if (seglist.get(i) instanceof Segment)
				populateSegNode(childNode, (Segment) seglist.get(i));
			else {
				// A true result means the selected object was found somewhere inside this loop, so
				// the whole build stops here.
				if (true == populateLoopPathNode(childNode, (Loop) seglist
						.get(i), selected))
					return;
			}
			// The check runs after the node's children are built, so a selected segment or loop
			// still shows its full content; the match is by reference, not equals().
			if (selected == seglist.get(i)) {
				selectedTreeNode = childNode;
				return;
			}
		}
	}

	/**
	 * When iselement is false, only the skeleton of loops and segments is built: segments become
	 * leaves, while loops still recurse to full depth.
	 */
	public void populateTree(boolean iselement) {
		Vector seglist = doc.getSegList();

		DefaultMutableTreeNode childNode = null;
		for (int i = 0; i < seglist.size(); i++) {
			childNode = new DefaultMutableTreeNode(seglist.get(i));
			rootNode.add(childNode);

			if (seglist.get(i) instanceof Segment) {
				if (iselement)
					populateSegNode(childNode, (Segment) seglist.get(i));
			} else populateLoopNode(childNode, (Loop) seglist.get(i), iselement);
		}
	}

	/**
	 * Applies the same stop-at-selection walk one level down. It returns true as soon as the
	 * selected object is one of this loop's entries or lies deeper, which lets each caller up the
	 * recursion return at once.
	 */
	private boolean populateLoopPathNode(DefaultMutableTreeNode node,
			Loop loop, Object selected) {
		Vector seglist = loop.getSegList();
		DefaultMutableTreeNode childNode = null;
		for (int i = 0; i < seglist.size(); i++) {
			childNode = new DefaultMutableTreeNode(seglist.get(i));
			node.add(childNode);
			if (seglist.get(i) instanceof Segment)
				populateSegNode(childNode, (Segment) seglist.get(i));
			else {
				if (true == populateLoopPathNode(childNode, (Loop) seglist
						.get(i), selected))
					return true;
			}
			if (seglist.get(i) == selected) {
				selectedTreeNode = childNode;
				return true;
			}
		}
		return false;
	}

	private void populateLoopNode(DefaultMutableTreeNode node, Loop loop,
			boolean iselement) {
		Vector seglist = loop.getSegList();

		DefaultMutableTreeNode childNode = null;
		for (int i = 0; i < seglist.size(); i++) {
			childNode = new DefaultMutableTreeNode(seglist.get(i));
			node.add(childNode);

			if (seglist.get(i) instanceof Segment) {
				if (iselement)
					populateSegNode(childNode, (Segment) seglist.get(i));
			} else
				populateLoopNode(childNode, (Loop) seglist.get(i), iselement);
		}
	}

	/**
	 * Composites get their components as child nodes; plain elements stay leaves, so a segment's
	 * subtree is at most two levels deep.
	 */
	private void populateSegNode(DefaultMutableTreeNode node, Segment seg) {
		Vector elelist = seg.getElementList();
		DefaultMutableTreeNode childNode = null;
		for (int i = 0; i < elelist.size(); i++) {
			childNode = new DefaultMutableTreeNode(elelist.get(i));
			node.add(childNode);

			if (elelist.get(i) instanceof Composite)
				populateCompNode(childNode, (Composite) elelist.get(i));
		}
	}

	/**
	 * Returns a subtree not attached to rootNode, with elements always included; inserting it into
	 * the tree is left to the caller.
	 */
	public DefaultMutableTreeNode createLoopNode(Loop loop) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(loop);
		Vector seglist = loop.getSegList();
		DefaultMutableTreeNode childNode = null;
		for (int i = 0; i < seglist.size(); i++) {
			childNode = new DefaultMutableTreeNode(seglist.get(i));
			node.add(childNode);

			if (seglist.get(i) instanceof Segment)
				populateSegNode(childNode, (Segment) seglist.get(i));
			else populateLoopNode(childNode, (Loop) seglist.get(i), true);
		}
		return node;
	}

	public DefaultMutableTreeNode createSegNode(Segment seg) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(seg);
		Vector elelist = seg.getElementList();
		DefaultMutableTreeNode childNode = null;
		for (int i = 0; i < elelist.size(); i++) {
			childNode = new DefaultMutableTreeNode(elelist.get(i));
			node.add(childNode);

			if (elelist.get(i) instanceof Composite)
				populateCompNode(childNode, (Composite) elelist.get(i));
		}

		return node;
	}

	/**
	 * Same content as populateCompNode, but the children are built under a new node that is
	 * returned instead of an existing one.
	 */
	public DefaultMutableTreeNode createCompNode(Composite comp) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(comp);
		Vector elelist = comp.getElementList();
		DefaultMutableTreeNode childNode = null;
		for (int i = 0; i < elelist.size(); i++) {
			childNode = new DefaultMutableTreeNode(elelist.get(i));
			node.add(childNode);
		}

		return node;
	}

	private void populateCompNode(DefaultMutableTreeNode node, Composite comp) {
		Vector elelist = comp.getElementList();
		DefaultMutableTreeNode childNode = null;
		for (int i = 0; i < elelist.size(); i++) {
			childNode = new DefaultMutableTreeNode(elelist.get(i));
			node.add(childNode);
		}
	}

	/**
	 * Each renderer instance loads its four icons once, from paths relative to this class's
	 * package, so the gifs are looked up under edi/images on the classpath.
	 */
	class MyRenderer extends DefaultTreeCellRenderer {
		ImageIcon loopIcon = new ImageIcon(Toolkit.getDefaultToolkit()
				.getImage(getClass().getResource("images/loop.gif")));
		ImageIcon segmentIcon = new ImageIcon(Toolkit.getDefaultToolkit()
				.getImage(getClass().getResource("images/segment.gif")));
		ImageIcon compositeIcon = new ImageIcon(Toolkit.getDefaultToolkit()
				.getImage(getClass().getResource("images/composite.gif")));
		ImageIcon elementIcon = new ImageIcon(Toolkit.getDefaultToolkit()
				.getImage(getClass().getResource("images/element.gif")));

		public MyRenderer() {
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			// The super call sets the text, colours and default icon first, and only the icon is
			// replaced afterwards. A node holding anything else, such as the root's document or
			// type string, keeps the default icon.
			super.getTreeCellRendererComponent(tree, value, sel, expanded,
					leaf, row, hasFocus);
			// The cast holds for every node this class builds, since all of them are
			// DefaultMutableTreeNode.
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			Object nodeobj = node.getUserObject();
			if (nodeobj instanceof Loop)
				setIcon(loopIcon);
			else if (nodeobj instanceof Segment)
				setIcon(segmentIcon);
			else if (nodeobj instanceof Composite)
				setIcon(compositeIcon);
			else if (nodeobj instanceof Element) {
				setIcon(elementIcon);
			}
			return this;
		}
	}

}
