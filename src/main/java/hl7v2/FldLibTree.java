/*
 * Shows a FieldParser's two maps as a Swing tree on top of DJTree. Under the root, a "Fields" node
 * has one child per Field2, and a "DataTypes" node has one child per DataType with its Comp
 * children in list order. Tree nodes carry the model objects themselves as user objects, so an
 * edit made through FieldParser shows once the tree is rebuilt. reloadTree rebuilds the tree and
 * then finds the node that matches the previously selected object, falling back to the root if
 * there is none. A nested renderer picks an icon by the user object's type.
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

/**
* Construct the GUI tree that will display the Field Library
*/
public class FldLibTree extends DJTree {
    private DefaultMutableTreeNode fieldnode;
    private DefaultMutableTreeNode datatypenode;

    public FldLibTree(String name) {
        super(name);
        // Discontiguous selection lets several unrelated nodes be selected at once.
        tree.getSelectionModel().setSelectionMode(
                TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tree.setCellRenderer(new MyRenderer());
    }

    /**
     * Rebuilds from the parser's current maps and sets the root label text.
     */
    public void reBuildTree(FieldParser fldParser, String root) {
        clear();
        rootNode.setUserObject(root);
        populateTree(fldParser);
    }

    public void populateTree(FieldParser fldParser) {
        // With a null parser, only the root is left after a rebuild.
        if (fldParser == null)
            return;

        DefaultMutableTreeNode gchildNode = null;

        fieldnode = new DefaultMutableTreeNode("Fields");
        rootNode.add(fieldnode);
        TreeMap fldlib = fldParser.getFldlib();
        // Children are added in map key order, which is ascending ID.
        for (int i = 0; i < fldlib.size(); i++) {
            gchildNode =
                new DefaultMutableTreeNode(fldlib.get(fldlib.keySet()
                        .toArray()[i]));
            fieldnode.add(gchildNode);
        }

        // Create nodes of datatypes
        datatypenode = new DefaultMutableTreeNode("DataTypes");
        rootNode.add(datatypenode);
        TreeMap dtlib = fldParser.getDTlib();
        for (int i = 0; i < dtlib.size(); i++) {
            gchildNode =
                new DefaultMutableTreeNode(dtlib.get(dtlib.keySet().toArray()[i]));
            datatypenode.add(gchildNode);
            populateDataType(gchildNode, (DataType) dtlib.get(dtlib.keySet()
                    .toArray()[i]));
        }
    }

    // reloadTree() expand the tree and display the modified node
    public void reloadTree(FieldParser fldParser, String root,
            DefaultMutableTreeNode selectedFldNode) {
        reBuildTree(fldParser, root);

        // Expanding row 0 shows the group nodes before a deeper node is selected.
        getTree().expandRow(0);
        // selectedFldNode belongs to the tree that was just replaced; only its user object, and
        // for a component its parent and index, are used to find the new node.
        Object obj = selectedFldNode.getUserObject();

        // The root and the "Fields" and "DataTypes" group nodes all carry Strings, so selecting
        // any of them ends with the root selected.
        if (obj instanceof String) {
            selectedFldNode = this.getRootNode();
            getTree().setSelectionRow(0);
        } else if (obj instanceof Field2) {
            DefaultMutableTreeNode fldnode =
                getFldNode(((Field2) obj).getID());
            if (fldnode == null) {
                selectedFldNode = this.getRootNode();
                getTree().setSelectionRow(0);
            } else {
                selectedFldNode = fldnode;
                super.getTreeModel().reload(selectedFldNode);

                getTree().setSelectionPath(new TreePath(selectedFldNode.getPath()));
                getTree().scrollPathToVisible(new TreePath(selectedFldNode.getPath()));
            }
        } else if (obj instanceof DataType) {
            DefaultMutableTreeNode dtnode =
                getDTNode(((DataType) obj).getID());
            if (dtnode == null) {
                selectedFldNode = this.getRootNode();
                getTree().setSelectionRow(0);
            } else {
                selectedFldNode = dtnode;
                super.getTreeModel().reload(selectedFldNode);

                getTree().setSelectionPath(new TreePath(selectedFldNode.getPath()));
                getTree().scrollPathToVisible(new TreePath(selectedFldNode.getPath()));
            }
        } else if (obj instanceof Comp) {
            // A component node is expected to sit directly under a node whose user object is a
            // DataType; the cast relies on that.
            DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedFldNode.getParent();
            Object parentobj = parentnode.getUserObject();
            DefaultMutableTreeNode dtnode =
                getDTNode(((DataType) parentobj).getID());

            if (dtnode == null) {
                selectedFldNode = this.getRootNode();
                getTree().setSelectionRow(0);
            } else {
                // The component is found by its old position under the rebuilt data-type node, not
                // by identity; getCompNode limits that position to the last existing child.
                DefaultMutableTreeNode compnode =
                    getCompNode(dtnode, parentnode.getIndex(selectedFldNode));
                if (compnode == null) {
                    selectedFldNode = this.getRootNode();
                    getTree().setSelectionRow(0);
                } else {
                    selectedFldNode = compnode;

                    TreePath tp = new TreePath(selectedFldNode.getPath());
                    getTree().setSelectionPath(tp);
                    getTree().scrollPathToVisible(tp);
                }
            }
        }
    }

    private void populateDataType(DefaultMutableTreeNode dtnode,
            DataType datatype) {
        Vector complist = datatype.getCompList();
        DefaultMutableTreeNode childNode = null;

        for (int i = 0; i < complist.size(); i++) {
            childNode = new DefaultMutableTreeNode(complist.get(i));
            dtnode.add(childNode);
        }
    }

    public DefaultMutableTreeNode getFldsNode() {
        return this.fieldnode;
    }

    public DefaultMutableTreeNode getDtypesNode() {
        return this.datatypenode;
    }

    public DefaultMutableTreeNode getDTNode(String id) {
        // Walks the whole tree depth first and returns the first node whose DataType user object's
        // toString text equals id, or null if there is none.
        Enumeration e = rootNode.depthFirstEnumeration();
        Object node;
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode findnode =
                (DefaultMutableTreeNode) e.nextElement();
            node = findnode.getUserObject();
            if (node instanceof DataType && node.toString().equals(id)) {
                return findnode;
            }
        }
        return null;
    }

