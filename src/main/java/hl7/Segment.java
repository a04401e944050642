/*
 * Holds one segment definition: its ID, name, sequence and occurrence limits as char arrays, plus
 * an ordered list of Field children. Setters copy the characters out of the given buffer or
 * string, and getters turn them back into Strings, with a default when a value is unset. Every
 * change to the field list renumbers each field's position to its 1-based place in the list.
 */
package hl7;

import java.util.Vector;

public class Segment{
    private char[] ID;
    private char[] name;
    private char[] seq;
    private char[] minOccurs;
    private char[] maxOccurs;
    private Vector fieldList=new Vector();
    private Loop parent;
    private int index;

    /**
     * Shows the ID, or ID-name when a name is set, so ID ABC with name Foo gives ABC-Foo. An unset
     * ID gives S? here, while getID returns L?.
     */
    public String toString(){
        if(ID == null)
            return "S?";
        if(getName().length()>0)
            return String.valueOf(ID)+"-"+String.valueOf(name);
        else
            return String.valueOf(ID);
    }
    
    /**
     * Copies each set array and clones every field into a new list; parent and index are not
     * copied, so the copy has null and 0. Every entry in fieldList must be a Field or the cast
     * fails.
     */
    public Object clone(){
        Segment seg = new Segment();

        if(ID != null){
            seg.ID = new char[ID.length];
            System.arraycopy(ID, 0, seg.ID, 0, ID.length);
        }

        if(name != null){
            seg.name = new char[name.length];
            System.arraycopy(name, 0, seg.name, 0, name.length);
        }

        if(seq != null){
            seg.seq = new char[seq.length];
            System.arraycopy(seq, 0, seg.seq, 0, seq.length);
        }
        
        if(minOccurs != null){
            seg.minOccurs = new char[minOccurs.length];
            System.arraycopy(minOccurs, 0, seg.minOccurs, 0, minOccurs.length);
        }
        if(maxOccurs != null){
            seg.maxOccurs = new char[maxOccurs.length];
            System.arraycopy(maxOccurs, 0, seg.maxOccurs, 0, maxOccurs.length);
        }
        for(int i=0; i<fieldList.size(); i++){
            Object obj = fieldList.get(i);
            Field fld = (Field)obj;
            seg.fieldList.add(fld.clone());
        }
        return seg;
    }
    
    /**
     * The characters are copied, so when the parser later clears its shared buffer the stored ID
     * does not change. A null argument throws NullPointerException.
     */
    public void setID(StringBuffer id){
        ID = new char[id.length()];
        id.getChars(0,id.length(),ID,0);
    }

    public void setID(String id){
        ID = new char[id.length()];
        id.getChars(0,id.length(),ID,0);
    }

    public String getID(){
        if(ID==null)
            return "L?";
        else
            return String.valueOf(ID);
    }

    public void setName(StringBuffer n){
        name = new char[n.length()];
        n.getChars(0,n.length(),name,0);
    }

    public void setName(String n){
        name = new char[n.length()];
        n.getChars(0,n.length(),name,0);
    }

    public String getName(){
        if(name==null)
            return "";
        else
            return String.valueOf(name);
    }

    public void setSeq(StringBuffer s){
        seq = new char[s.length()];
        s.getChars(0,s.length(),seq,0);
    }

    public void setSeq(String s){
        seq = new char[s.length()];
        s.getChars(0,s.length(),seq,0);
    }

    public String getSeq(){
        if(seq==null)
            return "";
        else
            return String.valueOf(seq);
    }
    
    public void setMinOccurs(StringBuffer m){
        minOccurs = new char[m.length()];
        m.getChars(0,m.length(),minOccurs,0);
    }

    public void setMinOccurs(String m){
        minOccurs = new char[m.length()];
        m.getChars(0,m.length(),minOccurs,0);
    }

    /**
     * An unset limit reads as 1, here and in getMaxOccurs.
     */
    public String getMinOccurs(){
        if(minOccurs==null)
            return "1";
        else
            return String.valueOf(minOccurs);
    }
    
    public void setMaxOccurs(StringBuffer m){
        maxOccurs = new char[m.length()];
        m.getChars(0,m.length(),maxOccurs,0);
    }

    public void setMaxOccurs(String m){
        maxOccurs = new char[m.length()];
        m.getChars(0,m.length(),maxOccurs,0);
    }

    public String getMaxOccurs(){
        if(maxOccurs==null)
            return "1";
        else
            return String.valueOf(maxOccurs);
    }
    
    /**
     * After the add, every field's position is rewritten as its 1-based index, so all list entries
     * must be Field objects.
     */
    public void addField(Object o){
        fieldList.add(o);
        for(int i=0; i<fieldList.size(); i++){
            Field fld = (Field)fieldList.get(i);
            fld.setPosition(""+(i+1));
        }
    }
    
    public void removeField(Object o){
        fieldList.remove(o);
        for(int i=0; i<fieldList.size(); i++){
            Field fld = (Field)fieldList.get(i);
            fld.setPosition(""+(i+1));
        }
    }
    
    /**
     * Example: inserting at index 0 into [A, B] leaves the new field at position 1, A at 2 and B
     * at 3.
     */
    public void insertField(int index, Object o){
        fieldList.add(index, o);
        for(int i=0; i<fieldList.size(); i++){
            Field fld = (Field)fieldList.get(i);
            fld.setPosition(""+(i+1));
        }
    }
    
    public Vector getFieldList(){
        return fieldList;
    }

    /**
     * Returns -1 when o is not in the list.
     */
    public int getSiblingPos(Object o){
        return fieldList.indexOf(o);
    }
    
    /**
     * Parent and index are only stored here; nothing in this class reads them.
     */
    public void setParent(Loop p){
        parent = p;
    }

    public Loop getParent(){
        return parent;
    }
    
    public void setIndex(int i){
        index = i;
    }

    public int getIndex(){
        return index;
    }
}
