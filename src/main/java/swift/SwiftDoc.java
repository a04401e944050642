/*
 * Holds a document's header values as char arrays and its top-level entries in an ordered list
 * that addField, insertField and removeField edit. The header setters copy the caller's text. The
 * getters supply defaults for unset values: "SWIFT?" for the ID, "SWIFT" for the standard and an
 * empty string for name and version. Unlike the node classes, SwiftDoc has no clone method.
 */
package swift;

import java.util.Vector;

/**
 * Holds the transaction header (ID, name, standard, version) and the top-level list of blocks in
 * document order. A new document reports standard "SWIFT", which is how a saved schema is
 * recognised as a SWIFT one.
 */
public class SwiftDoc {
    /**
     * Null until setID; toString and getID then both give "SWIFT?", whereas the node classes'
     * getID gives an empty string.
     */
    private char[] ID;
    private char[] name;
    /**
     * While unset, getStandard reports "SWIFT"; setting it replaces that default with the given
     * text, including an empty string.
     */
    private char[] standard;
    private char[] version;
    /**
     * Top-level entries in document order; the index given to insertField and the position from
     * getSiblingPos both refer to this list.
     */
    private Vector fldList = new Vector();

    public String toString() {
        if(ID==null)
            return "SWIFT?";
        else
            return String.valueOf(ID);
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
            return "SWIFT?";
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
            return "SWIFT";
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

    public String getVersion() {
        if(version==null)
            return "";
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
     * index must be from 0 to the list size inclusive, or Vector throws
     * ArrayIndexOutOfBoundsException.
     */
    public void insertField(int index, Object o) {
        fldList.add(index, o);
    }

    /**
     * Returns -1 when o is not a top-level entry; children inside blocks are not searched.
     */
    public int getSiblingPos(Object o) {
        return fldList.indexOf(o);
    }

    /**
     * Returns the live list, so callers that add, remove or clear entries change this document.
     */
    public Vector getFldList() {
        return fldList;
    }
}
