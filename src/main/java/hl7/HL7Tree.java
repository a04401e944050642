/*
 * Builds Swing tree views of parsed HL7 structures on the tree, rootNode and clear() inherited
 * from DJTree. A whole document is shown as its Segment and Loop entries under a root holding the
 * HL7Doc. Each Segment expands into fields, components and subcomponents. A Vector of Segments or
 * Fields can be shown instead, under a root labelled "HL7". The populate methods attach children
 * to a node already in the tree, the create methods build detached subtrees for the caller to
 * insert, and MyRenderer picks each node's icon from the type of its user object.
 */
package hl7;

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
 * 显示HL7树叶面板类
 *
 */

public class HL7Tree extends DJTree {
    //文档
    private HL7Doc doc;

    /**
     * Lets several nodes be selected at once, including nodes that are not next to each other;
     * populateTree is not called here.
     */
    public HL7Tree(HL7Doc doc) {
        super(doc);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        this.doc = doc;
        tree.setCellRenderer(new MyRenderer());
    }

    /**
     * Every element that is not a Segment is cast to Field, so any other type throws
     * ClassCastException.
     */
    public HL7Tree(Vector list) {
        super("HL7");
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tree.setCellRenderer(new MyRenderer());
        DefaultMutableTreeNode childNode = null;
        for (int i = 0; i < list.size(); i++) {
            childNode = new DefaultMutableTreeNode(list.get(i));
            rootNode.add(childNode);
            if (list.get(i) instanceof Segment)
                populateSegment(childNode, (Segment) list.get(i));
            else
                populateField(childNode, (Field) list.get(i));
        }
    }

    /**
     * 重新创建树
     */
    public void reBuildTree(HL7Doc doc) {
        // clear runs first so the old nodes are dropped before the root is relabelled with the new
        // document and filled again.
        clear();
        rootNode.setUserObject(doc);
        this.doc = doc;
        populateTree();
    }


    /**
     * 重新创建树
     */
    public void reBuildTree(Vector list) {
        // This is the same loop as the Vector constructor, but it reuses the existing tree instead
        // of making a new one.
        clear();
        rootNode.setUserObject("HL7");
        DefaultMutableTreeNode childNode = null;
        for (int i = 0; i < list.size(); i++) {
            childNode = new DefaultMutableTreeNode(list.get(i));
            rootNode.add(childNode);
            if (list.get(i) instanceof Segment)
                populateSegment(childNode, (Segment) list.get(i));
            else
                populateField(childNode, (Field) list.get(i));
        }
    }

    /**
     * 创建树
     */
    public void populateTree() {
        // The document's top-level list mixes Segments and Loops; every entry that is not a
        // Segment is cast to Loop.
        Vector seglist = doc.getSegList();
        DefaultMutableTreeNode childNode = null;
        for (int i = 0; i < seglist.size(); i++) {
            childNode = new DefaultMutableTreeNode(seglist.get(i));
            rootNode.add(childNode);
            if (seglist.get(i) instanceof Segment)
                populateSegment(childNode, (Segment) seglist.get(i));
            else
                populateLoop(childNode, (Loop) seglist.get(i));
        }
    }

    /**
     * 创建消息段
     */
    private void populateSegment(DefaultMutableTreeNode node, Segment seg) {
        // Only Field entries get children, and any other object in the field list becomes a leaf
        // shown by its toString.
        Vector fldlist = seg.getFieldList();
        DefaultMutableTreeNode objNode = null;
        for (int i = 0; i < fldlist.size(); i++) {
            Object obj = fldlist.get(i);
            objNode = new DefaultMutableTreeNode(obj);
            node.add(objNode);
            if (obj instanceof Field)
                populateField(objNode, (Field) obj);
        }
    }

    /**
     * 创建循环结构
     */
    private void populateLoop(DefaultMutableTreeNode node, Loop loop) {
        // Nested Loops recurse, so the depth of the tree follows the depth of loop nesting.
        Vector seglist = loop.getSegList();
        DefaultMutableTreeNode objNode = null;
        for (int i = 0; i < seglist.size(); i++) {
            Object obj = seglist.get(i);
            objNode = new DefaultMutableTreeNode(obj);
            node.add(objNode);
            if (obj instanceof Segment)
                populateSegment(objNode, (Segment) obj);
            else
                populateLoop(objNode, (Loop) obj);
        }
    }

