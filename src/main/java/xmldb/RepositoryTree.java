/*
 * Builds a Swing tree of repositories from a list of RepositoryXmlEnrty entries, grouped under
 * FILESYSTEM and XINDICE category nodes. populateTree connects to each FILESYSTEM repository, adds
 * its node, and loads one level of child collections through populateCollection; expandNodes loads
 * deeper levels on demand. Each FILESYSTEM repository and collection node is also recorded in
 * pathnodeTable under its repository path, so getPathNode can find it. reBuildTree swaps in a new
 * list and repopulates, and MyRenderer picks an icon from the node's user object type.
 */
package xmldb;

import com.datajunction.repository.ICollection;
import com.datajunction.repository.RepositoryException;
import com.datajunction.repository.RepositoryManager;

import common.DJTree;
import common.Tools;

import java.awt.Component;
import java.awt.Toolkit;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

public class RepositoryTree extends DJTree
{
  /**
   * Holds the same Vector the caller passed in, not a copy, so entries that populateTree drops are
   * also removed from the caller's list.
   */
  private Vector entryList;
  /**
   * Maps repository path strings to tree nodes; populateTree and populateCollection fill it, and
   * reBuildTree empties it.
   */
  private Hashtable pathnodeTable;

  /**
   * No repository nodes are built here; populateTree or reBuildTree adds them.
   */
  public RepositoryTree(Vector list)
  {
    super(Tools.getResString("tree.explorer"));
    entryList = list;
    pathnodeTable = new Hashtable();
    tree.setCellRenderer(new MyRenderer());
  }

  /**
   * The table is emptied before repopulating so that paths from the old list do not map to nodes
   * no longer in the tree; row 0 is selected first, and populateTree may then move the selection
   * to the MRU repository.
   */
  public void reBuildTree(Vector list)
  {
    entryList = list;
    pathnodeTable.clear();
    clear();
    tree.setSelectionRow(0);
    populateTree();
  }

  public void addPathNode(String path, DefaultMutableTreeNode node)
  {
    pathnodeTable.put(path, node);
  }

  public void removePathNode(String path)
  {
    pathnodeTable.remove(path);
  }

  /**
   * Returns null when the path was never added or has been removed.
   */
  public DefaultMutableTreeNode getPathNode(String path)
  {
    if(pathnodeTable.get(path) == null)
    {
      return null;
    }
    return (DefaultMutableTreeNode)pathnodeTable.get(path);
  }

  /**
   * Returns without change when no list is set. The FILESYSTEM category is added before XINDICE,
   * and if several FILESYSTEM entries have MRU '1', the last one processed ends up selected.
   */
  public void populateTree()
  {
    if(entryList == null)
    {
      return;
    }

    DefaultMutableTreeNode typeNode = null;
    DefaultMutableTreeNode childNode = null;
    DefaultMutableTreeNode pathNode = null;

    //add "FILESYSTEM" category
    if(foundFILESYSTEM())
    {
      typeNode = new DefaultMutableTreeNode("FILESYSTEM");
      rootNode.add(typeNode);

      for(int i = 0; i < entryList.size(); i++)
      {
        RepositoryXmlEnrty entry = (RepositoryXmlEnrty)entryList.get(i);
        if(entry.getType().equals("FILESYSTEM"))
        {
          ICollection cnn = null;
          String path = "";

          //try to connect to the repository
          try
          {
            // Connection string is Database= plus the location, e.g. location /data/repo gives
            // Database=/data/repo. A failure is reported and the entry is dropped from the list
            // with no node.
            RepositoryManager rm = new RepositoryManager();
            rm.setRepositoryType("FILESYSTEM");
            String conString = "Database=";
            conString += entry.getLocation();
            cnn = rm.Connect(conString);
            path = cnn.getPath();
          }
          catch(RepositoryException e)
          {
            Object[] arguments = {e.getMessage()};
            String result = MessageFormat.format(Tools.getResString("msg.fail.connect.root.coll"), arguments);
            JOptionPane.showMessageDialog(null, result, "RepositoryException", JOptionPane.ERROR_MESSAGE);
            entryList.remove(entry);
            //the next entry has moved to index i
            i--;
            continue;
          }

          //add repository node in the "FILE SYSTEM"
          childNode = new DefaultMutableTreeNode(new RepositoryNode(cnn, entry.getLocation()));
          // Keyed by the path the connection reports, not by the entry's location.
          pathnodeTable.put(path, childNode);
          typeNode.add(childNode);
          if(entry.getMRU() == '1')
          {
            pathNode = childNode;
          }

          //add child collection node in the repository
          populateCollection(childNode, cnn);
        }
      }
    }

    //add "XINDICE" category
    if(foundXINDICE())
    {
      typeNode = new DefaultMutableTreeNode("XINDICE");
      rootNode.add(typeNode);

      for(int i = 0; i < entryList.size(); i++)
      {
        RepositoryXmlEnrty entry = (RepositoryXmlEnrty)entryList.get(i);
        if(entry.getType().equals("XINDICE"))
        {
          //add repository node in the "XINDICE"
          childNode = new DefaultMutableTreeNode(entry.getLocation());
          typeNode.add(childNode);
        }
      }
    }

    if(pathNode != null)
    {
      tree.setSelectionPath(new TreePath(pathNode.getPath()));
    }
  }

