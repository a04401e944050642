/*
 * Plain holder for a node object, an integer position and a parent DefaultMutableTreeNode. The
 * setters only store and the getters only return, with no checks and Java's null and zero as
 * defaults.
 */
package common;

import javax.swing.tree.DefaultMutableTreeNode;

public class DeleteNode {

	private Object delnode;
	private int delpos;
	private DefaultMutableTreeNode delparentnode;

	public DeleteNode(){}

	public void setDelNode(Object node){
		delnode = node;
		}

	public Object getDelNode(){
		return delnode;
		}

	public void setDelPos(int pos){
		delpos = pos;
		}

	public int getDelPos(){
		return delpos;
		}

	public void SetParentNode(DefaultMutableTreeNode node){
		delparentnode = node;
		}

	public DefaultMutableTreeNode getParentNode(){
		return delparentnode;
		}
}
