import common.DJGrid;
import common.DeleteNode;
import common.EditorCommon;
import common.Tools;

import hl7v2.Choice;
import hl7v2.Code;
import hl7v2.CodeLibTree;
import hl7v2.CodeParser;
import hl7v2.CodeTable;
import hl7v2.Comp;
import hl7v2.DataType;
import hl7v2.Field;
import hl7v2.Field2;
import hl7v2.FieldParser;
import hl7v2.FldLibTree;
import hl7v2.Group;
import hl7v2.HL7Doc;
import hl7v2.HL7Parser;
import hl7v2.HL7Tree;
import hl7v2.Segment;
import hl7v2.Segment2;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Editor frame for an HL7 v2 message spec tree and its segment, field and code libraries. Each
 * tree is paired with a grid and has its own delete and undo handling.
 */
public class EditHL7SpecV2Dlg extends JFrame implements EditorCommon
{
   private HL7Tree msgTree;
   private DJGrid msgGrid;
   private HL7Parser msgParser;
   private DJGrid fldLibGrid;
   private DJGrid codeLibGrid;
   private FldLibTree fldLibTree;
   private CodeLibTree codeLibTree;
   private DefaultMutableTreeNode selectedMsgNode;
   private DefaultMutableTreeNode selectedSegNode;
   private DefaultMutableTreeNode selectedFldNode;
   private DefaultMutableTreeNode selectedCodeNode;
   private Object copynode;
   private Vector dellist; //for undo delete operation.
   /**
    * Static, so every instance of this frame shares one pending field deletion and one pending
    * code deletion. Each new delete overwrites the earlier record, so only the last one can be
    * undone.
    */
   private static DeleteNode delfldnode;
   private static DeleteNode delcodenode;
   private boolean isUndo = true;
   /**
    * While true, the matching popup shows Undo disabled. The code and field deletes set it to
    * false, and their undo sets it back to true.
    */
   private static boolean isCodeUndo = true;
   private static boolean isSegUndo = true;
   private static boolean isFldUndo = true;
   private boolean ismsgchanged = false;
   private static CodeParser codeParser;
   private static FieldParser fldParser;
   private static boolean isfldchanged = false;
   private static boolean iscodechanged = false;
   /**
    * When set, the matching library popup disables all of its items.
    */
   private static boolean islockseglib = false;
   private static boolean islockfldlib = false;
   private static boolean islockcodelib = false;

      /**
       * Removes one message node from the bean and then from the tree, and appends an undo record.
       * It leaves the selection and grid alone. The HL7Doc root is refused with a warning, and
       * nothing is recorded for it.
       */
      private void deleteOneMsgNode(DefaultMutableTreeNode treenode)
      {
            Object delnode = null;
            DefaultMutableTreeNode delparentNode = null;
            int delpos = 0;
            Object node = treenode.getUserObject();
            if (node instanceof HL7Doc)
             {
                   JOptionPane.showMessageDialog(this, Tools.getResString("msg.cannot.delete.root.node"),
                               Tools.getResString("msg.root.node"), JOptionPane.WARNING_MESSAGE);
                   return;
            } 
             //1. Save node and parent node and pos.
             else if (node instanceof Segment)
             {
                    // The clone, not the live node, is kept for undo. A node of any other type
                    // leaves delnode null, and the null is recorded as it is.
                    delnode = ((Segment)node).clone();
             } 
             else if (node instanceof Choice)
             {
                   delnode = ((Choice)node).clone();
             } 
             else if (node instanceof Group)
             {
                   delnode = ((Group)node).clone();
             }//else if
               
               delparentNode = (DefaultMutableTreeNode)treenode.getParent();
               Object parentobj = delparentNode.getUserObject();
               if (parentobj instanceof HL7Doc)
               {
                   // The position is read while the node is still in the bean, since indexOf could
                   // not find it after removal. A parent of any other type leaves the position at
                   // 0.
                   delpos = ((HL7Doc)parentobj).getSegList().indexOf(node);
               } 
               else if (parentobj instanceof Group)
               {
                   delpos = ((Group)parentobj).getSiblingPos(node);
               } 
               else if (parentobj instanceof Choice)
               {
                    delpos = ((Choice)parentobj).getSiblingPos(node);
               }//else if
            
               //2. delete from bean
               msgParser.removeNode(parentobj, node);
     
               //3.delete from tree
               msgTree.getTreeModel().removeNodeFromParent(treenode);
               
            
                // Records are appended in deletion order, which is the order undoMsgDelete relies
                // on when it walks the list backwards.
                DeleteNode delete = new DeleteNode();
                delete.setDelNode(delnode);
                delete.setDelPos(delpos);
                delete.SetParentNode(delparentNode);
                dellist.add(delete);
            
      }

