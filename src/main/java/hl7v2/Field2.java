/*
 * Holds one library field's identifier, default value and table reference as private char arrays.
 * The setters copy text in from a String or StringBuffer, and the getters turn it back into
 * Strings. An unset identifier reads back as "Fld?", and an unset value or table reads back as an
 * empty string.
 */
package hl7v2;

/**
 * This is the value object that store field information
 * @see Comp.java
 * @see FieldParser.java
 * @see FldLibTree.java
 *
 */
public class Field2 {
    private char[] ID;
    private char[] value;
    private char[] table;

    /**
     * FieldParser and FldLibTree use this text as the field's map key and match it against IDs, so
     * it must stay the same as getID.
     */
    public String toString() {
        if (this.ID == null)
            return "Fld?";
        return String.valueOf(ID);
    }

    /**
     * Each non-null array is copied into a new one, so later setter calls on either object never
     * affect the other; a null array stays null in the copy.
     */
    public Object clone() {
        Field2 fld = new Field2();
        if (ID != null) {
            fld.ID = new char[ID.length];
            System.arraycopy(ID, 0, fld.ID, 0, ID.length);
        }
        if (value != null) {
            fld.value = new char[value.length];
            System.arraycopy(value, 0, fld.value, 0, value.length);
        }
        if (table != null) {
            fld.table = new char[table.length];
            System.arraycopy(table, 0, fld.table, 0, table.length);
        }

        return fld;
    }

    /**
     * Copies the buffer's current characters into a new array, so the parser can clear and reuse
     * its shared buffer after this call without changing the stored ID.
     */
    public void setID(StringBuffer id) {
        ID = new char[id.length()];
        id.getChars(0, id.length(), ID, 0);
    }

    public void setID(String id) {
        ID = new char[id.length()];
        id.getChars(0, id.length(), ID, 0);
    }

    public String getID() {
        if (ID == null)
            return "Fld?";
        return String.valueOf(ID);
    }

    public void setValue(StringBuffer v) {
        value = new char[v.length()];
        v.getChars(0, v.length(), value, 0);
    }

    public void setValue(String v) {
        value = new char[v.length()];
        v.getChars(0, v.length(), value, 0);
    }

    public String getValue() {
        if (value == null)
            return "";
        return String.valueOf(value);
    }

    public void setTable(StringBuffer v) {
        table = new char[v.length()];
        v.getChars(0, v.length(), table, 0);
    }

    public void setTable(String v) {
        table = new char[v.length()];
        v.getChars(0, v.length(), table, 0);
    }

    public String getTable() {
        if (table == null)
            return "";
        return String.valueOf(table);
    }
}
