/*
 * Holds one segment field's ID, name, position, optionality, data type, maximum length and
 * repetition as char arrays copied from the setters, plus a flag telling whether the field library
 * has an entry for the ID. Getters give "" for unset text, "Fld?" for an unset ID and "ST" for an
 * unset data type, and getIntLen turns the stored length into a number. The static copy helper
 * does the array copying for this clone and for the clones of Comp and CodeTable, so no clone
 * shares storage with its source.
 */
package hl7v2;

/**
 * A field of a library segment, as read by SegParser from the segment library and shown by
 * SegLibTree. Not to be confused with Field2, the entry of the field library that this field's ID
 * refers to.
 */
public class Field {
    private char[] ID;
    private char[] name;
    private char[] position;
    private char[] optionality;
    private char[] datatype;
    private char[] maxlength;
    private char[] repetition;
    /**
     * Defaults to false, so a field that was never checked against the field library reads as not
     * found.
     */
    private boolean isfldlib = false;

    /**
     * The tree shows the ID, which is also the key of the field library entry.
     */
    public String toString() {
        if (ID == null)
            return "Fld?";
        return String.valueOf(ID);
    }

    /**
     * Each array is copied, so the clone shares no storage with this field.
     */
    public Object clone() {
        Field fld = new Field();
        fld.ID = copy(ID);
        fld.name = copy(name);
        fld.position = copy(position);
        fld.optionality = copy(optionality);
        fld.datatype = copy(datatype);
        fld.maxlength = copy(maxlength);
        fld.repetition = copy(repetition);
        // The flag is copied as well, so a cloned field keeps its library status without a new
        // check.
        fld.isfldlib = isfldlib;
        return fld;
    }

    /**
     * A copy of the array in new storage, or null for null. Comp and CodeTable clone with it too.
     */
    static char[] copy(char[] src) {
        if (src == null)
            return null;
        // A zero-length source gives a new zero-length array, not null, so an empty value stays
        // empty instead of turning into a getter's fallback text.
        char[] dest = new char[src.length];
        System.arraycopy(src, 0, dest, 0, src.length);
        return dest;
    }

    public void setID(StringBuffer id) {
        // The characters are copied, so later edits to the caller's buffer do not reach this
        // field; a null argument throws NullPointerException.
        ID = new char[id.length()];
        id.getChars(0, id.length(), ID, 0);
    }

    public void setID(String id) {
        ID = new char[id.length()];
        id.getChars(0, id.length(), ID, 0);
    }

    /**
     * An unset ID reads as "Fld?", the same text toString shows.
     */
    public String getID() {
        if (ID == null)
            return "Fld?";
        return String.valueOf(ID);
    }

    public void setName(StringBuffer n) {
        name = new char[n.length()];
        n.getChars(0, n.length(), name, 0);
    }

    public void setName(String n) {
        name = new char[n.length()];
        n.getChars(0, n.length(), name, 0);
    }

    public String getName() {
        if (name == null)
            return "";
        return String.valueOf(name);
    }

    public void setPosition(StringBuffer p) {
        position = new char[p.length()];
        p.getChars(0, p.length(), position, 0);
    }

    public void setPosition(String p) {
        position = new char[p.length()];
        p.getChars(0, p.length(), position, 0);
    }

    public String getPosition() {
        if (position == null)
            return "";
        return String.valueOf(position);
    }

    public void setOptionality(StringBuffer o) {
        optionality = new char[o.length()];
        o.getChars(0, o.length(), optionality, 0);
    }

    public void setOptionality(String o) {
        optionality = new char[o.length()];
        o.getChars(0, o.length(), optionality, 0);
    }

    public String getOptionality() {
        if (optionality == null)
            return "";
        return String.valueOf(optionality);
    }

    public void setDataType(StringBuffer t) {
        datatype = new char[t.length()];
        t.getChars(0, t.length(), datatype, 0);
    }

    public void setDataType(String t) {
        datatype = new char[t.length()];
        t.getChars(0, t.length(), datatype, 0);
    }

    /**
     * Returns "ST" when no data type was set, as SubComp does.
     */
    public String getDataType() {
        if (datatype == null)
            return "ST";
        return String.valueOf(datatype);
    }

    public void setMaxLength(StringBuffer l) {
        maxlength = new char[l.length()];
        l.getChars(0, l.length(), maxlength, 0);
    }

    public void setMaxLength(String l) {
        maxlength = new char[l.length()];
        l.getChars(0, l.length(), maxlength, 0);
    }

    public String getMaxLength() {
        if (maxlength == null)
            return "";
        return String.valueOf(maxlength);
    }

    /**
     * The maximum length as a number; an unset or non-numeric length gives 0.
     */
    public int getIntLen() {
        try {
            // Surrounding spaces are trimmed first, so " 250 " gives 250. "-5" parses to -5, while
            // "", "n/a" or a value above Integer.MAX_VALUE such as "99999999999" throws
            // NumberFormatException and comes back as 0.
            return Integer.parseInt(getMaxLength().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setRepetition(StringBuffer r) {
        // Unlike the length, the repetition is never parsed; it is kept and returned as the text
        // given.
        repetition = new char[r.length()];
        r.getChars(0, r.length(), repetition, 0);
    }

    public void setRepetition(String r) {
        repetition = new char[r.length()];
        r.getChars(0, r.length(), repetition, 0);
    }

    public String getRepetition() {
        if (repetition == null)
            return "";
        return String.valueOf(repetition);
    }

    /**
     * Set by SegParser.checkFldDefinition: true when the field library holds this field's ID.
     */
    public void setIsFLdLib(boolean b) {
        isfldlib = b;
    }

    public boolean getIsFldLib() {
        return isfldlib;
    }
}
