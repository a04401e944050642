/*
 * Holds a qualifier's ID and sequence as char arrays copied from the caller. Option.formatOf
 * writes the ID into a field's format where a subfield would write its format pattern.
 */
package swift;

/**
 * A fixed code written into a field as it stands, such as "PREP".
 */
public class Qualifier implements Cloneable {
    /**
     * Null until setID. toString then shows "Q?", but getID returns an empty string, so an unset
     * qualifier adds nothing to a format.
     */
    private char[] ID;
    private char[] seq;

    public String toString() {
        if(ID==null)
            return "Q?";
        else
            return String.valueOf(ID);
    }

    /**
     * Copies both arrays, so the clone and this qualifier can be changed independently.
     */
    public Object clone(){
        Qualifier id = new Qualifier();
        if (ID != null) {
            id.ID = new char[ID.length];
            System.arraycopy(ID, 0, id.ID, 0, ID.length);
        }
        if (seq != null) {
            id.seq = new char[seq.length];
            System.arraycopy(seq, 0, id.seq, 0, seq.length);
        }
        return id;
    }

    public void setID(StringBuffer s) {
        ID = new char[s.length()];
        s.getChars(0,s.length(), ID, 0);
    }

    public void setID(String s) {
        ID = new char[s.length()];
        s.getChars(0,s.length(), ID, 0);
    }

    public String getID() {
        if(ID==null)
            return "";
        else
            return String.valueOf(ID);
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
}