  /**
   * Case-sensitive type match; an empty list gives false, so no empty category node is created.
   */
  public boolean foundFILESYSTEM()
  {
    for(int i = 0; i < entryList.size(); i++)
    {
      RepositoryXmlEnrty entry = (RepositoryXmlEnrty)entryList.get(i);
      if(entry.getType().equals("FILESYSTEM"))
      {
        return true;
      }
    }
    return false;
  }

  public boolean foundXINDICE()
  {
    for(int i = 0; i < entryList.size(); i++)
    {
      RepositoryXmlEnrty entry = (RepositoryXmlEnrty)entryList.get(i);
      if(entry.getType().equals("XINDICE"))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Loads sub-collections for each child of node. It stops at the first child that already has
   * children, treating the rest as loaded. Each child's user object must be a CollectionNode, or
   * the cast throws ClassCastException.
   */
  public void expandNodes(DefaultMutableTreeNode node)
  {
    int count = node.getChildCount();
    for(int i = 0; i < count; i++)
    {
      DefaultMutableTreeNode childnode = (DefaultMutableTreeNode)node.getChildAt(i);
      if(childnode.getChildCount() > 0) //(the children have already been populated)
      {
        break;
      }
      Object nodeobj = childnode.getUserObject();
      CollectionNode cnode = (CollectionNode)nodeobj;
      ICollection collection = cnode.getCollection();
      populateCollection(childnode, collection);
    }
  }

  /**
   * A failure listing names shows a message and adds nothing. A failure on one sub-collection
   * names it in a message and stops, keeping the nodes added before it.
   */
  public void populateCollection(DefaultMutableTreeNode node, ICollection collection)
  {
    String[] subcolnames = null;
    ICollection newcollection = null;

    String path = "";

    //try to get the sub collection names
    try
    {
      subcolnames = collection.getCollectionNames();
    }
    catch(RepositoryException e)
    {
      Object[] arguments = {e.getMessage()};
      String result = MessageFormat.format(Tools.getResString("msg.fail.create.coll"), arguments);
      JOptionPane.showMessageDialog(null, result, "RepositoryException", JOptionPane.ERROR_MESSAGE);
      return;
    }

    if(subcolnames == null) //no child below this node
    {
      return;
    }

    DefaultMutableTreeNode childNode = null;

    //populateCollection in the repository
    for(int i = 0; i < subcolnames.length; i++)
    {
      try
      {
        newcollection = collection.getCollection(subcolnames[i]);
        path = newcollection.getPath();
        childNode = new DefaultMutableTreeNode(new CollectionNode(newcollection, subcolnames[i]));
        pathnodeTable.put(path, childNode);
        node.add(childNode);
      }
      catch(RepositoryException e)
      {
        Object[] arguments = {subcolnames[i], e.getMessage()};
        String result = MessageFormat.format(Tools.getResString("msg.fail.get.coll"), arguments);
        JOptionPane.showMessageDialog(null, result, "RepositoryException", JOptionPane.ERROR_MESSAGE);
        return;
      }
    }
  }

  class MyRenderer extends DefaultTreeCellRenderer
  {
    /**
     * getResource resolves these paths relative to the xmldb package, where the images folder must
     * sit.
     */
    ImageIcon collectionIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/col.gif")));
    ImageIcon repositoryIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/repository.gif")));

    public MyRenderer()
    {

    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
      boolean leaf, int row, boolean hasFocus)
    {
      // The super call sets the label from the user object's toString and the default icon; only
      // collection and repository nodes get their icon replaced.
      super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
      Object nodeobj = node.getUserObject();
      if(nodeobj instanceof CollectionNode)
      {
        setIcon(collectionIcon);
      }
      else if(nodeobj instanceof RepositoryNode)
      {
        setIcon(repositoryIcon);
      }
      return this;
    }
  }
}
