/*
 * Holds one segment entry as character arrays for ID, name, sequence and minimum and maximum
 * occurrence, plus a link to its parent Group and a segment-library flag. The setters copy
 * characters out of the given String or StringBuffer, and the getters turn unset values into
 * defaults, so callers get a String even before anything was set.
 */
package hl7v2;

public class Segment 
{
    /**
     * Unset arrays are reported as defaults: ID as Seg?, name and seq as empty, and minOccurs and
     * maxOccurs as 1.
     */
    private char       ID[];
    private char       name[];
    private char       seq[];
    private char       minOccurs[];
    private char       maxOccurs[];
    private Group      parent;
    
    private boolean    isseglib = false;
    
    /**
    * Default Constructor
    */
    public Segment()
    {
    }

    /**
     * Shows ID-name, such as PID-Patient, when a name is set, the bare ID otherwise, and Seg?
     * before any ID is given.
     */
    public String toString() {
        if (ID == null) return "Seg?";
        if (getName().length()>0) 
            return String.valueOf(ID) + "-" + String.valueOf(name);
        else
            return String.valueOf(ID);
    }

    /**
     * Copies the five character arrays into new arrays, so the copy and the original share none of
     * them; parent and the library flag keep their defaults in the copy.
     */
    public Object clone() {
        Segment seg = new Segment();
        if (ID != null) {
            seg.ID = new char[ID.length];
            System.arraycopy(ID, 0, seg.ID, 0, ID.length);
        }
        if (name != null) {
            seg.name = new char[name.length];
            System.arraycopy(name, 0, seg.name, 0, name.length);
        }
        if (seq != null) {
            seg.seq = new char[seq.length];
            System.arraycopy(seq, 0, seg.seq, 0, seq.length);
        }
        if (minOccurs != null) {
            seg.minOccurs = new char[minOccurs.length];
            System.arraycopy(minOccurs, 0, seg.minOccurs, 0, minOccurs.length);
        }
        if (maxOccurs != null) {
            seg.maxOccurs = new char[maxOccurs.length];
            System.arraycopy(maxOccurs, 0, seg.maxOccurs, 0, maxOccurs.length);
        }
        return seg;
    }

    /**
     * Copying the characters means that a StringBuffer the caller reuses, such as a parser's text
     * buffer, can be cleared afterwards without changing the ID.
     */
    public void setID(StringBuffer id) {
        this.ID = new char[id.length()]; 
        id.getChars(0,id.length(), this.ID,0);
    }

    public void setID(String id) {
        this.ID = new char[id.length()]; 
        id.getChars(0,id.length(), this.ID,0);
    }

    public String getID() {
        if (this.ID == null) return "Seg?";
        return String.valueOf(this.ID);
    }

    public void setName(StringBuffer n) {
        this.name = new char[n.length()]; 
        n.getChars(0,n.length(), this.name,0);
    }

    public void setName(String n) {
        this.name = new char[n.length()]; 
        n.getChars(0,n.length(), this.name,0);
    }

    public String getName() {
        if (this.name == null) return "";
        return String.valueOf(this.name);
    }

    public void setSeq(StringBuffer s) {
        this.seq = new char[s.length()]; 
        s.getChars(0,s.length(), this.seq,0);
    }

    public void setSeq(String s) {
        this.seq = new char[s.length()]; 
        s.getChars(0,s.length(), this.seq,0);
    }

    public String getSeq() {
        if (this.seq == null) return "";
        return String.valueOf(this.seq);
    }

    public void setMinOccurs(StringBuffer m) {
        this.minOccurs = new char[m.length()]; 
        m.getChars(0,m.length(), this.minOccurs,0);
    }

    public void setMinOccurs(String m) {
        this.minOccurs = new char[m.length()]; 
        m.getChars(0,m.length(), this.minOccurs,0);
    }

    public String getMinOccurs() {
        if (this.minOccurs == null) return "1";
        return String.valueOf(this.minOccurs);
    }

    public void setMaxOccurs(StringBuffer m) {
        this.maxOccurs = new char[m.length()]; 
        m.getChars(0,m.length(), this.maxOccurs,0);
    }

    public void setMaxOccurs(String m) {
        this.maxOccurs = new char[m.length()]; 
        m.getChars(0,m.length(), this.maxOccurs,0);
    }

    public String getMaxOccurs() {
        if (this.maxOccurs == null) return "1";
        return String.valueOf(this.maxOccurs);
    }

    public void setParent(Group p) {
        this.parent = p;
    }

    public Group getParent() {
        return this.parent;
    }

    public boolean getIsSegLib() {
        return isseglib;
    }

    public void setIsSegLib(boolean isseglib) {
        this.isseglib = isseglib;
    }
  
}
