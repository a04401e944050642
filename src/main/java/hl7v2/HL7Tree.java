/*
 * Shows an HL7Doc's message structure as a Swing tree in which several separate nodes can be
 * selected at once. populateTree walks the document's segment list and hangs each item under the
 * inherited root node. Groups are expanded recursively through populateGroup, while populateChoice
 * expands a choice into a single level of leaf members. The doc field is the state that the fill
 * reads, and the inner renderer picks each node's icon from the type of its user object.
 */
package hl7v2;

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
 * A Swing tree class for HL7 definition
 */
public class HL7Tree extends DJTree {

  private HL7Doc doc;
  
  public HL7Tree(HL7Doc doc){
    super(doc);
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    this.doc = doc;
    tree.setCellRenderer(new MyRenderer());
  }
  
  /**
   * Order matters: the old nodes are cleared, and the root's user object and the doc field are
   * swapped, before populateTree runs, because populateTree reads this.doc.
   */
  public void reBuildTree(HL7Doc doc){
    clear();
    this.rootNode.setUserObject(doc);
    this.doc = doc;
    populateTree();
  }
  
  /**
   * Each top-level item is added to the root before its own children are filled in; items that are
   * neither Group nor Choice stay leaves.
   */
  public void populateTree(){
    Vector seglist = doc.getSegList();
    DefaultMutableTreeNode childNode = null;
    for (int i = 0; i < seglist.size(); i++) {
      childNode = new DefaultMutableTreeNode(seglist.get(i));
      rootNode.add(childNode);
      if (seglist.get(i) instanceof Group) {
        populateGroup(childNode, (Group) seglist.get(i));
      }
      else if (seglist.get(i) instanceof Choice) {
        populateChoice(childNode, (Choice) seglist.get(i));
      }
    }
  }
  
  /**
   * Returns a detached node that the caller must attach; choice members become leaves with no
   * further recursion, the same shape populateChoice builds in place.
   */
  public DefaultMutableTreeNode createChoiceNode(Choice choice) {
    DefaultMutableTreeNode node = new DefaultMutableTreeNode(choice);
    Vector seglist = choice.getSegList();
    DefaultMutableTreeNode childNode = null;
    for (int i = 0; i < seglist.size(); i++) {
      Object obj = seglist.get(i);
      childNode = new DefaultMutableTreeNode(obj);
      node.add(childNode);
    }
    return node;
  }
  
  /**
   * Returns a detached subtree; unlike createChoiceNode, nested groups and choices are expanded
   * all the way down through populateGroup and populateChoice.
   */
  public DefaultMutableTreeNode createGroupNode(Group group) {
    DefaultMutableTreeNode node = new DefaultMutableTreeNode(group);
    Vector seglist = group.getSegList();
    DefaultMutableTreeNode childNode = null;
    for (int i = 0; i < seglist.size(); i++) {
      Object obj = seglist.get(i);
      childNode = new DefaultMutableTreeNode(obj);
      node.add(childNode);
      if (obj instanceof Choice) {
        this.populateChoice(childNode, (Choice) obj);
      }
      else if (obj instanceof Group) {
        this.populateGroup(childNode, (Group) obj);
      }
    }
    return node;
  }
  
  public DefaultMutableTreeNode createSegNode(Segment seg) {
    DefaultMutableTreeNode node = new DefaultMutableTreeNode(seg);
    return node;
  }

  private void populateChoice(DefaultMutableTreeNode node, Choice choice) {
    Vector seglist = choice.getSegList();
    DefaultMutableTreeNode objNode = null;
    for (int i = 0; i < seglist.size(); i++) {
      Object obj = seglist.get(i);
      objNode = new DefaultMutableTreeNode(obj);
      node.add(objNode);
    }
  }

  /**
   * Recursion depth follows the nesting of groups in the definition; a choice inside a group stops
   * the recursion one level below it.
   */
  private void populateGroup(DefaultMutableTreeNode node, Group group) {
    Vector seglist = group.getSegList();
    DefaultMutableTreeNode objNode = null;
    for (int i = 0; i < seglist.size(); i++) {
      Object obj = seglist.get(i);
      objNode = new DefaultMutableTreeNode(obj);
      node.add(objNode);
      if (obj instanceof Group) {
        this.populateGroup(objNode, (Group) obj);
      }
      else if (obj instanceof Choice) {
        this.populateChoice(objNode, (Choice) obj);
      }
    }
  }
  
  /**
   * Each renderer loads its icons once, from image resources resolved relative to this class's
   * package.
   */
  class MyRenderer extends DefaultTreeCellRenderer {
    ImageIcon groupIcon = new ImageIcon(Toolkit.getDefaultToolkit().
      getImage(getClass().getResource("images/group.gif")));
    ImageIcon choiceIcon = new ImageIcon(Toolkit.getDefaultToolkit().
      getImage(getClass().getResource("images/choice.gif")));
    ImageIcon segmentIcon = new ImageIcon(Toolkit.getDefaultToolkit().
      getImage(getClass().getResource("images/segment.gif")));
    ImageIcon rsegmentIcon = new ImageIcon(Toolkit.getDefaultToolkit().
                                          getImage(getClass().getResource("images/rsegment.gif")));

    public MyRenderer() {
    }

    @Override
    public Component getTreeCellRendererComponent( JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus ) {
      // The superclass call sets text, colours and a default icon first; the branches below only
      // replace the icon, so any other user object, such as the root's document, keeps the
      // default.
      super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row, hasFocus );

      DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
      Object nodeobj = node.getUserObject();
      if (nodeobj instanceof Group) {
        setIcon(groupIcon);
      }
      else if (nodeobj instanceof Choice) {
        setIcon(choiceIcon);
      }
      else if (nodeobj instanceof Segment) {
        Segment seg = (Segment)nodeobj;
        // Segments flagged by getIsSegLib get segmentIcon; all other segments get rsegmentIcon.
        if(seg.getIsSegLib()){
          this.setIcon(segmentIcon);
        }else{
          this.setIcon(rsegmentIcon);
        }
      }

      return this;
    }
  }

  
}
