/*
 * Holds one parsed transaction: four text properties kept as private char arrays, plus an ordered
 * list of top-level items that the parser fills and the tree and editor read. Each setter copies
 * the characters of its argument into a new array. Each getter turns that array back into a
 * String, or returns a fixed default while the property is unset.
 */
package fix.flatfile;

import java.util.Vector;

public class FIXDoc {
    private char[] ID;
    private char[] name;
    private char[] standard;
    private char[] version;
    /**
     * Top-level items in document order, added by the parser as Field or Group objects. getfldList
     * hands out this same Vector, so a caller that clears or edits it changes the document.
     */
    private Vector fldList = new Vector();

    /**
     * Used as the root label when this object is a tree node's user object; it shows FIX? until an
     * ID is set.
     */
    public String toString() {
        if(ID==null)
            return "FIX?";
        else
            return String.valueOf(ID);
    }

    /**
     * Copies the buffer's current characters, so the parser can clear and reuse its one shared
     * buffer after this call without changing the stored ID.
     */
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
            return "FIX?";
        else
            return String.valueOf(ID);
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

    public void setStandard(StringBuffer st) {
        standard = new char[st.length()];
        st.getChars(0,st.length(), standard, 0);
    }

    public void setStandard(String st) {
        standard = new char[st.length()];
        st.getChars(0,st.length(), standard, 0);
    }

    public String getStandard() {
        if(standard==null)
            return "FIX";
        else
            return String.valueOf(standard);
    }

    public void setVersion(StringBuffer v) {
        version = new char[v.length()];
        v.getChars(0,v.length(), version, 0);
    }

    public void setVersion(String v) {
        version = new char[v.length()];
        v.getChars(0,v.length(), version, 0);
    }

    /**
     * Unset properties report fixed defaults (FIX for the standard, 4.3 for the version, empty for
     * the name), so the property table never receives null.
     */
    public String getVersion() {
        if(version==null)
            return "4.3";
        else
            return String.valueOf(version);
    }

    public void addField(Object o) {
        fldList.add(o);
    }

    public void removeField(Object o) {
        fldList.remove(o);
    }

    /**
     * Vector.add(index, o) accepts 0 up to the current size, where size appends; a larger or
     * negative index throws ArrayIndexOutOfBoundsException.
     */
    public void insertField(int index, Object o) {
        fldList.add(index, o);
    }

    /**
     * Returns -1 when the object is not in the list. Callers add one to insert after the sibling,
     * so an absent sibling gives position 0.
     */
    public int getSiblingPos(Object o) {
        return fldList.indexOf(o);
    }

    public Vector getfldList() {
        return fldList;
    }
}