    /**
     * 创建字段
     */
    public DefaultMutableTreeNode populateField(DefaultMutableTreeNode node, Field field) {
        // Every component entry is cast to Comp, and the node passed in is returned with its new
        // children.
        Vector complist = field.getCompList();
        DefaultMutableTreeNode childNode = null;
        for (int i = 0; i < complist.size(); i++) {
            Object obj = complist.get(i);
            childNode = new DefaultMutableTreeNode(obj);
            node.add(childNode);
            populateComp(childNode, (Comp) obj);
        }
        return node;
    }

    /**
     * 创建字段成份
     */
    public DefaultMutableTreeNode populateComp(DefaultMutableTreeNode node, Comp comp) {
        // Subcomponents are always leaves; no deeper level is built.
        Vector subcomplist = comp.getSubCompList();
        DefaultMutableTreeNode childNode = null;
        for (int i = 0; i < subcomplist.size(); i++) {
            Object obj = subcomplist.get(i);
            childNode = new DefaultMutableTreeNode(obj);
            node.add(childNode);
        }
        return node;
    }

    /**
     * 创建循环结构节点
     */
    public DefaultMutableTreeNode createLoopNode(Loop loop) {
        // This does the same work as populateLoop but on a new node that is not attached to any
        // tree until the caller inserts it.
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(loop);
        Vector seglist = loop.getSegList();
        DefaultMutableTreeNode childNode = null;
        for (int i = 0; i < seglist.size(); i++) {
            Object obj = seglist.get(i);
            childNode = new DefaultMutableTreeNode(obj);
            node.add(childNode);
            if (obj instanceof Segment)
                populateSegment(childNode, (Segment) obj);
            else
                populateLoop(childNode, (Loop) obj);
        }
        return node;
    }

    /**
     * 创建消息段
     */
    public DefaultMutableTreeNode createSegNode(Segment seg) {
        // This does the same work as populateSegment, returning a new detached node; entries that
        // are not Fields stay leaves.
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(seg);
        Vector fldlist = seg.getFieldList();
        DefaultMutableTreeNode childNode = null;
        for (int i = 0; i < fldlist.size(); i++) {
            Object obj = fldlist.get(i);
            childNode = new DefaultMutableTreeNode(obj);
            node.add(childNode);
            if (obj instanceof Field)
                populateField(childNode, (Field) obj);
        }
        return node;
    }

    /**
     * 创建字段
     */
    public DefaultMutableTreeNode createFieldNode(Field fld) {
        // This does the same work as populateField, but on a new detached node.
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(fld);
        Vector complist = fld.getCompList();
        DefaultMutableTreeNode childNode = null;
        for (int i = 0; i < complist.size(); i++) {
            Object obj = complist.get(i);
            childNode = new DefaultMutableTreeNode(obj);
            node.add(childNode);
            populateComp(childNode, (Comp) obj);
        }
        return node;
    }

    /**
     * 创建字段成份
     */
    public DefaultMutableTreeNode createCompNode(Comp comp) {
        // This does the same work as populateComp, but on a new detached node.
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(comp);
        Vector subcomplist = comp.getSubCompList();
        DefaultMutableTreeNode childNode = null;
        for (int i = 0; i < subcomplist.size(); i++) {
            Object obj = subcomplist.get(i);
            childNode = new DefaultMutableTreeNode(obj);
            node.add(childNode);
        }
        return node;
    }

    /**
     * 带图标的树结点内容显示类
     */
    class MyRenderer extends DefaultTreeCellRenderer {
        ImageIcon loopIcon;
        ImageIcon segmentIcon;
        ImageIcon fieldIcon;
        ImageIcon compIcon;
        ImageIcon subcompIcon;

        public MyRenderer() {
            // getResource resolves "images/..." against this class's package, so the gifs are
            // looked up under hl7/images on the classpath.
            loopIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/loop.gif")));
            segmentIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/segment.gif")));
            fieldIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/field.gif")));
            compIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/comp.gif")));
            subcompIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/subcomp.gif")));
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // super runs first so the label, colours and selection highlight are set; only the
            // icon is then replaced, and the root and other object types keep the default icon.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            Object nodeobj = node.getUserObject();
            if (nodeobj instanceof Loop)
                setIcon(loopIcon);
            else if (nodeobj instanceof Segment)
                setIcon(segmentIcon);
            else if (nodeobj instanceof Field)
                setIcon(fieldIcon);
            else if (nodeobj instanceof Comp)
                setIcon(compIcon);
            else if (nodeobj instanceof SubComp)
                setIcon(subcompIcon);
            return this;
        }
    }
}
