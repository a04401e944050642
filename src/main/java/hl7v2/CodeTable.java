/*
 * Holds one code table as char arrays filled by the String and StringBuffer setters, plus an
 * ordered list of codes that callers edit in place by add, insert and remove. Getters turn the
 * arrays back into Strings and give fixed text when a value was never set. clone makes a deep copy
 * through Field.copy and each Code's own clone.
 */
package hl7v2;

import java.util.Vector;

/**
 * A table of the code library: type ("HL7" or "User"), table ID, name and an ordered Vector of
 * Code objects. CodeParser keys its table map on toString, which is the table ID.
 */
public class CodeTable {
    /**
     * Null until setType is called; an empty argument gives an empty array rather than null, so
     * getType then returns an empty string, not "User".
     */
    private char[] type;
    private char[] table;
    private char[] name;
    /**
     * Raw Vector; clone casts every entry to Code, so adding any other object through addCode
     * makes clone throw ClassCastException.
     */
    private Vector codeList = new Vector();

    public String toString() {
        if (table == null)
            return "Table?";
        return String.valueOf(table);
    }

    /**
     * Each code is cloned, so the copy's list can be edited without touching the original.
     */
    public Object clone() {
        CodeTable ct = new CodeTable();
        ct.type = Field.copy(type);
        ct.table = Field.copy(table);
        ct.name = Field.copy(name);
        for (int i = 0; i < codeList.size(); i++) {
            ct.codeList.add(((Code) codeList.get(i)).clone());
        }
        return ct;
    }

    public void setType(StringBuffer t) {
        // The characters are copied out of the buffer, so a caller that clears and reuses its
        // buffer afterwards leaves this value unchanged; a null argument throws
        // NullPointerException.
        type = new char[t.length()];
        t.getChars(0, t.length(), type, 0);
    }

    public void setType(String t) {
        type = new char[t.length()];
        t.getChars(0, t.length(), type, 0);
    }

    /**
     * A table whose type was never set is one the user made, so it reads as "User".
     */
    public String getType() {
        if (type == null)
            return "User";
        return String.valueOf(type);
    }

    public void setTable(StringBuffer t) {
        table = new char[t.length()];
        t.getChars(0, t.length(), table, 0);
    }

    public void setTable(String t) {
        table = new char[t.length()];
        t.getChars(0, t.length(), table, 0);
    }

    /**
     * An unset table ID reads as "Table?", the same text toString shows.
     */
    public String getTable() {
        if (table == null)
            return "Table?";
        return String.valueOf(table);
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

    public void addCode(Object o) {
        codeList.add(o);
    }

    /**
     * index must be between 0 and size, or Vector throws.
     */
    public void insertCode(int index, Object o) {
        codeList.add(index, o);
    }

    public void removeCode(Object o) {
        // Removes only the first entry equal to o; an object not in the list leaves it unchanged.
        codeList.remove(o);
    }

    /**
     * This is the live list.
     */
    public Vector getElementCodeList() {
        return codeList;
    }

    public int getSiblingPos(Object o) {
        // Gives -1 when o is not in the list.
        return codeList.indexOf(o);
    }
}