      /**
       * Same removal and undo record as deleteOneMsgNode. It also moves the selection to the
       * previous sibling or previous node and refreshes the grid from it.
       */
      private void deleteLastNode(DefaultMutableTreeNode treenode)
      {
            Object delnode = null;
            DefaultMutableTreeNode delparentNode = null;
            int delpos = 0;
            Object node = treenode.getUserObject();
            if (node instanceof HL7Doc)
             {

                   JOptionPane.showMessageDialog(this, Tools.getResString("msg.cannot.delete.root.node"),
                               Tools.getResString("msg.root.node"), JOptionPane.WARNING_MESSAGE);
                   return;
             } 
             //1. Save node and parent node and pos.
             else if (node instanceof Segment)
             {
                    delnode = ((Segment)node).clone();
             } 
             else if (node instanceof Choice)
             {
                   delnode = ((Choice)node).clone();
             } 
             else if (node instanceof Group)
             {
                   delnode = ((Group)node).clone();
             }//else if
               
 
               delparentNode = (DefaultMutableTreeNode)treenode.getParent();
               Object parentobj = delparentNode.getUserObject();
               if (parentobj instanceof HL7Doc)
               {
                   delpos = ((HL7Doc)parentobj).getSegList().indexOf(node);
               } 
               else if (parentobj instanceof Group)
               {
                   delpos = ((Group)parentobj).getSiblingPos(node);
               } 
               else if (parentobj instanceof Choice)
               {
                    delpos = ((Choice)parentobj).getSiblingPos(node);
               }//else 
                 
                 //0. get previous Sibling node
                 // if cannot get it ,get previous node
                 DefaultMutableTreeNode prenode = treenode.getPreviousSibling();
                 // The neighbour is looked up before the node is detached, because a node with no
                 // parent has no previous sibling or previous node. getPreviousNode falls back to
                 // the parent when this is the first child, so any non-root node yields a
                 // selection target.
                 if(prenode == null)
                 {
                      prenode = treenode.getPreviousNode();
                 }//if
 
                 
                 //2. delete from bean
                 msgParser.removeNode(parentobj, node);

                 //3.delete from tree
                 msgTree.getTreeModel().removeNodeFromParent(treenode);
                 
                 // The tree is reloaded from the new selection so the removal shows before the
                 // path is selected.
                 selectedMsgNode=prenode; //point to the previous node.
                 msgTree.getTreeModel().reload(selectedMsgNode);
                 msgTree.getTree().setSelectionPath(new TreePath(selectedMsgNode.getPath()));
                 msgGrid.clear();
                 msgGrid.updateTable(msgParser.getNodeValues(selectedMsgNode.getUserObject()));

                  DeleteNode delete = new DeleteNode();
                  delete.setDelNode(delnode);
                  delete.setDelPos(delpos);
                  delete.SetParentNode(delparentNode);
                  dellist.add(delete);

      }

      /**
       * Keeps a copy of the selected Group, Choice or Segment in copynode. Any other node type
       * leaves an earlier copy in place.
       */
      private void copyNode()
      {
           // Copy works on a single selection only. selectedMsgNode is taken to be that node.
           if(msgTree.getTree().getSelectionCount() > 1)
           {
                JOptionPane.showMessageDialog(this, Tools.getResString("msg.copy.not.support.multisel"),
                               Tools.getResString("msg.multi.sel"), JOptionPane.WARNING_MESSAGE);
                return;
           }//if
           Object node = selectedMsgNode.getUserObject();
           if(node instanceof Group)
           {
              Group group  = (Group)node;
              // Stores the clone returned by the node rather than the tree's own object.
              copynode = group.clone();
           }
           else if(node instanceof Choice)
           {
              Choice choice = (Choice)node;
              copynode= choice.clone();
           }//else if
           else if(node instanceof Segment)
           {
              Segment seg = (Segment)node;
              copynode = seg.clone();
           }// else if
       }
                  
