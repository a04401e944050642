/*
 * Wraps a single-selection, read-only JTree over a DefaultTreeModel in a scroll pane. It gives
 * access to the selected node's user object and removes that node through the model, so the view
 * is told of each change.
 */
package common;

import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class DJTree extends JPanel{

        protected DefaultMutableTreeNode  rootNode;
    	protected DefaultTreeModel treeModel;
    	protected JTree tree;

		public DJTree(Object root) {
			super();

			rootNode = new DefaultMutableTreeNode(root);
			treeModel = new DefaultTreeModel(rootNode);

			tree = new JTree(treeModel);
			tree.setEditable(false);

			tree.getSelectionModel().setSelectionMode
		        (TreeSelectionModel.SINGLE_TREE_SELECTION);

			// Show the root handles
			tree.setShowsRootHandles(true);

			// Create the scroll pane and add the tree to it.
			tree.putClientProperty("JTree.lineStyle", "Angled");
			JScrollPane treeView = new JScrollPane(tree);

			setLayout(new GridLayout(1, 0));
			add(treeView);
		}

		public JTree getTree(){

			return tree;
		}


    	public DefaultMutableTreeNode getRootNode(){
			return rootNode;
		}

    	public DefaultTreeModel getTreeModel(){
			return treeModel;
		}

    	public void clear(){

			// The root itself stays. reload makes the tree redraw from the root after its children
			// are removed.
			rootNode.removeAllChildren();
			treeModel.reload();
		}

    	public Object getSelectNode(){

			TreePath currentSelection = tree.getSelectionPath();
			if(currentSelection != null) {

				DefaultMutableTreeNode thisNode = (DefaultMutableTreeNode)
						  ((DefaultMutableTreeNode)currentSelection
						  .getLastPathComponent());

				// Returns the user object held in the node, not the node itself.
				return thisNode.getUserObject();
			}

			return null;
		}

		public void removeSelectedNode(){

			TreePath currentSelection = tree.getSelectionPath();
			if(currentSelection != null) {
				DefaultMutableTreeNode thisNode = (DefaultMutableTreeNode)
						  ((DefaultMutableTreeNode)currentSelection
						  .getLastPathComponent());

				// Going through the model fires the removal event. If the root is selected it has
				// no parent, and removeNodeFromParent throws IllegalArgumentException.
				treeModel.removeNodeFromParent(thisNode);
				return;
			}

		}
	}
