/*
 * Builds and draws a Swing tree view of a ClaimDoc. populateTree hangs the document's header,
 * detail and trailer sections under the inherited root node. It then walks each section's list of
 * records and loops, nesting loops recursively and giving each record one leaf per field. Every
 * node carries the model object itself as its user object, so the tree shows that object's
 * toString text and MyRenderer picks an icon from the object's class. reBuildTree swaps in a new
 * document and rebuilds, while createLoopNode and createRecNode return detached subtrees for
 * callers to attach themselves.
 */
package claimform;

import common.DJTree;

import java.awt.Component;
import java.awt.Toolkit;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

public class ClaimTree extends DJTree {
    //rootNode is in common package
    private ClaimDoc doc;
    public ClaimTree(ClaimDoc doc) {
	super(doc);
	// Discontiguous selection lets the user select several nodes that need not be adjacent.
	tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
	this.doc = doc;
	tree.setCellRenderer(new MyRenderer());
    }
    public void reBuildTree(ClaimDoc doc) {
	// Clearing first keeps the old document's nodes from staying beside the new ones; the field is
	// reassigned before populateTree because populateTree reads this.doc, not the argument.
	clear();
	rootNode.setUserObject(doc);
	this.doc = doc;
	populateTree();
    }

    public void populateTree() {
	DefaultMutableTreeNode childNode = null;
	DefaultMutableTreeNode cchildNode = null;
	Vector recl = null;
	// populate record for header
	Header header = doc.getHeader();
	childNode = new DefaultMutableTreeNode(header);
	rootNode.add(childNode);
	recl = header.getRecList();
	// Each entry is either a Record or a Loop; any entry that is not a Record is cast to Loop, so
	// another type here would throw ClassCastException.
	for(int i=0; i<recl.size(); i++) {
	    cchildNode = new DefaultMutableTreeNode(recl.get(i));
	    childNode.add(cchildNode);
	    if (recl.get(i) instanceof Record) {
		populateRecNode(cchildNode, (Record)recl.get(i));
	    } else {
		populateLoopNode(cchildNode, (Loop)recl.get(i));
	    }
	}

	// populate record for detail
	Detail detail = doc.getDetail();
	childNode = new DefaultMutableTreeNode(detail);
	rootNode.add(childNode);
	recl = detail.getRecList();
	for(int i=0; i<recl.size(); i++) {
	    cchildNode = new DefaultMutableTreeNode(recl.get(i));
	    childNode.add(cchildNode);
	    if (recl.get(i) instanceof Record) {
		populateRecNode(cchildNode, (Record)recl.get(i));
	    } else {
		populateLoopNode(cchildNode, (Loop)recl.get(i));
	    }
	}

	// populate record for trailer
	Trailer trailer = doc.getTrailer();
	childNode = new DefaultMutableTreeNode(trailer);
	rootNode.add(childNode);
	recl = trailer.getRecList();
	for(int i=0; i<recl.size(); i++) {
	    cchildNode = new DefaultMutableTreeNode(recl.get(i));
	    childNode.add(cchildNode);
	    if (recl.get(i) instanceof Record) {
		populateRecNode(cchildNode, (Record)recl.get(i));
	    } else {
		populateLoopNode(cchildNode, (Loop)recl.get(i));
	    }
	}
    }

    // used when building the tree
    private void populateLoopNode(DefaultMutableTreeNode node, Loop loop) {
	Vector recl = loop.getRecList();
	DefaultMutableTreeNode childNode = null;
	for(int i=0; i<recl.size(); i++) {
	    childNode = new DefaultMutableTreeNode(recl.get(i));
	    node.add(childNode);
	    if (recl.get(i) instanceof Record) {
		populateRecNode(childNode, (Record)recl.get(i));
	    } else {
		populateLoopNode(childNode, (Loop)recl.get(i));
	    }
	}
    }

    /**
     * Fields are always leaves: each gets its own node and nothing below it.
     */
    private void populateRecNode(DefaultMutableTreeNode node, Record rec) {
	Vector fldl = rec.getFldList();
	DefaultMutableTreeNode childNode = null;
	for(int i=0; i<fldl.size(); i++) {
	    childNode = new DefaultMutableTreeNode(fldl.get(i));
	    node.add(childNode);
	}
    }

    /**
     * Same walk as populateLoopNode, but it first makes a new node for the loop itself and returns
     * it without attaching it anywhere, so the caller decides where it goes.
     */
    public DefaultMutableTreeNode createLoopNode(Loop loop) {
	DefaultMutableTreeNode node = new DefaultMutableTreeNode(loop);
	Vector recl = loop.getRecList();
	DefaultMutableTreeNode childNode = null;
	for(int i=0; i<recl.size(); i++) {
	    childNode = new DefaultMutableTreeNode(recl.get(i));
	    node.add(childNode);
	    if (recl.get(i) instanceof Record) {
		populateRecNode(childNode, (Record)recl.get(i));
	    } else {
		populateLoopNode(childNode, (Loop)recl.get(i));
	    }
	}

	return node;
    }

    /**
     * Builds a detached record node with one leaf per field, for the caller to insert.
     */
    public DefaultMutableTreeNode createRecNode(Record rec) {
	DefaultMutableTreeNode node = new DefaultMutableTreeNode(rec);
	Vector fldl = rec.getFldList();
	DefaultMutableTreeNode childNode = null;
	for(int i=0; i<fldl.size(); i++) {
	    childNode = new DefaultMutableTreeNode(fldl.get(i));
	    node.add(childNode);
	}

	return node;
    }

    /**
     * Loads the six icons once, resolved relative to this class's package, and reuses them for
     * every cell.
     */
    class MyRenderer extends DefaultTreeCellRenderer {
	ImageIcon loopIcon;
	ImageIcon recordIcon;
	ImageIcon fieldIcon;
	ImageIcon headerIcon;
	ImageIcon detailIcon;
	ImageIcon trailerIcon;
	public MyRenderer() {
	    loopIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/loop.gif")));
	    recordIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/record.gif")));
	    fieldIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/field.gif")));
	    headerIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/header.gif")));
	    detailIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/detail.gif")));
	    trailerIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/trailer.gif")));
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
	    // The superclass call must come first: it sets the text, colors and default icon, and the
	    // checks below only replace the icon, so an object of none of the listed classes keeps the
	    // default icon.
	    super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
	    // The cast holds for every node built in this class, since all of them are
	    // DefaultMutableTreeNode.
	    DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
	    Object nodeobj = node.getUserObject();
	    if (nodeobj instanceof Loop) {
		setIcon(loopIcon);
	    } else if (nodeobj instanceof Record) {
		setIcon(recordIcon);
	    } else if (nodeobj instanceof Field) {
		setIcon(fieldIcon);
	    } else if (nodeobj instanceof Header) {
		setIcon(headerIcon);
	    } else if (nodeobj instanceof Detail) {
		setIcon(detailIcon);
	    } else if (nodeobj instanceof Trailer) {
		setIcon(trailerIcon);
	    }
	    return this;
	}

    }
}
