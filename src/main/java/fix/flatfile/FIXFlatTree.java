/*
 * Shows a FIXDoc as a Swing tree and keeps the tree in step with the document's contents. The
 * document is the root's user object, and each top-level item becomes a child node. Every Group
 * expands into two children, its own Field and a Sequence node whose children are the sequence's
 * items, nested groups expanding the same way. A custom renderer picks an icon by the type of each
 * node's user object.
 */
package fix.flatfile;

import common.DJTree;

import java.awt.Component;
import java.awt.Toolkit;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

public class FIXFlatTree extends DJTree {
    private FIXDoc doc;

    public FIXFlatTree (FIXDoc doc)
    {
        super(doc);
        // Allows several separate nodes to be selected at once.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION );
        this.doc = doc;
        tree.setCellRenderer(new MyRenderer());
    }

    /**
     * Empties the tree before repopulating it, so nodes of the previous document are not kept; the
     * new document also becomes the source for later calls to populateTree.
     */
    public void reBuildTree(FIXDoc doc){
        clear();
        rootNode.setUserObject(doc);
        this.doc = doc;
        populateTree();
    }

    /**
     * Adds children to the root in the document's list order, expanding each Group through
     * populateGroup.
     */
    public void populateTree(){
        DefaultMutableTreeNode childNode = null;
        Vector fldlist = doc.getfldList();
        for(int i=0; i<fldlist.size(); i++){
            childNode = new DefaultMutableTreeNode(fldlist.get(i));
            rootNode.add(childNode);
            if(fldlist.get(i) instanceof Group)
                populateGroup(childNode, (Group)fldlist.get(i));
        }
    }

    /**
     * Mirrors the group's structure under the given node: first its field, then a node for its
     * sequence holding that sequence's items, recursing into any nested group.
     */
    private void populateGroup(DefaultMutableTreeNode node, Group group){
         DefaultMutableTreeNode childNode = null;
         //Field
         Field fld = group.getField();
         childNode = new DefaultMutableTreeNode(fld);
         node.add(childNode);

         DefaultMutableTreeNode seqNode;
         Sequence seq = group.getSequence();
         seqNode = new DefaultMutableTreeNode(seq);
         node.add(seqNode);

         Vector fldlist = seq.getFldList();
         for(int i=0; i<fldlist.size(); i++){
            childNode = new DefaultMutableTreeNode(fldlist.get(i));
            seqNode.add(childNode);
            if(fldlist.get(i) instanceof Group)
                populateGroup(childNode, (Group)fldlist.get(i));
         }
    }

    /**
     * Builds the same subtree as populateGroup but under a new detached node, which the caller can
     * insert into the tree.
     */
    public DefaultMutableTreeNode createGroupNode(Group group){
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(group);
        DefaultMutableTreeNode childNode = null;
        //Field
        Field fld = group.getField();
        childNode = new DefaultMutableTreeNode(fld);
        node.add(childNode);

        DefaultMutableTreeNode seqNode;
        Sequence seq = group.getSequence();
        seqNode = new DefaultMutableTreeNode(seq);
        node.add(seqNode);

        Vector fldlist = seq.getFldList();
        for(int i=0; i<fldlist.size(); i++){
           childNode = new DefaultMutableTreeNode(fldlist.get(i));
           seqNode.add(childNode);
           if(fldlist.get(i) instanceof Group)
              populateGroup(childNode, (Group)fldlist.get(i));
         }
         return node;
    }

    /**
     * The icons are loaded from resources relative to this class's package. Nodes whose user
     * object is not a Field, Sequence or Group, such as the root, keep the default icon chosen by
     * the superclass call.
     */
    class MyRenderer extends DefaultTreeCellRenderer {
            ImageIcon fieldIcon ;
            ImageIcon sequenceIcon ;
            ImageIcon groupIcon ;
            public MyRenderer() {
                fieldIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/field.gif")));
                sequenceIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/sequence.gif")));
                groupIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/group.gif")));
            }
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
              boolean expanded, boolean leaf, int row, boolean hasFocus) {
              // The superclass call sets text, colours and the default icon first, and the checks
              // below only replace the icon.
              super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
              DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
                Object nodeobj = node.getUserObject();
                if (nodeobj instanceof Field)
                    setIcon(fieldIcon);
                else if (nodeobj instanceof Sequence)
                    setIcon(sequenceIcon);
                else if (nodeobj instanceof Group)
                    setIcon(groupIcon);
              return this;
            }
    }

}
