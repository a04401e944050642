/*
 * Models a tagged field with tag, name, status and sequence text plus an ordered list of parts.
 * The parts list can hold subfields, delimiters, qualifiers and options. Both the deep copy and
 * the format text are handed to Option's static helpers, which walk the list in the same way for
 * fields and options. The format is never cached, so edits made through getSubFldList appear in
 * the next getFormat call.
 */
package swift;

import java.util.Vector;

/**
 * A tagged field such as ":20:". Its parts (subfields, delimiters, qualifiers and options) are kept
 * in document order; the format shown for the field is built from them.
 */
public class Field implements Cloneable {
    private char[] tag;
    private char[] name;
    private char[] status;
    private char[] seq;
    /**
     * Parts in document order; getFormat's output follows this order, so inserting at a different
     * index changes the format text.
     */
    private Vector subFldList = new Vector();

    /**
     * With tag "20" and name "Reference" this gives "20-Reference". An empty name gives "20", and
     * an unset tag gives "F?".
     */
    public String toString() {
        if(tag==null)
            return "F?";
        else{
            // getName turns a null name into an empty string, so an unset name falls through to
            // the tag-only branch, and name is read only once it is known to be non-null.
            if(getName().length()>0)
               return String.valueOf(tag) + "-" + String.valueOf(name);
            else
               return String.valueOf(tag);
        }
    }

    /**
     * Deep copy: the arrays are copied and each part is cloned, recursing through options.
     */
    public Object clone(){
        Field fld = new Field();
        if (tag != null) {
            fld.tag = new char[tag.length];
            System.arraycopy(tag, 0, fld.tag, 0, tag.length);
        }
        if (name != null) {
            fld.name = new char[name.length];
            System.arraycopy(name, 0, fld.name, 0, name.length);
        }
        if (status != null) {
            fld.status = new char[status.length];
            System.arraycopy(status, 0, fld.status, 0, status.length);
        }
        if (seq != null) {
            fld.seq = new char[seq.length];
            System.arraycopy(seq, 0, fld.seq, 0, seq.length);
        }
        // Shares part-by-part cloning with Option, so a part of a type that Option.cloneParts does
        // not recognise is cast to Option and fails there with ClassCastException.
        Option.cloneParts(subFldList, fld.subFldList);
        return fld;
    }

    public void setTag(StringBuffer n) {
        tag = new char[n.length()];
        n.getChars(0,n.length(), tag, 0);
    }

    public void setTag(String n) {
        tag = new char[n.length()];
        n.getChars(0,n.length(), tag, 0);
    }

    public String getTag() {
        if(tag==null)
            return "";
        else
            return String.valueOf(tag);
    }

    public void setName(StringBuffer n) {
        name = new char[n.length()];
        n.getChars(0,n.length(), name, 0);
    }

    public void setName(String n) {
        name = new char[n.length()];
        n.getChars(0,n.length(), name, 0);
    }

    public String getName() {
        if(name==null)
            return "";
        else
            return String.valueOf(name);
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
     * An unset status reads as "O", the same default that blocks, choices and repeats use.
     */
    public String getStatus() {
        if(status==null)
            return "O";
        else
            return String.valueOf(status);
    }

    public void setSeq(StringBuffer s) {
        seq = new char[s.length()];
        s.getChars(0,s.length(), seq, 0);
    }

    public void setSeq(String s) {
        seq = new char[s.length()];
        s.getChars(0,s.length(), seq, 0);
    }

    public String getSeq() {
        if(seq==null)
            return "";
        else
            return String.valueOf(seq);
    }

    /**
     * The format is not stored: it is the parts' formats in order, a qualifier by its ID and an
     * option in brackets. Subfield "3!a", option ("/", "34x") and delimiter "CrLf" give
     * "3!a[/34x]CrLf".
     */
    public String getFormat() {
        return Option.formatOf(subFldList);
    }

    public void addSubFld(Object o) {
        subFldList.add(o);
    }

    public void removeSubFld(Object o) {
        subFldList.remove(o);
    }

    /**
     * index must be from 0 to the list size inclusive, or Vector throws
     * ArrayIndexOutOfBoundsException.
     */
    public void insertSubFld(int index, Object o) {
        subFldList.add(index, o);
    }

    /**
     * Returns -1 when o is not a direct part; parts held inside options are not searched.
     */
    public int getSiblingPos(Object o) {
        return subFldList.indexOf(o);
    }

    /**
     * Returns the live list rather than a copy.
     */
    public Vector getSubFldList() {
        return subFldList;
    }
}
