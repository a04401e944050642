/*
 * Shows a CodeParser's code library as a tree: a root holding a label string, one child per
 * CodeTable in the parser's table map, and under each table one leaf per Code in its element code
 * list. reloadTree rebuilds the whole tree and re-selects the node matching one from the old tree,
 * found by table id and code value, falling back to the root row. A custom renderer picks icons by
 * the type of each node's user object. Several separate rows can be selected at once.
 */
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

public class CodeLibTree extends DJTree {
	
	public CodeLibTree(String name) {
		super(name);
		getTree().getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		getTree().setCellRenderer(new MyRenderer());
	}
	
	/**
	 * The root's user object becomes the given String, which is how reloadTree later recognises a
	 * selected root.
	 */
	public void reBuildTree(CodeParser codeParser, String root) {
		this.clear();
		rootNode.setUserObject(root);
		populateTree(codeParser);
	}
	/**
	 * Searches the whole tree depth-first for the first CodeTable whose table id equals id, and
	 * returns null when none matches.
	 */
	public DefaultMutableTreeNode getTableNode(String id) {
		Enumeration e = rootNode.depthFirstEnumeration();
		DefaultMutableTreeNode findnode = null;
		Object node = null;
		while (e.hasMoreElements()) {
			findnode = (DefaultMutableTreeNode)e.nextElement();
			node = findnode.getUserObject();
			if ( (node instanceof CodeTable) && ((CodeTable)node).getTable().equals(id)) {
				return findnode;
			}
		}
		return null;
	}

	/**
	 * Searches only below the given table node, so a code with the same value in another table is
	 * never matched.
	 */
	private DefaultMutableTreeNode getCodeNode(DefaultMutableTreeNode tablenode, String id) {
		Enumeration e = tablenode.depthFirstEnumeration();
		DefaultMutableTreeNode findnode = null;
		Object node = null;
		while (e.hasMoreElements()) {
			findnode = (DefaultMutableTreeNode)e.nextElement();
			node = findnode.getUserObject();
			if ( (node instanceof Code) && ((Code)node).getValue().equals(id)) {
				return findnode;
			}
		}
		return null;
	}

	
	/**
	 * selectedCodeNode comes from the tree as it was before the rebuild and must not be null. A
	 * node that is neither the root nor a table is taken as a code whose parent holds a CodeTable.
	 * Each failed match falls back to selecting row 0, the root.
	 */
	public void reloadTree(CodeParser codeParser, String root, DefaultMutableTreeNode selectedCodeNode) {
		reBuildTree(codeParser, root);
	    // Expands the root so its table rows are shown.
	    getTree().expandRow(0);
		Object obj = selectedCodeNode.getUserObject();
		// To root
		if (obj instanceof String) {
			selectedCodeNode = getRootNode();
			getTree().setSelectionRow(0);
		// To table node
		}else if (obj instanceof CodeTable) {
			DefaultMutableTreeNode segnode = getTableNode(((CodeTable)obj).getTable());
			if (segnode == null) {
				selectedCodeNode = getRootNode();
				getTree().setSelectionRow(0);
			} else {
				selectedCodeNode = segnode;
				getTreeModel().reload(selectedCodeNode);
				getTree().setSelectionPath( new TreePath(selectedCodeNode.getPath()) );
				getTree().scrollPathToVisible( new TreePath(selectedCodeNode.getPath()) );
			}
		// To code node
		}else {
			DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedCodeNode.getParent();
			Object parentobj = parentnode.getUserObject();
			Object codeobj = selectedCodeNode.getUserObject();
			DefaultMutableTreeNode tablenode = getTableNode(((CodeTable)parentobj).getTable());
			if (tablenode == null) {
				selectedCodeNode = getRootNode();
				getTree().setSelectionRow(0);
			} else {
				DefaultMutableTreeNode codenode = getCodeNode(tablenode, ((Code)codeobj).getValue());
				if (codenode == null) {
					selectedCodeNode = getRootNode();
					getTree().setSelectionRow(0);
				} else {
					selectedCodeNode = codenode;
					TreePath tp = new TreePath(selectedCodeNode.getPath());
					getTree().setSelectionPath(tp);
					getTree().scrollPathToVisible(tp);
				}
			}
		}
	}
	
	public void populateTree(CodeParser codeParser) {
		// A null parser leaves only the root.
		if (codeParser == null) return;
		TreeMap  tablelib = codeParser.getTableLib();
		DefaultMutableTreeNode childNode = null;		
		for (int i=0; i<tablelib.size(); i++) {
			// Tables are added in the TreeMap's sorted key order; the key for index i is read from
			// a key array built on each pass.
			childNode = new DefaultMutableTreeNode(tablelib.get(tablelib.keySet().toArray()[i]));
			rootNode.add(childNode);
			populateCode(childNode, (CodeTable)tablelib.get(tablelib.keySet().toArray()[i]));
		}
	}
	
	private void populateCode(DefaultMutableTreeNode node, CodeTable table) {
		Vector list = table.getElementCodeList();
		DefaultMutableTreeNode childNode = null;		
		for (int i=0; i<list.size(); i++) {
			childNode = new DefaultMutableTreeNode(list.get(i));
			node.add(childNode);
		}
	}
	/**
	 * Returns a detached node that the caller must add to a parent.
	 */
	public DefaultMutableTreeNode createCodeNode(Code code) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(code);
		return node;
	}
	
	/**
	 * Builds a detached table node with one child per code, the same shape that populateTree
	 * attaches.
	 */
	public DefaultMutableTreeNode createCodeTableNode(CodeTable codetable) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(codetable);
		Vector codelist = codetable.getElementCodeList();
		DefaultMutableTreeNode childNode = null;		
		Object obj;
		for (int i=0; i<codelist.size(); i++) {
			obj = codelist.get(i);
			childNode = new DefaultMutableTreeNode(obj);
			node.add(childNode);
		}
		return node;
	}
	
	
	class MyRenderer extends DefaultTreeCellRenderer {
	    /**
	     * Both icons are resolved relative to this class's package and loaded once per renderer.
	     */
	    ImageIcon tableIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("images/table.gif")));
	    ImageIcon codeIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("images/code.gif")));
	
	    public MyRenderer() {}
	
	
	    public Component getTreeCellRendererComponent(
	                        JTree tree,
	                        Object value,
	                        boolean sel,
	                        boolean expanded,
	                        boolean leaf,
	                        int row,
	                        boolean hasFocus) {
	
	        super.getTreeCellRendererComponent(
	                        tree, value, sel,
	                        expanded, leaf, row,
	                        hasFocus);
	        DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
	
	        //Set the icon
	        Object nodeobj = node.getUserObject();
	        // Only CodeTable and Code nodes get custom icons; the root keeps the icon set by the
	        // superclass.
	        if (nodeobj instanceof CodeTable) {
	            setIcon(tableIcon);
	        } else if (nodeobj instanceof Code) {
	            setIcon(codeIcon);
	        }
	        return this;
	    }
	}
	
}
