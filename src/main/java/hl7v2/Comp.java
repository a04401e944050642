/*
 * Stores one component's data type, name, sequence, value, option and table code as char arrays
 * copied from the setters' String or StringBuffer arguments. Getters give an empty string for an
 * unset value, except the data type, which falls back to "ST". toString builds the label from the
 * data type and name, and clone copies every array through Field.copy.
 */
package hl7v2;

/**
 * A component of a field library data type (DataType), as read by FieldParser from a
 * Component element.
 */
public class Comp {
    private char[] datatype;
    private char[] name;
    private char[] seq;
    private char[] value;
    private char[] option;
    private char[] table;

    /**
     * Gives "type-name", or just the type when the name is empty.
     */
    public String toString() {
        // The label check reads the raw field, so a component without a data type shows "Comp?"
        // here even though getDataType reports "ST" for it.
        if (datatype == null)
            return "Comp?";
        // getName turns an unset name into "", so unset and empty names both take the short form:
        // data type "CE" with name "Identifier" gives "CE-Identifier", and with no name just "CE".
        if (getName().length() > 0)
            return String.valueOf(datatype) + "-" + String.valueOf(name);
        else
            return String.valueOf(datatype);
    }

    /**
     * Each array is copied, so the clone shares no storage with this component.
     */
    public Object clone() {
        Comp comp = new Comp();
        comp.datatype = Field.copy(datatype);
        comp.name = Field.copy(name);
        comp.seq = Field.copy(seq);
        comp.value = Field.copy(value);
        comp.option = Field.copy(option);
        comp.table = Field.copy(table);
        return comp;
    }

    public void setDataType(StringBuffer t) {
        // The characters are copied out of the buffer, so clearing or reusing it afterwards does
        // not change this component; a null argument throws NullPointerException.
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

    public void setSeq(StringBuffer s) {
        // The sequence is kept as the text given; nothing here checks that it is a number.
        seq = new char[s.length()];
        s.getChars(0, s.length(), seq, 0);
    }

    public void setSeq(String s) {
        seq = new char[s.length()];
        s.getChars(0, s.length(), seq, 0);
    }

    public String getSeq() {
        if (seq == null)
            return "";
        return String.valueOf(seq);
    }

    public void setValue(StringBuffer v) {
        value = new char[v.length()];
        v.getChars(0, v.length(), value, 0);
    }

    public void setValue(String v) {
        value = new char[v.length()];
        v.getChars(0, v.length(), value, 0);
    }

    public void setOption(StringBuffer o) {
        option = new char[o.length()];
        o.getChars(0, o.length(), option, 0);
    }

    public void setOption(String o) {
        option = new char[o.length()];
        o.getChars(0, o.length(), option, 0);
    }

    public String getOption() {
        if (option == null)
            return "";
        return String.valueOf(option);
    }

    public void setTable(StringBuffer t) {
        table = new char[t.length()];
        t.getChars(0, t.length(), table, 0);
    }

    public void setTable(String t) {
        table = new char[t.length()];
        t.getChars(0, t.length(), table, 0);
    }

    public String getTable() {
        if (table == null)
            return "";
        return String.valueOf(table);
    }
}
