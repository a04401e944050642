/*
 * Holds a choice node's ID as a char array plus an ordered list of child objects; clone copies the
 * ID and the Segment children.
 */
package hl7v2;

import java.util.Vector;

public class Choice {


	/**
	 * Only Segment entries are cloned into the copy; any other entry in the list is not carried
	 * over.
	 */
	public Object clone() {
		Choice chioce = new Choice();
		if (ID != null) {
			chioce.ID = new char[this.ID.length];
			System.arraycopy(this.ID, 0, chioce.ID, 0, this.ID.length);
		}
		for (int i=0; i<segList.size(); i++) {
			Object obj = segList.get(i);
			if (obj instanceof Segment) {
				Segment subseg = (Segment)obj;
				chioce.segList.add(subseg.clone());
			}
		}
		return chioce;
	}
	public String toString() {
		// An unset ID reads as "Choice?", here and in getID.
		if (ID == null) {
			return "Choice?";
		} else {
			return String.valueOf(ID);
		}
	}
	
	private Vector segList = new Vector();
	
	private char [] ID;

    public void setID(StringBuffer id) {
    	ID = new char[id.length()];
    	id.getChars(0, id.length(), ID, 0); 
    }
    public void setID(String id) {
    	ID = new char[id.length()];
    	id.getChars(0, id.length(), ID, 0); 
    }
    public String getID() {
		if (ID == null) {
			return "Choice?";
		} else {
			return String.valueOf(ID);
		}
    }
	public void addSeg(Object o) {
		segList.add(o);
	}
	public void removeSeg(Object o) {
		segList.remove(o);
	}
	public void insertSegment(int index, Object o) {
		segList.add(index, o);
	}
	public Vector getSegList() {
		return segList;
	}
	
	/**
	 * 
	 * @param o Segment or Loop
	 * @return o index in the object's parent node.
	 */
	public int getSiblingPos(Object o) {
		// Returns -1 when o is not in the list.
		return segList.indexOf(o);
	}
}
