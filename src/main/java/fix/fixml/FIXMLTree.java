/*
 * Builds a Swing tree view of a FIXML schema model, where each node's user object is a
 * FIXMLMessage, Element, Attribute, Sequence or Choice. A tree made from a message starts with
 * only its root, and populateTree or reBuildTree fills it by walking the top element's sequence.
 * From there populateElement, populateSequence and populateChoice call one another recursively.
 * Each element node lists its attributes first, then its sequence or, failing that, its choice.
 * MyRenderer picks each node's icon from the type of its user object.
 */
package fix.fixml;

import common.DJTree;

import java.awt.Component;
import java.awt.Toolkit;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

public class FIXMLTree extends DJTree {

	private FIXMLMessage message;

	/**
	 * Only sets up the root and allows several nodes to be selected at once; children appear once
	 * populateTree or reBuildTree is called.
	 */
	public FIXMLTree(final FIXMLMessage message) {
		super(message);
		this.tree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		this.message = message;
		this.tree.setCellRenderer(new MyRenderer());
	}

	/**
	 * Fills the tree at once from the element, but leaves message unset, so populateTree, which
	 * reads it, needs reBuildTree first.
	 */
	public FIXMLTree(final Element element) {
		super(element);
		this.tree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		this.tree.setCellRenderer(new MyRenderer());
		populateElement(this.rootNode, element);
	}

	/**
	 * Re-creatre the whole schema tree
	 */
	public void reBuildTree(final FIXMLMessage message) {
		this.clear();
		this.rootNode.setUserObject(message);
		// The message must be stored before populateTree runs, because populateTree reads the root
		// element from this field.
		this.message = message;
		this.populateTree();
	}

	/**
	 * create a schema tree
	 */
	public void populateTree() {
		DefaultMutableTreeNode childNode = null;
		// Only the root element's sequence entries become direct children of the root node, with
		// no Sequence node between them, and its attributes and choice are not shown; e.g. the
		// FIXMLMessage built by the parser's message constructor yields two children, Header and
		// ApplicationMessage.
		Element element = this.message.getElement();
		Sequence seq = element.getSequence();
		if (seq == null)
			return;
		this.populateSequence(this.rootNode, seq);
	}

	/**
	 * populate the sequence
	 */
	private void populateSequence(final DefaultMutableTreeNode node,
			final Sequence seq) {
		Vector seqlist = seq.getSeqList();
		DefaultMutableTreeNode childNode = null;
		for (int i = 0; i < seqlist.size(); i++) {
			Object obj = seqlist.get(i);
			childNode = new DefaultMutableTreeNode(obj);
			node.add(childNode);
			// Entries that are not Elements become leaf nodes with no children.
			if (obj instanceof Element)
				this.populateElement(childNode, (Element) obj);
		}
	}

	/**
	 * populate the choice
	 */
	private void populateChoice(final DefaultMutableTreeNode node,
			final Choice choice) {
		Vector choicelist = choice.getChoiceList();
		DefaultMutableTreeNode childNode = null;
		for (int i = 0; i < choicelist.size(); i++) {
			Object obj = choicelist.get(i);
			childNode = new DefaultMutableTreeNode(obj);
			node.add(childNode);
			// Every choice entry must be an Element, since the cast here is unconditional.
			this.populateElement(childNode, (Element) obj);
		}
	}

	/**
	 * populate the element
	 */
	public void populateElement(final DefaultMutableTreeNode node,
			final Element element) {
		DefaultMutableTreeNode childNode = null;
		Vector attributelist = element.getAttributeList();
		for (int i = 0; i < attributelist.size(); i++) {
			childNode = new DefaultMutableTreeNode(attributelist.get(i));
			node.add(childNode);
		}
		// When an element has both a sequence and a choice, only the sequence is shown.
		if (element.getSequence() != null) {
			childNode = new DefaultMutableTreeNode(element.getSequence());
			node.add(childNode);
			this.populateSequence(childNode, element.getSequence());
		} else if (element.getChoice() != null) {
			childNode = new DefaultMutableTreeNode(element.getChoice());
			node.add(childNode);
			this.populateChoice(childNode, element.getChoice());
		}
	}

	/**
	 * provide a tree renderer to define images for the sequence, choice,
	 * element, and attribute
	 */
	class MyRenderer extends DefaultTreeCellRenderer {
		ImageIcon FIXMLIcon;

		ImageIcon sequenceIcon;

		ImageIcon choiceIcon;

		ImageIcon elementIcon;

		ImageIcon attributeIcon;

		/**
		 * Constructs a new instance of MyRenderer.
		 */
		public MyRenderer() {
			this.FIXMLIcon = new ImageIcon(Toolkit.getDefaultToolkit()
					.getImage(this.getClass().getResource("images/fixml.gif")));
			this.sequenceIcon = new ImageIcon(Toolkit.getDefaultToolkit()
					.getImage(
							this.getClass().getResource("images/sequence.gif")));
			this.choiceIcon = new ImageIcon(Toolkit.getDefaultToolkit()
					.getImage(this.getClass().getResource("images/choice.gif")));
			this.elementIcon = new ImageIcon(Toolkit.getDefaultToolkit()
					.getImage(
							this.getClass().getResource("images/element.gif")));
			this.attributeIcon = new ImageIcon(
					Toolkit.getDefaultToolkit().getImage(
							this.getClass().getResource(
									"images/attribute.gif")));
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {

			// Call superclass method
			super.getTreeCellRendererComponent(tree, value, sel, expanded,
					leaf, row, hasFocus);

			// Values are expected to be DefaultMutableTreeNode; a user object of any other type
			// keeps the superclass's default icon.
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			Object nodeobj = node.getUserObject();
			if (nodeobj instanceof FIXMLMessage)
				this.setIcon(this.FIXMLIcon);
			else if (nodeobj instanceof Sequence) {
				this.setIcon(this.sequenceIcon);
			} else if (nodeobj instanceof Choice) {
				this.setIcon(this.choiceIcon);
			} else if (nodeobj instanceof Element) {
				this.setIcon(this.elementIcon);
			} else if (nodeobj instanceof Attribute) {
				this.setIcon(this.attributeIcon);
			}
			return this;
		}
	}
}
