/*
 * Holds the ordered children of a schema sequence, which the parser appends to and tree edits
 * insert into or remove from.
 */
package fix.fixml;

import common.Tools;

import java.util.Vector;

public class Sequence implements Cloneable{

	private Vector seqList = new Vector();

	public Sequence() {
	}

	public String toString() {
		return Tools.getResString("schema.tag.seq");
	}
	
	/**
	 * The given Vector is stored as is, so later changes made through either reference are shared.
	 */
	public void setSeqList(Vector list){
		this.seqList = list;
	}
	
	public Vector getSeqList(){
		return this.seqList;
	}
	
	public void addElement(Object e) {
		this.seqList.add(e);
	}
	
	public void insertElement(int index, Object e) {
		this.seqList.add(index,e);
	}
	
	/**
	 * Returns -1 when absent, so an insert at this position plus one goes to the front.
	 */
	public int getSiblingPos(Object o){
		return this.seqList.indexOf(o);
	}
	
	public void removeElement(Object e) {
		this.seqList.remove(e);
	}
	
}
