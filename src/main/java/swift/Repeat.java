/*
 * Models a repeated group as an ID, a status and an ordered child list of fields, choices and
 * nested repeats, stored and edited like a block's list. clone copies the arrays and walks the
 * list, recursing into nested repeats and cloning choices and fields. The StringBuffer status
 * setter is named SetStatus and the String one setStatus, so callers must use the name that
 * matches their argument type.
 */
package swift;

import java.util.Vector;

/**
 * A repeated run of fields, choices and nested repeats.
 */
public class Repeat implements Cloneable {
    private char[] ID;
    private char[] status;
    /**
     * Children in document order; the index given to insertFld and the position from getSiblingPos
     * both refer to this list.
     */
    private Vector fldList = new Vector();

    public String toString() {
        if(ID==null)
            return "R?";
        else
            return String.valueOf(ID);
    }

    /**
     * Deep copy, child by child, recursing through nested repeats.
     */
    public Object clone() {
        Repeat repeat = new Repeat();
        if (ID != null) {
            repeat.ID = new char[ID.length];
            System.arraycopy(ID, 0, repeat.ID, 0, ID.length);
        }
        if (status != null) {
            repeat.status = new char[status.length];
            System.arraycopy(status, 0, repeat.status, 0, status.length);
        }
        for(int i=0; i<fldList.size(); i++) {
            Object obj = fldList.get(i);
            // Anything that is not a Repeat or a Choice is cast to Field, so a block or subfield
            // child makes clone throw ClassCastException.
            if(obj instanceof Repeat)
                repeat.fldList.add(((Repeat)obj).clone());
            else if(obj instanceof Choice)
                repeat.fldList.add(((Choice)obj).clone());
            else
                repeat.fldList.add(((Field)obj).clone());
        }
        return repeat;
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

    /**
     * Copies the buffer's current characters, so later appends to that buffer don't change the
     * status.
     */
    public void SetStatus(StringBuffer s) {
        status = new char[s.length()];
        s.getChars(0,s.length(), status, 0);
    }

    public void setStatus(String s) {
        status = new char[s.length()];
        s.getChars(0,s.length(), status, 0);
    }

    /**
     * An unset status reads as "O".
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
