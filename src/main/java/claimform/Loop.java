/*
 * Models a loop: an ordered list mixing records and nested loops, plus ID, name, sequence, maximum
 * use and requirement values kept as char arrays copied from setter arguments. clone copies the
 * whole subtree recursively, so the copy shares no arrays or lists with the original. ClaimTree
 * reads getRecList to build the loop's tree nodes, and the add, insert and remove methods edit
 * that same list in place.
 */
package claimform;

import java.util.Vector;

public class Loop implements Cloneable {
    private char[] ID;
    private char[] name;
    private char[] seq;
    private char[] maxUse;
    private char[] stdRequired;
    
    /**
     * Entries are expected to be Records or Loops only; clone and ClaimTree cast anything that is
     * not a Record to Loop.
     */
    private Vector recList;	//includes record & loop
    
    public Loop() {
	super();
	recList = new Vector();
    }

    /**
     * An unset ID shows as "L?"; e.g. ID "L10" with name "Billing" gives "L10-Billing", and an
     * empty name gives just the ID.
     */
    public String toString() {
	if (ID==null) return "L?";
	if (getName().length()>0) {
	    return String.valueOf(ID)+"-"+String.valueOf(name);
	} else {
	    return String.valueOf(ID);
	}
    }

    public Object clone() {
	Loop loop = new Loop();
	if (ID!=null) {
	    loop.ID = new char[ID.length];
	    System.arraycopy(ID, 0, loop.ID, 0, ID.length);
	}
	if (name!=null) {
	    loop.name = new char[name.length];
	    System.arraycopy(name, 0, loop.name, 0, name.length);
	}
	if (seq!=null) {
	    loop.seq = new char[seq.length];
	    System.arraycopy(seq, 0, loop.seq, 0, seq.length);
	}
	if (maxUse!=null) {
	    loop.maxUse = new char[maxUse.length];
	    System.arraycopy(maxUse, 0, loop.maxUse, 0, maxUse.length);
	}
	if (stdRequired!=null) {
	    loop.stdRequired = new char[stdRequired.length];
	    System.arraycopy(stdRequired, 0, loop.stdRequired, 0, stdRequired.length);
	}

	// Children are cloned in order, nested loops by recursion; an entry of any other type throws
	// ClassCastException here.
	for(int i=0; i<recList.size(); i++) {
	    Object obj = recList.get(i);
	    if (obj instanceof Record) {
		Record seg = (Record)obj;
		loop.recList.add(seg.clone());
		
	    } else {
		Loop lp = (Loop)obj;
		loop.recList.add(lp.clone());
		    
	    }
	}
	return loop;
    }

    public String getID() {
	if (ID==null) return "L?";
	return String.valueOf(ID);
    }
    public void setID(StringBuffer id) {
	ID = new char[id.length()];
	id.getChars(0, id.length(), ID, 0);
    }
    public void setID(String id) {
	ID = new char[id.length()];
	id.getChars(0, id.length(), ID, 0);
    }

    public void setName(StringBuffer n) {
	name = new char[n.length()];
	n.getChars(0, n.length(), name, 0);
    }
    public void setName(String n) {
	name = new char[n.length()];
	n.getChars(0, n.length(), name, 0);
    }
    public String getName() {
	if (name==null) return "";
	return String.valueOf(name);
    }

    public void setSeq(StringBuffer s) {
	seq = new char[s.length()];
	s.getChars(0, s.length(), seq, 0);
    }
    public void setSeq(String s) {
	seq = new char[s.length()];
	s.getChars(0, s.length(), seq, 0);
    }
    public String getSeq() {
	if (seq==null) return "";
	return String.valueOf(seq);
    }

    public void setStdRequired(StringBuffer s) {
	stdRequired = new char[s.length()];
	s.getChars(0, s.length(), stdRequired, 0);
    }
    public void setStdRequired(String s) {
	stdRequired = new char[s.length()];
	s.getChars(0, s.length(), stdRequired, 0);
    }
    /**
     * An unset requirement flag reads as "O".
     */
    public String getStdRequired() {
	if (stdRequired==null) return "O";
	return String.valueOf(stdRequired);
    }

    public void setMaxUse(StringBuffer u) {
	maxUse = new char[u.length()];
	u.getChars(0, u.length(), maxUse, 0);
    }
    public void setMaxUse(String u) {
	maxUse = new char[u.length()];
	u.getChars(0, u.length(), maxUse, 0);
    }
    /**
     * An unset maximum use reads as "1".
     */
    public String getMaxUse() {
	if (maxUse==null) return "1";
	return String.valueOf(maxUse);
    }
    
    public void addRecord(Object rec) {
	recList.add(rec);
    }
    /**
     * Vector.remove drops only the first entry equal to rec; since Loop and Record keep
     * Object.equals, that means the same instance.
     */
    public void removeRecord(Object rec) {	//segment or loop
	recList.remove(rec);
    }
    public void insertRecord(int index, Object o) {
	recList.add(index, o);
    }
    /**
     * Returns -1 when o is not a direct child of this loop.
     */
    public int getSiblingPos(Object o) {
	return recList.indexOf(o);
    }

    /**
     * Returns the live list, not a copy, so callers that change it change this loop.
     */
    public Vector getRecList() {
	return recList;
    }
}
