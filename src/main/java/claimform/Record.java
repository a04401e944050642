/*
 * Models one record: ID, name, sequence, maximum use and requirement values kept as copied char
 * arrays, plus an ordered list of fields. ClaimTree turns each entry of getFldList into a leaf
 * under the record's node. clone produces an independent copy whose fields are cloned one by one.
 */
package claimform;

import java.util.Vector;

public class Record implements Cloneable {
    private char[] ID;
    private char[] name;
    private char[] seq;
    private char[] maxUse;
    private char[] stdRequired;
    
    /**
     * Meant to hold Field objects; addField and insertField accept any Object, but clone carries
     * over only the entries that are Fields.
     */
    private Vector fldList;
    public Record() {
	super();
	fldList = new Vector();
    }
    /**
     * An unset ID shows as "R?"; otherwise the ID and a non-empty name are joined by a dash, as in
     * "R10-Payer".
     */
    public String toString() {
	if (ID==null) return "R?";
	if (getName().length()>0) {
	    return String.valueOf(ID)+"-"+String.valueOf(name);
	} else {
	    return String.valueOf(ID);
	}
    }

    public Object clone() {
	Record rec = new Record();
	if (ID!=null) {
	    rec.ID = new char[ID.length];
	    System.arraycopy(ID, 0, rec.ID, 0, ID.length);
	}
	if (name!=null) {
	    rec.name = new char[name.length];
	    System.arraycopy(name, 0, rec.name, 0, name.length);
	}
	if (seq!=null) {
	    rec.seq = new char[seq.length];
	    System.arraycopy(seq, 0, rec.seq, 0, seq.length);
	}
	if (maxUse!=null) {
	    rec.maxUse = new char[maxUse.length];
	    System.arraycopy(maxUse, 0, rec.maxUse, 0, maxUse.length);
	}
	if (stdRequired!=null) {
	    rec.stdRequired = new char[stdRequired.length];
	    System.arraycopy(stdRequired, 0, rec.stdRequired, 0, stdRequired.length);
	}

	// Entries that are not Field are skipped, so the copy can hold fewer entries than the
	// original.
	for(int i=0; i<fldList.size(); i++) {
	    Object obj = fldList.get(i);
	    if (obj instanceof Field) {
		Field fld = (Field)obj;
		rec.fldList.add(fld.clone());
	    } 
	}
	return rec;
    }

    public String getID() {
	if (ID==null) return "R?";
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
     * An unset requirement flag reads as "O", and an unset maximum use below reads as "1".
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
    public String getMaxUse() {
	if (maxUse==null) return "1";
	return String.valueOf(maxUse);
    }
    
    public void addField(Object rec) {
	fldList.add(rec);
    }
    /**
     * Removes only the first entry equal to o, which for Field means the same instance, since
     * Field keeps Object.equals.
     */
    public void removeField(Object o) {
	fldList.remove(o);
    }
    public void insertField(int index, Object o) {
	fldList.add(index, o);
    }
    /**
     * Returns -1 when o is not in this record.
     */
    public int getSiblingPos(Object o) {
	return fldList.indexOf(o);
    }

    /**
     * Returns the live list, so changes by the caller change this record.
     */
    public Vector getFldList() {
	return fldList;
    }

}
