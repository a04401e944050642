/*
 * Holds one subcomponent's data type, name, sequence and value as character arrays copied from the
 * String or StringBuffer passed to its setters. The getters report unset values as defaults, with
 * data type ST and the others empty, and toString labels the item as datatype-name or as the data
 * type alone.
 */
package hl7v2;

public class SubComp
{
    private char       datatype[];
    private char       name[];
    private char       seq[];
    private char       value[];

    /**
     * F? marks a subcomponent whose data type was never set, even though getDataType would report
     * ST for it.
     */
    public String toString() {
        if (datatype == null) return "F?";
        if (getName().length()>0) 
            return String.valueOf(datatype) + "-" + String.valueOf(name);
        else
            return String.valueOf(datatype);
    }

    /**
     * Copies name, data type and sequence into new arrays, so the two objects share no arrays for
     * these values.
     */
    public Object clone() {
        SubComp subcomp = new SubComp();
        if (name != null) {
            subcomp.name = new char[name.length];
            System.arraycopy(name, 0, subcomp.name, 0, name.length);
        }
        if (datatype != null) {
            subcomp.datatype = new char[datatype.length];
            System.arraycopy(datatype, 0, subcomp.datatype, 0, datatype.length);
        }
        if (seq != null) {
            subcomp.seq = new char[seq.length];
            System.arraycopy(seq, 0, subcomp.seq, 0, seq.length);
        }
        return subcomp;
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

    /**
     * Both overloads size a new array to the input, so a zero-length input stores an empty type,
     * which getDataType then returns as an empty string instead of ST.
     */
    public void setDataType(StringBuffer t) {
        this.datatype = new char[t.length()]; 
        t.getChars(0,t.length(), this.datatype,0);
    }
    
    public void setDataType(String t) {
        this.datatype = new char[t.length()]; 
        t.getChars(0,t.length(), this.datatype,0);
    }
    
    public String getDataType() {
        if (this.datatype == null) return "ST";
        return String.valueOf(this.datatype);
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

    public void setValue(StringBuffer v) {
        this.value = new char[v.length()]; 
        v.getChars(0,v.length(), this.value,0);
    }
    
    public void setValue(String v) {
        this.value = new char[v.length()]; 
        v.getChars(0,v.length(), this.value,0);
    }

    public String getValue() {
        if (this.value == null) return "";
        return String.valueOf(this.value);
    }
}
