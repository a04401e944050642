/*
 * Models one block of a message as an ID, a status and an ordered child list that may hold fields,
 * repeats, choices, subfields and further blocks. Each text value is kept in its own char array,
 * so the setters copy the caller's text, and later edits to that String or StringBuffer never
 * reach the block. Children are added, inserted, removed and located through the list methods.
 * clone walks that list to copy the whole subtree.
 */
package swift;

import java.util.Vector;

/**
 * A message block such as "{4:...}". Its list mixes fields, repeats, choices, subfields and nested
 * blocks in document order.
 */
public class Block implements Cloneable {
    /**
     * Null until setID is called; toString then shows "B?" and getID returns an empty string.
     */
    private char[] ID;
    /**
     * Null until set; getStatus then reports "O".
     */
    private char[] status;
    /**
     * Children in document order; the index given to insertFld and the position from getSiblingPos
     * both refer to this list.
     */
    private Vector fldList = new Vector();

    public String toString() {
        if(ID==null)
            return "B?";
        else
            return String.valueOf(ID);
    }

    /**
     * Deep copy: the arrays are copied and each child is cloned in turn, recursing through nested
     * blocks, so edits to the copy never reach the original.
     */
    public Object clone() {
        Block block = new Block();
        // A null array stays null in the copy, so the clone keeps the same defaults for unset
        // values.
        if (ID != null) {
            block.ID = new char[ID.length];
            System.arraycopy(ID, 0, block.ID, 0, ID.length);
        }
        if (status != null) {
            block.status = new char[status.length];
            System.arraycopy(status, 0, block.status, 0, status.length);
        }
        for(int i=0; i<fldList.size(); i++) {
            Object obj = fldList.get(i);
            // The tests run in the order Block, Repeat, Choice, Field. Anything else is cast to
            // SubField, so a child of any other type makes clone throw ClassCastException.
            if(obj instanceof Block)
                block.fldList.add(((Block)obj).clone());
            else if(obj instanceof Repeat)
                block.fldList.add(((Repeat)obj).clone());
            else if(obj instanceof Choice)
                block.fldList.add(((Choice)obj).clone());
            else if(obj instanceof Field)
                block.fldList.add(((Field)obj).clone());
            else
                block.fldList.add(((SubField)obj).clone());
        }
        return block;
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

    public String getStatus() {
        if(status==null)
            return "O";
        else
            return String.valueOf(status);
    }

    /**
     * True when any direct child is a nested block.
     */
    public boolean containBlock() {
        for(int i=0; i<fldList.size(); i++) {
            if(fldList.get(i) instanceof Block)
                return true;
        }
        return false;
    }

    public void addFld(Object o) {
        fldList.add(o);
    }

    /**
     * Removes the first entry equal to o. These node classes don't override equals, so for them
     * that means the identical object, and nothing happens if it is absent.
     */
    public void removeFld(Object o) {
        fldList.remove(o);
    }

    /**
     * index must be from 0 to the list size inclusive, or Vector throws
     * ArrayIndexOutOfBoundsException.
     */
    public void insertFld(int index, Object o) {
        fldList.add(index, o);
    }

    /**
     * Returns -1 when o is not a direct child; nested blocks are not searched.
     */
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
