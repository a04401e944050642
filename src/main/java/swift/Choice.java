/*
 * Models a choice as an ID, a status and an ordered list of alternative fields, with the same
 * char-array storage and list methods as a block. clone copies the arrays and clones every entry
 * as a Field, so the list must hold only fields for a copy to succeed.
 */
package swift;

import java.util.Vector;

/**
 * A set of alternative fields, of which a message holds one.
 */
public class Choice implements Cloneable {
    private char[] ID;
    private char[] status;
    /**
     * Alternatives in document order; the index given to insertFld and the position from
     * getSiblingPos both refer to this list.
     */
    private Vector fldList = new Vector();

    public String toString() {
        if(ID==null)
            return "C?";
        else
            return String.valueOf(ID);
    }

    /**
     * Deep copy: each alternative field is cloned.
     */
    public Object clone() {
        Choice choice = new Choice();
        if (ID != null) {
            choice.ID = new char[ID.length];
            System.arraycopy(ID, 0, choice.ID, 0, ID.length);
        }
        if (status != null) {
            choice.status = new char[status.length];
            System.arraycopy(status, 0, choice.status, 0, status.length);
        }
        for(int i=0; i<fldList.size(); i++) {
            // Every entry is cast to Field, so a child of any other type makes clone throw
            // ClassCastException.
            choice.fldList.add(((Field)fldList.get(i)).clone());
        }
        return choice;
    }

    public void setID(StringBuffer id) {
        ID = new char[id.length()];
        id.getChars(0,id.length(), ID, 0);
    }

    public void setID(String id) {
        ID = new char[id.length()];
        id.getChars(0,id.length(), ID, 0);
    }

    public String getID() {
        if(ID==null)
            return "";
        else
            return String.valueOf(ID);
    }

    public void setStatus(StringBuffer s) {
        status = new char[s.length()];
        s.getChars(0,s.length(), status, 0);
    }

    public void setStatus(String s) {
        status = new char[s.length()];
        s.getChars(0,s.length(), status, 0);
    }

    /**
     * An unset status reads as "O", the same default that blocks, fields and repeats use.
     */
    public String getStatus() {
        if(status==null)
            return "O";
        else
            return String.valueOf(status);
    }

    public void addFld(Object o) {
        fldList.add(o);
    }

    public void removeFld(Object o) {
        fldList.remove(o);
    }

    public void insertFld(int index, Object o) {
        fldList.add(index, o);
    }

    public int getSiblingPos(Object o) {
        return fldList.indexOf(o);
    }

    /**
     * Returns the live list rather than a copy.
     */
    public Vector getFldList() {
        return fldList;
    }
}