      /**
       * Restores every message node recorded in dellist, then marks the message as changed.
       */
      private void undoMsgDelete()
      {
              int count = dellist.size();
              DeleteNode delnode = null;
              // Walks from the newest entry down to index 1 only. Entry 0, the first node deleted,
              // is restored last by undoLastMsgNode so that it ends up selected and shown in the
              // grid. Reinserting in reverse order of deletion puts each node back at the index it
              // had when it was removed, because the siblings present at that time are already
              // back. For example, deleting A at 2 and then B at 2 is undone as B at 2, then A at
              // 2, which gives A, B again.
              for(int i = count -1;i > 0; i--)
              {
                    delnode = (DeleteNode)(dellist.get(i));
                    undoOneMsgNode(delnode.getDelNode(), delnode.getParentNode(),delnode.getDelPos());

              } //for
              
              // With an empty list neither the loop nor this block runs, but the flags below are
              // still set.
              if(count > 0)
              {
                  //the seq is important.
                  delnode = (DeleteNode)(dellist.get(0));
                  undoLastMsgNode(delnode.getDelNode(), delnode.getParentNode(),delnode.getDelPos());
               }//if
              
              isUndo = true;
              ismsgchanged = true;
       }//undoMsgDelete

       /**
        * Rebuilds a tree node from the saved object, puts it back into the bean and the tree at
        * pos, and makes it the selection shown in the grid.
        */
       private void undoLastMsgNode(Object node, DefaultMutableTreeNode ptreenode,int pos)
       {

               DefaultMutableTreeNode child = null;
               if (node instanceof Group)
               {
                   child = msgTree.createGroupNode((Group)node);
               } 
               else if (node instanceof Choice)
               {
                   child = msgTree.createChoiceNode((Choice)node);
               }
               else if (node instanceof Segment)
               {
                   child = msgTree.createSegNode((Segment)node);
               }//else if

               // Set before insertion. A node type other than Group, Choice or Segment leaves
               // child null.
               selectedMsgNode = child;

               Object parentobj = ptreenode.getUserObject();

                msgParser.addNode(parentobj, node,pos);

                msgTree.getTreeModel().insertNodeInto(child, ptreenode, pos);
                msgTree.getTree().setSelectionPath(new TreePath(child.getPath()));

                msgGrid.clear();
                msgGrid.updateTable(msgParser.getNodeValues(node));

      }//undoLastMsgNode

       /**
        * Same restore as undoLastMsgNode, without selection or grid changes. undoMsgDelete uses it
        * for every record but the first.
        */
       private void undoOneMsgNode(Object node, DefaultMutableTreeNode ptreenode,int pos)
       {

               DefaultMutableTreeNode child = null;
               if (node instanceof Group)
               {
                   child = msgTree.createGroupNode((Group)node);
               } 
               else if (node instanceof Choice)
               {
                   child = msgTree.createChoiceNode((Choice)node);
               }
               else if (node instanceof Segment)
               {
                   child = msgTree.createSegNode((Segment)node);
               }//else if

               Object parentobj = ptreenode.getUserObject();

               msgParser.addNode(parentobj, node,pos);

               msgTree.getTreeModel().insertNodeInto(child, ptreenode, pos);

       }//undoOneMsgNode

