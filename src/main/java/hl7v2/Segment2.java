/*
 * Stores a library segment as an ID plus an ordered Vector of Field objects whose positions are
 * kept equal to their 1-based list indices. Every add, remove or insert renumbers all fields, so
 * after inserting at index 1 into three fields the positions read 1 to 4 in list order.
 */
package hl7v2;

import java.util.Vector;

public class Segment2
{
    private char       ID[];
    private Vector fieldList;

    public Segment2()
    {
        this.fieldList = new Vector();
    }

    public String toString() {
        if (ID == null) return "Seg?";
        return String.valueOf(ID);
    }    

    /**
     * The ID array is copied, and each field is added to the copy as the result of its
     * Field.clone.
     */
    public Object clone() {
        Segment2 seg = new Segment2();
        if (ID != null) {
            seg.ID = new char[ID.length];
            System.arraycopy(ID, 0, seg.ID, 0, ID.length);
        }
        for (int i=0; i<fieldList.size(); i++) {
            Object obj = fieldList.get(i);
            Field fld = (Field) obj;
            seg.fieldList.add(fld.clone());
        }
        return seg;
    }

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
    
    public void addField(Object o) {
        fieldList.add(o);
        for (int i=0; i<fieldList.size(); i++) {
            Field fld = (Field) fieldList.get(i);
            fld.setPosition(""+(i+1));
        }
    }

    public void removeField(Object o) {
        fieldList.remove(o);
        for (int i=0; i<fieldList.size(); i++) {
            Field fld = (Field) fieldList.get(i);
            fld.setPosition(""+(i+1));
        }
    }

    public void insertField(int index, Object o) {
        fieldList.add(index, o);
        for (int i=0; i<fieldList.size(); i++) {
            Field fld = (Field) fieldList.get(i);
            fld.setPosition(""+(i+1));
        }
    }
    
    /**
     * Returns the live Vector; changes made directly to it skip the renumbering done by the
     * methods above.
     */
    public Vector getFieldList() {
        return fieldList;
    }
    
    /**
     * Gives -1 when o is not in the list.
     */
    public int getSiblingPos(Object o) {
        return fieldList.indexOf(o);
    }
}
