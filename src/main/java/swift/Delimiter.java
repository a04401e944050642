/*
 * Holds a delimiter's format text and a sequence value, each in a char array copied from the
 * caller. When Field and Option build their formats, they append a delimiter's getFormat text as
 * it stands.
 */
package swift;

/**
 * A separator between parts of a field: "/", "//", ":" or "CrLf" for a line break.
 */
public class Delimiter implements Cloneable {
    /**
     * Null until setFormat; toString then shows "D?" and getFormat returns an empty string, so an
     * unset delimiter adds nothing to a joined format.
     */
    private char[] format;
    private char[] seq;

    public String toString() {
        if(format==null)
            return "D?";
        else
            return String.valueOf(format);
    }

    /**
     * Copies both arrays, so the clone shares no state with this delimiter.
     */
    public Object clone(){
        Delimiter dlm = new Delimiter();
        if (format != null) {
            dlm.format = new char[format.length];
            System.arraycopy(format, 0, dlm.format, 0, format.length);
        }
        if (seq != null) {
            dlm.seq = new char[seq.length];
            System.arraycopy(seq, 0, dlm.seq, 0, seq.length);
        }
        return dlm;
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
