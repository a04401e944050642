/*
 * Shows a SWIFT document as a Swing tree whose nodes carry the document's own objects as user
 * objects. The root node holds the document, and populateTree walks its field list. A chain of
 * populate methods then descends through blocks, repeats, choices, fields and options, adding one
 * DefaultMutableTreeNode per entry. The create methods build the same subtrees as detached nodes
 * rooted at a given object and reuse the populate methods for deeper levels. An inner renderer
 * picks each node's icon from the type of its user object.
 */
package swift;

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
 * Tree view of a SWIFT document.
 * Display nodes with different icon
 */

public class SwiftTree extends DJTree {

  /**
   * The document last passed to the constructor or to reBuildTree; populateTree reads its field
   * list.
   */
  private SwiftDoc doc;

  public SwiftTree(SwiftDoc doc) {
	// The tree, rootNode and clear used in this class are inherited from DJTree, which receives
	// the same document.
	super(doc);
	
	// Discontiguous mode lets the user select several nodes at once even when they are not
	// adjacent in the tree.
	tree.getSelectionModel().setSelectionMode(
			  		TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
  	this.doc = doc;
    //set tree icons
    tree.setCellRenderer(new MyRenderer());    
  }

  /**
   * Clear tree and rebuild
   */
  public void reBuildTree(SwiftDoc doc) {
    // Order matters: the old nodes are cleared, the root gets the new document, and this.doc is
    // updated before populateTree, which reads that field.
    clear();
    rootNode.setUserObject(doc);
    this.doc = doc;
    populateTree();
  }

  /**
   * Populate Tree nodes
   */
  public void populateTree() {
    // Every top-level entry gets a child node under the root, but only Block entries have their
    // contents expanded; anything else stays a leaf.
    Vector fldlist = doc.getFldList();
    DefaultMutableTreeNode childNode = null;

    for (int i = 0; i < fldlist.size(); i++) {
      childNode = new DefaultMutableTreeNode(fldlist.get(i));
	  rootNode.add(childNode);
	  if (fldlist.get(i) instanceof Block) {
        populateBlock(childNode, (Block)fldlist.get(i));
      }
    }
  }

  /**
   * Add Block node to tree
   */
  private void populateBlock(DefaultMutableTreeNode node, Block block) {
    // Blocks may nest Fields, Repeats, Choices and further Blocks. Each entry is added first and
    // then filled by the matching populate method, so children appear in list order. Entries of
    // other types become leaf nodes.
    Vector fldlist = block.getFldList();
    DefaultMutableTreeNode objNode = null;

    for (int i = 0; i < fldlist.size(); i++) {
      Object obj = fldlist.get(i);
      objNode = new DefaultMutableTreeNode(obj);
      node.add(objNode);
      if (obj instanceof Field) {
         populateField(objNode, (Field)obj);
      } else if (obj instanceof Repeat) {
	 populateRepeat(objNode, (Repeat)obj);
      } else if (obj instanceof Choice) {
	 populateChoice(objNode, (Choice)obj);
      } else if (obj instanceof Block) {
	  populateBlock(objNode, (Block)obj);
      }
    }
  }

  /**
   * Add Repeat node to tree
   */
  private void populateRepeat(DefaultMutableTreeNode node, Repeat repeat) {
    // A Repeat expands Fields, Choices and nested Repeats; a Block found here is added as a node,
    // but its children are not walked.
    Vector fldlist = repeat.getFldList();
    DefaultMutableTreeNode objNode = null;

    for (int i = 0; i < fldlist.size(); i++) {
      Object obj = fldlist.get(i);
      objNode = new DefaultMutableTreeNode(obj);
      node.add(objNode);
      if (obj instanceof Field) {
          populateField(objNode, (Field)obj);
      } else if (obj instanceof Repeat) {
		 populateRepeat(objNode, (Repeat)obj);
      } else if (obj instanceof Choice) {
		 populateChoice(objNode, (Choice)obj);
      }
    }
  }

  /**
   * Add Choice node to tree
   */
  private void populateChoice(DefaultMutableTreeNode node, Choice choice) {
    // Inside a Choice only Field entries are expanded; any other entry is shown as a leaf.
    Vector fldlist = choice.getFldList();
    DefaultMutableTreeNode objNode = null;

    for (int i = 0; i < fldlist.size(); i++) {
      Object obj = fldlist.get(i);
      objNode = new DefaultMutableTreeNode(obj);
      node.add(objNode);
      if (obj instanceof Field) {
          populateField(objNode, (Field)obj);
      }
    }
  }

  /**
   * Add Field node to tree
   */
  public DefaultMutableTreeNode populateField(DefaultMutableTreeNode node, Field field) {
    // Sub-entries that are Options are expanded through populateOption, and all others become
    // leaves. The node passed in is returned with its new children.
    Vector sublist = field.getSubFldList();
    DefaultMutableTreeNode childNode = null;

    for (int i = 0; i < sublist.size(); i++) {
      Object obj = sublist.get(i);
      childNode = new DefaultMutableTreeNode(obj);
      node.add(childNode);
      if (obj instanceof Option) {
           populateOption(childNode, (Option)obj);
      }
    }

    return node;
  }

  /**
   * Add Option node to tree
   */
  public DefaultMutableTreeNode populateOption(DefaultMutableTreeNode node, Option opt) {
    Vector sublist = opt.getSubFldList();
    DefaultMutableTreeNode childNode = null;

    for (int i = 0; i < sublist.size(); i++) {
      Object obj = sublist.get(i);
      childNode = new DefaultMutableTreeNode(obj);
      node.add(childNode);
      // Options can nest Options to any depth; recursion stops at entries that are not Options.
      if (obj instanceof Option) {
          populateOption(childNode, (Option)obj);
      }
    }

    return node;
  }

  /*****************************************************
   *  the following methods are used for building tree
   * node with given fields
   ******************************************************/
  public DefaultMutableTreeNode createBlockNode(Block block) {
	// Builds a new parentless node for the block and fills it by the same rules as populateBlock,
	// so the caller decides where the subtree is attached.
	DefaultMutableTreeNode node = new DefaultMutableTreeNode(block);
    Vector fldlist = block.getFldList();
    DefaultMutableTreeNode childNode = null;


    for (int i = 0; i < fldlist.size(); i++) {
      Object obj = fldlist.get(i);
      childNode = new DefaultMutableTreeNode(obj);
      node.add(childNode);
      if (obj instanceof Field) {
         populateField(childNode, (Field)obj);
      } else if (obj instanceof Repeat) {
	 populateRepeat(childNode, (Repeat)obj);
      } else if (obj instanceof Choice){
	 populateChoice(childNode, (Choice)obj);
      } else if (obj instanceof Block) {
	  populateBlock(childNode, (Block)obj);
      }
    }
    return node;
  }

  public DefaultMutableTreeNode createRepeatNode(Repeat repeat) {
	// Expands the same way as populateRepeat, but starts from a fresh node that holds the repeat.
	DefaultMutableTreeNode node = new DefaultMutableTreeNode(repeat);
    Vector fldlist = repeat.getFldList();
    DefaultMutableTreeNode childNode = null;


    for (int i = 0; i < fldlist.size(); i++) {
      Object obj = fldlist.get(i);
      childNode = new DefaultMutableTreeNode(obj);
      node.add(childNode);
      if (obj instanceof Field) {
         populateField(childNode, (Field)obj);
      } else if (obj instanceof Repeat) {
	 populateRepeat(childNode, (Repeat)obj);
      } else if (obj instanceof Choice){
	 populateChoice(childNode, (Choice)obj);
      }
    }
    return node;
  }

  public DefaultMutableTreeNode createChoiceNode(Choice choice) {
	// Fresh node for the choice; as in populateChoice, only Field children are expanded.
	DefaultMutableTreeNode node = new DefaultMutableTreeNode(choice);
    Vector fldlist = choice.getFldList();
    DefaultMutableTreeNode childNode = null;

    for (int i = 0; i < fldlist.size(); i++) {
      Object obj = fldlist.get(i);
      childNode = new DefaultMutableTreeNode(obj);
      node.add(childNode);
      if (obj instanceof Field) {
         populateField(childNode, (Field)obj);
      }
    }
    return node;
  }

  public DefaultMutableTreeNode createFieldNode(Field fld) {
	// Fresh node for the field, with Option children expanded as in populateField.
	DefaultMutableTreeNode node = new DefaultMutableTreeNode(fld);
    Vector sublist = fld.getSubFldList();
    DefaultMutableTreeNode childNode = null;

    for (int i = 0; i < sublist.size(); i++) {
      Object obj = sublist.get(i);
      childNode = new DefaultMutableTreeNode(obj);
      node.add(childNode);
      if (obj instanceof Option) {
    	  populateOption(childNode, (Option)obj);
      }
    }
    return node;
  }

  public DefaultMutableTreeNode createOptionNode(Option opt) {
	// Fresh node for the option, with nested Options expanded recursively.
	DefaultMutableTreeNode node = new DefaultMutableTreeNode(opt);
    Vector sublist = opt.getSubFldList();
    DefaultMutableTreeNode childNode = null;

    for (int i = 0; i < sublist.size(); i++) {
      Object obj = sublist.get(i);
      childNode = new DefaultMutableTreeNode(obj);
      node.add(childNode);
      if (obj instanceof Option) {
    	  populateOption(childNode, (Option)obj);
      }
    }
    return node;
  }

  /********************************************
   * Inner class MyRenderer
   ********************************************/
  class MyRenderer extends DefaultTreeCellRenderer {
    /**
     * Icons are loaded once per renderer through getResource, which resolves these relative names
     * against the package of the renderer class, so the images must sit in an images folder beside
     * the swift classes.
     */
    ImageIcon fieldIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/field.gif")));
    ImageIcon optionIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/option.gif")));
    ImageIcon subfieldIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/subfield.gif")));
    ImageIcon delimiterIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/delimiter.gif")));
    ImageIcon qualifierIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/qualifier.gif")));
    ImageIcon repeatIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/repeat.gif")));
    ImageIcon blockIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/block.gif")));
    ImageIcon choiceIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/choice.gif")));


    public MyRenderer() {
    }

    public Component getTreeCellRendererComponent(
                        JTree tree,
                        Object value,
                        boolean sel,
                        boolean expanded,
                        boolean leaf,
                        int row,
                        boolean hasFocus) {

        // The superclass call sets the label text, colours and default icon first, and the checks
        // below only replace the icon.
        super.getTreeCellRendererComponent(
                        tree, value, sel,
                        expanded, leaf, row,
                        hasFocus);
        // The cast assumes every tree node is a DefaultMutableTreeNode, as the nodes built in this
        // class are.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
        Object nodeobj = node.getUserObject();
        // The first matching type wins; a user object of none of these types keeps the default
        // icon set by the superclass.
        if (nodeobj instanceof Field) {
            setIcon(fieldIcon);
        } else if (nodeobj instanceof Option) {
            setIcon(optionIcon);
        } else if (nodeobj instanceof SubField) {
            setIcon(subfieldIcon);
        } else if (nodeobj instanceof Delimiter) {
            setIcon(delimiterIcon);
        } else if (nodeobj instanceof Qualifier) {
            setIcon(qualifierIcon);
        } else if (nodeobj instanceof Repeat) {
            setIcon(repeatIcon);
        } else if (nodeobj instanceof Block) {
            setIcon(blockIcon);
        } else if (nodeobj instanceof Choice) {
            setIcon(choiceIcon);
        }

        // Returns the renderer itself, as DefaultTreeCellRenderer does, so the same label is
        // reused for every cell.
        return this;
    }
  }
}