    /**
     * Limits the index to the children that exist. With 3 children, index 1 gives child 1, index 5
     * gives child 2, and no children gives null.
     */
    public DefaultMutableTreeNode getCompNode(DefaultMutableTreeNode dtnode, int index) {

        if (dtnode.getChildCount() == 0)
            return null;
        if (dtnode.getChildCount() < index + 1)
            return (DefaultMutableTreeNode)dtnode.getChildAt(dtnode.getChildCount()-1);
        return (DefaultMutableTreeNode)dtnode.getChildAt(index);
    }

    public DefaultMutableTreeNode getFldNode(String id) {
        // Same search as getDTNode but for Field2 nodes, whose toString text is their ID.
        Enumeration e = rootNode.depthFirstEnumeration();
        Object node;
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode findnode =
                (DefaultMutableTreeNode) e.nextElement();
            node = findnode.getUserObject();
            if (node instanceof Field2 && node.toString().equals(id)) {
                return findnode;
            }
        }
        return null;
    }

    public DefaultMutableTreeNode createFieldNode(Field2 fld) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(fld);
        return node;
    }

    public DefaultMutableTreeNode createCompNode(Comp comp) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(comp);
        return node;
    }

    /**
     * Builds a detached node with one child per component, the same shape populateTree gives a
     * data type; the caller still has to add it to the tree.
     */
    public DefaultMutableTreeNode createDataTypeNode(DataType dtype) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(dtype);
        Vector complist = dtype.getCompList();
        DefaultMutableTreeNode childNode = null;
        Object obj;
        for (int i = 0; i < complist.size(); i++) {
            obj = complist.get(i);
            childNode = new DefaultMutableTreeNode(obj);
            node.add(childNode);
        }
        return node;
    }

    // Renderer that shows an icon for each node type
    class MyRenderer extends DefaultTreeCellRenderer {
        /**
         * getClass() is the renderer's class in package hl7v2, so each image path is resolved
         * against the hl7v2 resource folder.
         */
        ImageIcon fieldIcon = new ImageIcon(Toolkit
                .getDefaultToolkit().getImage(
                        getClass().getResource("images/field.gif")));
        ImageIcon compIcon = new ImageIcon(Toolkit
                .getDefaultToolkit().getImage(
                        getClass().getResource("images/comp.gif")));
        ImageIcon datatypeIcon = new ImageIcon(Toolkit
                .getDefaultToolkit().getImage(
                        getClass().getResource("images/datatype.gif")));

        public MyRenderer() {
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean sel, boolean expanded, boolean leaf, int row,
                boolean hasFocus) {
            // The superclass call sets the label, the colors and a default icon; only the icon is
            // then replaced, so String nodes keep the default.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf,
                    row, hasFocus);

            // Insert icon depending on the node type
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            Object nodeobj = node.getUserObject();
            if (nodeobj instanceof Field2)
                this.setIcon(fieldIcon);
            else if (nodeobj instanceof Comp)
                this.setIcon(compIcon);
            else if (nodeobj instanceof DataType)
                this.setIcon(datatypeIcon);

            return this;
        }
    }
}