      /**
       * Builds the code library context menu for selectedCodeNode, which must already be set.
       * Insert items get a fresh CodeTable or Code.
       */
      private void showCodePopupMenu(MouseEvent e)
      {
               JPopupMenu popup = new JPopupMenu();

               JMenuItem delete = new JMenuItem(Tools.getResString("menu.edit.del"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/del.gif"))));
               delete.addActionListener(new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                       deleteCodeNode();
                   }
               });

               JMenuItem undo = new JMenuItem(Tools.getResString("menu.edit.undo"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/undo.gif"))));
               undo.addActionListener(new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                      undoCodeNode();
                   }
               });


               JMenuItem table = new JMenuItem(Tools.getResString("menu.file.insert.table"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/copy.gif"))));
               table.addActionListener(new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                        InsertCodeTable(new CodeTable());
                   }
               });

               JMenuItem code = new JMenuItem(Tools.getResString("menu.file.insert.code"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/copy.gif"))));
               code.addActionListener(new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                        InsertCodeTable(new Code());
                   }
               });

               DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedCodeNode.getParent();

               Object parentobj= null;
               if(parentnode != null)
                     parentobj = parentnode.getUserObject();

               Object node = selectedCodeNode.getUserObject();
               // Undo is enabled only while a delete has not yet been undone. The single saved
               // record cannot be restored twice.
               if(isCodeUndo)
               {
                  undo.setEnabled(false);
                 //as operate undo  ok, disable undo,as have undo the last delete op, cannot undo other op.
               }
               else
               {
                  undo.setEnabled(true);
               }//if

               // A String user object marks the library's top category node, so it gets no Delete
               // item.
               if(node instanceof String)
               {
                    popup.add(undo);
                    popup.addSeparator();
                    popup.add(table);
               }
               else if(node instanceof CodeTable)
               {
                    popup.add(delete);
                    popup.add(undo);
                    popup.addSeparator();
                    popup.add(table);
                    popup.add(code);
               }
               else if(node instanceof Code)
               {
                    popup.add(delete);
                    popup.add(undo);
                    popup.addSeparator();
                    popup.add(code);

               }//else if
               //lock code lib. if locked, you cannot edit it.
               if(islockcodelib)
               {
                          delete.setEnabled(false);
                          undo.setEnabled(false);
                          table.setEnabled(false);
                          code.setEnabled(false);
               }//if

               popup.show(e.getComponent(), e.getX(), e.getY());
      }


      /**
       * Builds the field library context menu. Data types offer both data type and component
       * inserts, and components offer only component inserts.
       */
      private void showFldPopupMenu(MouseEvent e)
      {
               JPopupMenu popup = new JPopupMenu();

               JMenuItem delete = new JMenuItem(Tools.getResString("menu.edit.del"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/del.gif"))));
               delete.addActionListener(new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                       deleteFldNode();
                   }
               });

               JMenuItem undo = new JMenuItem(Tools.getResString("menu.edit.undo"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/undo.gif"))));
               undo.addActionListener(new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                    undoFldNode();
                   }
               });


               JMenuItem field = new JMenuItem(Tools.getResString("menu.edit.insert.fld"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/copy.gif"))));
               field.addActionListener(new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                        InsertField(new Field2());
                   }
               });

               JMenuItem datatype = new JMenuItem(Tools.getResString("menu.edit.insert.datatype"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/copy.gif"))));
               datatype.addActionListener(new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                        InsertField(new DataType());
                   }
               });

              JMenuItem comp = new JMenuItem(Tools.getResString("menu.edit.insert.component"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/copy.gif"))));
               comp.addActionListener(new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                        InsertField(new Comp());
                   }
               });


               DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)(selectedFldNode.getParent());

               Object parentobj= null;
               if(parentnode != null)
                     parentobj = parentnode.getUserObject();

               Object node = selectedFldNode.getUserObject();

               if(isFldUndo)
               {
                  undo.setEnabled(false);
                  //as operate undo  ok, disable undo,as have undo the last delete op, cannot undo other op.
               }
               else
               {
                  undo.setEnabled(true);
               }//if

