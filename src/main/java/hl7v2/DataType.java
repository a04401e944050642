/*
 * Holds one data type's ID and its ordered component list, which callers edit in place through
 * add, insert and remove by object. clone copies the ID array and clones every component, so edits
 * to a copy never reach the original.
 */
package hl7v2;

import java.util.Vector;

/**
 * A data type of the field library: an ID and an ordered Vector of Comp objects. FieldParser keys
 * its data type map on toString, which is the ID.
 */
public class DataType {
    private char[] ID;
    /**
     * Raw Vector; clone casts every entry to Comp, so any other object added here makes clone
     * throw ClassCastException.
     */
    private Vector compList = new Vector();

    public String toString() {
        if (ID == null)
            return "DT?";
        return String.valueOf(ID);
    }

    /**
     * Each component is cloned, so the copy's list can be edited without touching the original.
     */
    public Object clone() {
        DataType dt = new DataType();
        // An unset ID stays null in the copy, which keeps the "DT?" fallback there too.
        if (ID != null) {
            dt.ID = new char[ID.length];
            System.arraycopy(ID, 0, dt.ID, 0, ID.length);
        }
        for (int i = 0; i < compList.size(); i++) {
            dt.compList.add(((Comp) compList.get(i)).clone());
        }
        return dt;
    }

    public void setID(StringBuffer id) {
        ID = new char[id.length()];
        id.getChars(0, id.length(), ID, 0);
    }

    public void setID(String id) {
        ID = new char[id.length()];
        id.getChars(0, id.length(), ID, 0);
    }

    /**
     * An unset ID reads as "DT?", the same text toString shows.
     */
    public String getID() {
        if (ID == null)
            return "DT?";
        return String.valueOf(ID);
    }

    public void addComp(Object o) {
        compList.add(o);
    }

    /**
     * index must be between 0 and size, or Vector throws.
     */
    public void insertComp(int index, Object o) {
        compList.add(index, o);
    }

    public void removeComp(Object o) {
        compList.remove(o);
    }

    /**
     * This is the live list.
     */
    public Vector getCompList() {
        return compList;
    }

    public int getSiblingPos(Object o) {
        // Gives -1 when o is not in the list; the lookup compares with equals.
        return compList.indexOf(o);
    }
}
