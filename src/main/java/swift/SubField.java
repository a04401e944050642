/*
 * Holds one subfield's format, name, sequence and code as separate char arrays, each copied from
 * the caller, so later edits to the source String or StringBuffer leave it unchanged. Field and
 * Option formats append getFormat's text as it stands, and toString joins format and name for
 * display. Unset values read as empty strings, except in toString, which shows "S?" when no format
 * is set.
 */
package swift;

/**
 * One data part of a field, described by a format such as "16x" or "4*35x", with an optional
 * name, sequence and default code ("AAA|BBB" lists several codes).
 */
public class SubField implements Cloneable {
    /**
     * Null until setFormat; getFormat then returns an empty string, so an unset subfield adds
     * nothing to a joined format.
     */
    private char[] format;
    private char[] name;
    private char[] seq;
    /**
     * Kept as one string; getCode returns a value such as "AAA|BBB" unsplit.
     */
    private char[] code;

    /**
     * With format "16x" and name "Reference" this gives "16x-Reference"; an unset format gives
     * "S?".
     */
    public String toString() {
        if(format==null)
            return "S?";
        else{
            // getName turns a null name into an empty string, so name is read only when it has
            // been set to a non-empty value.
            if(getName().length()>0)
               return String.valueOf(format) + "-" + String.valueOf(name);
            else
               return String.valueOf(format);
        }
    }

    /**
     * Copies all four arrays, and null ones stay null, so the clone keeps the same unset values
     * and shares no arrays with this subfield.
     */
    public Object clone(){
        SubField fld = new SubField();
        if (format != null) {
            fld.format = new char[format.length];
            System.arraycopy(format, 0, fld.format, 0, format.length);
        }
        if (name != null) {
            fld.name = new char[name.length];
            System.arraycopy(name, 0, fld.name, 0, name.length);
        }
        if (seq != null) {
            fld.seq = new char[seq.length];
            System.arraycopy(seq, 0, fld.seq, 0, seq.length);
        }
        if (code != null) {
            fld.code = new char[code.length];
            System.arraycopy(code, 0, fld.code, 0, code.length);
        }
        return fld;
    }

    public void setFormat(StringBuffer f){
        format = new char[f.length()];
        f.getChars(0,f.length(), format, 0);
    }

    public void setFormat(String f){
        format = new char[f.length()];
        f.getChars(0,f.length(), format, 0);
    }

    public String getFormat() {
        if(format==null)
            return "";
        else
            return String.valueOf(format);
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

    public void setCode(StringBuffer c) {
        code = new char[c.length()];
        c.getChars(0,c.length(), code, 0);
    }

    public void setCode(String c) {
        code = new char[c.length()];
        c.getChars(0,c.length(), code, 0);
    }

    public String getCode() {
        if(code==null)
            return "";
        else
            return String.valueOf(code);
    }
}
