/*
 * Holds one field's five text properties (tag, name, format, requirement, value) as private char
 * arrays. Setters copy the characters of a String or StringBuffer into a new array, and getters
 * return a default until a value is set. clone produces an independent copy, and toString gives
 * the tree label.
 */
package fix.flatfile;

public class Field implements Cloneable {
    private char[] tag;
    private char[] name;
    private char[] format;
    private char[] req;
    private char[] value;

    /**
     * Builds the tree label: tag alone, or tag and name joined by a dash. For example, tag A1 and
     * name Qty give A1-Qty; with no tag it shows F? even if a name is set.
     */
    public String toString() {
        if(tag==null)
            return "F?";
        else{
            if(getName().length()>0)
               return String.valueOf(tag) + "-" + String.valueOf(name);
            else
               return String.valueOf(tag);
        }
    }

    /**
     * Copies every array that is set into a new array, so editing the copy never alters the
     * original. Unset properties stay null, so the copy reports the same defaults.
     */
    public Object clone(){
        Field fld = new Field();
        if (tag != null) {
            fld.tag = new char[tag.length];
            System.arraycopy(tag, 0, fld.tag, 0, tag.length);
        }
        if (name != null) {
            fld.name = new char[name.length];
            System.arraycopy(name, 0, fld.name, 0, name.length);
        }
        if (req != null) {
            fld.req = new char[req.length];
            System.arraycopy(req, 0, fld.req, 0, req.length);
        }
        if (format != null) {
            fld.format = new char[format.length];
            System.arraycopy(format, 0, fld.format, 0, format.length);
        }
        if (value != null) {
            fld.value = new char[value.length];
            System.arraycopy(value, 0, fld.value, 0, value.length);
        }
        return fld;
    }

    /**
     * Copies the buffer's current characters, so the parser can clear its shared buffer afterwards
     * without changing the stored tag.
     */
    public void setTag(StringBuffer n) {
        tag = new char[n.length()];
        n.getChars(0,n.length(), tag, 0);
    }

    public void setTag(String n) {
        tag = new char[n.length()];
        n.getChars(0,n.length(), tag, 0);
    }

    public String getTag() {
        if(tag==null)
            return "?";
        else
            return String.valueOf(tag);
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

    public void setFormat(StringBuffer f){
        format = new char[f.length()];
        f.getChars(0,f.length(), format, 0);
    }

    public void setFormat(String f){
        format = new char[f.length()];
        f.getChars(0,f.length(), format, 0);
    }

    /**
     * Defaults while unset: String for the format, O for the requirement, ? for the tag, and empty
     * text for the name and value.
     */
    public String getFormat() {
        if(format==null)
            return "String";
        else
            return String.valueOf(format);
    }

    public void setReq(StringBuffer r){
        req = new char[r.length()];
        r.getChars(0,r.length(),req,0);
    }

    public void setReq(String r){
        req = new char[r.length()];
        r.getChars(0,r.length(),req,0);
    }

    public String getReq(){
        if(req==null)
            return "O";
        else
            return String.valueOf(req);
    }

    public void setValue(StringBuffer v) {
        value = new char[v.length()];
        v.getChars(0,v.length(), value, 0);
    }

    public void setValue(String v) {
        value = new char[v.length()];
        v.getChars(0,v.length(), value, 0);
    }

    public String getValue() {
        if(value==null)
            return "";
        else
            return String.valueOf(value);
    }
}
