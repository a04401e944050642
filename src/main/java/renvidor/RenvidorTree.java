/*
 * Builds Swing tree nodes that mirror a RenvidorDoc: each top-level Loop or Segment becomes a
 * child of the inherited rootNode, and a Loop recurses into its own list. A Segment gets one child
 * per element, and a Composite element gets one child per sub-element. populateTree(false) stops
 * at segments to give a condensed view, while populateTree(true), populateExpTree and the create
 * methods go down to elements. The doc field must be set before the populate methods run, since
 * they read its list. MyRenderer then picks each row's icon from the node's user object type.
 */
package renvidor;

import common.DJTree;

import java.awt.Component;
import java.awt.Toolkit;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

/**
* Display Expanded and Condensed Trees.
* 
*/

public class RenvidorTree extends DJTree
{
	/**
	 * Stays null unless a RenvidorDoc is passed in; populateTree and populateExpTree need it set.
	 */
	private RenvidorDoc doc;

	/**
	 * The constructor adds no document nodes; populateTree or reBuildTree must run later to fill
	 * the root.
	 */
	public RenvidorTree(RenvidorDoc doc)
	{
		super((Object) doc);
		tree.getSelectionModel().setSelectionMode
			(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		this.doc = doc;
		tree.setCellRenderer(new MyRenderer());
	}

	/**
	 * Builds a standalone, fully expanded tree for one branch: a Segment's elements or a Loop's
	 * contents hang directly under the root, and a RenvidorDoc is stored and expanded through
	 * populateExpTree. Any other object leaves the root without children and doc stays null.
	 */
	public RenvidorTree(Object branch, int segtype)
	{
		super("");
		tree.setCellRenderer(new MyRenderer());
		if (branch instanceof Segment)
			populateSegNode(rootNode, (Segment)branch);
		else if (branch instanceof Loop)
			populateLoopNode(rootNode, (Loop)branch, true);
		else if (branch instanceof RenvidorDoc)
		{
			doc = (RenvidorDoc)branch;
			populateExpTree(segtype);
		}
	}

	/**
	 * After clear, doc is stored before populateTree(true), because populateTree reads this.doc;
	 * the rebuilt tree shows segment elements.
	 */
	public void reBuildTree(RenvidorDoc doc)
	{
		clear();
		rootNode.setUserObject(doc);
		this.doc = doc;
		populateTree(true);
	}

	@SuppressWarnings("rawtypes")
	public void populateExpTree(int segtype)
	{
		Vector seglist = doc.getSegList();
		DefaultMutableTreeNode childNode = null;
		for (int i = 0; i < seglist.size(); i++)
		{
			childNode = new DefaultMutableTreeNode(seglist.get(i));
			rootNode.add(childNode);
			// Every top-level entry must be a Segment or a Loop, because anything that is not a
			// Segment fails the Loop cast.
			if (seglist.get(i) instanceof Segment)
				populateSegNode(childNode, (Segment)seglist.get(i));
			else
				populateLoopNode(childNode, (Loop)seglist.get(i), true);
		}
	}

	@SuppressWarnings("rawtypes")
	public void populateTree(boolean iselement)
	{
		Vector seglist = doc.getSegList();
		DefaultMutableTreeNode childNode = null;
		for (int i = 0; i < seglist.size(); i++)
		{
			childNode = new DefaultMutableTreeNode(seglist.get(i));
			rootNode.add(childNode);
			if (seglist.get(i) instanceof Segment)
			{
				// With iselement false, a segment node gets no children, and the flag is passed
				// down so that nested loops are condensed the same way.
				if (iselement)
					populateSegNode(childNode, (Segment)seglist.get(i));
			}
			else
				populateLoopNode(childNode, (Loop)seglist.get(i), iselement);
		}
	}

	@SuppressWarnings("rawtypes")
	private void populateLoopNode(DefaultMutableTreeNode node, Loop loop,
				boolean iselement)
	{
		Vector seglist = loop.getSegList();
		DefaultMutableTreeNode childNode = null;
		for (int i = 0; i < seglist.size(); i++)
		{
			childNode = new DefaultMutableTreeNode(seglist.get(i));
			node.add(childNode);
			if (seglist.get(i) instanceof Segment)
			{
				if (iselement)
					populateSegNode(childNode, (Segment)seglist.get(i));
			}
			else
				populateLoopNode(childNode, (Loop)seglist.get(i), iselement);
		}
	}

	@SuppressWarnings("rawtypes")
	private void populateSegNode(DefaultMutableTreeNode node, Segment seg)
	{
		Vector elelist = seg.getElementList();
		DefaultMutableTreeNode childNode = null;
		for (int i = 0; i < elelist.size(); i++)
		{
			childNode = new DefaultMutableTreeNode(elelist.get(i));
			node.add(childNode);
			if (elelist.get(i) instanceof Composite)
				populateCompNode(childNode, (Composite)elelist.get(i));
		}
	}

	/**
	 * Unlike populateLoopNode, this returns a new detached node that is not yet under rootNode,
	 * and its nested loops are always expanded down to elements.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public DefaultMutableTreeNode createLoopNode(Loop loop)
	{
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(loop);
		Vector seglist = loop.getSegList();
		DefaultMutableTreeNode childNode = null;
		for (int i = 0; i < seglist.size(); i++)
		{
			childNode = new DefaultMutableTreeNode(seglist.get(i));
			node.add(childNode);
			if (seglist.get(i) instanceof Segment)
				populateSegNode(childNode, (Segment)seglist.get(i));
			else
				populateLoopNode(childNode, (Loop)seglist.get(i), true);
		}
		return node;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public DefaultMutableTreeNode createSegNode(Segment seg)
	{
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(seg);
		Vector elelist = seg.getElementList();
		DefaultMutableTreeNode childNode = null;
		for (int i = 0; i < elelist.size(); i++)
		{
			childNode = new DefaultMutableTreeNode(elelist.get(i));
			node.add(childNode);
			if (elelist.get(i) instanceof Composite)
				populateCompNode(childNode, (Composite)elelist.get(i));
		}
		return node;
	}

	/**
	 * Adds only one level: the sub-elements become leaves even if one of them is itself a
	 * Composite.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public DefaultMutableTreeNode createCompNode(Composite comp)
	{
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(comp);
		Vector elelist = comp.getElementList();
		DefaultMutableTreeNode childNode = null;
		for (int i = 0; i < elelist.size(); i++)
		{
			childNode = new DefaultMutableTreeNode(elelist.get(i));
			node.add(childNode);
		}
		return node;
	}

	@SuppressWarnings("rawtypes")
	private void populateCompNode(DefaultMutableTreeNode node, Composite comp)
	{
		Vector elelist = comp.getElementList();
		DefaultMutableTreeNode childNode = null;
		for (int i = 0; i < elelist.size(); i++)
		{
			childNode = new DefaultMutableTreeNode(elelist.get(i));
			node.add(childNode);
		}
	}

	class MyRenderer extends DefaultTreeCellRenderer
	{
		/**
		 * Icons load relative to this class's package, for example renvidor/images/loop.gif.
		 */
		ImageIcon loopIcon = new ImageIcon(Toolkit.getDefaultToolkit().
				getImage(getClass().getResource("images/loop.gif")));
		ImageIcon segmentIcon = new ImageIcon(Toolkit.getDefaultToolkit().
				getImage(getClass().getResource("images/segment.gif")));
		ImageIcon compositeIcon = new ImageIcon(Toolkit.getDefaultToolkit().
				getImage(getClass().getResource("images/composite.gif")));
		ImageIcon elementIcon = new ImageIcon(Toolkit.getDefaultToolkit().
				getImage(getClass().getResource("images/element.gif")));

		public MyRenderer()
		{
		}

		/**
		 * The superclass call sets the text, colours and default icon first; the icon is then
		 * replaced by node type, and a user object of any other type keeps the default. value is
		 * cast to DefaultMutableTreeNode, so the tree's nodes must be of that class.
		 */
		@Override
		public Component getTreeCellRendererComponent(
			JTree tree,
			Object value,
			boolean sel,
			boolean expanded,
			boolean leaf,
			int row,
			boolean hasFocus) 
		{

			super.getTreeCellRendererComponent(tree, value, sel,
				expanded, leaf, row, hasFocus);
	
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)value; 
			Object nodeobj = node.getUserObject();
			if (nodeobj instanceof Loop)
				setIcon(loopIcon);
			else if (nodeobj instanceof Segment)
				setIcon(segmentIcon);
			else if (nodeobj instanceof Composite)
				setIcon(compositeIcon);
			else if (nodeobj instanceof Element)
				setIcon(elementIcon);

			return this;
		}
	}
}
