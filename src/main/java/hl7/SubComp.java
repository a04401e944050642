/*
 * Holds one subcomponent's data type, name, sequence and value as copied char arrays, with String
 * getters that fall back to defaults when a value was never set.
 */
package hl7;

public class SubComp{
    private char[] datatype;
    private char[] name;
    private char[] seq;
    private char[] value;

    /**
     * Shows the data type, or type-name when a name is set, so ST with name Street gives
     * ST-Street. An unset data type gives F? here, although getDataType returns ST.
     */
    public String toString(){
        if(datatype == null)
            return "F?";
        if(getName().length()>0)
            return String.valueOf(datatype)+"-"+String.valueOf(name);
        else
            return String.valueOf(datatype);
    }
    
    /**
     * Copies name, data type, sequence and value.
     */
    public Object clone(){
        SubComp subcomp = new SubComp();
        // Arrays left null stay null in the copy, so its getters return the same defaults as the
        // source.
        if(name != null){
            subcomp.name = new char[name.length];
            System.arraycopy(name, 0, subcomp.name, 0, name.length);
        }

        if(datatype != null){
            subcomp.datatype = new char[datatype.length];
            System.arraycopy(datatype, 0, subcomp.datatype, 0, datatype.length);
        }
        
        if(seq != null){
            subcomp.seq = new char[seq.length];
            System.arraycopy(seq, 0, subcomp.seq, 0, seq.length);
        }

        if(value != null){
            subcomp.value = new char[value.length];
            System.arraycopy(value, 0, subcomp.value, 0, value.length);
        }
        
        return subcomp;
    }
    
    /**
     * The characters are copied, so later changes to the buffer do not affect the stored name.
     */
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

    public void setDataType(StringBuffer t){
        datatype = new char[t.length()];
        t.getChars(0,t.length(),datatype,0);
    }

    public void setDataType(String t){
        datatype = new char[t.length()];
        t.getChars(0,t.length(),datatype,0);
    }

    /**
     * ST is returned when no data type was set.
     */
    public String getDataType(){
        if(datatype==null)
            return "ST";
        else
            return String.valueOf(datatype);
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

    public void setValue(StringBuffer v){
        value = new char[v.length()];
        v.getChars(0,v.length(),value,0);
    }

    public void setValue(String v){
        value = new char[v.length()];
        v.getChars(0,v.length(),value,0);
    }

    public String getValue(){
        if(value==null)
            return "";
        else
            return String.valueOf(value);
    }
}