               if(node instanceof String)
               {
                   // Category nodes are told apart by their label. A String node with any other
                   // label gets an empty menu.
                   if(node.toString().equals("Fields"))
                   {
                         popup.add(undo);
                         popup.addSeparator();
                         popup.add(field);
                   }
                   else if(node.toString().equals("DataTypes"))
                   {
                        popup.add(undo);
                        popup.addSeparator();
                        popup.add(datatype);
                   }//if


               }
               else if(node instanceof Field2)
               {
                    popup.add(delete);
                    popup.add(undo);
                    popup.addSeparator();
                    popup.add(field);
               }
               else if(node instanceof DataType)
               {
                    popup.add(delete);
                    popup.add(undo);
                    popup.addSeparator();
                    popup.add(datatype);
                    popup.add(comp);

               }
               else if(node instanceof Comp)
               {
                    popup.add(delete);
                    popup.add(undo);
                    popup.addSeparator();
                    popup.add(comp);

               }//else if
               //lock field lib.if locked, you cannot edit the field lib.
               if(islockfldlib)
               {
                          delete.setEnabled(false);
                          undo.setEnabled(false);
                          comp.setEnabled(false);
                          field.setEnabled(false);
                          datatype.setEnabled(false);
               }//if
               popup.show(e.getComponent(), e.getX(), e.getY());
      }

      /**
       * Builds the segment library context menu. Segments offer both segment and field inserts,
       * and fields offer only field inserts.
       */
      private void showSegPopupMenu(MouseEvent e)
      {
               JPopupMenu popup = new JPopupMenu();

               JMenuItem delete = new JMenuItem(Tools.getResString("menu.edit.del"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/del.gif"))));
               delete.addActionListener(new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                       deleteSegNode();
                   }
               });

               JMenuItem undo = new JMenuItem(Tools.getResString("menu.edit.undo"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/undo.gif"))));
               undo.addActionListener(new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                    undoSegNode();
                   }
               });


               JMenuItem segment = new JMenuItem(Tools.getResString("menu.edit.insert.seg"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/copy.gif"))));
               segment.addActionListener(new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                        InsertSegment(new Segment2());
                   }
               });


               JMenuItem field = new JMenuItem(Tools.getResString("menu.edit.insert.fld"),
                              new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/copy.gif"))));
               field.addActionListener(new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                        InsertSegment(new Field());
                   }
               });


               DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)selectedSegNode.getParent();

               Object parentobj= null;
               if(parentnode != null)
                     parentobj = parentnode.getUserObject();
                     
               Object node = selectedSegNode.getUserObject();

               if(isSegUndo)
               {
                  undo.setEnabled(false);
                  //as operate undo  ok, disable undo,as have undo the last delete op, cannot undo other op.
               }
               else
               {
                  undo.setEnabled(true);
               }//if
               if(node instanceof String)
               {
                         popup.add(undo);
                         popup.addSeparator();
                         popup.add(segment);
               }
               else if(node instanceof Segment2)
               {
                    popup.add(delete);
                    popup.add(undo);
                    popup.addSeparator();
                    popup.add(segment);
                    popup.add(field);
               }
               else if(node instanceof Field)
               {
                    popup.add(delete);
                    popup.add(undo);
                    popup.addSeparator();
                    popup.add(field);

               }//else if
               //lock segment lib. if locked, you cannot edit segment lib.
               if(islockseglib)
               {
                          delete.setEnabled(false);
                          undo.setEnabled(false);
                          segment.setEnabled(false);
                          field.setEnabled(false);
               }//if
        
               popup.show(e.getComponent(), e.getX(), e.getY());
      }


      /**
       * Restores the single code library deletion held in delcodenode and selects it. delcodenode
       * must hold a record from deleteCodeNode.
       */
      private void undoCodeNode()
      {
           DefaultMutableTreeNode child = null;
           Object node = delcodenode.getDelNode();

           DefaultMutableTreeNode ptreenode = delcodenode.getParentNode();
           int pos = delcodenode.getDelPos();


           if(node instanceof CodeTable)
           {
               child = codeLibTree.createCodeTableNode((CodeTable)node);
           }
           else if(node instanceof Code)
           {
                   child = codeLibTree.createCodeNode((Code)node);
           }//else if

           selectedCodeNode = child;
           Object parentobj = ptreenode.getUserObject();
           // The bean is restored before the tree, the reverse of the delete, which removes from
           // the bean first. pos is the index saved at delete time.
           codeParser.addNode(parentobj, node,pos);

           codeLibTree.getTreeModel().insertNodeInto(child, ptreenode, pos);
           codeLibTree.getTree().setSelectionPath(new TreePath(child.getPath()));

           codeLibGrid.clear();
           codeLibGrid.updateTable(codeParser.getNodeValues(node));

           // Disables Undo again and clears the changed flag that the delete set.
           isCodeUndo = true;
           iscodechanged = false;
       }


       /**
        * Deletes the selected code table or code, saves a clone with its parent and position for
        * undo, and moves the selection to the previous node.
        */
       private void deleteCodeNode()
       {
            Object delnode = null;
            DefaultMutableTreeNode delparentNode = null;
            int delpos = 0;
            Object node = selectedCodeNode.getUserObject();

            if (node instanceof CodeTable)
            {
                    // Tables of type "HL7" and codes whose fixed flag is "1" are refused before
                    // anything is saved or removed.
                    if(((CodeTable)node).getType().equals("HL7"))
                    {
                          JOptionPane.showMessageDialog(null, Tools.getResString("msg.you.cannot.del.hl7.table"),
                          Tools.getResString("msg.cannot.del.hl7.table"), JOptionPane.ERROR_MESSAGE);
                          return;
                    }//if
            } 
            else if (node instanceof Code)
            {
                   if(((Code)node).getIsFixed().equals("1"))
                    {
                          JOptionPane.showMessageDialog(null, Tools.getResString("msg.you.cannot.del.hl7.code"),
                          Tools.getResString("msg.cannot.del.hl7.code"), JOptionPane.ERROR_MESSAGE);
                          return;
                    }//if
            }//else if

             //1. Save node and parent node and pos.
             if (node instanceof CodeTable)
             {
                    delnode = ((CodeTable)node).clone();
             } 
             else if (node instanceof Code)
             {
                   delnode = ((Code)node).clone();
             } 
            //2. get parent node and position
               delparentNode = (DefaultMutableTreeNode)selectedCodeNode.getParent();
               // The parent is read before removal, since the detached node would have none.
               Object parentobj = delparentNode.getUserObject();
               // Directly under the category node, the position is the table's index in the
               // parser's table keys, looked up by table name. This branch casts the node to
               // CodeTable. Below a table, the position comes from that table's sibling order.
               if (parentobj instanceof String)
               {
                   delpos = codeParser.getTableIndex(codeParser.getTableKeys(),((CodeTable)node).getTable());
               } 
               else if (parentobj instanceof CodeTable)
               {
                   delpos = ((CodeTable)parentobj).getSiblingPos(node);
               }//else if
            

                 //3. get previous Sibling node
                 // if cannot get it ,get previous node
                 DefaultMutableTreeNode prenode = selectedCodeNode.getPreviousSibling();
                 if(prenode == null)
                 {
                      prenode = selectedCodeNode.getPreviousNode();
                 }//if



                 //4. delete from bean
                 codeParser.removeNode(parentobj, node);

                 //5.delete from tree
                 codeLibTree.getTreeModel().removeNodeFromParent(selectedCodeNode);

                //6. set select node as previous node.
                 selectedCodeNode=prenode;
                 // Reloads from the new selection so the tree reflects the removal before the path
                 // is set.
                 codeLibTree.getTreeModel().reload(selectedCodeNode);
                 codeLibTree.getTree().setSelectionPath(new TreePath(selectedCodeNode.getPath()));

                //7. update grid
                 codeLibGrid.clear();
                 // The grid now shows the neighbour that received the selection, not the deleted
                 // node.
                 codeLibGrid.updateTable(codeParser.getNodeValues(selectedCodeNode.getUserObject()));


                 //8. save to internal vector
                 delcodenode.setDelNode(delnode);
                 delcodenode.setDelPos(delpos);
                 delcodenode.SetParentNode(delparentNode);

                 // Enables Undo in the popup. The record above has replaced any earlier one.
                 isCodeUndo = false;
                 iscodechanged = true;

        } //deleteCode


       /**
        * Restores the single field library deletion held in delfldnode as a Field2, DataType or
        * Comp node. Any other type leaves child null.
        */
       private void undoFldNode()
       {
           DefaultMutableTreeNode child = null;
           Object node = delfldnode.getDelNode();

           DefaultMutableTreeNode ptreenode = delfldnode.getParentNode();
           int pos = delfldnode.getDelPos();


           if(node instanceof Field2)
           {
               child = fldLibTree.createFieldNode((Field2)node);
           }
           else if(node instanceof DataType)
           {
               child = fldLibTree.createDataTypeNode((DataType)node);
           }
           else if(node instanceof Comp)
           {
               child = fldLibTree.createCompNode((Comp)node);
           }//else if

           selectedFldNode = child;
           Object parentobj = ptreenode.getUserObject();
           // The saved clone goes back into the bean at its recorded position, and then into the
           // tree at that same index.
           fldParser.addNode(parentobj, node,pos);
           fldLibTree.getTreeModel().insertNodeInto(child, ptreenode, pos);
           fldLibTree.getTree().setSelectionPath(new TreePath(child.getPath()));

           fldLibGrid.clear();
           fldLibGrid.updateTable(fldParser.getNodeValues(node));

           // Disables Undo so the same record is not inserted twice, and clears the changed flag
           // set by deleteFldNode.
           isFldUndo = true;
           isfldchanged = false;
       }


       /**
        * Deletes the selected field, data type or component, saves a clone with its parent and
        * position for undo, and selects the previous node.
        */
       private void deleteFldNode()
       {
            Object delnode = null;
            DefaultMutableTreeNode delparentNode = null;
            int delpos = 0;
            Object node = selectedFldNode.getUserObject();


            //1. Save node and parent node and pos.
            if (node instanceof Field2)
             {
                    delnode = ((Field2)node).clone();
             } 
             else if (node instanceof DataType)
             {
                   delnode = ((DataType)node).clone();
             } 
             else if (node instanceof Comp)
             {
                   delnode = ((Comp)node).clone();
             }//else

           //2. get parent node and position
               delparentNode = (DefaultMutableTreeNode)selectedFldNode.getParent();
               Object parentobj = delparentNode.getUserObject();
               // Fields and data types sit directly under their category nodes, so their position
               // is the index in the parser's field or data type key list, found by the node's
               // text. Components under a DataType use its sibling order. Any other combination
               // keeps position 0.
               if (parentobj instanceof String)
               {
                  if(node instanceof Field2)
                  {
                      delpos = fldParser.getFldIndex(fldParser.getFldKeys(),node.toString());
                  }
                  else if(node instanceof DataType)
                  {
                      delpos = fldParser.getFldIndex(fldParser.getDTKeys(),node.toString());
                  }

               }
               else if (parentobj instanceof DataType)
               {
                   delpos = ((DataType)parentobj).getSiblingPos(node);
               }//else if


                 // 0. get previous Sibling node
                 // if cannot get it ,get previous node
                 DefaultMutableTreeNode prenode = selectedFldNode.getPreviousSibling();
                 if(prenode == null)
                 {
                      prenode = selectedFldNode.getPreviousNode();
                 }//if

                 //1. delete from bean
                 fldParser.removeNode(parentobj, node);

                 //2.delete from tree
                 fldLibTree.getTreeModel().removeNodeFromParent(selectedFldNode);

                // 3. set select node as previous node.
                 selectedFldNode=prenode;
                 fldLibTree.getTreeModel().reload(selectedFldNode);
                 fldLibTree.getTree().setSelectionPath(new TreePath(selectedFldNode.getPath()));

                // 4. update grid
                 fldLibGrid.clear();
                 fldLibGrid.updateTable(fldParser.getNodeValues(selectedFldNode.getUserObject()));


                 //5. save to internal vector
                 delfldnode.setDelNode(delnode);
                 delfldnode.setDelPos(delpos);
                 delfldnode.SetParentNode(delparentNode);

                 // Enables Undo in the field popup. Only this latest deletion can be restored.
                 isFldUndo = false;
                 isfldchanged = true;

        } //deleteFld


}
